/*
 * Holds one session's link to a server: the current Server, the user's credentials, the HTTP
 * executor and the PDF reports cached on disk. It also builds the request objects for that server.
 * Each request method returns an HttpCallable whose createRequest asks WorklistDataSource for a
 * request against the server field as it stands when createRequest runs, and whose processResponse
 * decodes the reply. connectToServer groups the version, about, release, configuration, auth-check
 * and repository calls into one MultiHttpCallable, whose success handlers copy results onto the
 * Server being connected; a passing auth check makes that Server current. disconnect sends a
 * logout through the executor and then clears credentials, server and executor, and destroy also
 * deletes every cached report file.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.KeyObject;
import com.jalnetia.resmd.model.LicensedFeaturesConfiguration;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.PluginDetails;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerAboutInformation;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.StudyBrowserConfiguration;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.VersionNumber;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultiHttpCallable;
import com.jalnetia.resmd.net.TaskStatusHandler;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.RejectedExecutionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Locking is per piece of state: the listener list and the report map each lock on themselves,
 * while setServer and disconnect lock on this object. The other getters and setters take no lock.
 */
public class ServerConnection {

    private static final String TAG = "ServerConnection";

    /**
     * Listeners are kept in insertion order, and each one appears at most once. Every access locks
     * on the list itself.
     */
    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();
    /**
     * Maps each file Uri returned by cacheReport to its File on disk, so both kinds of deletion
     * can find the file again. Every access locks on the map.
     */
    private final HashMap<Uri,File> cachedReports = new HashMap<Uri,File>();

    /**
     * Null until setExecutor is called, and reset to null by disconnect; every method here that
     * uses it checks for null first.
     */
    private HttpThreadPoolExecutor executor;
    private WorklistDataSource dataSource;

    /**
     * Stays null when the configured legacy version string is not a valid version number, so
     * callers of getVersionCompatibility must allow for null.
     */
    private VersionCompatibility versionCompatibility;

    /**
     * Credentials start as empty strings rather than null, and clearCredentials puts them back to
     * empty strings.
     */
    private String userName = "";
    private String password = "";

    private final ResMDApplication application;
    private Server server;
    /**
     * Plain flags set and read from outside; nothing else in this class reads or writes them.
     */
    private boolean isLocationKnown;
    private boolean isServerAmerican;

    /**
     * Creates the data source that builds and decodes every request. The server and executor are
     * left null until connection time.
     */
    public ServerConnection(ResMDApplication application) {

        this.application = application;

        dataSource = new WorklistDataSource(application);

        // Load the client version that's compatible with the server for legacy reasons.
        AppConfiguration config = AppConfiguration.getInstance(application.getBaseContext());
        String clientVersionString = config.getLegacyDevelopmentVersion();
        // With an invalid version string this block is skipped, so versionCompatibility remains
        // null for the life of the object.
        if (VersionNumber.isValidVersionNumber(clientVersionString)) {

            VersionNumber clientVersion = new VersionNumber(clientVersionString);
            versionCompatibility = new VersionCompatibility(clientVersion);
        }
    }

    /**
     * Adding the same listener twice leaves a single entry, so it will not be counted twice.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {

        synchronized (connectionStateListeners) {

            // Add each listener only once.
            if (!connectionStateListeners.contains(listener)) {

                connectionStateListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeConnectionStateListener(ConnectionStateListener listener) {

        synchronized (connectionStateListeners) {

            if (connectionStateListeners.contains(listener)) {

                connectionStateListeners.remove(listener);
            }
        }
    }

    public Server getServer() {

        return server;
    }

    public VersionCompatibility getVersionCompatibility() {

        return versionCompatibility;
    }

    public String getUserName() {

        return userName;
    }

    public String getPassword() {

        return password;
    }

    // HTTP requests

    public HttpCallable<VersionNumber> getServerVersion() {

        // The request is built only when createRequest runs, from whatever server holds at that
        // moment. If setServer is called between creating the callable and running it, the request
        // goes to the new server.
        return new HttpCallable<VersionNumber>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadVersion(server);
            }

            protected VersionNumber processResponse(HttpResponse response) throws Exception {

                // Uses the same static decoder as the protocol-version call, so both replies must
                // share one version format.
                return WorklistDataSource.decodeVersionFromResponse(response);
            }
        };
    }
    
    /**
     * Same shape as getServerVersion, but it asks for the protocol version instead.
     */
    public HttpCallable<VersionNumber> getServerProtocolVersion() {

        return new HttpCallable<VersionNumber>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadProtocol(server);
            }

