package calrinor.client;

import java.net.URI;
import java.net.URISyntaxException;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * The URI is rebuilt lazily from path, query and fragment; setting uri to null marks it stale.
 */
public abstract class ServiceRequest {
    private volatile EventHandler<ServiceRequestCompletedEventArgs> handler;
    private volatile URI uri;
    private final String originalUrl;
    private volatile String fragment;
    private volatile String path;
    private volatile String query;
    private volatile ServiceRequestMethod method;
    private volatile ServiceRequestStatus status;
    private volatile Throwable exception;

    protected ServiceRequest(String url, ServiceRequestMethod method) throws URISyntaxException {
        this(new URI(url), method);
    }

    protected ServiceRequest(URI uri, ServiceRequestMethod method) {
        if (uri == null)
            throw new IllegalArgumentException("uri cannot be null");

        this.uri = uri;
        // originalUrl never changes; getUri takes only the scheme and authority from it when
        // rebuilding.
        this.originalUrl = uri.toString();
        this.fragment = uri.getFragment();
        this.path = uri.getPath();
        this.query = uri.getQuery();
        this.method = method;
        this.status = ServiceRequestStatus.NotStarted;
        this.exception = null;
    }

    /**
     * Sets the callback invoked when the service request has completed.
     */
    public void setCompletedHandler(EventHandler<ServiceRequestCompletedEventArgs> handler) {
        this.handler = handler;
    }

    /**
     * Gets the original request URL.
     * @return the original request URL
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     * Gets the URI.
     * @return the URI
     * @throws URISyntaxException
     */
    public URI getUri() throws URISyntaxException {
        if (uri == null) {
            URI uri = new URI(originalUrl);
            // Scheme and authority come from the original URL, and the other parts from the
            // current fields.
            this.uri = new URI(uri.getScheme(), uri.getAuthority(), path, query, fragment);
        }

        return uri;
    }

    /**
     * Sets the path for the URI.
     * @param path the path for the URI
     */
    public void setPath(String path) {
        if (StringUtil.isNullOrEmpty(path)) {
            throw new IllegalArgumentException("path cannot be empty or null.");
        }

        // A path equal to the current one keeps the cached URI.
        if (!this.path.equals(path)) {
            this.path = path;
            this.uri = null;
        }
    }

    /**
     * Gets the path of the URI.
     * @return the path of the URI
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the query for the URI.
     * @param query the query for the URI
     */
    public void setQuery(String query) {
        // The cached URI is cleared here, so getUri rebuilds it with the new query.
        this.query = query;
        this.uri = null;
    }

    /**
     * Gets the query of the URI.
     * @return the query of the URI
     */
    public String getQuery() {
        return query;
    }

    /**
     * Sets the fragment for the URI.
     * @param fragment the fragment for the URI
     */
    public void setFragment(String fragment) {
        this.fragment = fragment;
        this.uri = null;
    }

    /**
     * Gets the fragment of the URI.
     * @return the fragment of the URI
     */
    public String getFragment() {
        return fragment;
    }

    /**
     * Gets the request method.
     * @return the request method
     */
    public ServiceRequestMethod getMethod() {
        return method;
    }

    /**
     * Sets the request method.
     * @param method the request method
     */
    public void setMethod(ServiceRequestMethod method) {
        this.method = method;
    }

    /**
     * Gets the request exception.
     * @return the request exception
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Sets the request exception.
     * @param exception the request exception
     */
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Gets the request status.
     * @return the request status
     */
    public ServiceRequestStatus getStatus() {
        return status;
    }

    /**
     * Sets the request status. If the status indicates that the request has
     * completed (Success or Failure), invokes the handler if one is set.
     *
     * @param status The new status.
     */
    public void setStatus(ServiceRequestStatus status) {
        this.status = status;

        // notify any subscribers that the request has completed
        if ((status == ServiceRequestStatus.Success || status == ServiceRequestStatus.Failure)
                && handler != null) {
            // Only Success and Failure notify the handler; all other statuses change the status
            // silently.
            UiDispatcherUtil.invoke(handler, this,
                    new ServiceRequestCompletedEventArgs(this));
        }
    }

    /**
     * The XML of the request.
     * @return the XML of the request
     */
    public abstract Element getXml();

    /**
     * The XML of the request.
     *
     * @param value the XML of the request
     */
    public abstract void setXml(Element value);
}
