/*
 * Builds the HTTP requests the app sends to an imaging server and turns the server's replies into
 * model objects. Each resource has a load method that only builds an HttpUriRequest with no
 * network I/O, and most have a matching decode method that reads the executed response. The caller
 * runs the request, usually through an AndroidHttpClient, and hands the response to the matching
 * decode method. Server-relative paths are appended to the server's base URI string, and every
 * request gets the same cached Accept-Language header. Most XML bodies are mapped onto model
 * classes by one XStream instance that the constructor sets up once.
 */
package com.jalnetia.resmd.model;

import android.content.Context;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.model.parser.ParserException;
import com.jalnetia.resmd.model.parser.ServerAboutPageParser;
import com.jalnetia.resmd.model.parser.StructuredReportParser;
import com.jalnetia.util.DefaultAcceptHeader;
import com.jalnetia.util.Log;
import com.jalnetia.util.ParsingUtils;
import com.jalnetia.util.URIUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.JDomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class WorklistDataSource {
    /**
     * Log tag used by the schema-drift warning in the XStream mapper.
     */
    private static final String TAG = "WorklistDataSource";
    /**
     * Resource paths relative to the server base URI; each starts with a slash because getRequest
     * joins base and path with no separator in between.
     */
    private static final String CALRINOR_SERVER_VERSION = "/calrinor/server/version";
    /**
     * Format template whose %s is filled with the plugin segment chosen in loadProtocol.
     */
    private static final String CALRINOR_SERVER_PROTOCOL = "/calrinor/server/settings/%s/protocol";
    private static final String CALRINOR_SERVER_ABOUT = "/calrinor/server/about";
    private static final String CALRINOR_SERVER_RELEASE = "/calrinor/server/release";
    private static final String CALRINOR_SERVER_AUTHCHECK = "/calrinor/server/authcheck";
    private static final String LOGOUT = "/logout";
    private static final String CALRINOR_REPOSITORY_LIST = "/calrinor/dicom/repositories";
    private static final String CALRINOR_USER_CURRENT = "/calrinor/user/current";
    private static final String CALRINOR_DICOM_STUDIES = "/calrinor/dicom/studies";
    private static final String CALRINOR_DICOM_RELATED_STUDIES = "/calrinor/dicom/relatedstudies";
    private static final String CALRINOR_DICOM_SERIES = "/calrinor/dicom/series";
    private static final String CALRINOR_DICOM_KEYOBJECTLIST = "/calrinor/dicom/keyobjects";
    private static final String CALRINOR_DICOM_INSTANCES = "/calrinor/dicom/instances";
    private static final String CALRINOR_SEARCH_CRITERIA_DEFAULTS = "/calrinor/clinicalapps/studybrowser.xml";
    private static final String CALRINOR_LICENSED_FEATURES = "/calrinor/clinicalapps/licensedfeatures.xml";
    /**
     * Ends in a slash because loadTextReports appends the accession number straight after it.
     */
    private static final String CALRINOR_CENTRICITY_REPORT_PATH = "/calrinor/centricity/report/";
    private static final String CALRINOR_DICOM_STRUCTURED_REPORTS_PATH = "/calrinor/dicom/structuredreports";
    private static final String CALRINOR_NON_DICOM_LIST = "/calrinor/xds/registry";
    
    /**
     * Sent as the SopClassUID filter by loadEncapsulatedPdfInstances.
     */
    private static final String ENCAPSULATED_PDF_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.104.1";
    
    /**
     * Set up once in the constructor and shared by every instance decode method; the static decode
     * methods never use it.
     */
    private final XStream xstream;
    
    /**
     * Read from AppConfiguration at construction, so later configuration changes are not seen by
     * this instance.
     */
    private final String pluginName;
    
    /**
     * BasicResponseHandler throws HttpResponseException for any status of 300 or above and
     * otherwise returns the body as a string; the cast fails with ClassCastException if the root
     * element maps to another type.
     */
    public DemoServerList decodeDemoServerListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String xml = responseHandler.handleResponse(response);
        return (DemoServerList) xstream.fromXML(xml);
    }
    
    /**
     * Static because it needs no XStream mapping; it hands back the raw body text.
     */
    public static String decodeStringFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return responseHandler.handleResponse(response);
    }

    /**
     * The server wraps the studies in a StudyList root element, and only its inner list is
     * returned.
     */
    public List<Study> decodeStudyListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        StudyList studyList = (StudyList)xstream.fromXML(responseHandler.handleResponse(response));
        return studyList.list;
    }
    
    public List<Series> decodeSeriesListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        SeriesList seriesList = (SeriesList)xstream.fromXML(responseHandler.handleResponse(response));
        return seriesList.list;
    }
    
    /**
     * Unlike the other list decoders, this one reads the wrapper through getElements() instead of
     * a public list field.
     */
    public List<NonDicomData> decodeNonDicomDataListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        final String xmlString = responseHandler.handleResponse(response);
        NonDicomDataList nonDicomList = (NonDicomDataList)xstream.fromXML(xmlString);
        return nonDicomList.getElements();
    }
    
    public List<KeyObject> decodeKeyObjectListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        KeyObjectList koList = (KeyObjectList)xstream.fromXML(responseHandler.handleResponse(response));
        return koList.list;
    }
    
    public List<Instance> decodeInstanceListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        InstanceList instanceList = (InstanceList)xstream.fromXML(responseHandler.handleResponse(response));
        return instanceList.list;
    }
    
    public StudyBrowserConfiguration decodeStudyBrowserConfigurationFromResponse(HttpResponse response) 
            throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        StudyBrowserConfiguration studyBrowserConfig = (StudyBrowserConfiguration)xstream.fromXML(content);
        return studyBrowserConfig;
    }
    
    public LicensedFeaturesConfiguration decodeLicensedFeaturesConfigurationFromResonse(HttpResponse response) 
            throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        LicensedFeaturesConfiguration licensedFeaturesConfig = (LicensedFeaturesConfiguration)xstream.fromXML(content);
        return licensedFeaturesConfig;
    }
    
    /**
     * Returns null, not an empty list, when the body is empty; otherwise the whole body becomes
     * exactly one TextReport.
     */
    public static ArrayList<TextReport> decodeTextReportsFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        ArrayList<TextReport> textReports = null;
        if (content.length() > 0) {
            textReports = new ArrayList<TextReport>();
            TextReport textReport = new TextReport(content);
            textReports.add(textReport);
        }
        return textReports;
    }
    
    /**
     * Parsed by StructuredReportParser instead of XStream; a null or empty body yields an empty
     * list, so callers need not check for null.
     */
    public static List<Report> decodeStructuredReportsFromResponse(HttpResponse response) throws HttpResponseException, 
            IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        final String content = responseHandler.handleResponse(response);
        if (content == null || content.length() == 0) {
            return new ArrayList<Report>();
        } else {
            StructuredReportParser parser = new StructuredReportParser();
            try {
                // Encoding the string back to UTF-8 bytes gives the parser an InputStream; the
                // checked UnsupportedEncodingException is turned into IllegalArgumentException
                // like parse errors.
                InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
                try {
                    return parser.parse(is);
                } catch (ParserException e) {
                    // ParserException is rethrown unchecked so the method keeps the same throws
                    // clause as the other decoders.
                    throw new IllegalArgumentException(e);
                } finally {
                    // Runs on both success and failure; closing a ByteArrayInputStream holds no OS
                    // resource, but this keeps the stream handling uniform.
                    IOUtils.closeQuietly(is);
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
    
    public User decodeUserFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        return (User)xstream.fromXML(content);
    }
    
    /**
     * Two checks apply: text that ParsingUtils rejects raises QueryProcessingException, while text
     * it accepts but VersionNumber rejects gives null, so callers must handle both outcomes.
     */
    public static VersionNumber decodeVersionFromResponse(HttpResponse response) throws HttpResponseException, IOException, QueryProcessingException {
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        if (!ParsingUtils.isValidVersionNumber(content))
            throw new QueryProcessingException("Version number is not formatted correctly.");
        
        return (VersionNumber.isValidVersionNumber(content)) ? new VersionNumber(content) : null;
    }
    
    /**
     * The about page is parsed by ServerAboutPageParser from the raw XML, not through the XStream
     * mappings.
     */
    public ServerAboutInformation decodeServerAboutInformationFromResponse(HttpResponse response) throws HttpResponseException, 
            IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        final String xmlString = responseHandler.handleResponse(response);
        ServerAboutInformation serverAboutInformation = ServerAboutPageParser.parseAboutPageXML(xmlString);
        return serverAboutInformation;
    }
    
    /**
     * The XStream mappings for this root come from RepositoryList.configureXStream in the
     * constructor.
     */
    public RepositoryList decodeRepositoryListFromResponse(HttpResponse response) throws HttpResponseException, IOException {
        final ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String content = responseHandler.handleResponse(response);
        RepositoryList repositoryList = (RepositoryList)xstream.fromXML(content);
        return repositoryList;
    }
    
    /**
     * Must run before any instance decode method, since it builds the XStream mappings they rely
     * on.
     */
    public WorklistDataSource(Context context) {
        AppConfiguration config = AppConfiguration.getInstance(context);
        
        pluginName = config.getPluginName();
        
        // Objects are built by PureJavaReflectionProvider and the XML is read through JDOM.
        xstream = new XStream(new PureJavaReflectionProvider(), new JDomDriver()) {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        // XStream asks this for each XML element; when no field matches, definedIn
                        // comes back as Object, and returning false makes that element be skipped
                        // rather than failing the whole decode. Any member the default mapper
                        // rejects is logged the same way.
                        boolean shouldSerializeMember = (definedIn == Object.class) ? false : super.shouldSerializeMember(definedIn, fieldName);
                        if (!shouldSerializeMember) {
                            Log.d(TAG, "Warning, unknown field named '" + fieldName + "' check for schema drift.");
                        }
                        
                        return shouldSerializeMember;
                    } 
                };
            }
        };
        // NONE clears every earlier permission, so it has to come first; the lines after it then
        // allow back only nulls, primitives, arrays, String, Date, collections, maps and classes
        // under the model package. Any other type named in a response makes XStream throw instead
        // of creating it.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[] { String.class, Date.class });
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        // The double-star wildcard also covers subpackages such as the parser package.
        xstream.allowTypesByWildcard(new String[] { "com.jalnetia.resmd.model.**" });
        // Automatic detection handles annotated classes that are reached while decoding; the
        // explicit calls below register root element aliases up front, so a reply is known by its
        // root tag from the first decode.
        xstream.autodetectAnnotations(true);
        xstream.processAnnotations(User.class);
        xstream.processAnnotations(StudyList.class);
        xstream.processAnnotations(SeriesList.class);
        xstream.processAnnotations(KeyObjectList.class);
        xstream.processAnnotations(InstanceList.class);
        xstream.processAnnotations(QueryList.class);
        xstream.processAnnotations(StudyBrowserConfiguration.class);
        xstream.processAnnotations(LicensedFeaturesConfiguration.class);
        xstream.processAnnotations(SearchCriteriaDefaults.class);
        xstream.processAnnotations(DemoServerList.class);
        xstream.processAnnotations(NonDicomDataList.class);
        xstream.processAnnotations(NonDicomData.class);
        // RepositoryList registers its own aliases and converters on the shared instance.
        RepositoryList.configureXStream(xstream);
    }

    /**
     * Built lazily on the first request and then shared by every request in the process; a later
     * change in what DefaultAcceptHeader would return is not picked up.
     */
    private static String acceptLanguage;
    public static enum HttpRequestType {
        GET, PUT, POST, DELETE, HEAD;
    }
    /**
     * Joins the base URI string and the path with no separator, so the path must start with a
     * slash or a query mark; a malformed result raises URISyntaxException from the URI
     * constructor.
     */
    public static HttpUriRequest getRequest(HttpRequestType requestType, 
            Server server, 
            String path) throws URISyntaxException {        
        String uriStr = server.getBaseURIString() + path;
        return getRequest(requestType, uriStr);
    }
    
    /**
     * Also used directly for absolute URLs that are not relative to a Server, such as the demo
     * server list and thumbnails.
     */
    public static HttpUriRequest getRequest(HttpRequestType requestType, String uriStr) throws URISyntaxException {
        final URI uri = new URI(uriStr);
        HttpUriRequest request;
        if (acceptLanguage == null) {
            acceptLanguage = new DefaultAcceptHeader().toString();
        }
        switch (requestType) {
            case GET:
                request = new HttpGet(uri);
                break;
            case PUT:
                request = new HttpPut(uri);
                break;
            case POST:
                request = new HttpPost(uri);
                break;
            case DELETE:
                request = new HttpDelete(uri);
                break;
            case HEAD:
                request = new HttpHead(uri);
                break;
            // Every current enum constant has its own case, so this is reached only if a new
            // constant is added without a matching case.
            default:
                throw new IllegalArgumentException("Unknown request type");
        }
        
        // Set after the switch so every request type gets the same header.
        request.setHeader("Accept-Language", acceptLanguage);
        return request;
    }
    
    public HttpUriRequest loadVersion(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_SERVER_VERSION);
    }
    
    public HttpUriRequest loadProtocol(Server server) throws URISyntaxException {
        String plugin;
        // The match ignores case. For example, with pluginName "ResMD-Pro" a demo server gets the
        // path /calrinor/server/settings/resmd/protocol, while any other server gets
        // .../settings/ResMD-Pro/protocol.
        if (server.isDemoServer() && pluginName.toLowerCase().startsWith("resmd")) {
            plugin = "resmd";
        } else {
            plugin = pluginName;
        }
        final String protocolRequest = String.format(CALRINOR_SERVER_PROTOCOL, plugin);
        return getRequest(HttpRequestType.GET, server, protocolRequest);
    }
    
    public HttpUriRequest loadAboutInformation(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_SERVER_ABOUT);
    }
    
    public HttpUriRequest loadServerRelease(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_SERVER_RELEASE);
    }
    
    public HttpUriRequest loadAuthCheck(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_SERVER_AUTHCHECK);
    }
    
    public HttpUriRequest logout(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, LOGOUT);
    }
    
    public HttpUriRequest loadRepositoryList(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_REPOSITORY_LIST);
    }
    
    public HttpUriRequest loadUser(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_USER_CURRENT);
    }
    
    /**
     * The built query string is appended directly to the path, so it must supply the whole query
     * part, including its leading separator.
     */
    public HttpUriRequest loadStudyList(Server server, Map<String, String> parameters) throws URISyntaxException {
        String queryParameters = URIUtils.buildQueryString(parameters);
        String uri = CALRINOR_DICOM_STUDIES + queryParameters;
        return loadStudyList(server, uri);
    }
    
    /**
     * Shares the String overload of loadStudyList because the request shape is the same and only
     * the base path differs.
     */
    public HttpUriRequest relatedStudyList(Server server, Map<String, String> parameters) throws URISyntaxException {
        String queryParameters = URIUtils.buildQueryString(parameters);
        String uri = CALRINOR_DICOM_RELATED_STUDIES + queryParameters;
        return loadStudyList(server, uri);        
    }
    
    /**
     * Takes a path that already holds its query, for example one kept from an earlier query.
     */
    public HttpUriRequest loadStudyList(Server server, String uri) throws URISyntaxException {        
        return getRequest(HttpRequestType.GET, server, uri);
    }
    
    public HttpUriRequest loadKeyObjectList(Server server, Map<String, String> parameters) throws URISyntaxException {
        String queryParameters = URIUtils.buildQueryString(parameters);
        String uri = CALRINOR_DICOM_KEYOBJECTLIST + queryParameters;
        return loadKeyObjectList(server, uri);
    }
    
    public HttpUriRequest loadKeyObjectList(Server server, String uri) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, uri);
    }
    
    public HttpUriRequest loadSeriesList(Server server, Map<String, String> parameters) throws URISyntaxException {
        String queryParameters = URIUtils.buildQueryString(parameters);
        String uri = CALRINOR_DICOM_SERIES + queryParameters;
        return loadSeriesList(server, uri);
    }
    
    public HttpUriRequest loadSeriesList(Server server, String uri) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, uri);
    }
    
    public HttpUriRequest loadEncapsulatedPdfInstances(Server server, String studyInstanceUID, String repositoryName) 
            throws URISyntaxException {
        // HashMap gives no fixed order, so the order of the query parameters can differ from call
        // to call.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("StudyInstanceUID", studyInstanceUID);
        params.put("SopClassUID", ENCAPSULATED_PDF_SOP_CLASS_UID);
        // Several tag names are passed in one value, separated by pipes.
        params.put("Tags", "SeriesDate|SeriesTime|SeriesDescription|InstitutionName");
        params.put("DicomRepository", repositoryName);
        return loadInstanceList(server, params);
    }
    
    public HttpUriRequest loadInstanceList(Server server, Map<String, String> parameters) throws URISyntaxException {
        String queryParameters = URIUtils.buildQueryString(parameters);
        String uri = CALRINOR_DICOM_INSTANCES + queryParameters;
        return loadInstanceList(server, uri);
    }
    
    public HttpUriRequest loadInstanceList(Server server, String uri) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, uri);
    }
    
    public HttpUriRequest loadStudyBrowserConfiguration(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_SEARCH_CRITERIA_DEFAULTS);
    }
    
    public HttpUriRequest loadLicensedFeaturesConfiguration(Server server) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_LICENSED_FEATURES);
    }
    
    public HttpUriRequest loadTextReports(Server server, String accessionNumber) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, CALRINOR_CENTRICITY_REPORT_PATH + accessionNumber);
    }
    
    public HttpUriRequest loadStructuredReports(Server server, String studyInstanceUID, String repositoryName) throws URISyntaxException {
        // Unlike the Map-based loaders, this one encodes the pairs with URLEncodedUtils, which
        // joins them with ampersands, and adds the question mark itself. For example, UID 1.2.3
        // with repository R gives ?StudyInstanceUID=1.2.3&DicomRepository=R.
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
        parameters.add(new BasicNameValuePair("StudyInstanceUID", studyInstanceUID));
        // When the repository name is null the parameter is left out entirely rather than sent
        // empty.
        if (repositoryName != null) {
            parameters.add(new BasicNameValuePair("DicomRepository", repositoryName));
        }
        return getRequest(HttpRequestType.GET, server, CALRINOR_DICOM_STRUCTURED_REPORTS_PATH + "?"
                + URLEncodedUtils.format(parameters, "UTF-8"));
    }
    
    /**
     * Returns a server-relative path so callers can pair it with any base URI; note that rows
     * takes the height and columns takes the width. For width 128, height 96 and quality 80 the
     * query carries rows=96, columns=128 and imageQuality=80.
     */
    public String getThumbnailPath(Series series, int width, int height, int quality) {
        final Map<String,String> params = new HashMap<String,String>();
        params.put("rows", Integer.toString(height));
        params.put("columns", Integer.toString(width));
        params.put("imageQuality", Integer.toString(quality));
        params.put("StudyInstanceUID", series.getStudyInstanceUID());
        params.put("DicomRepository", series.getRepositoryName());
        return CALRINOR_DICOM_SERIES + "/" + series.getSeriesInstanceUID() + "/thumbnail" + 
                URIUtils.buildQueryString(params);
    }
    
    public HttpUriRequest loadThumbnail(Server server, Series series, int width, int height, int quality) 
            throws URISyntaxException {
        // Joins base and path here and calls the String overload, which gives the same result as
        // the Server overload.
        String uriStr = server.getBaseURIString() + getThumbnailPath(series, width, height, quality);
        return getRequest(HttpRequestType.GET, uriStr);
    }
    
    /**
     * The argument is a complete URL, not a path relative to some server.
     */
    public HttpUriRequest loadDemoServerList(String demoServerUrl) throws URISyntaxException {
        return getRequest(HttpRequestType.GET, demoServerUrl);
    }
    
    public HttpUriRequest loadXdsDocument(Server server, Map<String, String> parameters) 
            throws URISyntaxException {
        // Same pattern as the other Map-based loaders: build the query, add it to the registry
        // path, then delegate to the String overload.
        final String queryParameters = URIUtils.buildQueryString(parameters);
        final String uri = CALRINOR_NON_DICOM_LIST + queryParameters;
        return loadXdsDocument(server, uri);
        
    }
    
    public HttpUriRequest loadXdsDocument(Server server, String uri) 
            throws URISyntaxException {
        return getRequest(HttpRequestType.GET, server, uri);
    }
    
    /**
     * Delegates to the client, so the cookies are those of whatever client is passed in.
     */
    public CookieStore getCookieStore(AndroidHttpClient client) {
        return client.getCookieStore();
    }
}
