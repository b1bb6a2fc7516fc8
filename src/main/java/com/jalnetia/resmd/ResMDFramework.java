/*
 * Extends the base client framework with command and app-state helpers for the viewer. Command
 * helpers build named parameters, either as a map or as an XML element, and queue them on the base
 * web client. State helpers take the state lock to read a subtree, or register change handlers on
 * the state manager. Callers such as ResMDClientViewsAppStateUpdater read values through
 * aquireLockForAppState and must release the lock they get back.
 */
package com.jalnetia.resmd;

import com.jalnetia.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jdom.Element;

import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcher;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

public class ResMDFramework extends Framework {
    private static final String TAG = "ResMDFramework";

    public ResMDFramework() {
        super();
    }

    public ResMDFramework(UiDispatcher uiDispatcher) {
        super(uiDispatcher);
    }

    public ResMDFramework(UiDispatcher uiDispatcher, CookieStore cookieStore) {
        super(uiDispatcher, cookieStore);
    }

    /**
     * This method queues a load volume command into the command queue for the server session.
     */
    public void queueLoadVolumeCommand(String volumeName, int startSlice, int endSlice) {
        // This is specifying the packet/command data to send to the server, including the "hidden" parameters element.
        Element paramCollection = new Element("Parameters");
        // Identifier is empty and Position is fixed at 0; the volume name and slice range are
        // given here and again below as Name/Value pairs in the nested Parameters element.
        paramCollection.addContent(new Element("Identifier").addContent(""));
        paramCollection.addContent(new Element("Position").addContent("0"));
        paramCollection.addContent(new Element("VolumeName").addContent(volumeName));
        paramCollection.addContent(new Element("StartSlice").addContent("" + startSlice));
        paramCollection.addContent(new Element("EndSlice").addContent("" + endSlice));

        // Nested element that carries the same values as generic Parameter entries; for volume V
        // with slices 10 to 20, it holds volumeName=V, startSlice=10 and endSlice=20.
        Element parameters = new Element("Parameters");
        paramCollection.addContent(parameters);

        addLoadParameter(parameters, "volumeName", volumeName);
        addLoadParameter(parameters, "startSlice", "" + startSlice);
        addLoadParameter(parameters, "endSlice", "" + endSlice);
        Log.d(TAG, "queueLoadVolumeCommand: " + XmlUtility.format(paramCollection));

        getWebClient().queueCommand("LoadDataset", paramCollection);

    }

    public void queueSelectNextImageStack(String viewGuid) {
        final Map<String, Object> params = new HashMap<String, Object>();
        // ViewGuid is the only parameter; the previous-stack variant below differs only in its
        // command name.
        params.put("ViewGuid", viewGuid);
        sendCommand("SelectNextImageCollection", params);
    }

    public void queueSelectPreviousImageStack(String viewGuid) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("ViewGuid", viewGuid);
        sendCommand("SelectPreviousImageCollection", params);
    }

    private void addLoadParameter(Element parameters, String name, String value) {
        Element parameter = new Element("Parameter");
        parameter.addContent(new Element("Name").addContent(name));
        parameter.addContent(new Element("Value").addContent(value));
        parameters.addContent(parameter);
    }

    public void logAppState(String tag, String path) {
        Log.d(tag, "Logging appstate path " + path);
        String appState;
        XmlStateLock lock = getState().acquireLock();
        // The subtree is fetched while the lock is held and formatted after release, so formatting
        // and logging run without holding the state lock.
        Element root = lock.getTree(path, false);
        lock.release();
        appState = XmlUtility.format(root);
        StringReader strReader = new StringReader(appState);
        // The formatted XML is split into lines so that each line becomes its own debug log entry.
        BufferedReader reader = new BufferedReader(strReader);
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                Log.d(tag, line);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Performs the same locked read as logAppState but returns the formatted text instead of
     * logging it.
     */
    public String getAppStateAsText(String path) {
        String text;
        XmlStateLock lock = getState().acquireLock();
        Element root = lock.getTree(path, false);
        lock.release();
        text = XmlUtility.format(root);
        return text;
    }

    /**
     * Both overloads hand the command to the web client's queue; the map form takes flat
     * parameters, and the Element form takes nested XML such as the load command's.
     */
    public void sendCommand(String commandName, Map<String, Object> params) {
        getWebClient().queueCommand(commandName, params);
    }

    public void sendCommand(String commandName, Element params) {
        getWebClient().queueCommand(commandName, params);
    }

    public String getUriString(String studyUID, String seriesUID, String repository) {
        String uriString = "";

        try {
            // Query parameters go in the order StudyInstanceUID, DicomRepository,
            // SeriesInstanceUID, URL-encoded as UTF-8.
            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
            parameters.add(new BasicNameValuePair("StudyInstanceUID", studyUID));
            parameters.add(new BasicNameValuePair("DicomRepository", repository));
            parameters.add(new BasicNameValuePair("SeriesInstanceUID", seriesUID));

            URI sessionURI = getWebClient().getSessionURI();

            // Only the scheme, host and port of the session URI are kept; its path and query are
            // replaced by /calrinor/dicom/data and the encoded parameters.
            uriString = URIUtils.createURI(sessionURI.getScheme(), sessionURI.getHost(), sessionURI.getPort(),
                    "/calrinor/dicom/data", URLEncodedUtils.format(parameters, "UTF-8"), null).toString();
        } catch (URISyntaxException e) {
            // On a malformed URI the error is logged and the empty initial string is returned, so
            // callers get "" rather than an exception.
            Log.e(TAG, "Bad URL", e);
        }

        return uriString;

    }

    public CookieStore getCookieStore() {
        return getWebClient().getCookieStore();
    }

    public URI getSessionURI() {
        return getWebClient().getSessionURI();
    }

    /**
     * Delegates to the state manager; ResMDClientViewsAppStateUpdater registers its URL handlers
     * here with each view's path.
     */
    public void addChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler) {
        getState().getStateManager().addChildChangedHandler(path, handler);
    }

    public void removeChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler) {
        getState().getStateManager().removeChildChangedHandler(path, handler);
    }

    /**
     * Returns a held lock, and callers must call release on it, as the updater does in its finally
     * blocks.
     */
    public XmlStateLock aquireLockForAppState() {
        return getState().acquireLock();
    }
}
