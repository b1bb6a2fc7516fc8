/*
 * Builds the XML body of a POST to the suspend path of the service at the given URI: a
 * SessionTransferInfo element whose children carry session URL, password, context, resume URL and
 * timeout. Accessors read and write those children, and getXml and setXml are overridden to use
 * the element held here.
 */
package calrinor.client;

import java.net.URI;

import org.jdom.Element;

import calrinor.xml.XmlUtility;

class SuspendSession extends ServiceRequest {

  private Element request;

  public SuspendSession(URI uri) {
    super(uri, ServiceRequestMethod.Post);
    this.setPath("/calrinor/suspend");
    this.request = new Element("SessionTransferInfo");
    request.addContent(XmlUtility.createElement("sessionUrl", uri.toString()));
    request.addContent(XmlUtility.createElement("password", ""));
    request.addContent(XmlUtility.createElement("sessionContext", ""));
    request.addContent(XmlUtility.createElement("resumeUrl", ""));
    // The default timeout is 180000 milliseconds, which is 180 seconds.
    request.addContent(XmlUtility.createElement("timeout", "180000"));
    // Because setXml is overridden below, this call only stores the same element in request again.
    this.setXml(request);
  }

  public String getPassword() {
    return XmlUtility.getText(request, "/password");
  }

  public void setPassword(String password) {
    XmlUtility.setText(request, "/password", password);
  }

  public org.jdom.Element getSessionContext() {
    return request.getChild("sessionContext");
  }

  public void setSessionContext(org.jdom.Element sessionContext) {
    // Replacing the child moves the wrapper to the end of the child list.
    request.removeChild("sessionContext");
    Element wrapper = new Element("sessionContext");
    wrapper.addContent(sessionContext);
    request.addContent(wrapper);
  }

  public long getTimeoutMilliseconds() {
    return XmlUtility.getTextAs(Long.class, request, "/timeout");
  }

  public void getTimeoutMilliseconds(long timeoutMilliseconds) {
    // Stores the value as decimal text, so 60000 becomes "60000".
    XmlUtility.setText(request, "/timeout", Long.toString(timeoutMilliseconds));
  }

  public String getResumeUrl() {
    return XmlUtility.getText(request, "resumeUrl");
  }

  @Override
  public org.jdom.Element getXml() {
    return request;
  }

  @Override
  public void setXml(org.jdom.Element xml) {
    this.request = xml;
  }
}