            protected VersionNumber processResponse(HttpResponse response) throws Exception {

                return WorklistDataSource.decodeVersionFromResponse(response);
            }
        };
    }
    
    public HttpCallable<ServerAboutInformation> getServerAboutInformation() {

        return new HttpCallable<ServerAboutInformation>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadAboutInformation(server);
            }

            protected ServerAboutInformation processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeServerAboutInformationFromResponse(response);
            }
        };
    }
    
    public HttpCallable<String> getServerRelease() {

        return new HttpCallable<String>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadServerRelease(server);
            }

            protected String processResponse(HttpResponse response) throws Exception {

                return WorklistDataSource.decodeStringFromResponse(response);
            }
        };
    }
    
    /**
     * Targets the server passed in, not the current server field, so a server can be checked
     * before it has been made current.
     */
    public HttpCallable<String> getServerAuthCheck(final Server authCheckServer) {

        return new HttpCallable<String>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadAuthCheck(authCheckServer);
            }

            protected String processResponse(HttpResponse response) throws Exception {

                return WorklistDataSource.decodeStringFromResponse(response);
            }
        };
    }

    /**
     * The decoded configuration is returned to the caller; connectToServer stores it on the Server
     * it is connecting.
     */
    public HttpCallable<StudyBrowserConfiguration> getStudyBrowserConfiguration() {

        return new HttpCallable<StudyBrowserConfiguration>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadStudyBrowserConfiguration(server);
            }

            protected StudyBrowserConfiguration processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeStudyBrowserConfigurationFromResponse(response);
            }
        };
    }

    public HttpCallable<LicensedFeaturesConfiguration> getLicensedFeaturesConfiguration() {

        return new HttpCallable<LicensedFeaturesConfiguration>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadLicensedFeaturesConfiguration(server);
            }

            protected LicensedFeaturesConfiguration processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeLicensedFeaturesConfigurationFromResonse(response);
            }
        };
    }

    /**
     * Used by disconnect; the decoded reply string is handed to the task's success handler.
     */
    public HttpCallable<String> logout() {

        return new HttpCallable<String>(true) {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.logout(server);
            }

            protected String processResponse(HttpResponse response) throws Exception {

                return WorklistDataSource.decodeStringFromResponse(response);
            }
        };
    }

    /**
     * Synchronized with setServer, so the check of server and executor below cannot see a
     * half-finished server change.
     */
    public synchronized void disconnect() {

        // When there is no server or no executor, nothing is sent and nothing is cleared,
        // including the credentials.
        if ((server != null) && (executor != null)) {

            // The logout callable is bound to the current executor, which is the same executor
            // that setExecutor(null) will later drop.
            HttpAsyncTask<String> task =
                new HttpAsyncTask<String>(executor, logout()) {
                protected void onSuccess(String value) {

                    super.onSuccess(value);

                    onFinished();
                }

                protected void onFailure(Throwable ex) {

                    super.onFailure(ex);

                    onFinished();
                }

                protected void onCancelled() {

                    super.onCancelled();

                    onFinished();
                }

                // Called from success, failure and cancellation alike, so local state is cleared
                // whether or not the server accepted the logout.
                private void onFinished() {

                    // Clear our credentials once the logout has completed.
                    clearCredentials();

                    // Dropping the server also turns off the interactivity timeout. Dropping the
                    // executor afterwards makes getCookieStore return null and turns clearCookies
                    // into a no-op.
                    setServer(null, false);
                    setExecutor(null);
                }
            };

            try {
                task.execute();
            }
            catch (RejectedExecutionException ex) {

                // The rejection is logged and not rethrown, so disconnect always returns normally.
                Log.w(TAG, "Unable to execute disconnect.", ex);
            }
        }
    }

    /**
     * Edits the caller's map in place, so after the request is built the map keeps the added
     * PatientSex tag.
     */
    public HttpCallable<List<Study>> loadStudyList(final Map<String, String> queryParameters) {

        return new HttpCallable<List<Study>>() {
            protected HttpUriRequest createRequest() throws Exception {

                // Always request the PatientSex tag, appended to any tags already requested.
                if(queryParameters.get("Tags") == null){
                    queryParameters.put("Tags", "PatientSex");
                }
                else{
                    queryParameters.put("Tags", queryParameters.get("Tags")+"|PatientSex");
                }


                return dataSource.loadStudyList(server, queryParameters);
            }

            protected List<Study> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeStudyListFromResponse(response);
            }
        };
    }

    /**
     * Sends the caller's map unchanged and decodes the reply with the same study-list decoder as
     * loadStudyList.
     */
    public HttpCallable<List<Study>> relatedStudyList(final Map<String, String> queryParameters) {

        return new HttpCallable<List<Study>>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.relatedStudyList(server, queryParameters);
            }

            protected List<Study> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeStudyListFromResponse(response);
            }
        };
    }

    /**
     * Builds a fresh map for every request from the study's UID and repository, and always asks
     * for the PatientName tag.
     */
    public HttpCallable<List<Series>> loadSeriesList(final Study study) {

        return new HttpCallable<List<Series>>() {
            protected HttpUriRequest createRequest() throws Exception {

                Map<String, String> queryParameters = new HashMap<String, String>();

                queryParameters.put("StudyInstanceUID", study.getStudyInstanceUID());
                queryParameters.put("DicomRepository", study.getRepositoryName());
                queryParameters.put("Tags", "PatientName");

                return dataSource.loadSeriesList(server, queryParameters);
            }

            protected List<Series> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeSeriesListFromResponse(response);
            }
        };
    }

    /**
     * Sends the caller's own parameters to the same series endpoint and decoder that
     * loadSeriesList uses.
     */
    public HttpCallable<List<Series>> loadSeries(final Map<String, String> queryParameters) {

        return new HttpCallable<List<Series>>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadSeriesList(server, queryParameters);
            }

            protected List<Series> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeSeriesListFromResponse(response);
            }
        };
    }

    /**
     * Takes the UID and repository from the study; the overload below sends a map the caller has
     * already filled.
     */
    public HttpCallable<List<KeyObject>> loadKeyObjectList(final Study study) {

        return new HttpCallable<List<KeyObject>>() {

            protected HttpUriRequest createRequest() throws Exception {

                Map<String, String> queryParameters = new HashMap<String, String>();

                queryParameters.put("DicomRepository", study.getRepositoryName());
                queryParameters.put("StudyInstanceUID", study.getStudyInstanceUID());

                return dataSource.loadKeyObjectList(server, queryParameters);
            }

            protected List<KeyObject> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeKeyObjectListFromResponse(response);
            }
        };
    }

    public HttpCallable<List<KeyObject>> loadKeyObjectList(final Map<String, String> queryParameters) {

        return new HttpCallable<List<KeyObject>>() {

            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadKeyObjectList(server, queryParameters);
            }

            protected List<KeyObject> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeKeyObjectListFromResponse(response);
            }
        };
    }

    /**
     * Finds a study's PDF instances by study UID and repository. Each Instance can then be passed
     * to cacheReport to download its PDF.
     */
    public HttpCallable<List<Instance>> loadEncapsulatedPdfInstances(final Study study) {

        return new HttpCallable<List<Instance>>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadEncapsulatedPdfInstances(server, study.getStudyInstanceUID(), study.getRepositoryName());
            }

            protected List<Instance> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeInstanceListFromResponse(response);
            }
        };
    }

    /**
     * Text reports are looked up by the study's accession number, not by its instance UID.
     */
    public HttpCallable<List<TextReport>> loadTextReports(final Study study) {

        return new HttpCallable<List<TextReport>>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadTextReports(server, study.getAccessionNumber());
            }

            protected List<TextReport> processResponse(HttpResponse response) throws Exception {

                return WorklistDataSource.decodeTextReportsFromResponse(response);
            }
        };
    }

    public HttpCallable<List<Report>> loadStructuredReports(final Study study) {

        return new HttpCallable<List<Report>>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadStructuredReports(server, study.getStudyInstanceUID(), study.getRepositoryName());
            }

            protected List<Report> processResponse(HttpResponse response) throws Exception {

                // The decoded reports only carry what the reply contains, so the loop below fills
                // in the study's own properties on each one.
                List<Report> reports = WorklistDataSource.decodeStructuredReportsFromResponse(response);

                // Copy the study's properties onto each report.
                for(Report report : reports)
                    report.setPropertiesFromStudy(study);

                return reports;
            }
        };
    }

    /**
     * Non-DICOM documents are matched by patient identity (issuer, ID and name) within the study's
     * repository, not by the study UID.
     */
    public HttpCallable<List<NonDicomData>> loadNonDicomData(final Study study) {

        return new HttpCallable<List<NonDicomData>>() {
            protected HttpUriRequest createRequest() throws Exception {

                Map<String, String> queryParameters = new HashMap<String, String>();

                queryParameters.put("DicomRepository", study.getRepositoryName());
                queryParameters.put("IssuerID", study.getIssuerOfPatientID());
                queryParameters.put("PatientID", study.getPatientID());
                queryParameters.put("PatientName", study.getPatientName());

                return dataSource.loadXdsDocument(server, queryParameters);
            }

            protected List<NonDicomData> processResponse(HttpResponse response) throws Exception {

                return dataSource.decodeNonDicomDataListFromResponse(response);
            }
        };
    }

    public HttpCallable<Bitmap> loadSeriesThumbnail(final Series series, final int width, final int height, final int jpegQuality) {

        return new HttpCallable<Bitmap>() {

            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadThumbnail(server, series, width, height, jpegQuality);
            }

            // A custom handler is used so that a non-200 reply gives the caller a null Bitmap
            // instead of an exception.
            protected Bitmap processResponse(HttpResponse response) throws Exception {

                // Response handler that tolerates null entities.
                ResponseHandler<Bitmap> rh = new ResponseHandler<Bitmap>() {

                    /**
                     * Consume contents of entities we do not process, so the connection can be re-used.
                     */
                    private void consume(HttpEntity entity) throws IOException {

                        // A null entity, as in a reply with no body, is ignored.
                        if (entity != null) {

                            // Only a streaming entity still holds an open stream; closing it
                            // releases the connection for reuse.
                            if (entity.isStreaming()) {

                                // The stream can be null even if it's streaming.
                                InputStream instream = entity.getContent();

                                if (instream != null) {

                                    instream.close();
                                }
                            }
                        }
                    }

                    /**
                     * Decodes the response body into an image, or returns null if the status is not 200.
                     */
                    @Override
                    public Bitmap handleResponse(HttpResponse theResponse) throws ClientProtocolException, IOException {

                        HttpEntity entity = theResponse.getEntity();

                        try {

                            // For example, a 404 returns null without decoding.
                            // BitmapFactory.decodeStream also returns null when the bytes are not
                            // a decodable image, so null can mean either case.
                            if (theResponse.getStatusLine().getStatusCode() != 200) {

                                return null;

                            } else {

                                return BitmapFactory.decodeStream(entity.getContent());
                            }

                        } finally {

                            // Runs after decoding has read the stream, and also on the non-200
                            // path, so the body is always released.
                            consume(entity);
                        }
                    }
                };

                return rh.handleResponse(response);
            }
        };
    }

    /**
     * The decoded list is returned to the caller; connectToServer merges it into the saved
     * preferences.
     */
    public HttpCallable<RepositoryList> loadRepositoryList() {

        return new HttpCallable<RepositoryList>() {
            protected HttpUriRequest createRequest() throws Exception {

                return dataSource.loadRepositoryList(server);
            }

            protected RepositoryList processResponse(HttpResponse response) throws Exception {

                RepositoryList serverValue = dataSource.decodeRepositoryListFromResponse(response);
                return serverValue;
            }
        };
    }

    // Report file

    private String getReportUriPath(Instance instance) {

        // For SOP UID "1.2.3" and repository "Main Repo" the query ends
        // "instances/1.2.3/pdf?DicomRepository=Main+Repo": only the repository name is
        // URL-encoded, and a space becomes '+'.
        return String.format("/calrinor/dicom/instances/%1$s/pdf?DicomRepository=%2$s", instance.getSopInstanceUID(), URLEncoder.encode(instance.getRepositoryName()));
    }

    public HttpCallable<Uri> cacheReport(final Context context, final Instance instance) {

        return new HttpCallable<Uri>() {
            protected HttpUriRequest createRequest() throws Exception {

                // Builds a plain GET from the report path instead of going through a data-source
                // method.
                return WorklistDataSource.getRequest(WorklistDataSource.HttpRequestType.GET, server, getReportUriPath(instance));
            }

            protected Uri processResponse(HttpResponse response) throws Exception {

                // The file name comes from the SOP UID, so caching the same instance twice
                // rewrites the same file and replaces its map entry under the same Uri.
                String fileName = (instance.getSopInstanceUID() + ".pdf");
                // MODE_PRIVATE keeps the file inside the app's own storage and truncates any
                // earlier copy.
                OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                HttpEntity entity = response.getEntity();

                try {

                    entity.writeTo(output);

                    // The File and Uri point at the same file that openFileOutput wrote, because
                    // both take the same name in the app's files directory.
                    final File reportFile = context.getFileStreamPath(fileName);
                    final Uri uri = Uri.fromFile(reportFile);

                    // Track the file so it can be deleted later.
                    synchronized (cachedReports) {

                        // The Uri is the key, so deleteCachedReport must later be called with this
                        // same Uri.
                        cachedReports.put(uri, reportFile);
                    }

                    return uri;
                }
                finally {

                    // Releases the rest of the body and the connection even when writing the file
                    // throws.
                    entity.consumeContent();
                }
            }
        };
    }

    /**
     * Expects a Uri that cacheReport on this object returned; the file is deleted, but its map
     * entry is left in place.
     */
    public void deleteCachedReport(final Uri value) {

        synchronized (cachedReports) {

            final File reportFile = cachedReports.get(value);

            Log.d(TAG, "Deleting cached file: " + reportFile.toString());
            reportFile.delete();
        }
    }   

    /**
     * Deletes every tracked file while holding the lock, then empties the map so later calls find
     * nothing to delete.
     */
    public void deleteAllCachedReports() {

        synchronized (cachedReports) {

            for(File file : cachedReports.values()) {

                Log.d(TAG, "Deleting cached file: " + file.toString());
                file.delete();
            }

            cachedReports.clear();
        }
    }

    // Life cycle

    public void destroy() {

        // Logout comes first, while the server and executor are still set; deleting reports needs
        // neither, so it runs even when disconnect does nothing.
        disconnect();

        deleteAllCachedReports();
    }

    // Cookie, credentials and current server management

    public CookieStore getCookieStore() {

        // Null when no executor is set; otherwise it is the cookie store of the executor's HTTP
        // client.
        return (executor != null) ? executor.getHttpClient().getCookieStore() : null;
    }

    public void clearCookies() {

        // Without an executor there is no cookie store, so there is nothing to clear.
        if (executor != null) {

            executor.getHttpClient().getCookieStore().clear();
        }
    }

    /**
     * Only stores the values in this object; nothing here passes them on to the executor.
     */
    public void setCredentials(String userName, String password) {

        this.userName = userName;
        this.password = password;
    }

    /**
     * Resets the fields to empty strings, so getUserName and getPassword never return null after
     * this call.
     */
    public void clearCredentials() {

        this.userName = "";
        this.password = "";

        if (executor != null) {

            // Also clear the credentials held by the executor.
            executor.clearCredentials();
        }
    }

    /**
     * A non-null server sets the app's timeout length from the server's session timeout and turns
     * the timeout on or off as asked. A null server only turns it off and leaves the last length
     * in place.
     */
    public synchronized void setServer(final Server server, boolean enableInteractivityTimeout) {

        this.server = server;

        if (server != null) {

            application.setTimeoutMilliseconds(server.getSessionTimeoutMilliseconds());
            application.setTimeoutEnabled(enableInteractivityTimeout);
        }
        else {

            application.setTimeoutEnabled(false);
        }
    }

    /**
     * Not synchronized, unlike setServer. disconnect calls it with null once logout has finished.
     */
    public void setExecutor(HttpThreadPoolExecutor executor) {

        this.executor = executor;
    }

    /**
     * Assigns the server field directly instead of calling setServer, so the calls below target
     * connectServer without enabling the interactivity timeout. The second argument to add is true
     * for the version and release calls and false for the about call.
     */
    public MultiHttpCallable getServerVersionInformation(final Server connectServer) {

        final MultiHttpCallable callable = new MultiHttpCallable();
        server = connectServer;

        callable.add(getServerVersion(),
            true,
            new TaskStatusHandler<VersionNumber>() {
                public void onSuccess(VersionNumber value) {

                    // The version is stored on connectServer as text, not as the VersionNumber
                    // object.
                    connectServer.setLegacySoftwareVersion(value.toString());
                }
            });

        callable.add(getServerAboutInformation(),
            false,
            new TaskStatusHandler<ServerAboutInformation>() {
                protected void onSuccess(ServerAboutInformation serverAboutInformation) {
                		
                  if (serverAboutInformation != null) {
                	  	// Checks each compatible plugin name from the resources in array order and
                	  	// copies that plugin's "protocol" setting onto the server. If two listed
                	  	// plugins both carry a protocol, the later one in the array wins.
                	  	String[] compatiblePlugins = application.getApplicationContext().getResources().getStringArray(R.array.compatiblePlugins);
                  		
                  		for (String compatiblePlugin : compatiblePlugins)
                  		{
                  			if (serverAboutInformation.getPluginDetailsMap().containsKey(compatiblePlugin))
                  			{
                  				PluginDetails pluginDetails = serverAboutInformation.getPluginDetailsMap().get(compatiblePlugin);
                  				
                  				if (pluginDetails.getSettingsMap().containsKey("protocol"))
                  				{
                  					String protocol =  pluginDetails.getSettingsMap().get("protocol");
                  					connectServer.setProtocol(protocol);
                  				}
                  			}
                  		}
                  }
                }
            });

        callable.add(getServerRelease(),
            true,
            new TaskStatusHandler<String>() {
                protected void onSuccess(String value) {

                    // The release string is stored unchanged on the server being connected.
                    connectServer.setReleaseVersion(value);
                }
            });
        
        return callable;
    }
    
    /**
     * Starts from the version-information group and adds the configuration, license, auth-check
     * and repository calls to the same MultiHttpCallable.
     */
    public MultiHttpCallable connectToServer(final Server connectServer) {
    	
    	MultiHttpCallable callable = getServerVersionInformation(connectServer);

        callable.add(getStudyBrowserConfiguration(),
            true,
            new TaskStatusHandler<StudyBrowserConfiguration>() {
                protected void onSuccess(StudyBrowserConfiguration value) {

                    connectServer.setStudyBrowserConfiguration(value);
                }
            });

        callable.add(getLicensedFeaturesConfiguration(),
            false,
            new TaskStatusHandler<LicensedFeaturesConfiguration>() {
                protected void onSuccess(LicensedFeaturesConfiguration value) {

                    connectServer.setLicensedFeaturesConfiguration(value);
                }
            });
               
        // Checks connectServer directly, because getServerAuthCheck takes its server as a
        // parameter.
        callable.add(getServerAuthCheck(connectServer),
            true,
            new TaskStatusHandler<String>() {
                protected void onSuccess(String value) {

                    // Only the exact reply "authenticated" makes connectServer current with the
                    // timeout enabled. Any other reply leaves the server field as
                    // getServerVersionInformation set it, with the timeout unchanged.
                    if (value.equals("authenticated")) {
                    	
                    	setServer(connectServer, true);
                    }
                }
            });
        
        // Merge the server's repositories into the user's saved repository list.
        callable.add(loadRepositoryList(),
                true, 
                new TaskStatusHandler<RepositoryList>() {
            	protected void onSuccess(RepositoryList repositoryList) {

                    // Reads the current server through getServer(), which is connectServer because
                    // getServerVersionInformation assigned it, unless something has changed the
                    // field since.
                    ServerPreferences serverPreferences = ServerPreferencesFactory.get(application.getBaseContext(), 
                    		ServerConnection.this.getServer());
                    RepositoryList userRepositoryList = serverPreferences.getRepositoryList();
                    
                    // With no saved list, the server's list is stored as it is; otherwise the
                    // saved list's merge result with the server's list replaces it.
                    if (userRepositoryList == null){
                    	serverPreferences.setRepositoryList(repositoryList);
                    }
                    else{
                    	serverPreferences.setRepositoryList(userRepositoryList.merge(repositoryList));
                    }
                }
            });

        return callable;
    }

    public HttpThreadPoolExecutor getExecutor() {

        return executor;
    }

    public boolean isLocationKnown() {
        return isLocationKnown;
    }

    public void setLocationKnown(boolean isLocationKnown) {
        this.isLocationKnown = isLocationKnown;
    }

    public boolean isServerAmerican() {
        return isServerAmerican;
    }

    public void setServerAmerican(boolean isServerAmerican) {
        this.isServerAmerican = isServerAmerican;
    }
}
