package calrinor.client;

import java.net.URI;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

/**
 * Represents a "/calrinor/share" service request.
 */
public class AppShare extends ServiceRequest {
    private volatile Element share;

    /**
     * Construct a new instance points to the same Application Session service as the baseUri
     *
     * @param baseUri any url related to the Application Session
     */
    public AppShare(final URI baseUri) {
        super(baseUri, ServiceRequestMethod.Post);

        this.setPath("/calrinor/share");

        // Every field element is created up front so the getters and setters always find their
        // child; shareMethod defaults to "Response".
        Element shareElement = new Element("Share");
        shareElement.addContent(XmlUtility.createElement("shareUrl", ""));
        shareElement.addContent(XmlUtility.createElement("password", ""));
        shareElement.addContent(XmlUtility.createElement("descriptor", ""));
        shareElement.addContent(XmlUtility.createElement("criteria", ""));
        shareElement.addContent(XmlUtility.createElement("shareMethod", "Response"));
        shareElement.addContent(XmlUtility.createElement("timeout", ""));
        this.setXml(shareElement);
    }

    /**
     * Gets the optional password to restrict access to this application.
     */
    public String getPassword() {
        return getXml().getChildText("password");
    }

    /**
     * Sets the optional password to restrict access to this application.
     */
    public void setPassword(String value) {

        XmlUtility.setText(getXml(), "/password", value);
    }

    /**
     * Gets the optional descriptor data associated with this application
     * share.
	 *
     * @return The descriptor XML.
     */
    public String getDescriptor() {
        return getXml().getChildText("descriptor");
    }

    public void setDescriptor(String value) {
        XmlUtility.setText(getXml(), "/descriptor", value);
    }

    /**
     * Gets the number of milliseconds to keep the shared application
     * alive.
     */
    public long getTimeoutMs() {
        // Timeout starts as an empty string, so this throws NumberFormatException until
        // setTimeoutMs has been called.
        return Long.parseLong(getXml().getChildText("timeout"));
    }

    /**
     * Sets the number of milliseconds to keep the shared application
     * alive.
     */
    public void setTimeoutMs(long value) {
        XmlUtility.setText(getXml(), "/timeout", Long.toString(value));
    }

    /**
     * Gets the criteria to use to select the share to use.
     */
    public String getCriteria() {
        return getXml().getChildText("criteria");
    }

    /**
     * Sets the criteria to use to select the share to use.
     */
    public void setCriteria(String value) {
        XmlUtility.setText(getXml(), "/criteria", value);
    }

    /**
     * Returns the Url of the shared applications.
     */
    public String getShareUrl() {
        return getXml().getChildText("shareUrl");
    }

    /**
     * Sets the Url of the shared applications.
     */
    public void setShareUrl(String value) {
        // Unlike the other setters, this addresses the child element directly rather than by path.
        XmlUtility.setText(getXml().getChild("shareUrl"), value);
    }

    @Override
    public Element getXml() {
        return share;
    }

    /**
     * Replaces the whole request body; the getters expect the new element to have the same child
     * names, otherwise they return null.
     */
    @Override
    public void setXml(Element value) {
        share = value;
    }
}
