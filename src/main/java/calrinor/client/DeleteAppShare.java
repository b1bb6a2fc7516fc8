package calrinor.client;

import java.net.URI;

import org.jdom.Element;

/**
 * Represents a delete request for an app share.
 */
public class DeleteAppShare extends ServiceRequest {
	/**
	 * Holds whatever XML the service handed back through setXml. It stays null until then.
	 */
	private Element response;

	/**
	 * @param uri
	 *            The request URI.
	 */
	public DeleteAppShare(URI uri) {
		super(uri, ServiceRequestMethod.Delete);
	}

	/**
	 * @see calrinor.client.ServiceRequest#getXml()
	 */
	@Override
	public Element getXml() {
		return this.response;
	}

	/**
	 * @see calrinor.client.ServiceRequest#setXml(org.jdom.Element)
	 */
	@Override
	public void setXml(Element xml) {
		this.response = xml;
	}
};
