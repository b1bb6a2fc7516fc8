package com.jalnetia.resmd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.calrinor.util.AppStateShimManager;
import com.jalnetia.resmd.ResMDView.InteractionMode;
import com.jalnetia.resmd.ResMDView.Mode;
import com.jalnetia.resmd.actionprovider.GspsDisplayActionProvider;
import com.jalnetia.resmd.actionprovider.LayoutsActionProvider;
import com.jalnetia.resmd.actionprovider.MetadataDisplayActionProvider;
import com.jalnetia.resmd.actionprovider.MipThicknessActionProvider;
import com.jalnetia.resmd.actionprovider.PresetsActionProvider;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.behavior.MetadataBehavior;
import com.jalnetia.resmd.cine.Cinematic2DDisplay;
import com.jalnetia.resmd.collaboration.CollaborationManagerHelper;
import com.jalnetia.resmd.collaboration.CollaborationParticipantsAdapter;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.StudyListDisplayAdapter;
import com.jalnetia.resmd.layout.LayoutTypes;
import com.jalnetia.resmd.layout.LayoutView;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.ResmdSeries;
import com.jalnetia.resmd.model.ResmdStudy;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesHeader;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.VersionNumber;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.query.ResmdProgressDialog;
import com.jalnetia.resmd.search.SearchInputFragment;
import com.jalnetia.resmd.task.ResmdTaskManager;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.ResmdDialogUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil;
import com.jalnetia.resmd.util.ResmdUtil;
import com.jalnetia.resmd.util.StudyContentUtil;
import com.jalnetia.util.DefaultAcceptHeader;
import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.SingleTapGestureListener;
import com.jalnetia.widget.AlertActivity;
import com.github.eddieringle.android.libs.undergarment.widgets.DrawerGarment;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.jdom.Element;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.client.AuthorizationInfo;
import calrinor.client.BasicAuthorizationHeader;
import calrinor.client.CollaborationManager;
import calrinor.client.SessionState;
import calrinor.client.WebClient;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlChangeType;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

public class ResMDActivity extends ExpiringSessionActivity implements DrawerGarment.IDrawerCallbacks 
{
    /**
     * Log tag used by every log call in this activity.
     */
    private static final String TAG = "ResMDActivity";
   
    /**
     * Second stall stage: once the stalled toast has been shown, the activity finishes with
     * EXIT_SESSION_STALLED if the web client is still stalled 20 seconds later.
     */
    private static final int STALLED_SESSION_TIMEOUT_MS = 20 * 1000; // 20 seconds
    /**
     * First stall stage: the web client must stay stalled this long before the stalled toast
     * appears, so stalls shorter than 2 seconds resolve with no message.
     */
    private static final int STALLED_TIMEOUT_MS = 2 * 1000; // 2 seconds
    
    /**
     * Notification id that SessionStateHandler cancels once the session becomes active again.
     */
    private static final int NOTIFICATION_INACTIVITY = 1;
    
    /**
     * Layout cell indices carried in EXTRA_LAYOUT_CELL. setCurrentSeriesList stores the study as
     * primary for 0 and as secondary for 1; any other value, such as the -1 default from the
     * receiver, assigns neither slot.
     */
    public static final int LEFT_OR_TOP_LAYOUT_CELL = 0;
    public static final int RIGHT_OR_BOTTOM_LAYOUT_CELL = 1;
    
    /**
     * Intent extra keys read by the getters below. Several of them, such as the series list,
     * layout cell and study key, are also reused as extras of the local broadcasts handled by
     * localActionsBroadcastReceiver.
     */
    public static final String EXTRA_PROTOCOL_VERSION = "ProtocolVersion";
    public static final String EXTRA_APP_NAME = "AppName";
    public static final String EXTRA_SERVER_HOST = "ServerHost";
    public static final String EXTRA_SERVER_DISPLAY_NAME = "ServerDisplayName";
    public static final String EXTRA_SERVER_PORT = "ServerPort";
    public static final String EXTRA_USERNAME = "Username";
    public static final String EXTRA_PASSWORD = "Password";
    public static final String EXTRA_PATIENT_NAME = "PatientName";
    public static final String EXTRA_PATIENT_ID = "PatientID";
    public static final String EXTRA_ACCESSION_NUMBER = "AccessionNumber";
    public static final String EXTRA_STUDY_INSTANCE_UID = "StudyInstanceUID";
    public static final String EXTRA_SERIES_DESCRIPTION = "SeriesDescription";
    public static final String EXTRA_SERIES_INSTANCE_UID = "SeriesInstanceUID";
    public static final String EXTRA_REPOSITORY_NAME = "RepositoryName";
    public static final String EXTRA_SCHEME = "Scheme";
    public static final String EXTRA_NON_DICOM_DATA_ITEM = "NonDicomDataItem";
    public static final String EXTRA_IS_FULL_SCREEN_MODE = "IsFullScreenMode";
    public static final String EXTRA_IS_BENCHTEST_MODE = "IsBenchTestMode";
    public static final String EXTRA_COLLABORATION_ALLOWED = "CollaborationAllowed";
    public static final String EXTRA_COLLABORATION_URL = "CollaborationUrl";
    public static final String EXTRA_COLLABORATION_PERSON_NAME = "CollaborationPersonName";
    public static final String EXTRA_COLLABORATION_EMAIL_ADDRESS = "CollaborationEmailAddress";
    public static final String EXTRA_CUSTOM_TITLE = "CustomTitle";
    public static final String EXTRA_KO_REFERENCED_INSTANCE_LIST = "KOReferenceInstanceList";
    public static final String EXTRA_STUDY_LIST = "StudyList";
    public static final String EXTRA_SEARCH_RESULTS_TRUNCATED = "SearchResultsTruncated";
    public static final String EXTRA_RESULTS_ARE_RECENT_STUDIES = "RecentStudiesList";
    public static final String EXTRA_SERIES_LIST = "SeriesList";
    public static final String EXTRA_NON_DICOM_DATA_LIST = "NonDicomDataList";
    /**
     * Key of a study inside the EnhancedStudyManager. It is used at launch and in the
     * ACTION_MARK_LOADED_STUDY, ACTION_SWITCH_SERIES_LIST and ACTION_SWITCH_STUDY broadcasts to
     * find the same study again.
     */
    public static final String EXTRA_STUDY_IDENTIFIER_KEY = "UniqueHashForStudy";
    public static final String EXTRA_LAYOUT_CELL = "LayoutCell";
    /**
     * When this extra is true, onCreate hides the drawer's search popover button and does not
     * attach its click handler.
     */
    public static final String EXTRA_LAUNCHED_IN_RESTRICTED_URI_MODE = "RestrictedURImode";
    /**
     * Carries the request identifiers collected from the loaded patient list in the
     * ACTION_UPDATE_LOADED_STUDY_LIST broadcast.
     */
    public static final String EXTRA_LOADED_STUDY_REQUEST_IDENTIFIERS = "LoadedStudyRequestIdentifiers";
    
    /**
     * The result code to return when the session is failed.
     */
    public static final int EXIT_SESSION_FAILED = 102;
    
    /**
     * The result code to return when the session is stalled for too long.
     */
    public static final int EXIT_SESSION_STALLED = 103;
    
    /**
     * The result code to return when the session terminates.
     */
    public static final int EXIT_SESSION_TERMINATED = 101;
    
    /**
     * The result code to return when the user wants to close all connections.
     */
    public static final int EXIT_CLOSE_ALL = 104;
    
    /**
     * Result code for an ordinary exit. Pressing back in the subset selector returns the literal
     * 100, which is the same value.
     */
    public static final int EXIT_NORMAL = 100;
    
    /**
     * Request code of the invitation chooser; onActivityResult matches it to queue
     * StartCollaboration and mark this activity as the host.
     */
    public static final int REQUEST_CODE_SEND_COLLABORATION_INVITATION = 911;

	/**
	 * Local broadcast actions handled by localActionsBroadcastReceiver. onCreate registers each
	 * one separately, and onDestroy unregisters the receiver once for all of them.
	 */
	public static final String ACTION_DRAWER_OPERATION = "PerformDrawerAction";
	public static final String ACTION_UPDATE_LOADED_STUDY_LIST = "PerformLoadedStudyListUpdate";
	public static final String ACTION_MARK_LOADED_STUDY = "MarkLoadedStudy";
	public static final String ACTION_SWITCH_SERIES_LIST = "SwitchSeriesList";
	public static final String ACTION_SWITCH_STUDY = "SwitchStudy";
	public static final String ACTION_TURN_OFF_VISUALIZATION_MODE_BUTTONS = "TurnOffVisualizationModeButtons";
    
    /**
     * Becomes true the first time a task stops rendering progress in taskChangedHandler. Until
     * then the cine menu item stays hidden and disabled, even where the feature and the server
     * allow it.
     */
    private boolean menuActionEnabled = false;
    /**
     * True while the cine view replaces the layout view. Only onCine toggles it, and onPause and
     * the back key leave cine mode through onCine.
     */
    protected boolean isCineMode;
    /**
     * Whether the collaboration menu items may appear. Hosts get it from getCollaborationAllowed
     * when the state initializes; participants get true at the same point.
     */
    private boolean isCollaborationAvailable;
    /**
     * True from the moment the share URL arrives or the invitation chooser returns. It is cleared
     * when the collaboration is ended from the participants dialog or when the activity is
     * destroyed.
     */
    protected boolean isHostingCollaboration;
    /**
     * Set in onCreate when the activity is launched with a collaboration URL, and passed to the
     * help screen.
     */
    private boolean inCollaboration = false;
    /**
     * Chooses the page setUpAndOpenDrawer shows first: the studies page after a search or a
     * related-studies query, the series page after the home button.
     */
    private boolean openDrawerStudiesPage = false;
    private boolean launchedInRestrictedURIMode = false;
    /**
     * True between the AppStatus values Loading and Ready/Failed. While it is set, interactive
     * menus are dropped and the mode spinner is held on its first item.
     */
    private boolean isLoading = false;
    
    /**
     * Share URL received from /Collaboration/ShareURL, rewritten by createEmailText for the
     * invitation email.
     */
    protected String collaborationShareUrl;
    
    private SharedPreferences preferences;
    private Handler handler;
    
    private String currentLayoutName;
    private ToggleButton acetateInteractionButton;
    private RadioGroup sortButtonsGroup;
    
    private ImageButton popoverSearchPanelButton;
    private Button drawerSearchButton;
    
    /**
     * Owns the web client, the XML state and the collaboration manager. It is created in
     * initialize for hosts or in joinCollaborationSession for participants, and set to null at the
     * end of onDestroy.
     */
    private ResMDFramework framework;
    private ResMDLayoutView layoutView;
    private VisualizationModeAdapter visualizationModeSpinnerAdapter;
    private QualityPanel qualityView;
    private MetadataBehavior metadataBehavior;
    /**
     * Created only for non-participants in initialize, so every use of it is guarded by a null
     * check.
     */
    private KOIconViewManager koIconViewManager;
    /**
     * Side drawer holding the study and series pager. disableDrawer and enableDrawer lock and
     * unlock it, and drawerDisabled mirrors that state.
     */
    private DrawerGarment seriesListDrawer;
    
    /**
     * Set when a layout change should not trigger a 2D mode change from the navigation list.
     */
    private boolean disable2DModeChange = false;
    
    // Cine 2d view variables
    private Cinematic2DDisplay cine2DView;
    
    /**
     * Host and port copied from the extras in onCreate; initialize uses them to build the
     * connection URI.
     */
    private String serverHost;
    private int serverPort;
    
    private ResmdProgressDialog progressDialog;
    
    /**
     * Drawer data: search results, the current series list and any related-study results. It is
     * created in initialize for non-participants only, so participant paths must not reach it.
     */
    private ResmdActivityStudyInfo currentStudyInfo = null;
    /**
     * Studies shown in the left/top and right/bottom layout cells. setCurrentSeriesList sets them,
     * and getPatientNameForSubtitle compares them to choose the subtitle.
     */
    private EnhancedStudy studyInPrimaryView = null;
    private EnhancedStudy studyInSecondaryView = null;
    
    /**
     * Mirrors the drawer's enabled state, so the home button returns early instead of opening a
     * locked drawer.
     */
    private boolean drawerDisabled = false;
    
    /**
     * The running search or related-studies request. cancelQueryCallback cancels and clears it on
     * completion, on failure or on user cancel.
     */
    private HttpAsyncTask<?> queryTask = null;

    /**
     * Reads the protocol version extra. A missing or invalid string falls back to 0.0.0, and that
     * value is what connect passes to the shim.
     */
    private VersionNumber getProtocolVersion()
    {
        VersionNumber returnVal;
        
        String version = getIntent().getStringExtra(EXTRA_PROTOCOL_VERSION);
        if (VersionNumber.isValidVersionNumber(version))
        {
            returnVal = new VersionNumber(version);
        }
        else
        {
            returnVal = new VersionNumber("0.0.0");
        }
        
        return returnVal;
    }
    
    private String getAppName()
    {
    	return getIntent().getStringExtra(EXTRA_APP_NAME);
    }
    
    private String getServerHost()
    {
    	return getIntent().getStringExtra(EXTRA_SERVER_HOST);
    }
    
    private String getServerDisplayName()
    {
    	return getIntent().getStringExtra(EXTRA_SERVER_DISPLAY_NAME);
    }
    
    /**
     * Port extra; 8080 when the extra is absent.
     */
    private int getServerPort()
    {
    	return getIntent().getIntExtra(EXTRA_SERVER_PORT, 8080);
    }
    
    private String getUsername()
    {
    	return getIntent().getStringExtra(EXTRA_USERNAME);
    }
    
    private String getPassword()
    {
    	return getIntent().getStringExtra(EXTRA_PASSWORD);
    }
    
    private String getSeriesDescription()
    {
    	return getIntent().getStringExtra(EXTRA_SERIES_DESCRIPTION);
    }
    
    private String getPatientName()
    {
    	return getIntent().getStringExtra(EXTRA_PATIENT_NAME);
    }
    
    private String getAccessionNumber()
    {
    	return getIntent().getStringExtra(EXTRA_ACCESSION_NUMBER);
    }
    
    private String getPatientID()
    {
    	return getIntent().getStringExtra(EXTRA_PATIENT_ID);
    }
    
    private String getStudyInstanceUID()
    {
    	return getIntent().getStringExtra(EXTRA_STUDY_INSTANCE_UID);
    }
    
    private String getSeriesUID()
    {
    	return getIntent().getStringExtra(EXTRA_SERIES_INSTANCE_UID);
    }
    
    private String getRepositoryName()
    {
    	return getIntent().getStringExtra(EXTRA_REPOSITORY_NAME);
    }
    
    private String getIdentifierKeyForStudy()
    {
    	return getIntent().getStringExtra(EXTRA_STUDY_IDENTIFIER_KEY);
    }
    
    private String getScheme()
    {
    	return getIntent().getStringExtra(EXTRA_SCHEME);
    }
    
    private NonDicomData getNonDicomData()
    {
    	return getIntent().getParcelableExtra(EXTRA_NON_DICOM_DATA_ITEM);
    }
    
    private boolean getIsFullScreen()
    {
    	return getIntent().getBooleanExtra(EXTRA_IS_FULL_SCREEN_MODE, false);
    }
    
    private boolean getIsBenchTestMode()
    {
    	return getIntent().getBooleanExtra(EXTRA_IS_BENCHTEST_MODE, false);
    }
    
    /**
     * Collaboration is allowed if the launch extra says so. When the extra is false or missing, it
     * is still allowed on a server that supports collaboration but not licensed features; a server
     * that supports both therefore needs the extra set to true.
     */
    private boolean getCollaborationAllowed()
    {
    	boolean collaborationExtraProvided = getIntent().getBooleanExtra(EXTRA_COLLABORATION_ALLOWED, false);
    	if (!collaborationExtraProvided)
    	{
    		Server server = ResMDApplication.getCurrentServerConnection().getServer();
            if ( !VersionCompatibility.doesServerSupportLicensedFeatures(server) &&
                    VersionCompatibility.doesServerSupportCollaboration(server))
            {
                collaborationExtraProvided = true;
            }
    	}
    	
    	return collaborationExtraProvided;
    }
    
    /**
     * Parses the collaboration URL extra; it is only used when isCollaborationParticipant is true.
     */
    private Uri getCollaborationUrl()
    {
    	return Uri.parse(getIntent().getStringExtra(EXTRA_COLLABORATION_URL));
    }
    
    private String getCollaborationPersonName()
    {
    	return getIntent().getStringExtra(EXTRA_COLLABORATION_PERSON_NAME);
    }
    
    private String getCollaborationEmailAddress()
    {
    	return getIntent().getStringExtra(EXTRA_COLLABORATION_EMAIL_ADDRESS);
    }
    
    /**
     * Participant mode depends only on whether the collaboration URL extra is present, whatever
     * its value.
     */
    private boolean isCollaborationParticipant()
    {
    	return getIntent().hasExtra(EXTRA_COLLABORATION_URL);
    }
    
    private String getCustomTitle()
    {
    	return getIntent().getStringExtra(EXTRA_CUSTOM_TITLE);
    }
    
    /**
     * Returns the referenced instance list as a set. A missing extra gives an empty set rather
     * than null, so callers can use the set directly.
     */
    private HashSet<String> getKOReferencedInstances()
    {
    	HashSet<String> returnStringSet;
    	ArrayList<String> KoReferencedList = getIntent().getStringArrayListExtra(EXTRA_KO_REFERENCED_INSTANCE_LIST);
    	if (KoReferencedList == null)
    	{
    		returnStringSet = new HashSet<String> ();
    	}
    	else
    	{
    		returnStringSet = new HashSet<String>(KoReferencedList);
    	}
    	
    	return returnStringSet;
    }
    
    /**
     * These three return the lists passed by the search screen, or null when the extra is absent,
     * as getParcelableArrayListExtra does.
     */
    private ArrayList<NonDicomData> getNonDicomDataArrayListFromSearchActivity ()
    {
    	return getIntent().getParcelableArrayListExtra(EXTRA_NON_DICOM_DATA_LIST);
    }

    private ArrayList<Series> getSeriesArrayListFromSearchActivity ()
    {
    	return getIntent().getParcelableArrayListExtra(EXTRA_SERIES_LIST);
    }
    
    private ArrayList<Study> getStudyArrayListFromSearcActivity()
    {
    	return getIntent().getParcelableArrayListExtra(EXTRA_STUDY_LIST);
    }
    
    private boolean isSearchResultsTruncated()
    {
    	return getIntent().getBooleanExtra(EXTRA_SEARCH_RESULTS_TRUNCATED, false);
    }
    
    private boolean isStudyListRecentStudies()
    {
    	return getIntent().getBooleanExtra(EXTRA_RESULTS_ARE_RECENT_STUDIES, false);
    }
    
    /**
     * Accepts both "Complete" and "Completed"; null or any other status counts as not complete.
     */
    private boolean isTaskStatusComplete (final String status)
    {
    	return "Complete".equals(status) || "Completed".equals(status);
    }

    /**
     * Linear search by series instance UID; returns null when no series matches. Each series in
     * the list must have a non-null UID, because equals is called on it.
     */
    private ResmdSeries searchBySeriesUid(ArrayList<ResmdSeries> seriesListFromAppState,
			String seriesInstanceUid)
	{
		for(ResmdSeries series : seriesListFromAppState)
		{
			if(series.getSeriesInstanceUid().equals(seriesInstanceUid))
			{
				return series;
			}
		}
		
		return null;
	}

	/**
	 * Copies the volume lists of the application-state series onto the matching search-screen
	 * series, so each Series the drawer shows carries the volumes the state already holds. Reports
	 * and encapsulated-PDF instances are skipped, and so are series with no match. A null or empty
	 * search list does nothing.
	 */
	private void syncWithSeriesListFromAppState (ArrayList<Series> seriesListFromSearchActivity, ArrayList<ResmdSeries> resmdSeriesArrayList)
	{
   		if (seriesListFromSearchActivity != null &&
   			seriesListFromSearchActivity.size() >= 1)
		{
   			for(Series series : seriesListFromSearchActivity)
			{
				if (! ((series instanceof Report) || ((series instanceof Instance) && series.isEncapsulatedPdf())))
				{
	   				ResmdSeries resmdSeries = searchBySeriesUid(resmdSeriesArrayList, series.getSeriesInstanceUID());
	   				if (resmdSeries != null)
	   				{
	   					series.setResmdVolumeArrayList(resmdSeries.getResmdVolumeArrayList());
	   				}
				}
			}
		}
	}
    
    /**
     * Compares the currently selected radio button ID (which determines how the drawer shows studies)
     * to a set list of possible values and sorts the list appropriately.
     * @param checkedID the currently selected radio button
     */
    private void sortStudiesPageByCheckedButtonID(int checkedID)
    {
    	// Maps each sort radio button to the state field the study manager sorts by. An id that
    	// matches none of the four, such as -1 when nothing is checked, leaves the order
    	// unchanged.
    	if(checkedID == R.id.drawer_search_sort_patient_name)
    	{
    		currentStudyInfo.studyManager.sortStudyListByField("PatientName");
    	}
    	else if(checkedID == R.id.drawer_search_sort_patient_id)
    	{
    		currentStudyInfo.studyManager.sortStudyListByField("PatientId");
    	}
    	else if(checkedID == R.id.drawer_search_sort_modality)
    	{
    		currentStudyInfo.studyManager.sortStudyListByField("ModalitiesInStudy");
    	}
    	else if(checkedID == R.id.drawer_search_sort_date)
    	{
    		currentStudyInfo.studyManager.sortStudyListByField("StudyDate");
    	}
    }
    
    /**
     * Converts the hexadecimal string to a byte array.
     * @param s The hexadecimal string.
     * @return The byte array.
     */
    public byte[] hexStringToByteArray(String s)
    {
        // Each pair of hex digits becomes one byte, high digit first; for example "1F" gives (1 <<
        // 4) + 15 = 31. The input length must be even, because the loop reads s.charAt(i + 1) for
        // each i.
        int len = s.length();
        byte[] data = new byte[len / 2];
        
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        
        return data;
    }
    
    /**
     * Pending connection task. onPostExecute clears it, so onDestroy only waits on a connect that
     * is still running.
     */
    private AsyncTask<Void, Void, Boolean> connectionTask;
    /**
     * Runs the connection on a background thread: it first creates the app-state shim and connects
     * it with the protocol version, then connects the web client with an AcceptLanguage parameter.
     * The result is delivered to valueCallback on the UI thread as true or false.
     */
    private void connect(final URI uri, final ValueCallback<Boolean> valueCallback)
    {
        connectionTask = new AsyncTask<Void, Void, Boolean>()
            {
            @Override
            protected Boolean doInBackground(Void ... args)
            {
                try
                {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // The default Accept header value is sent as the AcceptLanguage connect
                    // parameter.
                    String acceptLanguage = new DefaultAcceptHeader().toString();
                    Log.d(TAG, "Setting AcceptLanguage to " + acceptLanguage);
                    parameters.put("AcceptLanguage", acceptLanguage);

                    // Instantiate ResMD App shim and connect.
                    shimManager = new ResMDAppStateShimManager(framework);
                    shimManager.connect(getProtocolVersion());

                    String username = getUsername();
                    String password = getPassword();
                    
                    // Handle the anonymous vs. basic auth case.
                    if (StringUtil.isNullOrEmpty(username) && StringUtil.isNullOrEmpty(password))
                    {
                        framework.getWebClient().connect(uri, parameters, null);
                    }
                    else
                    {
                        // Reached whenever either credential is present, so a username with an
                        // empty password still sends a basic authorization header; only both empty
                        // connects anonymously.
                        AuthorizationInfo auth = new BasicAuthorizationHeader(username, password);
                        framework.getWebClient().connect(uri, parameters, auth);
                    }
                    
                    return true;
                }
                catch (AuthenticationException e)
                {
                    Log.w(TAG, "AuthenticationException in connect!", e);
                }
                catch (WebClient.ConnectionException e)
                {
                    Log.w(TAG, "ConnectionException in connect!", e);
                }
                
                // Authentication and connection failures are logged and reported as false, and
                // initialize's callback then finishes the activity.
                return false;
            }
            
            @Override
            protected void onPostExecute (Boolean result)
            {
                super.onPostExecute(result);
                connectionTask = null;
                // onDestroy sets isBeingDestroyed before it waits on this task, so the callback is
                // skipped and a finishing activity is not driven any further.
                if (!isBeingDestroyed)
                {
                   valueCallback.onCallback(result);
                }
            }
            };
            
        connectionTask.execute();
    }
    
    /**
     * App-state shim created inside the connection task; onDestroy's finally block disconnects it
     * and clears the reference.
     */
    private AppStateShimManager shimManager;

    /**
     * Search dialog created in setupSearchInputFragment. It also supplies the dates for the date
     * picker dialogs and the repository list for related-study queries.
     */
    private SearchInputFragment searchInputFragment;

    /**
     * Asks for a slice range of at most maxSlices slices from a volume deeper than that limit,
     * then queues loading of that range only. paramMap must carry the keys volume, cellGuid,
     * viewGuid, studyUID and repository, as received by subsetSelectorCallback.
     */
    private void showSubsetSliceSelector(final Map<String, Object> paramMap)
    {
        final ResmdVolume volume = ((ResmdVolume) paramMap.get("volume"));
        final int volumeDepth = volume.getDepth();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.subset_selector_title);
        
        // Get child view
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.subset_selector, null);
        builder.setView(layout);

        // Back finishes the whole activity with result code 100, the same value as EXIT_NORMAL.
        // Menu, search and volume keys are swallowed; any other key returns false and is passed
        // on.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean consumed = true;
                switch (keyCode)
                {
                case KeyEvent.KEYCODE_BACK:
                    // Leave the activity if the back button is pressed.
                    setResult(100);
                    finish();
                    break;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    break;
                default:
                    consumed = false;
                    break;
                }
                
                return consumed;
            }
            
        });

        final Dialog selector = builder.create();
        TextView messageView = (TextView)layout.findViewById(R.id.SubsetMessage);
        // The message shows the volume depth and the slice limit. The range starts as
        // 1..maxSlices.
        messageView.setText(String.format(getResources().getString(R.string.subset_selector_message), volumeDepth, maxSlices));
        final EditText firstSlice = (EditText)layout.findViewById(R.id.SubsetLowerLimitText);
        firstSlice.setText("1");
        final EditText lastSlice = (EditText)layout.findViewById(R.id.SubsetUpperLimitText);
        lastSlice.setText(Integer.toString(maxSlices));
        
        // Setup "on focus changed" to do some validation and to keep the number of slices within the maximum number allowed
        firstSlice.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // If focus was lost running some validation
                if (!hasFocus)
                {
                    // Text that doesn't parse leaves the value at 0, so an empty or non-numeric
                    // first field is reset to 1 below.
                    int first = 0;
                    int last = 0;
                    
                    // Parse text fields.
                    try
                    {
                        first = Integer.parseInt(firstSlice.getText().toString());
                        last = Integer.parseInt(lastSlice.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                    }
                    
                    // Validate first slice.
                    if (first < 1)
                    {
                        first = 1; // Don't allow the first slice to start before the first slice :)
                        firstSlice.setText("1");
                    }
                    else if (first > volumeDepth)
                    {
                        first = volumeDepth; // Don't allow the first slice to be higher than the volume depth.
                        firstSlice.setText(Integer.toString(first));
                    }
                    
                    // Ensure the last slice is greater than or equal to the first.
                    if ((last - first + 1) > maxSlices || last < first)
                    {
                        // Example with depth 300 and maxSlices 100: first 250 with last 100 gives
                        // last < first, so last becomes min(250 + 99, 300) = 300. First 10 with
                        // last 200 spans 191 slices, so last becomes min(109, 300) = 109.
                        last = Math.min((first + maxSlices - 1), volumeDepth); // Last is at the most the volume depth.
                        lastSlice.setText(Integer.toString(last));
                    }   
                    
                    // Catches a last value that passed the span check but lies beyond the volume,
                    // e.g. first 290 and last 310 with depth 300.
                    if (last > volumeDepth)
                    {
                        last = volumeDepth; // Don't allow the last slice to start after the last slice :)
                        lastSlice.setText(Integer.toString(last));
                    }
                }
            }
        });
        
        
        final Button loadBtn = (Button)layout.findViewById(R.id.SubsetLoadButton);
        loadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The click repeats every range check itself, because the focus listener is
                // attached only to the first field; an edit to the last field alone is never
                // corrected on focus loss.
                int first = 0;
                int last = 0;
                
                // Parse text fields.
                try
                {
                    first = Integer.parseInt(firstSlice.getText().toString());
                    last = Integer.parseInt(lastSlice.getText().toString());
                }
                catch (NumberFormatException e)
                {
                }
                
                // A bad range is reset to 1..maxSlices instead of being corrected. For example,
                // with maxSlices 100 the range 1..101 fails because it spans 101 slices, and first
                // 0 fails because it is below 1.
                if (first < 1 || first > last || last > volumeDepth || (last - first + 1) > maxSlices)
                {
                    // Bad range so reset the selections.
                    firstSlice.setText("1");
                    lastSlice.setText(Integer.toString(maxSlices));
                }
                else
                {
                    // Validated 
                    selector.dismiss();

                    // Set subset range.
                    volume.setSubsetEnd(Integer.toString(last));
                    // The subset is stored on the volume as strings, end first and then start,
                    // before the selection is queued.
                    volume.setSubsetStart(Integer.toString(first));
                    
                    UUID cellGuid = (UUID)paramMap.get("cellGuid");
                    UUID viewGuid = (UUID)paramMap.get("viewGuid");
                    String studyUID = (String)paramMap.get("studyUID");
                    String repository = (String)paramMap.get("repository");
                    
                    // The flag is cleared before queueing, as subsetSelectorCallback also does on
                    // its direct-load paths.
                    dataLoader.showSubsetSelector = false;
                    dataLoader.queueSelectData(volume, cellGuid, viewGuid, studyUID, repository);
                }
            }
        });
        
        selector.show();
    }

    /**
     * The menu contents are built in onPrepareOptionsMenu, so creation only delegates to it and
     * reports the menu as shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "onCreateOptionsMenu(android.support.v4.view.Menu)");
        onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Log.d(TAG, "onPrepareOptionsMenu(android.support.v4.view.Menu)");
        
        // The menu is cleared and inflated again on every prepare, so each invalidateOptionsMenu
        // rebuilds it from the current mode, loading and collaboration flags.
        menu.clear();
        
        boolean returnVal;
        // Before the layout view exists the menu stays empty but is still reported as shown.
        if (layoutView == null)
        {
            Log.d(TAG, "onPrepareOptionsMenu: false...");
            returnVal = true;
        }
        else
        {
            Log.d(TAG, "onPrepareOptionsMenu: inflating menus...");
        
            // The 2D menu should only be shown if we are allowed to interact with acetate. As a participant
            // we are allowed to interact based on whether the host allows interaction.
            boolean allowInteract = true;
            if (isLoading)
            {
            	// Temporarily disabling all menu options while content is loading.
            	allowInteract = false;
            }
            else if (isCollaborationParticipant())
            {
                // A participant may interact only when the collaboration manager is initialized,
                // the session id is not the empty UUID, and the host grants interaction for that
                // session.
                if (framework.getCollaborationManager().isInitialized() &&
                        !framework.getCollaborationManager().getSessionId().equals(UUIDUtil.EmptyUUID) &&
                        CollaborationManagerHelper.getCollaborationSessionCanInteract(framework.getCollaborationManager(),
                        		framework.getCollaborationManager().getSessionId()))
                {
                    allowInteract = true;
                }
                else
                {
                    allowInteract = false;
                }
            }
            
			AppConfiguration config = AppConfiguration.getInstance(this);
            
            if (allowInteract)
            {
                // Mode items come first. The 2D, 3D and MIP MPR menus are inflated only when
                // interaction is allowed; other modes, such as the split modes, add no
                // mode-specific menu.
                switch (layoutView.getMode())
                {
                    case Mode2D:
                        getSupportMenuInflater().inflate(R.menu.imageviewer_2d_menu, menu);
                        break;
                    case Mode3D:
                        getSupportMenuInflater().inflate(R.menu.imageviewer_3d_menu, menu);
                        break;
                    case ModeMIPMPR:
                    {
                    	getSupportMenuInflater().inflate(R.menu.imageviewer_mipmpr_menu, menu);

                    	MipThicknessActionProvider mipProvider = (MipThicknessActionProvider) menu.findItem(R.id.item_mipmpr_thickness).getActionProvider();
                    	mipProvider.setThicknessSource(new MipThicknessActionProvider.ThicknessSource()
                    	{
                    		@Override
    						public void onThicknessSelected(int index)
                    		{
                    			setSelectMipThickness(index);
    						}
                    		
                    		@Override
							public String[] getThicknessList()
							{
							    // Offers 51 entries, where index i is labelled i followed by the
							    // unit string. Indexes 0 through 50 therefore line up with
							    // getSlabThicknessIndex's clamp and with the value
							    // setSelectMipThickness writes.
							    String[] thicknesses = new String[51];
								for (int i =0; i <= 50; i++)
								{
									String str = Integer.toString(i)+ getResources().getString(R.string.mip_unit);
									thicknesses[i] = str;
								}
								
								return thicknesses;
							}
    						
                    		@Override
							public int getSelectedThicknessIndex()
							{
								return getSlabThicknessIndex();
							}
                    	});
                        break;
                    }
                    default:
                        break;
                }
            }
            
            // The common menu is added after any mode menu, so the presets, reset, layouts and
            // other items looked up below come from it.
            getSupportMenuInflater().inflate(R.menu.imageviewer_menu, menu);
            
            MenuItem presetItem = menu.findItem(R.id.item_presets);
            if (allowInteract)
            {
            	PresetsActionProvider provider = (PresetsActionProvider)presetItem.getActionProvider();
                provider.setPresetListSource(new PresetsActionProvider.PresetSource()
                {
                    @Override
    				public String[] getPresetList()
                    {
                        String[] presetList = null;
                        
                        XmlStateLock lock = framework.getState().acquireLock();
                        try
                        {

                        	// A ClientView in the top-left view holds non-DICOM content, so it
                        	// gets an empty preset list and selecting a preset has nothing to
                        	// choose from.
                        	boolean nonDicomViewInTopLeft = (StringUtil.equal(lock.getValue("/ViewList/GUID-" + layoutView.getTopLeftViewId() + "/Type"), "ClientView"));

                        	if(nonDicomViewInTopLeft)
                        	{
                        		Log.i(TAG, "Non-Dicom doesn't support presets. Ignoring preset button press.");
                        		presetList =  new String[0];
                        	}
                        	else
                        	{
                        		presetList = getPresetsList();
                        	}
                        }
                        catch(NullPointerException e)
                        {
                            // A failed state lookup is logged and leaves the returned list null.
                            Log.e(TAG, "Exception getPresetList: ", e);
                        }
                        finally
                        {
                            lock.release();
                        }
                        return presetList;
                    }

                    @Override
                    public void onPresetSelected(int index)
                    {
                        setSelectedPresetIndex(index);
                    }
                    
                    @Override
                    public int getSelectedPresetIndex()
                    {
                        return ResMDActivity.this.getSelectedPresetIndex();
                    }
                });
            }
            else
            {
            	// Without interaction both presets and reset are hidden.
            	presetItem.setVisible(false);
            	MenuItem resetItem = menu.findItem(R.id.item_reset);
            	resetItem.setVisible(false);
            }

            MenuItem gspsDisplayItem = menu.findItem(R.id.item_gsps_display);
            // Gsps display is offered only when interaction is allowed and the current server
            // supports it.
            if (allowInteract && (ResMDApplication.getCurrentServerConnection() != null &&
                    VersionCompatibility.doesServerSupportGsps(ResMDApplication.getCurrentServerConnection().getServer())))
            {
            	GspsDisplayActionProvider provider = (GspsDisplayActionProvider) gspsDisplayItem.getActionProvider();
            	provider.setGspsDisplaySource(new GspsDisplayActionProvider.GspsDisplaySource()
            	{
                    @Override
					public String[] getGspsDisplayMenuList()
					{
						return ResMDActivity.this.getGspsDisplayMenuList();
					}
    
                    @Override
					public void onGspsDisplaySelected(int index)
					{
						setSelectedGspsDisplayIndex(index);
					}
					
					@Override
					public int getSelectedGspsDisplayIndex()
					{
						return ResMDActivity.this.getSelectedGspsDisplayIndex();
					}
    
            	});
            }
            else
            {
            	gspsDisplayItem.setVisible(false);
            }
            
            MenuItem metadataDisplayItem = menu.findItem(R.id.item_metadata_display);
            // Metadata display needs a server connection and a metadataBehavior, which initialize
            // creates.
            if (allowInteract && (ResMDApplication.getCurrentServerConnection() != null && metadataBehavior != null))
            {
            	MetadataDisplayActionProvider provider = (MetadataDisplayActionProvider) metadataDisplayItem.getActionProvider();
            	provider.setSource(metadataBehavior);
            }
            else
            {
            	metadataDisplayItem.setVisible(false);
            }
            
            MenuItem layoutsItem = menu.findItem(R.id.item_layouts);
            // The layouts menu appears only on tablets, only with interaction, and never for
            // participants.
            if (ResmdUtil.isTablet(getWindowManager().getDefaultDisplay()) && allowInteract && !isCollaborationParticipant())
            {
            	LayoutsActionProvider provider = (LayoutsActionProvider) layoutsItem.getActionProvider();
            	provider.setLayoutsSource(new LayoutsActionProvider.LayoutsSource()
            	{
                    @Override
					public String[] getLayoutsMenuList()
					{
						return ResMDActivity.this.getLayoutsMenuList();
					}
    
                    @Override
					public void onLayoutsSelected(int index) 
					{
						setSelectedLayoutsIndex(index);
					}
					
					@Override
					public int getSelectedLayoutsIndex()
					{
						return ResMDActivity.this.getSelectedLayoutsIndex();
					}
    
            	});
            	
            }
            else
            {
            	layoutsItem.setVisible(false);
            }
            
            // The debug item is made visible only with the APP_STATE_DEBUGGING feature; a missing
            // item is tolerated.
            if (config.hasFeature(AppConfiguration.Feature.APP_STATE_DEBUGGING))
            {
                MenuItem item = menu.findItem(R.id.item_appstate_debugging);
                if (item != null) {
                    item.setVisible(true);
                }
            }
            
            // Display related studies menu item 
            MenuItem item_related_studies = menu.findItem(R.id.item_related_studies);
            // With GROUP_BY_EXAM the related studies item is retitled to exams. Participants never
            // see it.
            if(config.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM) && (item_related_studies != null)){
            	item_related_studies.setTitle(R.string.related_exams);
            }
            if (isCollaborationParticipant()) {
            	if(item_related_studies != null){
            		item_related_studies.setVisible(false);
            	}
            }
            
            // Cine needs the feature, server support for cine, and no collaboration on either
            // side. Even then its visibility follows menuActionEnabled, which stays false until
            // the first task stops rendering progress.
            if (config.hasFeature(AppConfiguration.Feature.CINEMATIC_PLAYBACK) && 
                    (ResMDApplication.getCurrentServerConnection() != null && 
                        VersionCompatibility.doesServerSupportCine(ResMDApplication.getCurrentServerConnection().getServer())) &&
                        !isHostingCollaboration && !isCollaborationParticipant())
            {
                MenuItem item = menu.findItem(R.id.item_2d_cine);
                
                if (item != null) {
                	item.setEnabled(menuActionEnabled);
                    item.setVisible(menuActionEnabled);
                }
            }
            else
            {
                MenuItem item = menu.findItem(R.id.item_2d_cine);
                if (item != null) {
                    item.setEnabled(false);
                    item.setVisible(false);
                }
            }
            
            MenuItem itemCollabSession = menu.findItem(R.id.item_collaboration_session);
            MenuItem itemCollabStart = menu.findItem(R.id.item_start_collaboration);
            
            // In cine mode, or when collaboration is not available, both collaboration items are
            // hidden. Otherwise exactly one shows: the session item while hosting or
            // participating, the start item otherwise.
            if (isCollaborationAvailable && !isCineMode)
            {
                boolean inCollabSession = isHostingCollaboration || isCollaborationParticipant();
                
                itemCollabSession.setVisible(inCollabSession);
                itemCollabStart.setVisible(!inCollabSession);
            }
            else
            {
                itemCollabSession.setVisible(false);
                itemCollabStart.setVisible(false);
            }
            
            MenuItem jpegQuality = menu.findItem(R.id.item_jpeg_quality);
            // JPEG quality is offered once the quality panel exists, which only the host path
            // creates, and never to participants.
            jpegQuality.setVisible(qualityView != null && !isCollaborationParticipant());
            
            Log.d(TAG, "onPrepareOptionsMenu: true");
            returnVal = true;
        }
        
        return returnVal;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Branches that set handled fall through to the true return below. Branches that neither
        // set it nor return, such as related studies, logout, full screen and collaboration, still
        // pass the item to the superclass afterwards.
        boolean handled = false;
        
        if (item.getItemId() == R.id.item_2d_cine)
        {
            onCine();
            handled = true;
        }
        else if (item.getItemId() == R.id.item_reset)
        {
            // Reset restores both the layout view and the metadata display defaults.
            layoutView.reset();
            metadataBehavior.resetToDefault();
            handled = true;
        }
        else if (item.getItemId() == R.id.item_help)
        {
        	Intent intent = new Intent(this, HelpActivity.class);
        	intent.putExtra("IsInCollaboration", inCollaboration);
            startActivity(intent);
            overridePendingTransition (R.anim.grow_from_bottom, 0);
            handled = true;
        }
        else if (item.getItemId() == R.id.item_related_studies)
        {
            queryAndDisplayRelatedStudies();
        }
        else if(item.getItemId() == R.id.item_logout) 
        {
            setResult(EXIT_CLOSE_ALL);
            finish();
        }
        else if (item.getItemId() == R.id.item_appstate_debugging)
        {
            showDialog(ResMDConstants.DIALOG_ID_DEBUG_APPSTATE);
            return true;
        }
        else if (item.getItemId() == R.id.item_full_screen)
        {
            // Full screen hides the action bar and sets the window flag; a single tap undoes both
            // through onSingleTapGestureHandler.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.full_screen_help), Toast.LENGTH_LONG).show();
        }
        else if (item.getItemId() == R.id.item_start_collaboration ||
                item.getItemId() == R.id.item_collaboration_session)
        {
        	onCollaborationAction();
        }
        else if (item.getItemId() == R.id.item_jpeg_quality)
        {
            showDialog(ResMDConstants.DIALOG_ID_JPEG_QUALITY);
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
    		// The home button toggles the drawer on its series page. The flag is reset so an
    		// earlier search does not leave the studies page selected.
    		openDrawerStudiesPage = false;
        	
        	// are we disabled?
        	if (drawerDisabled) {
        		return true;
        	}
        	
        	// Opens only when the drawer is neither moving nor open; otherwise the press closes
        	// it.
        	if (!seriesListDrawer.isDrawerMoving() &&
    				!seriesListDrawer.isDrawerOpened()) {
    			
    			// switch series back to primary if there is something loaded in primary
    			if (layoutView != null && layoutView.getMode() == Mode.Mode2D) {
    				// In 2D mode, the drawer's series list switches back to the primary study's
    				// list when another study's list was last current. The lists are compared by
    				// reference, not by content.
    				if (currentStudyInfo.seriesList != studyInPrimaryView.getSeriesList()) {
    					setCurrentSeriesList(studyInPrimaryView.getIdentifierKey(), studyInPrimaryView.getSeriesList(), 
    							studyInPrimaryView.getNonDicomList(), studyInPrimaryView.getKOReferencedInstances(), LEFT_OR_TOP_LAYOUT_CELL);
    				}
    			}
    			
    			setUpAndOpenDrawer(currentStudyInfo.studyManager, currentStudyInfo.identifierKeyForStudy, currentStudyInfo.seriesList,
    						currentStudyInfo.nonDicomDataList, currentStudyInfo.koReferencedInstances);
    		} else {
    			seriesListDrawer.closeDrawer();
    		}
        	
        	return true;
        }
      
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

	/**
	 * Builds new study and series adapters for the data passed in each call and installs them in a
	 * new pager adapter, so the drawer shows this call's manager and series list. The pager
	 * adapter also listens to its own page changes, and openDrawerStudiesPage picks the first
	 * page.
	 */
	public void setUpAndOpenDrawer(EnhancedStudyManager studyManager, String identifierKeyForStudy, 
			ArrayList<Series> seriesList, ArrayList<NonDicomData> nonDicomDataList, HashSet<String> KOReferencedInstances) {
		StudyListDisplayAdapter studyListDisplayAdapter = new StudyListDisplayAdapter(this, studyManager, framework, layoutView);
		SeriesListDisplayAdapter seriesListDisplayAdapter = new SeriesListDisplayAdapter(this, identifierKeyForStudy, seriesList, 
				nonDicomDataList, KOReferencedInstances, framework, layoutView, dataLoader);
		
		DrawerPagerAdapter drawerPagerAdapter = new DrawerPagerAdapter(this, dataLoader);
		drawerPagerAdapter.setStudyListDisplayAdapter(studyListDisplayAdapter);
		drawerPagerAdapter.setSeriesListDisplayAdapter(seriesListDisplayAdapter);
		
		ViewPager drawerViewPager = (ViewPager)this.findViewById(R.id.drawer_viewpager);
		drawerViewPager.setAdapter(drawerPagerAdapter);
		drawerViewPager.setOnPageChangeListener(drawerPagerAdapter);
		if (openDrawerStudiesPage) {
		    drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.StudiesPage.getPageNumber());
		}
		else {
		    drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.SeriesPage.getPageNumber());
		}
		
		seriesListDrawer.openDrawer();
	}
	
    /**
     * Reacts to stall changes of the web client. A stall starts the 2-second timer; a recovery
     * shows the restored toast if the stalled toast had been shown, then cancels both timers.
     */
    private class StalledChangedHandler implements EventHandler<EmptyArgs>
    {
        @Override
        public void invoke(Object source, EmptyArgs emptyArgs)
        {
            if (framework.getWebClient().isStalled())
            {
                startStalledTimer();
            }
            else
            {
                if (restoredNotificationPending)
                {
                    String message = String.format(getResources().getString(R.string.imaging_connection_restored), getResources().getString(R.string.app_name));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                
                // cancelStalledTimer also clears restoredNotificationPending, so it has to run
                // after the check above or the restored toast would never show.
                cancelStalledTimer();
                cancelStalledSessionExitTimer();
            }
        }
    }
    
    /**
     * Any pending stalled check is removed first, so timers never stack. This also clears
     * restoredNotificationPending.
     */
    private void startStalledTimer()
    {
        cancelStalledTimer();
        handler.postDelayed(stalledHandler, STALLED_TIMEOUT_MS);
    }
    
    private boolean restoredNotificationPending = false;
    
    private void cancelStalledTimer()
    {
        restoredNotificationPending  = false;
        handler.removeCallbacks(stalledHandler);
    }
    
    /**
     * Removes any pending exit check before posting a new one, so only one 20-second countdown
     * runs.
     */
    private void startStalledSessionExitTimer()
    {
        cancelStalledSessionExitTimer();
        handler.postDelayed(stalledSessionExitHandler, STALLED_SESSION_TIMEOUT_MS);
    }
    
    private void cancelStalledSessionExitTimer()
    {
        handler.removeCallbacks(stalledSessionExitHandler);
    }
    
    /**
     * Runs on the handler's thread. It exits with EXIT_SESSION_STALLED only if the stall
     * persisted, so a recovery that beat the timer but wasn't cancelled in time does nothing.
     */
    private final Runnable stalledSessionExitHandler = new Runnable()
        {
		    @Override
        public void run()
            {
                // Check if we are still stalled.
                if (framework.getWebClient().isStalled())
                {   
                    setResult(EXIT_SESSION_STALLED);
                    finish();
                }
		    }
        };
        
    /**
     * After 2 seconds of continued stall, shows the stalled toast, arms the restored toast and
     * starts the exit timer. Timeline: stall at 0 s, toast at 2 s, exit at 22 s if the connection
     * never recovers.
     */
    private final Runnable stalledHandler = new Runnable()
            {
		    @Override
            public void run()
                {
                    // Check if we are still stalled.
                    if (framework.getWebClient().isStalled())
                    {
                        restoredNotificationPending = true;
                        String message = String.format(getResources().getString(R.string.imaging_connection_stalled), getResources().getString(R.string.app_name));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        
                        startStalledSessionExitTimer();
                    }
                }

            };

    /**
     * On the inactivity timeout broadcast, disconnects a connected web client on a background
     * thread. When there is no framework, or the client is not connected, nothing happens.
     */
    private final BroadcastReceiver timeoutBroadcastReceiver = new BroadcastReceiver ()
        {
		@Override
            public void onReceive(Context context, Intent intent)
            {
		        if ("com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT".equals(intent.getAction()))
		        {
		            if (framework != null && framework.getWebClient().isConnected())
		            {
		                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> ()
		                {
		                    @Override
                    protected Void doInBackground (Void... args)
		                    {
		                        try
                        {
                            framework.getWebClient().disconnect();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "Unable to disconnect.", e);
                        }
		                        return null;
		                    }
		                };
		                task.execute();
		            }
            }
            }
        };
        
    /**
     * Refresh handler of the debug dialog, moved whenever the debugged path changes.
     * debuggedAppStatePath starts at the root "/".
     */
    private EventHandler<ValueChangedEventArgs> debugAppStatePathChangeHandler;
    private String debuggedAppStatePath = "/";
    /**
     * Whenever /MipMprView/Extents/Enabled changes, it is written back to 1, so extents stay on
     * whatever changed them. Registered only for non-participants.
     */
    private final EventHandler<ValueChangedEventArgs> extentsHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
		public void invoke(Object source, ValueChangedEventArgs args)
		{
            if (framework.isStateInitialized())
            {
                XmlStateLock lock = framework.getState().acquireLock();
                try
                {
                    lock.setValue("/MipMprView/Extents/Enabled", "1");
                }
                catch (NullPointerException e)
    			{
    				Log.e(TAG, "Exception while enabling extents: ", e);
    			}
                finally
                {
                    lock.release();
                }
            }
		}
    };
    
    /**
     * Writes /MipMprView/Cine/ControlVisible back to 0 whenever it changes, while the state is
     * initialized.
     */
    private final EventHandler<ValueChangedEventArgs> cineHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
		public void invoke(Object source, ValueChangedEventArgs args)
		{
            if (framework.isStateInitialized())
            {
                XmlStateLock lock = framework.getState().acquireLock();
                try
                {
                    lock.setValue("/MipMprView/Cine/ControlVisible", "0");
                }
                catch (NullPointerException e)
    			{
    				Log.e(TAG, "Exception while disabling C control: ", e);
    			}
                finally
                {
                    lock.release();
                }
            }
		}
    };
    
    /**
     * Writes /MipMprView/Slab/ThicknessControlVisible back to 0 whenever it changes, so that
     * control stays hidden.
     */
    private final EventHandler<ValueChangedEventArgs> slabHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
		public void invoke(Object source, ValueChangedEventArgs args)
		{
            if (framework.isStateInitialized())
            {
                XmlStateLock lock = framework.getState().acquireLock();
                try
                {
                    lock.setValue("/MipMprView/Slab/ThicknessControlVisible", "0");
                }
                catch (NullPointerException e)
    			{
    				Log.e(TAG, "Exception while disabling T control: ", e);
    			}
                finally
                {
                    lock.release();
                }
            }
		}
    };
    
    /**
     * Called for any child change under /Tasks. It reads the single /Tasks/Task element and
     * updates progress, menus and alerts from its Status, Message and Percentage. The change path
     * decides which widgets refresh, while the show-or-hide decision is recomputed on every call.
     */
    private final EventHandler<ValueChangedEventArgs> taskChangedHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
            XmlStateLock lock = framework.getState().acquireLock();
            try
            {
                Element task = lock.getTree("/Tasks/Task");
                String status = task.getChildText("Status");
                String message = task.getChildText("Message");
                String percentage = task.getChildText("Percentage");
                
                boolean newTask = false;
                // An insertion directly under /Tasks marks a new task, which refreshes the
                // progress, the message and the alert whichever field changed.
                if (StringUtil.equal("/Tasks", args.getPath()) && args.getXmlChangeType() == XmlChangeType.Insertion)
                {
                    newTask = true;
                }
                
                // An empty or missing percentage counts as 0; a non-numeric one throws from
                // parseInt.
                int percent = (percentage != null && percentage.length() != 0) ? Integer.parseInt(percentage) : 0;
                // Progress shows while the status is present, not Failed and not Alert, and either
                // is Started/InProgress or under 100 percent. Examples: InProgress at 40 shows;
                // Complete at 100 hides; Complete with no percentage (0) still shows; Failed at 10
                // hides.
                boolean render = (status != null && !"Failed".equals(status)) && ("Started".equals(status) || "InProgress".equals(status) || percent < 100) && !"Alert".equals(status);
                                
                if (render)
                {
                    taskProgressGroup.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Once a task stops rendering, the cine item may appear and the mode spinner
                    // is refreshed from state.
                    menuActionEnabled = true;
                    
                // Non-DICOM content in the top-left view gets no visualization modes at all.
                if (StringUtil.equal(lock.getValue("/ViewList/GUID-" + layoutView.getTopLeftViewId() + "/Type"), "ClientView"))
                {
                    disableVisualizationModeButtons();
                }
                else
                {   	
                    // Each mode flag reads true unless the state value is exactly "0", so a
                    // missing value counts as enabled or available.
                    boolean menu2DEnabled = StringUtil.equal(lock.getValue("/Single2DView/Enabled"), "0") ? false : true;
                    boolean menu3DEnabled = StringUtil.equal(lock.getValue("/Single3DView/Enabled"), "0") ? false : true;
                    boolean menuMipMprEnabled = StringUtil.equal(lock.getValue("/MipMprView/Enabled"), "0") ? false : true;
                    boolean menu2DAvailable = StringUtil.equal(lock.getValue("/Single2DView/Available"), "0") ? false : true;
                    boolean menu3DAvailable = StringUtil.equal(lock.getValue("/Single3DView/Available"), "0") ? false : true;
                    boolean menuMipMprAvailable = StringUtil.equal(lock.getValue("/MipMprView/Available"), "0") ? false : true;
                    visualizationModeSpinnerAdapter.setModesEnabled(menu2DEnabled, menu3DEnabled, menuMipMprEnabled, menu2DAvailable, menu3DAvailable, menuMipMprAvailable);
                }
                    
                    // Metadata display is switched on only for a completed or alert task, not for
                    // a failed one.
                    if (isTaskStatusComplete(status) || "Alert".equals(status))
                    {
                        lock.setValue("/MetadataDisplay", "1");
                    }
                    
                    progressText.setText("");
                    taskProgressGroup.setVisibility(View.INVISIBLE);
                    
                    updateOptionsMenu();
                }
                
                // Participants never get the alert dialog. For others it opens only when the task
                // is new or its Status path changed, so updates to other fields don't reopen it.
                // showDialog is posted to run later on the handler's thread.
                if ((newTask || StringUtil.equal("/Tasks/Task/Status", args.getPath())) &&
                        "Alert".equals(status) && !isCollaborationParticipant())
                {
                    handler.post(new Runnable ()
                    {
                        @Override
                        public void run()
                        {
                            showDialog(ResMDConstants.DIALOG_ID_TASK_ALERT_MESSAGE);
                        }
                    });
                }
                
                if (newTask || StringUtil.equal("/Tasks/Task/Percentage", args.getPath()))
                {
                    // A percentage of 0 switches the bar to indeterminate; any other value shows
                    // determinate progress.
                    if (percent == 0)
                    {
                        progressBar.setIndeterminate(true);
                    }
                    else
                    {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(percent);
                    }
                }
                
                if (newTask || StringUtil.equal("/Tasks/Task/Message", args.getPath()))
                {
                    progressText.setText(message);
                }
            }
            catch(NullPointerException e)
            {
                Log.e(TAG, "Exception task listener: ", e);
            }
            finally
            {
                lock.release();
            }
        }
    };
    
    /**
     * Runs when the framework reports its state initialized. Participants only publish their
     * identity and view size, take the host's interaction permission and switch to standard
     * navigation. Hosts write the first view settings under one lock, then create the DataLoader
     * and queue the launch content into the top-left view and cell.
     */
    private final EventHandler<EmptyArgs> stateIsInitializedHandler = new EventHandler<EmptyArgs> ()
    {
		@Override
        public void invoke(Object source, EmptyArgs args)
        {
            if (framework.isStateInitialized())
            {
                if (isCollaborationParticipant())
                {
                	CollaborationManager collabManager = framework.getCollaborationManager();
                    collabManager.updateUserInfo("name", getCollaborationPersonName());
                    collabManager.updateUserInfo("email", getCollaborationEmailAddress());
                    // Publishes the layout view's current size in pixels as this session's view
                    // size.
                    PointF size = new PointF(layoutView.getWidth(), layoutView.getHeight());
                    CollaborationManagerHelper.setCollaborationSessionViewSize(framework.getCollaborationManager(),
                    		framework.getCollaborationManager().getSessionId(), size);
                    
                    boolean interactionAllowed = CollaborationManagerHelper.getCollaborationSessionCanInteract(collabManager,
                			collabManager.getSessionId());
                    // The acetate toggle starts unchecked and is shown only when the host permits
                    // interaction. Markup starts hidden for this session.
                    acetateInteractionButton.setChecked(false);
                    acetateInteractionButton.setVisibility(interactionAllowed ? View.VISIBLE : View.GONE);
                    acetateInteractionButton.refreshDrawableState();
                    collabManager.setMarkupVisible(collabManager.getSessionId(), false);
                    
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    
                    isCollaborationAvailable = true;
                    
                    updateOptionsMenu();
                }
                else
                {
                    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    
                    XmlStateLock lock = framework.getState().acquireLock();
                    try
                    {
                        framework.getWebClient().setMinimumRequestInterval(60);
                        lock.setValue("/CurrentView", "Single2DView");
                        lock.setValue("/Application", "ResMDMobile");
                        lock.setValue("/MetadataDisplay", "0");
                        lock.setValue("/CalriNor/ClientCommandFiltering", true);
                        lock.setValue("/Single2DView/CompassRose", "0");
                        lock.setValue("/Single3DView/CompassRose", "0");
                        lock.setValue("/MipMprView/CompassRose", "0");
                        // The three MIP MPR panes are marked invisible and a ResizeView command to
                        // 0 by 0 is queued for each.
                        hideView(lock, "/MipMprView/Ortho1Pane");
                        hideView(lock, "/MipMprView/Ortho2Pane");
                        hideView(lock, "/MipMprView/AcquisitionPane");
                        // -1 marks an unknown limit. subsetSelectorCallback then never prompts,
                        // because it only prompts when maxSlices > 0.
                        maxSlices = lock.getValueAs(Integer.class, "/SubsetSelector/Max", -1);
                        if (maxSlices == -1)
                        {
                            Log.w(TAG, "Unable to determine maximum number of slices for loading");
                        }
                        
                        lock.setValue("/MipMprView/Extents/Enabled", "1");
                        lock.setValue("/MipMprView/Cine/ControlVisible", "0");
                        lock.setValue("/MipMprView/Slab/ThicknessControlVisible", "0");
                        lock.setValue("/MipMprView/OrthoPanes/Visible", "0");
                        
                        metadataBehavior.handleStateIsInitialized(lock);
                        
                        // The quality panel is inflated here and reused by the JPEG quality
                        // dialog; its existence also makes that menu item visible.
                        qualityView = (QualityPanel) getLayoutInflater().inflate(R.layout.quality_panel, null);
                        
                        Server server = ResMDApplication.getCurrentServerConnection().getServer();
                        ServerPreferences serverPreferences = ServerPreferencesFactory.get(getApplication(), server);
                        qualityView.initialize(framework, serverPreferences);
                        
                        // Bench test mode applies full quality without saving it and flags the
                        // mode in state.
                        if (getIsBenchTestMode())
                        {
                            qualityView.setFullQualityWithoutSaving();
                            
                            lock.setValue("/BenchTestMode/Enabled", 1);
                        }
                        
                        isCollaborationAvailable = getCollaborationAllowed();
                        updateOptionsMenu();
                    }
                    finally
                    {
                        lock.release();
                    }
                     
                    // The DataLoader is created after the lock is released and is wired to this
                    // activity's dialog, toast and subset callbacks.
                    dataLoader = new DataLoader(framework, resmdTaskManager, showDialogWithMessageCallback, noVolumesCallback, volumeSelectedCallback,
                    		subsetSelectorCallback, showDialogCallback);
                    
                    UUID viewGuid_in_primary = layoutView.getTopLeftViewId();
                    UUID cellGuid_in_primary = layoutView.getTopLeftCellId();
                    
                    // Handle loading a single non-DICOM item.
                    if (getNonDicomData() != null)
                    {
                        dataLoader.queueSelectClientData(getNonDicomData(),viewGuid_in_primary,cellGuid_in_primary);
                        
                        // Non-DICOM data has no visualization modes or task progress.
                        disableVisualizationModeButtons();
                        taskProgressGroup.setVisibility(View.INVISIBLE);
                    }
                    else
                    {   
                    // A study load uses the launch extras: study identifier key, study UID, series
                    // UID and repository, targeting the top-left view and cell.
                    dataLoader.queueLoadData(getIdentifierKeyForStudy(), getStudyInstanceUID(), getSeriesUID(), getRepositoryName(),viewGuid_in_primary, cellGuid_in_primary);
                    }
                }
            }
        }
        
        // Hides a pane by setting its Visible flag to 0 and queueing a ResizeView command with
        // zero width and height for the same path.
        private void hideView(XmlStateLock lock, String viewName)
        {
            Map<String, Object> parameters = new HashMap<String, Object> ();
            parameters.put("Path", viewName);
            parameters.put("Width", 0);
            parameters.put("Height", 0);
            lock.setValue(viewName + "/Visible", "0");
            framework.getWebClient().queueCommand("ResizeView", parameters);
        }
    };
    
    /**
     * Maps /AppStatus onto the loading flag. Loading disables menus and the drawer; Ready or
     * Failed re-enables menus, and the drawer too except for participants. Any other value changes
     * nothing.
     */
    private final EventHandler<ValueChangedEventArgs> appStatusHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
            if (framework.isStateInitialized())
            {
                String status = args.getNewValue();
                Log.d(TAG, "AppStatus: " + status);
                if ("Loading".equals(status))
                {
                    isLoading = true;
                    updateOptionsMenu();
                    disableDrawer();
                }
                
                if ("Ready".equals(status) || "Failed".equals(status))
                {
                    isLoading = false;
                    updateOptionsMenu();
                    // dont re-enable the drawer for participants
                    if( !isCollaborationParticipant()) {
                        enableDrawer();
                    }
                }
            }
        }
    };
    
    /**
     * Follows view switches in state by setting the matching mode without forcing it and moving
     * the spinner. Unknown view names are ignored.
     */
    private final EventHandler<ValueChangedEventArgs> currentViewHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
            if (framework.isStateInitialized()) {
        		if (layoutView != null ) {
        			String currentView = args.getNewValue(); 
        			
        			if ("Single2DView".equals(currentView))  
                    {
        		        updateViewModeNavigation(Mode.Mode2D, true);	
                    }
        			else if ("Single3DView".equals(currentView))  
                    {
                    	updateViewModeNavigation(Mode.Mode3D, true);
                    }
                    else if ("MipMprView".equals(currentView))
                    {
                    	updateViewModeNavigation(Mode.ModeMIPMPR, true);
                    }
        		}
            }
        }
    };
    
    /**
     * Stores the new layout name so getSelectedLayoutsIndex and onConfigurationChanged see it.
     * When the name maps to a mode, the mode and the subtitle are updated as well.
     */
    private final EventHandler<ValueChangedEventArgs> currentLayoutNameHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
			// Force our view change
            if (framework.isStateInitialized()) {
        		if (layoutView != null ) {
        			currentLayoutName = args.getNewValue();
        			
        			Mode mode = LayoutTypes.getViewModeForLayoutName(currentLayoutName);
        			if (mode != null) {
        		        updateViewModeNavigation(mode, true);	
        		        
        		        updateActionBarSubtitleForCurrentLayout();
        			}
        		}
            }
        }
    };
    
    /**
     * On a patient list change, copies the list tree under the lock, then walks it on a background
     * thread and syncs each study's volume lists into the current series list. selectedStudy ends
     * up holding the last study visited. Participants skip this.
     */
    private final EventHandler<ValueChangedEventArgs> patientListChangedHandler = new EventHandler<ValueChangedEventArgs>()
    {
    	@Override
    	public void invoke(Object source, ValueChangedEventArgs args)
    	{
	   		if(!isCollaborationParticipant())
	   		{
	   			XmlStateLock lock = framework.getState().acquireLock();
	   			final Element patientListTree;
	   			
	   			try
	   			{
	   				// The tree is read while locked, and the lock is released before the
	   				// background walk starts.
	   				patientListTree = lock.getTree("/StudyManager/PatientList", false);
	   			} finally
	   			{
	   				lock.release();
	   			}
	   			
	   		   	new AsyncTask<Void,Void,Void>() 
	            {
	   		   		@Override
	                protected Void doInBackground(Void... params)
	                {
	   		   			Element patient;
	   		   			Element study;
	   		   			
	   		   			if (patientListTree != null && patientListTree.getChildren("Patient").size() >= 1)
	   		            {
	   					    for (Object patientObj : patientListTree.getChildren("Patient"))
	   					    {
	   					    	patient = (Element) patientObj;
	   					    	
	   					        // Skip patients without studies.
	   					        Element studyList = patient.getChild("StudyList");
	   		    		        if (studyList.getChildren("Study").size() >= 1)
	   					        {
	   		    		        	for (Object studyObj : studyList.getChildren("Study"))
	   		    		        	{
	   		    		        		study = (Element) studyObj;
	   		    		        		selectedStudy = new ResmdStudy(study);
	   		    		        		
	   		    		        		// Sync up with search activity's series list to get cached objects
	   		    		        		syncWithSeriesListFromAppState(currentStudyInfo.seriesList, selectedStudy.getResmdSeriesArrayList());
                                   }
	   					        }
	   					    }
	   		            }
	   					return null;
	   		        }	
	            }.execute();
   			}
   		}
   	};
	
	/**
	 * When /Collaboration/Started becomes true, view size and layout changes start being published
	 * and the current size is sent at once. When it becomes false, a participant sees an ended
	 * alert and the activity finishes, while a host just stops publishing.
	 */
	private final EventHandler<ValueChangedEventArgs> collaborationStartedHandler = new EventHandler<ValueChangedEventArgs> ()
    {
		@Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
            if (framework.isStateInitialized())
            {
                Log.d(TAG, "Collaboration Started Changed: " + args.getNewValue());
                if (StringUtil.parseBoolean(args.getNewValue()))
                {
                    layoutView.addViewSizeChangedHandler(viewSizeChangedHandler);
                    layoutView.addLayoutChangedHandler(layoutChangedHandler);
                    PointF size = new PointF (layoutView.getWidth(), layoutView.getHeight());
                    CollaborationManagerHelper.setCollaborationSessionViewSize(framework.getCollaborationManager(),
                            framework.getCollaborationManager().getSessionId(), size);
                }
                else
                {
                    if (isCollaborationParticipant())
                    {
                    	Intent intent = new Intent(ResMDActivity.this, AlertActivity.class);
                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                    	intent.putExtra("alert_title", getResources().getString(R.string.collaboration_ended));
                    	intent.putExtra("alert_message", getResources().getString(R.string.collaboration_session_has_ended));
                    	intent.putExtra("alert_button_text", getResources().getString(R.string.ok));
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                    	layoutView.removeViewSizeChangedHandler(viewSizeChangedHandler);
                    	layoutView.removeLayoutChangedHandler(layoutChangedHandler);
                    }
                }
            }
        }
    };
    
	/**
	 * Participants see the layout only while the host shares images. Otherwise a placeholder text
	 * replaces it and the progress bar is hidden.
	 */
	private final EventHandler<ValueChangedEventArgs> hostSharingImagesChangedHandler = new EventHandler<ValueChangedEventArgs> ()
	{
		@Override
		public void invoke(Object source, ValueChangedEventArgs args)
		{
			TextView noImageText = (TextView) findViewById(R.id.NoImageShared);
			
		    if (StringUtil.parseBoolean(args.getNewValue()))
		    {
		    	layoutView.setVisibility(View.VISIBLE);
		    	noImageText.setText("");
		    }
		    else
		    {
		    	layoutView.setVisibility(View.GONE);
		    	noImageText.setText(R.string.collaboration_no_images);
		    	progressBar.setVisibility(View.GONE);
		    }
		}
	};
	
    /**
     * Applies the host's interaction permission to the layout view and the acetate toggle. If the
     * host removed this participant, an alert opens and the activity finishes; otherwise the menu
     * is rebuilt.
     */
    private final EventHandler<EmptyArgs> userInfoChangedHandler = new EventHandler<EmptyArgs> ()
    {
		@Override
        public void invoke(Object source, EmptyArgs args)
        {
            if (framework.isStateInitialized())
            {
                CollaborationManager cm = framework.getCollaborationManager();
                if (cm.isInitialized())
                {
                    boolean canInteract = CollaborationManagerHelper.getCollaborationSessionCanInteract(cm, cm.getSessionId());
                    layoutView.setCollaborationHostAllowsInteraction(canInteract);
                    if ( canInteract )
                    {
                        acetateInteractionButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                    	acetateInteractionButton.setVisibility(View.GONE);
                    }
                    
                    boolean remove = CollaborationManagerHelper.getCollaborationSessionRemove(cm, cm.getSessionId());
                    if (remove && isCollaborationParticipant())
                    {
                        Intent intent = new Intent(ResMDActivity.this, AlertActivity.class);
                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                    	intent.putExtra("alert_title", getResources().getString(R.string.collaboration_ended));
                    	intent.putExtra("alert_message", getResources().getString(R.string.collaboration_session_host_removal));
                    	intent.putExtra("alert_button_text", getResources().getString(R.string.ok));
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                    	invalidateOptionsMenu();
                    }
                }
            }
        }
    };
    
    /**
     * Publishes every layout view size change as this session's view size.
     */
    private final EventHandler<LayoutView.ViewSizeEventArgs> viewSizeChangedHandler = new EventHandler<LayoutView.ViewSizeEventArgs> ()
    {
		@Override
        public void invoke(Object sizeSource, LayoutView.ViewSizeEventArgs sizeArgs)
        {
            if (framework.isStateInitialized())
            {
	           	PointF size = new PointF(sizeArgs.newWidth, sizeArgs.newHeight);
	            CollaborationManagerHelper.setCollaborationSessionViewSize(framework.getCollaborationManager(),
	                    framework.getCollaborationManager().getSessionId() , size);
            }
        }
    };
    
    private final EventHandler<EmptyArgs> layoutChangedHandler = new EventHandler<EmptyArgs> ()
    {
		@Override
        public void invoke(Object source, EmptyArgs args)
        {
        	updateActionBarSubtitleForCurrentLayout();
        }
    };
    
    /**
     * Matches the layout view's aspect ratio to the owner session's view. Example: an owner view
     * of 1024 by 768 gives 1.333; a height of 0 gives 0.
     */
    private final EventHandler<EmptyArgs> collaborationSessionsChangedHandler = new EventHandler<EmptyArgs> ()
    {
		@Override
        public void invoke(Object source, EmptyArgs args)
        {
            CollaborationManager collaborationManager = framework.getCollaborationManager();
            
            PointF viewSize = CollaborationManagerHelper.getCollaborationSessionViewSize(collaborationManager, collaborationManager.getOwnerSession());
            float aspectRatio = 0.0f;
            if (viewSize.y > 0)
            {
                aspectRatio = viewSize.x/viewSize.y;
            }
            
            layoutView.setAspectRatio(aspectRatio);
        }
    };
    
    /**
     * Finishes this activity when the drawer's search button is pressed.
     */
    private final View.OnClickListener drawerSearchButtonHandler = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
		    finish();
		}
	};	
	
	/**
	 * Shows the search input dialog fragment. In restricted URI mode this listener is never
	 * attached.
	 */
	private final View.OnClickListener popoverSearchPanelButtonHandler = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			searchInputFragment.show(getSupportFragmentManager(), "SearchInputFragment");
		}
		
	};
	
    /**
     * Re-sorts the study list for the chosen button, and redraws the studies page only if the
     * drawer is open; a closed drawer gets the new order when its adapters are next built.
     */
    private final RadioGroup.OnCheckedChangeListener sortListButtonHandler = new RadioGroup.OnCheckedChangeListener() 
	{
		
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedID) 
		{
			sortStudiesPageByCheckedButtonID(checkedID);
			
			if(seriesListDrawer.isDrawerOpened())
			{
				ViewPager drawerViewPager = (ViewPager)findViewById(R.id.drawer_viewpager);
				DrawerPagerAdapter adapter = (DrawerPagerAdapter) drawerViewPager.getAdapter();
				adapter.forceResetStudyListView();
			}
		}
	};

	private DataLoader dataLoader;
	private RelativeLayout taskProgressGroup;
	private ProgressBar progressBar;
	private TextView progressText;
	private SessionStateHandler sessionStateHandler;
	private StalledChangedHandler stalledChangedHandler;
	private ResmdTaskManager resmdTaskManager;

    /**
     * A tap brings back an action bar hidden by full screen and reselects the spinner item for the
     * current mode without setting the mode again. It then clears the full-screen window flag.
     */
    private SingleTapGestureListener onSingleTapGestureHandler = new SingleTapGestureListener ()
    {
		@Override
        public void singleTapGesture(PointF pt)
        {
            if (!getSupportActionBar().isShowing())
            {
                getSupportActionBar().show();
                
                /*
                 * Refresh the mode navigation for the current mode.
                 */
                if (layoutView != null)
                {
                    Mode mode = layoutView.getMode();
                    if (mode != null)
                    {
                        updateViewModeNavigation(mode, false);
                    }
                }
            }
            
            // Clear the full screen flag in case full screen mode was set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    };
    
    /**
     * DataLoader callbacks: these turn its events into dialogs and toasts on this activity.
     */
    private ResmdCallBack<Map<String, Object>> noVolumesCallback = new ResmdCallBack<Map<String, Object>>()
    {
		@Override
		public void execute(Map<String, Object> param)
		{
	        showDialog(ResMDConstants.DIALOG_ID_NO_VOLUMES_TO_SELECT);
		}
    };

    private ResmdCallBack<Map<String, Object>> showDialogWithMessageCallback = new ResmdCallBack<Map<String, Object>>()
    {
		@Override
		public void execute(Map<String, Object> param)
		{
            Dialog dialog = ResmdDialogUtil.createDialog(ResMDActivity.this, param);
            dialog.show();
		}
    };

    /**
     * dialogId must be an Integer dialog id handled by onCreateDialog.
     */
    private ResmdCallBack<Object> showDialogCallback = new ResmdCallBack<Object>()
    {
		@Override
		public void execute(Object dialogId)
		{
            showDialog(((Integer)dialogId));
		}
    };

    /**
     * Shown when several volumes or stacks are available; the wording depends on whether the
     * server supports image stacks.
     */
    private ResmdCallBack<Map<String, Object>> volumeSelectedCallback = new ResmdCallBack<Map<String, Object>>()
    {
		@Override
		public void execute(Map<String, Object> param)
		{
            if (VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer()))
            {
                Toast.makeText(getApplicationContext(), R.string.multiple_image_stacks, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.multiple_volumes, Toast.LENGTH_LONG).show();
            }
		}
    };
	
    /**
     * Cache for the list of presets.
     */
    private HashMap<String, String[]> presetCache = new HashMap<String, String[]>(3);
	/**
	 * Slice limit read from /SubsetSelector/Max when the state initializes; -1 when the limit is
	 * unknown.
	 */
	private int maxSlices;
	/**
	 * Thickness to apply once the slab is enabled; mipMprSlabThicknessChanged writes it.
	 */
	private int pendingSlabThickness;

    /**
     * Called on the UI thread after connect succeeds. It shows a loading toast, sets the subtitle
     * when a patient name is known, applies the bench test settings, attaches the tap recognizer,
     * and resumes the layout view unless the activity is paused.
     */
    private void onConnectionSuccessful()
    {
    	String patientName = DicomUtilities.formatNameString(getPatientName());
    	String seriesDescription = getSeriesDescription();
        String loadingMessage = getResources().getString(R.string.loading_series);
        String loadingDescription;
        // Loading text examples: patient P with series S gives "P - S"; patient only gives "P";
        // series only gives "S"; neither gives "...".
        if (patientName == null || patientName.length() == 0)
        {
        	if (seriesDescription == null || seriesDescription.length() == 0)
        	{
        		loadingDescription = "...";
        	}
        	else
        	{
            	loadingDescription = seriesDescription;
        	}
        }
        else
        {
        	loadingDescription = patientName;
        	if (seriesDescription != null && seriesDescription.length() > 0)
        	{
        		loadingDescription += " - " + seriesDescription;
        	}
        	
        	// An empty display name falls back to the host.
        	setSubtitle(getServerDisplayName().length() == 0 ? getServerHost() : getServerDisplayName(), patientName);
        }

        Toast.makeText(getApplication(), String.format(loadingMessage, loadingDescription), Toast.LENGTH_LONG).show();

		InteractionMode interactionMode = InteractionMode.Normal;
        if (getIsBenchTestMode())
        {
            interactionMode = InteractionMode.BenchTestMode;
            // Bench test keeps the screen on and goes full screen with the action bar hidden.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
        
        layoutView.setInteractionMode(interactionMode);
		layoutView.attachSingleTapGestureRecognizer(onSingleTapGestureHandler);
        
		// Resumes the view only while the activity is not paused; otherwise onResume resumes it
		// later.
		if (!isPaused && layoutView != null)
        {
            layoutView.onResume();
        }
    }
    
    /**
     * On extra-large screens with SDK above 11 the subtitle is "name: patientName", or just the
     * name when there is no patient. Everywhere else the subtitle is the patient name alone, which
     * may be null.
     */
    private void setSubtitle(String name, String patientName)
	{
    	String subtitle = patientName;
    	
	    if (Build.VERSION.SDK_INT > 11)
	    {
             switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
             case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	 if (patientName == null || patientName.length() == 0)
            	 {
                	 subtitle = String.format("%s", name);
            	 }
            	 else
            	 {
                	 subtitle = String.format("%s: %s", name, patientName);
            	 }
            	 break;
             default:
            	 break;
             }	   
	    }

	    getSupportActionBar().setSubtitle(subtitle);
	}
    
    /**
     * Set by onDestroy before it waits on connectionTask, so that task's completion callback is
     * skipped.
     */
    private boolean isBeingDestroyed;

    /**
     * Builds the screen and its wiring, then either joins a collaboration share link or starts the
     * host connection through initialize. The drawer, spinner and receivers are set up before
     * that, because the handlers registered later use them.
     */
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        // Setup the content view.
        setContentView(R.layout.resmd_layout);

        if (!StringUtil.isNullOrEmpty(getCustomTitle()))
        {
        	setTitle(getCustomTitle());
        }
        
        // Register for inactivity from the session service.
        registerReceiver(timeoutBroadcastReceiver, new IntentFilter("com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT"));

        // One receiver handles every local action; each action gets its own registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_DRAWER_OPERATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_UPDATE_LOADED_STUDY_LIST));
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_MARK_LOADED_STUDY));
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_SWITCH_SERIES_LIST));
        LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_SWITCH_STUDY));
		LocalBroadcastManager.getInstance(this).registerReceiver(localActionsBroadcastReceiver, new IntentFilter(ACTION_TURN_OFF_VISUALIZATION_MODE_BUTTONS));
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        
        visualizationModeSpinnerAdapter = new VisualizationModeAdapter(this);
        // Selecting a spinner item switches the view mode. While loading, the first item is forced
        // back and false is returned.
        actionBar.setListNavigationCallbacks(visualizationModeSpinnerAdapter, new ActionBar.OnNavigationListener()
        {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId)
			{		        
			    Mode visualization = (Mode) visualizationModeSpinnerAdapter.getItem(itemPosition);
			    
			    boolean retval = false;

			    if (isLoading)
		        {
		            /*
		             * Keep the first navigation item selected while loading.
		             */
		            getSupportActionBar().setSelectedNavigationItem(0);
		            retval = false;
		        }
		        else
		        {
				    if (Mode.Mode2D.equals(visualization))
				    {
				        // disable2DModeChange suppresses the forced 2D switch when
				        // setSelectedLayoutsIndex moves the spinner itself.
				        if (layoutView != null && !disable2DModeChange )
				        {
				            /* 
				             * Since changing the mode is the same as changing the layout, force
				             * the mode change.
				             */
				            layoutView.setViewMode(Mode.Mode2D, true);
				        }
				        
				        retval = true;
				    }
				    else if (Mode.Mode3D.equals(visualization))
				    {
				        // Leave cine mode before switching views.
				        if (isCineMode)
				        {
				            // Cine mode is left before switching to 3D or to MIP MPR.
				            ResMDActivity.this.onCine();
				        }
				        
			            // Force view mode change.
				        if (layoutView != null)
				        {
				        	layoutView.setViewMode(Mode.Mode3D, true);
				        }
	
				        retval = true;
				    }
				    else if (Mode.ModeMIPMPR.equals(visualization))
				    {
				        // Leave cine mode before switching views.
				        if (isCineMode)
                        {
                            ResMDActivity.this.onCine();
                        }
				        
			            // Force view mode change.
				        if (layoutView != null)
                        {
				        	layoutView.setViewMode(Mode.ModeMIPMPR, true);
                        }

				        retval = true;
				    }
                    // The flag covers a single selection: any non-loading selection clears it.
                    if (disable2DModeChange)
                    {
                        disable2DModeChange = false;
                    }
		        }
	    
			    return retval;
			}
        });

        setDisconnectOnPauseEnabled(false);
       
	    // Enable blending
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        handler = new Handler();
        
        // All modes start disabled and unavailable until taskChangedHandler sees the first task
        // finish.
        menuActionEnabled = false;
        
        boolean menu2DEnabled = false;
        boolean menu3DEnabled = false;
        boolean menuMipMprEnabled = false;
        boolean menu2DAvailable = false;
        boolean menu3DAvailable = false;
        boolean menuMipMprAvailable = false;
        visualizationModeSpinnerAdapter.setModesEnabled(menu2DEnabled, menu3DEnabled, menuMipMprEnabled, menu2DAvailable, menu3DAvailable, menuMipMprAvailable);
        
        serverHost = getServerHost();
        serverPort = getServerPort();

        final RelativeLayout layout  = (RelativeLayout)findViewById(R.id.resmdLayout);
        // Low-profile system UI is applied on API 11 and later, and applied again whenever the
        // action bar's menu closes.
        if (Build.VERSION.SDK_INT >= 11)
        {
        	layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible)
            {
                if (!isVisible && Build.VERSION.SDK_INT >= 11)
                {
                	layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        });
        
        layoutView = (ResMDLayoutView)findViewById(R.id.LayoutView);
        cine2DView = (Cinematic2DDisplay)findViewById(R.id.Cine2DView);

        taskProgressGroup = (RelativeLayout)findViewById(R.id.TaskProgressGroup);
        progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
        progressText = (TextView)findViewById(R.id.ProgressText);
        
        acetateInteractionButton = (ToggleButton) findViewById(R.id.AcetateInteractionButton);
        acetateInteractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcetateInteractionButtonClicked();
            }
        });
        // Hidden until a collaboration starts or a participant is granted interaction.
        acetateInteractionButton.setVisibility(View.GONE);
        
        // Bench test mode locks the screen to portrait; onConfigurationChanged locks it again
        // after each change.
        if (getIsBenchTestMode())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        seriesListDrawer = new DrawerGarment(this, R.layout.list_drawer);
        seriesListDrawer.setDecorContentBackgroundColor(getResources().getColor(R.color.actionbar_end));
        // Dragging is disabled, so the drawer opens only through the home button or from code.
        seriesListDrawer.setDrawerDragEnabled(false);
        
        // if we are using a tablet device the max width should be set to 400 dp
        if (ResmdUtil.isTablet(getWindowManager().getDefaultDisplay())) {
        	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        	// 400 dp converted to pixels for this display's density.
        	int drawerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, displayMetrics);
        	seriesListDrawer.setDrawerMaxWidth(drawerWidth);
        }
        
        drawerSearchButton = (Button)seriesListDrawer.findViewById(R.id.drawer_searchbutton);
        drawerSearchButton.setOnClickListener(drawerSearchButtonHandler);
        
        // Read before the popover button is wired so restricted mode can hide it instead.
        launchedInRestrictedURIMode = getIntent().getBooleanExtra(EXTRA_LAUNCHED_IN_RESTRICTED_URI_MODE, false);
		popoverSearchPanelButton = (ImageButton)seriesListDrawer.findViewById(R.id.drawer_searchpopoverbutton);
		if(launchedInRestrictedURIMode)
		{
			popoverSearchPanelButton.setVisibility(View.GONE);
		}
		else
		{
			popoverSearchPanelButton.setOnClickListener(popoverSearchPanelButtonHandler);
		}
        sortButtonsGroup = (RadioGroup)seriesListDrawer.findViewById(R.id.drawer_search_sort_radio_group);
        sortButtonsGroup.setOnCheckedChangeListener(sortListButtonHandler);
        
        //Need to do this before openDrawer() is called.
        seriesListDrawer.setDrawerCallbacks(this);
        seriesListDrawer.reconfigureViewHierarchy();
        
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.drawer_viewpager_tabstrip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.drawer_pager_tabstrip));
        pagerTabStrip.setDrawFullUnderline(true);
        
        // Disable the drawer by default, until a study has been loaded.
        disableDrawer();
        
        // A collaboration URL extra makes this activity a participant, and no host connection is
        // made.
        if (getIntent().hasExtra(EXTRA_COLLABORATION_URL))
        {
            inCollaboration = true;
            // Session participant.
            joinCollaborationSession(getCollaborationUrl(), getCollaborationPersonName(), getCollaborationEmailAddress());
        }
        else
        {
            // Establish ResMD shim connection, then start the CalriNor connection.
            initialize(false);
        }
    }
    
    /**
     * Sets up the framework session. It creates the framework unless it is called for a
     * collaboration, where joinCollaborationSession already made one. It registers the state,
     * session and stall handlers, builds the drawer data for non-participants, and for hosts
     * connects to the app URI. It finishes at once when there is no current server connection.
     */
    public void initialize(boolean isCollaborationSession)
    {
		if (ResMDApplication.getCurrentServerConnection() == null)
		{
		    finish();
		}
		else
		{
		    // Apply SSL security indicator.
		    Server server = ResMDApplication.getCurrentServerConnection().getServer();
		    setSecurityStatus(server.isUseSSL());
		    CookieStore cookieStore = ResMDApplication.getCurrentServerConnection().getCookieStore();
		    
            if (!isCollaborationSession)
            {
                framework = new ResMDFramework(new AndroidUiDispatcher(), cookieStore);
            }
		    
	        framework.getProfilerManager().stopUpdating();

            resmdTaskManager = new ResmdTaskManager(framework);
            
		    ResMDCommandFilter resMDCommandFilter = new ResMDCommandFilter();
	        framework.setCommandFilter(resMDCommandFilter);
			
			// Wait for state initialized.
			framework.addIsStateInitializedHandler(stateIsInitializedHandler);
			
			// All state handlers are registered before connect is started below.
			XmlStateManager stateManager = framework.getState().getStateManager();
			stateManager.addChildChangedHandler("/Tasks", taskChangedHandler);
            
            if (!isCollaborationParticipant())
            {	
	            // These three handlers pin MIP MPR values; participants don't register them.
	            stateManager.addValueChangedHandler("/MipMprView/Extents/Enabled", extentsHandler);
	            stateManager.addValueChangedHandler("/MipMprView/Cine/ControlVisible", cineHandler);
	            stateManager.addValueChangedHandler("/MipMprView/Slab/ThicknessControlVisible", slabHandler);
            }
            
            metadataBehavior = new MetadataBehavior(getApplicationContext(), framework, new MetadataBehavior.ImageViewerActivity()
            {
        		@Override
        		public boolean isBenchTestMode()
        		{
        			return getIsBenchTestMode();
        		}

        		@Override
        		public void refreshLayout()
        		{
        			if (layoutView != null)
        			{
        				layoutView.refresh();
        			}
        		}

        		@Override
        		public boolean shouldHideConfidentialMetadata() {
        			// Confidential metadata is hidden while this activity hosts a collaboration.
        			return isHostingCollaboration;
        		}
            });
            metadataBehavior.initialize(isCollaborationSession);
            
			stateManager.addValueChangedHandler("/AppStatus", appStatusHandler);
            stateManager.addValueChangedHandler("/CurrentView", currentViewHandler);
            stateManager.addValueChangedHandler("/Layout/CurrentLayoutName", currentLayoutNameHandler);
            stateManager.addValueChangedHandler("/Collaboration/Started", collaborationStartedHandler);
            stateManager.addValueChangedHandler("/StudyManager/PatientListChanged", patientListChangedHandler);
            stateManager.addValueChangedHandler("/StudyManager/PatientListChangedAndDataLoadComplete", patientListDataLoadCompleteHandler);
            
            sessionStateHandler = new SessionStateHandler();
            framework.getWebClient().addSessionStateChangedHandler(sessionStateHandler);
            
            stalledChangedHandler = new StalledChangedHandler();
            framework.getWebClient().addStalledChangedHandler(stalledChangedHandler);
		    
    		layoutView.setFramework(framework);
    		
    		if (!isCollaborationParticipant())
            {
        		// Drawer data, the search dialog and the progress dialog are built only for
        		// non-participants, from the search screen's extras.
        		currentStudyInfo = new ResmdActivityStudyInfo();
        		koIconViewManager = new KOIconViewManager(framework, layoutView);
        		setCurrentStudyInfoFromSearchActivity();
        		setupSearchInputFragment();
        		progressDialog = new ResmdProgressDialog(this);
        		progressDialog.setCancelCallback(cancelQueryCallback);
            }
    		
            if (!isCollaborationSession)
            {
                layoutView.setCollaborationHostAllowsInteraction(true);
                layoutView.setInteractionDisabled(false);
                
                URI uri;
                try
                {
                	List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(1);
                	parameters.add(new BasicNameValuePair("name", getAppName()));
                	
    				// The URI has the extras' scheme, host and port, the path /calrinor/app, and
    				// the app name as the encoded name query parameter.
    				uri = URIUtils.createURI(getScheme(), serverHost, serverPort, "/calrinor/app", URLEncodedUtils.format(parameters, "UTF-8"), null);
    			}
                catch (URISyntaxException e)
                {
                	throw new RuntimeException("Invalid URI, this must be a programmer error.", e);
    			}
                
    	        connect(uri, new ValueCallback<Boolean>()
    			{
    				@Override
    				public void onCallback(Boolean value)
    				{
    					// A failed connection finishes the activity.
    					if (value)
    					{
    						onConnectionSuccessful();
    					}
    					else
    					{
    						finish();
    					}
    				}
    			});
            }
		}
    }
    
	/**
	 * Adds the JSESSIONID cookie for the session host as a SessionCookie parameter. A cookie
	 * matches when the session host contains its domain, and the last match wins; nothing is added
	 * when no cookie matches.
	 */
	private void addSessionCookieParameter(HashMap<String, Object> params)
    {
        Cookie foundCookie = null;
        CookieStore cookies = framework.getWebClient().getCookieStore();
        URI sessionURI = framework.getWebClient().getSessionURI();
        for (Cookie cookie : cookies.getCookies())
        {
            if (cookie.getName().equals("JSESSIONID") && sessionURI.getHost().contains(cookie.getDomain()))
            {
                foundCookie = cookie;
            }
        }

        if (foundCookie != null)
        {
            params.put("SessionCookie", "JSESSIONID=" + foundCookie.getValue());
        }
    }
    
    /**
     * Every user interaction is also forwarded to the application object.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        ResMDApplication application = (ResMDApplication)getApplication();
        application.onUserInteraction();
    }

    /**
     * Sends the share URL through a chooser. When the chooser returns, onActivityResult queues
     * StartCollaboration.
     */
    private void sendCollaborationInvitation()
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.collaboration_invitation_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, createEmailText(collaborationShareUrl));
    	emailIntent.setType("text/plain");
    	startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.collaboration_share_title)), REQUEST_CODE_SEND_COLLABORATION_INVITATION);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, including a cancelled chooser, queues StartCollaboration and marks this
        // activity as the host.
        if (requestCode == REQUEST_CODE_SEND_COLLABORATION_INVITATION)
        {
            Log.i(TAG, "Collaboration invitation send returned.");
            framework.getWebClient().queueCommand("StartCollaboration");
            isHostingCollaboration = true;
        }
    }
	
    /**
     * A user not yet in a session queues StartCollaboration with the session URL, the session
     * cookie and a one-day timeout, then waits for the share URL in state. Hosts and participants
     * already in a session get the participants dialog instead.
     */
    protected void onCollaborationAction()
    {
        if (!isHostingCollaboration && !isCollaborationParticipant())
        {
            URI connectionUrl = framework.getWebClient().getSessionURI();
            final String uri = String.format("%s://%s:%s", connectionUrl.getScheme(), connectionUrl.getHost(), connectionUrl.getPort());
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("connectionUrl", connectionUrl.toString() + "?name=imageviewer");
            params.put("Uri", uri);
            params.put("Parameters", "");
            params.put("password", "");
            params.put("descriptor", String.format("%s collaboration session", getResources().getString(R.string.app_name)));
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
            params.put("timeout", 1000 * 60 * 60 * 24);
            addSessionCookieParameter(params);
            
            // One-shot handler. On the first share URL it sends the invitation, removes itself,
            // shows and resets the acetate toggle, makes markup visible, and marks images as
            // shared.
            framework.getState().getStateManager().addValueChangedHandler("/Collaboration/ShareURL", new EventHandler<ValueChangedEventArgs>()
            {
                @Override
                public void invoke(Object source, ValueChangedEventArgs args)
                {
                    if(framework.isStateInitialized())
                    {
                        isHostingCollaboration = true;
                    
                        collaborationShareUrl = args.getNewValue();
                        sendCollaborationInvitation();

                        framework.getState().getStateManager().removeValueChangedHandler("/Collaboration/ShareURL", this);
                        
                        acetateInteractionButton.setVisibility(View.VISIBLE);
                        acetateInteractionButton.setChecked(false);
                        acetateInteractionButton.refreshDrawableState();
                        CollaborationManager collabMan = framework.getCollaborationManager();
                        collabMan.setMarkupVisible(collabMan.getSessionId(), true);
                        
                        metadataBehavior.refreshMetadataVisibility();

                        framework.getState().setValue("/Collaboration/HostSharingImages", true);
                        
                        updateOptionsMenu();
                    }
                }
            });
            
            framework.getWebClient().queueCommand("StartCollaboration", params);
        }
        else
        {
            showDialog(ResMDConstants.DIALOG_ID_COLLABORATION_LIST);
            updateOptionsMenu();
        }
    }
   
    /**
     * Rewrites the server's share URL into the invitation link. Without simplified URL support,
     * "/calrinor/share" gains the configured share name as an extra path segment and
     * "?share_password=" is appended. With it, "/calrinor/share/" becomes the launch path with
     * action=joincollaboration and the CollaborationToken, followed by "&share_password=".
     */
    protected String createEmailText(String shareUrl)
    {
        String modifiedShareUrl;
        
        if( !VersionCompatibility.doesServerSupportSimplifiedCollaborationUrl(ResMDApplication.getCurrentServerConnection().getServer()) )
        {
        	modifiedShareUrl = shareUrl.replace("/calrinor/share", "/calrinor/" + AppConfiguration.getInstance(this).getShareUrlName() + "/share");
        	modifiedShareUrl += "?share_password=";
        }
        else
        {
        	modifiedShareUrl = shareUrl.replace("/calrinor/share/", "/launch?action=joincollaboration&CollaborationToken=");
        	modifiedShareUrl += "&share_password=";
        }
        
        String productName = getResources().getString(R.string.app_name);
        return getResources().getString(R.string.collaboration_invitation_email, productName, modifiedShareUrl);
    }

    /**
     * Participant setup. It creates a framework without a cookie store and makes a Server from the
     * link the current connection, secure when the scheme ends in "s". It then runs
     * initialize(true) and joins only when the path is a share-style URL.
     */
    private void joinCollaborationSession(final Uri collaborationUrl, final String collaborationPersonName, final String collaborationEmailAddress)
    {
        Log.d(TAG, String.format("Joining collaboration session %s: %s %s", collaborationUrl, collaborationPersonName, collaborationEmailAddress));
        
        framework = new ResMDFramework(new AndroidUiDispatcher());

        final Server server = new Server(collaborationUrl.getHost(), collaborationUrl.getHost(), collaborationUrl.getPort(), collaborationUrl.getScheme().endsWith("s"), false);
        ServerConnection connection = new ServerConnection((ResMDApplication)getApplicationContext());
        connection.setServer(server, false);
        ResMDApplication.setCurrentServerConnection(connection);
        
        InteractionMode interactionMode = InteractionMode.Normal;
        if (getIsBenchTestMode())
        {
            interactionMode = InteractionMode.BenchTestMode;
        }
        
        initialize(true);
        // The interaction mode is set after initialize has attached the framework to the layout
        // view.
        layoutView.setInteractionMode(interactionMode);
		layoutView.attachSingleTapGestureRecognizer(onSingleTapGestureHandler);
		
        if (!isPaused)
        {
            layoutView.onResume();
        }
		
        // Share style URL (calrinor/share)
        if (collaborationUrl.getPath().contains("/calrinor/share"))
        {
            AsyncTask<Void, Void, Exception> joinTask = new AsyncTask<Void, Void, Exception>()
            {
                @Override
                protected Exception doInBackground(Void... params)
                {
                    try
                    {
                        // The join URL drops the query, so share_password is read separately. A
                        // missing password becomes an empty string. A link without a port (-1)
                        // joins on the scheme's default port.
                        String scheme = collaborationUrl.getScheme().endsWith("s") ? "https" : "http";
                        URI url = new URI(scheme, null, collaborationUrl.getHost(), collaborationUrl.getPort(), collaborationUrl.getPath(), null, null);
                        String sharePassword = collaborationUrl.getQueryParameter("share_password");
                        if (sharePassword == null)
                        {
                            sharePassword = "";
                        }
                        
                        framework.getWebClient().joinSession(url, sharePassword);
                    }
                    catch (Exception e)
                    {
                        // Any join failure is returned and only logged on the UI thread; the
                        // collaboration handlers are then never registered.
                        return e;
                    }
                    
                    return null;
                }

                @Override
                protected void onPostExecute(Exception result)
                {
                    super.onPostExecute(result);
                    
                    if (result != null)
                    {
                        Log.d(TAG, "Error joining session.", result);
                    }
                    else
                    {                        
                        // Collaboration handlers are added only after a successful join; onDestroy
                        // removes them for participants.
                        framework.getCollaborationManager().addUserInfoChangedHandler(userInfoChangedHandler);
                        framework.getCollaborationManager().addSessionsChangedHandler(collaborationSessionsChangedHandler);
                
                        layoutView.addViewSizeChangedHandler(viewSizeChangedHandler);
                        framework.getState().getStateManager().addValueChangedHandler("/Collaboration/HostSharingImages", hostSharingImagesChangedHandler);
                        
                        getServerVersionInformation(server);
                    }
                }
            };
            joinTask.execute();
        }
    }
    
    /**
     * Points a new executor at the share server using the framework's cookies, installs it on the
     * current connection, and fetches the server version information.
     */
    private void getServerVersionInformation(Server server)
    {
    	final ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
    	HttpThreadPoolExecutor httpThreadPoolExecutor = new HttpThreadPoolExecutor();
    	httpThreadPoolExecutor.setServer(server);
    	httpThreadPoolExecutor.getHttpClient().setCookieStore(framework.getCookieStore());
    	serverConnection.setExecutor(httpThreadPoolExecutor);

    	HttpAsyncTask<Boolean> loadServerVersionInformationTask = new HttpAsyncTask<Boolean>(httpThreadPoolExecutor, serverConnection.getServerVersionInformation(server))
    	{
    		@Override
    		protected void onSuccess(Boolean value)
    		{
    			super.onSuccess(value);
    			Log.d(TAG, "Server version information retrieved successfully.");
    		}
    	};
    	loadServerVersionInformationTask.execute();
    }

    /**
     * A checked acetate toggle disables interaction with the layout view.
     */
    protected void onAcetateInteractionButtonClicked()
    {
    	if (layoutView != null)
    	{
    		layoutView.setInteractionDisabled(acetateInteractionButton.isChecked());
    	}
    }
    
    /**
     * Toggles cine mode. A ClientView in the top-left view blocks both entering and leaving.
     * Entering locks the current orientation, disables the drawer and swaps the layout view for
     * the cine view; leaving reverses these steps. Either way the menu is rebuilt.
     */
    public void onCine()
    {
        // Checking to see if we are dicom and if we are not, we want to ignore the button press.

        XmlStateLock lock = framework.getState().acquireLock();
        
        try
        {
            boolean nonDicomViewInTopLeft = (StringUtil.equal(lock.getValue("/ViewList/GUID-" + layoutView.getTopLeftViewId() + "/Type"), "ClientView"));
        	
        	if(nonDicomViewInTopLeft)
        	{
        		Log.i(TAG, "Non-Dicom doesn't support Cine. Ignoring Cine button press.");
        		// The finally block still releases the lock on this early return.
        		return;
        	}
        }
        catch(NullPointerException e)
        {
            Log.e(TAG, "Exception onCine: ", e);
        }
        finally
        {
            lock.release();
        }

    	// Cine needs special handling to display the cine view
        if (!isCineMode)
        {
            isCineMode = true;
            disableDrawer();
        	switch (getResources().getConfiguration().orientation) 
        	{
            case Configuration.ORIENTATION_PORTRAIT:
                // From API 9 the sensor variants keep the orientation but allow turning the device
                // upside down.
                if(Build.VERSION.SDK_INT >= 9)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
        	    break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if(Build.VERSION.SDK_INT >= 9)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
        	    break;
            default:
        	    break;
        	}
        	
        	layoutView.setVisibility(View.GONE);
        	cine2DView.setVisibility(View.VISIBLE);
        	
        	// Initialize with our current framework for reuse.
        	cine2DView.setupWithFramework(framework);
            
        }
        else
        {
            isCineMode = false;
            layoutView.setVisibility(View.VISIBLE);
            cine2DView.shutdown();
            cine2DView.setVisibility(View.GONE);

            enableDrawer();
        
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
        updateOptionsMenu(); // ensure we redraw the menu state
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        // With the volume-scroll preference on, volume keys move the selected view one fine scroll
        // step and are always consumed, even when no view is selected.
        if (preferences.getBoolean("preference_volume_slice_scroll", false))
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                ResMDView view = layoutView.getSelectedView();
                if (view != null)
                {
                    view.onFineScrollUp();
                }
                return handled;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                ResMDView view = layoutView.getSelectedView();
                if (view != null)
                {
                    view.onFineScrollDown();
                }
                return handled;
            }
        }

        // Search is swallowed; Back in cine mode leaves cine instead of the activity.
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && isCineMode)
        {
            onCine();
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key-up for volume and search is consumed only with the preference on, matching
        // onKeyDown.
        if (preferences.getBoolean("preference_volume_slice_scroll", false))
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Creates dialogs by id for the showDialog calls. The activity keeps each dialog once created,
     * and onPrepareDialog refreshes it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING:
                dialog = ResmdDialogUtil.createUnboundedWarningDialog(this, new doSearchCallback());
                break;
            case ResMDConstants.DIALOG_ID_UNBOUNDED_NOT_PERMITTED:
                dialog = ResmdDialogUtil.createUnboundedNotPermittedDialog(this);
                break;
            case ResMDConstants.DIALOG_ID_START_DATE_PICKER:
                dialog = ResmdDialogUtil.getDatePickerDialog(this, searchInputFragment.getStartDate(), searchInputFragment.getStartDateSetListener());
                break;
            case ResMDConstants.DIALOG_ID_END_DATE_PICKER:
                dialog = ResmdDialogUtil.getDatePickerDialog(this, searchInputFragment.getEndDate(), searchInputFragment.getEndDateSetListener());
                break;
            case ResMDConstants.DIALOG_ID_SESSION_INACTIVE:
                dialog = createSessionInactiveDialog();
                break;
            case ResMDConstants.DIALOG_ID_TASK_ALERT_MESSAGE:
                dialog = createTaskAlertMessageDialog();
                break;
            case ResMDConstants.DIALOG_ID_COLLABORATION_LIST:
                dialog = createCollaborationListDialog();
                break;
            case ResMDConstants.DIALOG_ID_DEBUG_APPSTATE:
                dialog = createDebugAppStateDialog();
                break;
            case ResMDConstants.DIALOG_ID_JPEG_QUALITY:
                dialog = createJpegQualityDialog();
                break;
            case ResMDConstants.DIALOG_ID_NO_VOLUMES_TO_SELECT:
                dialog = createNoVolumesToSelectDialog();
                break;
            case ResMDConstants.DIALOG_ID_UNSUPPORTED_DATA:
                dialog = ResmdDialogUtil.createUnsupportedDataDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Refreshes the given dialog before it is shown.
     * 
     * @param id
     *            Identifies the dialog.
     * @param dialog
     *            The dialog that will be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Refreshes dialogs before they are shown again. The date pickers take the fragment's
        // current dates, the debug view re-reads state and subscribes again, and the quality panel
        // reloads the server preferences.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case ResMDConstants.DIALOG_ID_START_DATE_PICKER:
            DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
            Calendar startDate = searchInputFragment.getStartDate();
            datePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
            break;
        case ResMDConstants.DIALOG_ID_END_DATE_PICKER:
            DatePickerDialog datePickerDialog2 = (DatePickerDialog) dialog;
            Calendar endDate = searchInputFragment.getEndDate();
            datePickerDialog2.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
            break;
        case ResMDConstants.DIALOG_ID_DEBUG_APPSTATE:
            final EditText pathText = (EditText) dialog.findViewById(R.id.pathText);
            final EditText searchText = (EditText) dialog.findViewById(R.id.searchText);
            final TextView appStateText = (TextView) dialog.findViewById(R.id.textView);
            // Displays the path field's text, while the subscription below follows
            // debuggedAppStatePath.
            appStateText.setText(framework.getAppStateAsText(pathText.getText().toString()), TextView.BufferType.SPANNABLE);

            // Refresh the view if necessary.
            performDebugAppStateSearch(appStateText, searchText);

            // Added again on each showing, because dismissing the dialog removes it.
            framework.getState().getStateManager().addChildChangedHandler(debuggedAppStatePath, debugAppStatePathChangeHandler);
            break;
        case ResMDConstants.DIALOG_ID_JPEG_QUALITY:
			Server server = ResMDApplication.getCurrentServerConnection().getServer();
            ServerPreferences serverPreferences = ServerPreferencesFactory.get(getApplication(), server);
            qualityView.initialize(framework, serverPreferences);
            break;
        default:
            break;
        }
    }
    
    /**
     * isPaused lets the connection callbacks resume the layout view only while the activity is in
     * the foreground.
     */
    @Override
    public void onResume()
    {
        isPaused = false;
        
        if (layoutView != null)
        {
            layoutView.onResume();
        }

        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        isPaused = true;
        
        if (layoutView != null)
        {
            layoutView.onPause();
        }
        
        // Cine mode is left on pause, which restores the orientation and the layout view.
        if (isCineMode)
        {
            onCine();
        }
        
        super.onPause();
    }
    
	/**
	 * Tears down the activity. It unregisters receivers and waits for any running connect. If a
	 * framework exists, it stops hosting, disconnects with a 5-second limit and removes handlers.
	 * The finally block cancels both stall timers and disconnects the shim even on the early
	 * return.
	 */
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    
        unregisterReceiver(timeoutBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localActionsBroadcastReceiver);

        if (connectionTask != null)
        {
            try
            {
                isBeingDestroyed = true;
                // Blocks until the connect task finishes; isBeingDestroyed is set first so its
                // callback does nothing.
                boolean connected = connectionTask.get();
                Log.i(TAG, "onDestroy interrupted connect, waited for status: " + connected);
            }
            catch (InterruptedException e)
            {
            }
            catch (ExecutionException e)
            {
            }
        }
        
        Log.d(TAG, "onDestroy Called!");
	    try
	    {
	        // Without a server connection initialize finished the activity before making a
	        // framework, so there is no session to stop.
	        if (framework == null)
	        {
	            return;
	        }
	        
	        try
	        {
	            // StopCollaboration is queued before the disconnect below.
	            if (isHostingCollaboration)
	            {
	                isHostingCollaboration = false;
	                collaborationShareUrl = null;
	                framework.getWebClient().queueCommand("StopCollaboration");
	            }
	            
	            // The disconnect runs on a background thread while this thread waits up to 5
	            // seconds for it; a timeout is logged and teardown continues.
	            new AsyncTask<Void, Void, Void> ()
	            {
	                @Override
	                protected Void doInBackground (Void... arg0)
	                {
	                    try
	                    {
	                        framework.getWebClient().disconnect();
	                    }
	                    catch (NullPointerException ex)
	                    {
	                        Log.d(TAG, "NullPointerException in disconnect.", ex);
	                    }
	                    catch (IOException ex)
	                    {
	                        Log.d(TAG, "IOException disconnecting: " + ex.getMessage());
	                    }
	                    
	                    return null;
	                }
	            }.execute().get(5, TimeUnit.SECONDS);
	        }
	        catch(TimeoutException e)
	        {
	            Log.e(TAG, "Timeout exception disconnecting: ", e);
	        }
	        catch (ExecutionException e)
	        {
	            Log.e(TAG, "Execution exception: ", e);
	        }
	        catch(InterruptedException e)
	        {
	            Log.e(TAG, "Interrupted exception: ", e);
	        }
	        
	        // Unregisters the state-initialized, view, layout, task, MIP MPR pin and status
	        // handlers added in initialize.
	        framework.removeIsStateInitializedHandler(stateIsInitializedHandler);
            
            XmlStateManager stateManager = framework.getState().getStateManager();
            stateManager.removeValueChangedHandler("/Collaboration/Started", collaborationStartedHandler);
            stateManager.removeValueChangedHandler("/CurrentView", currentViewHandler);
            stateManager.removeValueChangedHandler("/Layout/CurrentLayoutName", currentLayoutNameHandler);
            stateManager.removeChildChangedHandler("/Tasks", taskChangedHandler);
            stateManager.removeValueChangedHandler("/MipMprView/Extents/Enabled", extentsHandler);
            stateManager.removeValueChangedHandler("/MipMprView/Cine/ControlVisible", cineHandler);
            stateManager.removeValueChangedHandler("/MipMprView/Slab/ThicknessControlVisible", slabHandler);
            stateManager.removeValueChangedHandler("/AppStatus", appStatusHandler);
            
            metadataBehavior.onDestroy();
            
            if (isCollaborationParticipant()) {
                framework.getCollaborationManager().removeUserInfoChangedHandler(userInfoChangedHandler);
                framework.getCollaborationManager().removeSessionsChangedHandler(collaborationSessionsChangedHandler);
        
                layoutView.removeViewSizeChangedHandler(viewSizeChangedHandler);
                framework.getState().getStateManager().removeValueChangedHandler("/Collaboration/HostSharingImages", hostSharingImagesChangedHandler);
            }
            framework.getWebClient().removeSessionStateChangedHandler(sessionStateHandler);
            framework.getWebClient().removeStalledChangedHandler(stalledChangedHandler);
            
            if (koIconViewManager != null)
            {
                koIconViewManager.onDestroy();
            }
            
            if (qualityView != null)
            {
                qualityView.onDestroy();
            }
            
            layoutView.onDestroy();
	    }
	    finally
	    {
	        handler.removeCallbacks(stalledSessionExitHandler);
	        handler.removeCallbacks(stalledHandler);
	        
	        // framework is cleared so the debug dialog's dismiss listener can tell that the
	        // activity is gone.
	        framework = null;
	        
	        if (shimManager != null)
	        {
	            shimManager.disconnect();
	            shimManager = null;
	        }
	    }
	}

	/**
	 * On rotation, non-participants in a 1x2 or 2x1 layout ask the server for the layout that
	 * matches the new orientation. Example: turning to portrait wants TwoByOne, so a current
	 * OneByTwo queues ChangeLayout, while OneByOne is left alone. Bench test forces portrait
	 * again; otherwise menus and the drawer are closed.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {	
        super.onConfigurationChanged(newConfig);
        
        // if we are not in a collab session, then we need to make sure we are using the configured layout for the tablet if we switch orientation
        if( !isCollaborationParticipant() )
        {
        	setCurrentLayoutName();
        	
        	String changeToLayout = getChangeToLayout();
        	Map<String, Object> parameters = new HashMap<String, Object>();
        	parameters.put("RequestedLayoutName", changeToLayout);
        	
        	if (!ResmdUtil.isStringNullOrEmpty(currentLayoutName) && !ResmdUtil.isStringNullOrEmpty(changeToLayout) &&
        			!currentLayoutName.equalsIgnoreCase(changeToLayout) && ((currentLayoutName.equalsIgnoreCase(LayoutTypes.OneByTwo) || 
        			currentLayoutName.equalsIgnoreCase(LayoutTypes.TwoByOne))))
        	{
        	    framework.getWebClient().queueCommand("ChangeLayout", parameters);
        	}
        }
        
        if (getIsBenchTestMode())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            if (layoutView != null)
            {
	        	layoutView.invalidate();
            }
	        closeOptionsMenu();
	        closeContextMenu();
	        seriesListDrawer.closeDrawer();
        }
	}

    /**
     * Handles session state changes of the web client. A failure is handled once: an alert for 503
     * (anyone) or 404 (participants) finishes the activity, and any other failure finishes it with
     * EXIT_SESSION_FAILED.
     */
    private class SessionStateHandler implements EventHandler<EmptyArgs>
    {
        private boolean isFailureDetected = false;
        
        @Override
        public void invoke(Object source, EmptyArgs emptyArgs)
        {
            final NotificationManager notificationManager = (NotificationManager)ResMDActivity.this.getSystemService(NOTIFICATION_SERVICE);
            final SessionState state = framework.getWebClient().getSessionState();
            
            if (state == SessionState.Failed && !isFailureDetected)
            {
                isFailureDetected = true;
                Throwable aquireException = framework.getWebClient().getAcquireException();

                if(aquireException instanceof WebClient.ConnectionException)
                {
                	// Status codes are recognized by searching the exception message text for
                	// "503" or "404".
                	if(aquireException.getMessage().contains("503"))
	                {
                		Intent intent = new Intent(ResMDActivity.this, AlertActivity.class);
	                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
	                	intent.putExtra("alert_title", getResources().getString(R.string.network_error_unavailable_sessions_title));
	                	intent.putExtra("alert_message", getResources().getString(R.string.network_error_unavailable_sessions));
	                	intent.putExtra("alert_button_text", getResources().getString(R.string.ok));
	                	startActivity(intent);
	                	finish();
	                	return;
	                }
	                else if (isCollaborationParticipant() && aquireException.getMessage().contains("404"))
	                {
                		Intent intent = new Intent(ResMDActivity.this, AlertActivity.class);
	                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
	                	intent.putExtra("alert_title", getResources().getString(R.string.network_error_collaboration_failed));
	                	intent.putExtra("alert_message", getResources().getString(R.string.network_error_collaboration_session_not_found));
	                	intent.putExtra("alert_button_text", getResources().getString(R.string.ok));
	                	startActivity(intent);
	                	finish();
	                	return;
	                }
	                else
	                {
	                    Log.e(TAG, "Unhandled connection exception: " + aquireException.toString());
	                }
                }
                
                Log.e(TAG, "Session terminated due to server error.");
                
                setResult(EXIT_SESSION_FAILED);
                finish();
            }
            else if (state == SessionState.Active)
            {
                Log.d(TAG, "Imaging session is active.");
                // Clears the inactivity notification once the session is active.
                notificationManager.cancel(NOTIFICATION_INACTIVITY);
            }
            else
            {
                Log.d(TAG, "Imaging session is in an unknown state.");
            }
        }
    }

    /**
     * 3D mode reads presets from /Presets3D; every other mode, and a missing layout view, use
     * /Presets2D.
     */
    protected String getPresetsPath()
    {
    	String returnStr;
        XmlStateLock lock = framework.getState().acquireLock();
        try
        {
        	if (layoutView != null && layoutView.getMode() ==  Mode.Mode3D)
        	{
        		returnStr = "/Presets3D";
        	}
        	else
        	{
        		returnStr = "/Presets2D";
        	}
        }
        finally
        {
            lock.release();
        }
        
        return returnStr;
    }
    
    /**
     * Returns the text of each child under the mode's Presets node, cached by path. Once a path
     * has been read, every later call returns the cached list.
     */
    protected String[] getPresetsList()
    {
        String presetsList[];
        
        String presetPath = getPresetsPath() + "/Presets";
        
        /**
         * Check to see if this has already been saved in the cache.
         */
        if (presetCache.containsKey(presetPath))
        {
        	presetsList = presetCache.get(presetPath);
        }
        else
        {
            XmlStateLock lock = framework.getState().acquireLock();
            try
            { 
                Element presetsTree = lock.getTree(presetPath, false);
                @SuppressWarnings("unchecked")
                List<Element> presets = presetsTree.getChildren();
                presetsList = new String[presets.size()];
                
                for (int i = 0; i < presets.size(); i++)
                {
                    Element child = presets.get(i);
                    presetsList[i] = child.getValue();
                }
            }
            finally
            {
                lock.release();
            }
            
            /**
             * Save the array to the cache.
             */
            presetCache.put(presetPath, presetsList);
        }
        
        return presetsList;
    }
    
    /**
     * Index 0 is on and index 1 is off, matching getSelectedGspsDisplayIndex and
     * setSelectedGspsDisplayIndex.
     */
    protected String[] getGspsDisplayMenuList()
    {
    	String[] list = new String[2];
    	
    	list[0] = getResources().getString(R.string.gsps_on_menu_label);
    	list[1] = getResources().getString(R.string.gsps_off_menu_label);

    	return list;
    }
    
    /**
     * Index 0 is single and index 1 is split, matching getSelectedLayoutsIndex and
     * setSelectedLayoutsIndex.
     */
    protected String[] getLayoutsMenuList()
    {
    	String[] list = new String[2];
    	
    	list[0] = getResources().getString(R.string.layouts_single);
    	list[1] = getResources().getString(R.string.layouts_split);

    	return list;
    }
    
    /**
     * Reads SelectedIndex under the current mode's preset path as an integer.
     */
    protected int getSelectedPresetIndex()
    {
    	int returnVal;
    	
    	XmlStateLock lock = framework.getState().acquireLock();
    	try
    	{
    		returnVal = Integer.parseInt(lock.getValue(getPresetsPath() + "/SelectedIndex"));
    	}
    	finally
    	{
            lock.release();
    	}
    	
    	return returnVal;
    }
    
    /**
     * Maps the slab thickness to the thickness menu index: 0 when the slab is disabled, otherwise
     * the rounded value clamped to 0..50. Examples: 12.6 gives 13, 75 gives 50, 0.3 gives 0.
     */
    protected int getSlabThicknessIndex()
	{
    	int returnVal = 0;

		XmlStateLock lock = framework.getState().acquireLock();
        try
        {
        	if( !StringUtil.equal(lock.getValue("/MipMprView/Slab/Enabled"), "0"))
            {
        		double valueMaybe = Double.parseDouble(lock.getValue("/MipMprView/Slab/Thickness"));
        		long value = Math.round(valueMaybe);
        		
        		if (value >= 50)
				{
					returnVal = 50;
				}
        		else if (value > 0)
				{
        			returnVal = (int) value;
				}
            }
        }
        finally
        {
            lock.release();
        }
		
		return returnVal;
	}
    
    /**
     * A state value of 1 means on, which is index 0; any other integer means off, which is index
     * 1.
     */
    protected int getSelectedGspsDisplayIndex()
    {
    	int returnVal;
    	
    	XmlStateLock lock = framework.getState().acquireLock();
    	try
    	{
    		int gspsEnabled = Integer.parseInt(lock.getValue("/Single2DView/ShowGspsData"));
    		
    		// map the state value to the index of the menu item list
    		if (gspsEnabled == 1)
    		{
    			returnVal = 0;
    		}
    		else
    		{
    			returnVal = 1;
    		}
    	}
    	finally
    	{
            lock.release();
    	}
    	
    	return returnVal;
    }
    
    /**
     * Single-cell layouts give 0 and the two split layouts give 1. Any other name gives -1, which
     * selects nothing.
     */
    protected int getSelectedLayoutsIndex()
    {
    	int returnVal = -1;
    	
    	setCurrentLayoutName();
		if ( (currentLayoutName.equalsIgnoreCase(LayoutTypes.OneByOne) 		||
				currentLayoutName.equalsIgnoreCase(LayoutTypes.MIPMPR) 		||
				currentLayoutName.equalsIgnoreCase(LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE)	||
				currentLayoutName.equalsIgnoreCase(LayoutTypes.THREE_D_ONE_BY_ONE)))
		{
			returnVal = 0;
		}
		else if ( (currentLayoutName.equalsIgnoreCase(LayoutTypes.OneByTwo) ||
				currentLayoutName.equalsIgnoreCase(LayoutTypes.TwoByOne)) )
		{
			returnVal = 1;
		}
    	
    	return returnVal;
    }
    
    /**
     * Reads the layout name from state only when none is stored yet; after that,
     * currentLayoutNameHandler keeps it current.
     */
    private void setCurrentLayoutName()
    {
    	if (currentLayoutName == null)
    	{
    		XmlStateLock lock = framework.getState().acquireLock();
        	try
        	{
        		currentLayoutName = lock.getValue("/Layout/CurrentLayoutName");
        	}
        	finally
        	{
                lock.release();
        	}
    	}
    }
    
    /**
     * Writes the chosen preset index into SelectedIndex under the current mode's preset path.
     */
    protected void setSelectedPresetIndex(int index)
    {
    	XmlStateLock lock = framework.getState().acquireLock();
    	try
    	{
    		lock.setValue(getPresetsPath() + "/SelectedIndex", index);
    	}
    	finally
    	{
            lock.release();
    	}
    }
    
    /**
     * Index 0 sends Enable=True, and any other index sends False, in a ShowGspsData command.
     */
    protected void setSelectedGspsDisplayIndex(int index) 
    {
    	Map<String, Object> parameters = new HashMap<String, Object>();
    	String valueToSend;
    	if( index == 0 ) {
    		valueToSend = "True";
    	} else {
    		valueToSend = "False";
    	}
    	parameters.put("Enable", valueToSend);
    	framework.getWebClient().queueCommand("ShowGspsData", parameters);
    }
    
	/**
	 * Index 0 returns to single 2D; any other index picks the split mode for the current
	 * orientation. The spinner is moved to its first item with disable2DModeChange set, so its
	 * listener does not force 2D over the chosen mode, and then the chosen mode is forced.
	 */
	protected void setSelectedLayoutsIndex(int index)
    {
    	Mode changeToMode = Mode.Mode2D;
        String name;
		if (getServerDisplayName().length() == 0)
		{
			name = getServerHost();			
		}
		else
		{
			name = getServerDisplayName();
		}
    	
        if (index != 0)
        {
            changeToMode = getChangeToMode();
        }

        disable2DModeChange = true;
        getSupportActionBar().setSelectedNavigationItem(0);
        
		layoutView.setViewMode(changeToMode, true);
    }
    
    /**
     * Portrait wants TwoByOne; landscape and any other orientation want OneByTwo.
     */
    private String getChangeToLayout() 
    {
    	String changeToLayout;
	        switch (getResources().getConfiguration().orientation) 
	    	{
	        case Configuration.ORIENTATION_PORTRAIT:
	            changeToLayout = LayoutTypes.TwoByOne;
	    	    break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	            changeToLayout = LayoutTypes.OneByTwo;
	    	    break;
	        default:
	            changeToLayout = LayoutTypes.OneByTwo;
	    	}
    	
    	return changeToLayout;
    }
    
    /**
     * Portrait maps to Mode2X1 and landscape to Mode1X2; an undefined orientation stays Mode2D.
     */
    private Mode getChangeToMode() 
    {
    	Mode changeToMode = Mode.Mode2D;
	        switch (getResources().getConfiguration().orientation) 
	    	{
	        case Configuration.ORIENTATION_PORTRAIT:
	        	changeToMode = Mode.Mode2X1;
	    	    break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	changeToMode = Mode.Mode1X2;
	    	    break;
	    	}
    	
    	return changeToMode;
    }
    
    /**
     * Applies a thickness index. Without a SlabAtThickness node: index 0 disables the slab; a
     * disabled slab is enabled and the index is kept until the next Thickness change writes it; an
     * enabled slab gets the thickness directly. With the node, the index is written there instead.
     */
    protected void setSelectMipThickness(int index)
    {
    	XmlStateLock lock = framework.getState().acquireLock();
    	try
    	{
    		Element slabAtThickness = lock.getTree("/MipMprView/Slab/SlabAtThickness", false);

            if (slabAtThickness == null)
            {
            	if (index == 0)
                {
                    lock.setValue("/MipMprView/Slab/Enabled", 0);
                }
                else if (lock.getValueAs(Integer.class, "/MipMprView/Slab/Enabled") == 0)
                {
                    lock.setValue("/MipMprView/Slab/Enabled", 1);
                    pendingSlabThickness = index;
                    // The handler removes itself the first time it runs.
                    framework.getState().getStateManager().addValueChangedHandler("/MipMprView/Slab/Thickness", mipMprSlabThicknessChanged);
                }
                else {
                    lock.setValue("/MipMprView/Slab/Thickness", Integer.toString(index));
                }
            }
            else {
                    lock.setValue("/MipMprView/Slab/SlabAtThickness", index);
            }
    	}
    	finally
    	{
    		
    		lock.release();
    	}
    }
    
    /**
     * The security toggle shows whether the server uses SSL; full-screen launches hide it.
     */
    private void setSecurityStatus(boolean isSecure)
    {
    	ToggleButton securityStatusButton = (ToggleButton)findViewById(R.id.security_status);
    	securityStatusButton.setChecked(isSecure);
        if (getIsFullScreen())
        {
            securityStatusButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Not cancelable; OK queues KeepActive.
     */
    private Dialog createSessionInactiveDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning_dialog_title);
        builder.setMessage(R.string.warning_session_inactive);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                framework.getWebClient().queueCommand("KeepActive");
            }
        });

        return builder.create();
    }
    
    /**
     * Title and message come from the current task's Name and Message when the dialog is created.
     */
    private Dialog createTaskAlertMessageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        XmlStateLock lock = framework.getState().acquireLock();
        try
        {
            Element task = lock.getTree("/Tasks/Task");
            String name = task.getChildText("Name");
            String message = task.getChildText("Message");
            builder.setTitle(name);
            builder.setMessage(message);
        }
        finally
        {
            lock.release();
        }

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, null);
        
        return builder.create();
    }

    /**
     * Participants dialog. Hosts get invite and end buttons and a context menu to remove a
     * participant; participants see only the list.
     */
    private Dialog createCollaborationListDialog()
    {
        AlertDialog d = new AlertDialog(this)
        {
            CollaborationParticipantsAdapter adapter;
            
            @Override
            public boolean onMenuItemSelected(int featureId, android.view.MenuItem item)
            {
                // Feature id 6 is Window.FEATURE_CONTEXT_MENU, so context menu picks are routed to
                // onContextItemSelected.
                return (featureId == 6) ? onContextItemSelected(item) : false;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                super.onCreateContextMenu(menu, v, menuInfo);

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                adapter = (CollaborationParticipantsAdapter)((ListView)v).getAdapter();
                if (!isCollaborationParticipant())
                {
                    // The menu item id is the list position, and onContextItemSelected passes it
                    // to removeParticipant.
                    menu.add(0, info.position, 0, R.string.menu_remove_participant);
                }
            }

            @Override
            public boolean onContextItemSelected(android.view.MenuItem item)
            {
                if (!isCollaborationParticipant())
                {
                    adapter.removeParticipant(item.getItemId());
                }
                
                return true;
            }
            
        };
        d.setTitle(R.string.collaboration_title_participants_list);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.collaboration_list, null);

        final Button inviteButton = ((Button)view.findViewById(R.id.InvitationButton));
        Button endCollaborationButton = ((Button)view.findViewById(R.id.EndCollaborationButton));
        ListView participantsList = ((ListView)view.findViewById(R.id.ParticipantListView));
        ViewGroup buttonGroup = (ViewGroup)view.findViewById(R.id.ButtonRelativeLayout);
        
        d.setIcon(R.drawable.collab_list_normal);

        inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCollaborationInvitation();                
            }
        });

        endCollaborationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ending hides markup on every active session, queues EndCollaboration and resets
                // the hosting state, the toggle, interaction and metadata visibility.
                for (UUID id : framework.getCollaborationManager().getActiveSessions()) {
                    framework.getCollaborationManager().setMarkupVisible(id, false);
                }
                framework.getWebClient().queueCommand("EndCollaboration");
                dismissDialog(ResMDConstants.DIALOG_ID_COLLABORATION_LIST);
                
                isHostingCollaboration = false;
                collaborationShareUrl = null;
                
                acetateInteractionButton.setChecked(false);
                acetateInteractionButton.setVisibility(View.GONE);
                acetateInteractionButton.refreshDrawableState();
                
                if (layoutView != null)
                {
                    layoutView.setInteractionDisabled(false);
                }
                
                metadataBehavior.refreshMetadataVisibility();
                
                updateOptionsMenu();
            }
        });
        
        buttonGroup.setVisibility( isCollaborationParticipant() ? View.GONE : View.VISIBLE);

        participantsList.setAdapter(new CollaborationParticipantsAdapter(this, framework.getCollaborationManager(), isCollaborationParticipant()));
        // A zero cache colour hint stops the list from drawing an opaque background while it
        // scrolls.
        participantsList.setCacheColorHint(0x00000000);
        d.registerForContextMenu(participantsList);

        d.setView(view, 0, 0, 0, 0);

        return d;
    }
    /**
     * Prompt user that there are no suitable data volumes to select found on the server
     * @return the dialog
     */
    private Dialog createNoVolumesToSelectDialog()
    {
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.viewing_task_failed_dialog_title);
        dialogBuilder.setMessage(R.string.viewing_task_failed_dialog_message);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                dialog.dismiss();
            }
        });
        dialog = dialogBuilder.create();
        
        return dialog;
    }
    
    /**
     * Uses the shared qualityView as its content. Save calls save on the panel; Cancel closes
     * without saving.
     */
    private Dialog createJpegQualityDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quality_title);
        builder.setCancelable(true);  
        builder.setPositiveButton(R.string.save_button_label, new DialogInterface.OnClickListener() 
        {  
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {  
                qualityView.save();
            } 
        });  
        builder.setNegativeButton(R.string.cancel_button_label, null);
        
        AlertDialog d = builder.create();
        d.setView(qualityView, 0, 0, 0, 0);
        
        return d;
    }

    /**
     * Debug dialog showing the state subtree at debuggedAppStatePath, refreshed on each child
     * change. Show moves the subscription to a new path, Search highlights matches, and Share
     * sends the text through a chooser.
     */
    private Dialog createDebugAppStateDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.debug_app_state_dialog, null);
        
        final TextView appStateText = (TextView) layout.findViewById(R.id.textView);
        final EditText searchText = (EditText) layout.findViewById(R.id.searchText);
        final EditText pathText = (EditText) layout.findViewById(R.id.pathText);
        appStateText.setText(framework.getAppStateAsText(debuggedAppStatePath), TextView.BufferType.SPANNABLE);
        pathText.setText(debuggedAppStatePath);

        debugAppStatePathChangeHandler = new EventHandler<ValueChangedEventArgs>() {

            @Override
            public void invoke(Object sender, ValueChangedEventArgs value)
            {
                appStateText.setText(framework.getAppStateAsText(debuggedAppStatePath), TextView.BufferType.SPANNABLE);
                performDebugAppStateSearch(appStateText, searchText);
            }
        };
        framework.getState().getStateManager().addChildChangedHandler(debuggedAppStatePath, debugAppStatePathChangeHandler);
        
        Button showButton = (Button) layout.findViewById(R.id.showButton);
        showButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                framework.getState().getStateManager().removeChildChangedHandler(debuggedAppStatePath, debugAppStatePathChangeHandler);
                debuggedAppStatePath = pathText.getText().toString();
                appStateText.setText(framework.getAppStateAsText(debuggedAppStatePath), TextView.BufferType.SPANNABLE);
                performDebugAppStateSearch(appStateText, searchText);
                framework.getState().getStateManager().addChildChangedHandler(debuggedAppStatePath, debugAppStatePathChangeHandler);
            }
        });
        
        Button searchButton = (Button) layout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                performDebugAppStateSearch(appStateText, searchText);
            }
        });

        Button shareButton = (Button) layout.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Debug Application State");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, framework.getAppStateAsText(pathText.getText().toString()));
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Share Debug AppState"));
            }
        });

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("CalriNor Application State");
        AlertDialog d = builder.create();
        
        d.setView(layout, 0, 0, 0, 0);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Log.d(TAG, "AppState debugging dialog dismissed.");
                // The dialog may be dismissed after onDestroy has cleared framework.
                if (framework == null)
                {
                    return;
                }
                framework.getState().getStateManager().removeChildChangedHandler(debuggedAppStatePath, debugAppStatePathChangeHandler);
            }
        });
        return d;
    }
    
    /**
     * Optionally sets the mode without forcing it, then selects the spinner item only in list
     * navigation mode, which participants don't use. A mode that isn't in the spinner leaves the
     * selection unchanged.
     */
    private void updateViewModeNavigation(Mode mode, boolean updateMode)
    {
    	if (updateMode)
    	{
        	layoutView.setViewMode(mode, false);
    	}
        
        if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
        {
            int position = visualizationModeSpinnerAdapter.getItemPosition(mode);
            if (position > -1)
            {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        }
        
        updateOptionsMenu();
    }
    
    private void disableVisualizationModeButtons()
	{
    	visualizationModeSpinnerAdapter.setModesEnabled(false, false, false, false, false, false);
	}
    
    /**
     * Single point for rebuilding the menu through onPrepareOptionsMenu.
     */
    private void updateOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    /**
     * Removes all previous highlight spans, then highlights every case-insensitive
     * regular-expression match of the search text. Empty search text only clears the highlights.
     * The text is compiled as a pattern, so characters such as "(" or "*" have their regex
     * meaning.
     */
    private void performDebugAppStateSearch(final TextView appStateText, final EditText searchText)
    {
        Spannable spanText = (Spannable)appStateText.getText();
        
        Pattern pattern = Pattern.compile(searchText.getText().toString(), Pattern.CASE_INSENSITIVE);

        BackgroundColorSpan[] spans = spanText.getSpans(0, spanText.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans)
        {
            spanText.removeSpan(span);
        }
        
        if (searchText.getText().length() > 0)
        {
            Matcher matcher = pattern.matcher(spanText.toString());
            while (matcher.find())
            {
                spanText.setSpan(new BackgroundColorSpan(0x90FF00FF), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        appStateText.setText(spanText);
    }
    
    /**
     * Dispatches local broadcasts: close the drawer, mark loaded studies from a list or from one
     * key, switch the drawer's series list, switch to a stored study, or disable the mode buttons.
     * A missing layout cell extra passes -1.
     */
    private final BroadcastReceiver localActionsBroadcastReceiver = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		if (ACTION_DRAWER_OPERATION.equals(intent.getAction()))
    		{
    			seriesListDrawer.closeDrawer();
    		}
    		
    		else if (ACTION_UPDATE_LOADED_STUDY_LIST.equals(intent.getAction())) 
    		{
    			performLoadedStudyListUpdate(intent.getStringArrayListExtra(EXTRA_LOADED_STUDY_REQUEST_IDENTIFIERS));
    		}
    		
    		else if (ACTION_MARK_LOADED_STUDY.equals(intent.getAction())) 
    		{
    			performLoadedStudyListUpdate(intent.getStringExtra(EXTRA_STUDY_IDENTIFIER_KEY));
    		}
    		
    		else if (ACTION_SWITCH_SERIES_LIST.equalsIgnoreCase(intent.getAction()))
    		{    			
                	// A missing referenced-instance list becomes an empty set.
                	ArrayList<Series> incomingSeriesList = intent.getParcelableArrayListExtra(EXTRA_SERIES_LIST);
        		ArrayList<NonDicomData> incomingNonDicomDataList = intent.getParcelableArrayListExtra(EXTRA_NON_DICOM_DATA_LIST);
        		ArrayList<String> list = intent.getStringArrayListExtra(EXTRA_KO_REFERENCED_INSTANCE_LIST);
        		HashSet<String> koReferencedInstances;
        		if (list == null) {
        			koReferencedInstances = new HashSet<String>();
        		} else {
        			koReferencedInstances = new HashSet<String>(list);
        		}
        		
        		setCurrentSeriesList(intent.getStringExtra(EXTRA_STUDY_IDENTIFIER_KEY), 
        				incomingSeriesList, incomingNonDicomDataList, koReferencedInstances, intent.getIntExtra(EXTRA_LAYOUT_CELL, -1));
        	}
            else if(ACTION_SWITCH_STUDY.equalsIgnoreCase(intent.getAction()))
    		{
    		    switchToStudy(intent.getStringExtra(EXTRA_STUDY_IDENTIFIER_KEY), intent.getIntExtra(EXTRA_LAYOUT_CELL, -1));
            }
    		else if(ACTION_TURN_OFF_VISUALIZATION_MODE_BUTTONS.equalsIgnoreCase(intent.getAction()))
    		{
    			disableVisualizationModeButtons();
    		}
    	}
    };
    
    /**
     * Passes search requests from the unbounded-search dialogs and the search fragment to
     * doSearch. Both map keys must be present, because the Boolean values are unboxed.
     */
    private class doSearchCallback implements ResmdCallBack<Map<String, Boolean>>
	{
		@Override
		public void execute(Map<String, Boolean> param)
		{
			doSearch(param.get("isRecentStudiesQuery"), param.get("checkUnbounded"));
		}
	}
    
    public void doSearch(boolean isRecentStudiesQuery, boolean checkUnbounded)
	{
		SearchParameters searchParameters  = searchInputFragment.calculateSearchParameters();
		performQuery(searchParameters, isRecentStudiesQuery, checkUnbounded);
	}
	
	/**
	 * Runs a study search. An unbounded search with checkUnbounded prompts first and comes back
	 * through doSearchCallback. Otherwise the sort resets to patient name, a progress dialog
	 * shows, and on success the results replace the drawer's studies and the drawer opens on the
	 * studies page.
	 */
	private void performQuery(SearchParameters searchParameters, final boolean isRecentStudiesQuery, boolean checkUnbounded)
	{
		Map<String, String> queryParameters = searchParameters.getDicomQueryParameters();
		boolean isUnbounded = searchParameters.isUnbounded();
		
		final ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		
		if (checkUnbounded && isUnbounded)
		{
			ResmdDialogUtil.promptForUnboundedSearch(this, new doSearchCallback());
			searchInputFragment.setSearchButtonEnabled(true);
		}
		else
		{
			sortButtonsGroup.check(R.id.drawer_search_sort_patient_name);

			searchInputFragment.setSearchButtonEnabled(false);

			final ResmdProgressDialog.QueryMessage message = isRecentStudiesQuery ? ResmdProgressDialog.QueryMessage.RecentStudies : ResmdProgressDialog.QueryMessage.Studies;
			progressDialog.setProgressString(message);
			progressDialog.show();

			HttpAsyncTask<List<Study>> studiesTask = new HttpAsyncTask<List<Study>>(connection.getExecutor(), connection.loadStudyList(queryParameters))
			{
				@Override
				public void onSuccess(List<Study> value)
				{
					if (value != null)
					{
						boolean resultsTruncated = false;
						
						if(AppConfiguration.getInstance(getApplicationContext()).hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM))
						{
							value = ExamGroupingUtil.groupStudiesByExam(value);
						}
						
						ArrayList<Study> searchResultsSubList;
						// At most 500 studies are kept; for example, 742 results keep the first
						// 500 and flag the list as truncated.
						if (value.size() > 500)
						{
							searchResultsSubList = new ArrayList<Study>(value.subList(0, 500));
							resultsTruncated = true;
						}
						else
						{
							searchResultsSubList = new ArrayList<Study>(value);
						}

						currentStudyInfo.studyManager.replaceSearchResults(searchResultsSubList, resultsTruncated);
						currentStudyInfo.studyManager.sortStudyListByField("PatientName");
						
						if(searchInputFragment.isVisible())
						{
							searchInputFragment.dismiss();
						}
						
						openDrawerStudiesPage = true;
						setUpAndOpenDrawer(currentStudyInfo.studyManager, currentStudyInfo.identifierKeyForStudy, 
								currentStudyInfo.seriesList, currentStudyInfo.nonDicomDataList, currentStudyInfo.koReferencedInstances);
					}
					
					// Runs on both success and failure to clear the task, re-enable search and
					// dismiss the progress dialog.
					cancelQueryCallback.execute(null);
				}

				@Override
				public void onFailure(Throwable ex)
				{
					cancelQueryCallback.execute(null);
				}
			};
			
			queryTask = studiesTask;
			studiesTask.execute();
		}
	}
    
	/**
	 * Drawer data for this activity: the main study manager, a related-studies manager that lives
	 * only until a series list is chosen, and the current study's series, non-DICOM data and
	 * referenced instances.
	 */
	private class ResmdActivityStudyInfo
	{
	    String patientName;
		EnhancedStudyManager relatedStudiesManager;
		String identifierKeyForStudy = null;
		ArrayList<Series> seriesList = null;
		ArrayList<NonDicomData> nonDicomDataList = null;
		EnhancedStudyManager studyManager = null;
		HashSet<String> koReferencedInstances = new HashSet<String> ();
		
		public ResmdActivityStudyInfo() {}
		
	}

	/**
	 * Queries studies related to the current study, by patient identity and study UID, across the
	 * selected repositories. Does nothing when the current study isn't in the manager.
	 */
	private void queryAndDisplayRelatedStudies() {
		EnhancedStudy currentStudy = currentStudyInfo.studyManager.getEnhancedStudy(currentStudyInfo.identifierKeyForStudy);
		
		if (currentStudy != null) {
			Map<String, String> parameterMap = new HashMap<String, String>();

			AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
			String repos = searchInputFragment.getRepositoryList(config).dicomParameterValue();
			
			parameterMap.put("PatientID", currentStudy.getPatientId());
			parameterMap.put("PatientName", currentStudy.getPatientName());
			parameterMap.put("IssuerOfPatientID", currentStudy.getIssuerOfPatientID());
			parameterMap.put("PatientBirthDate", currentStudy.getPatientBirthDate());
			parameterMap.put("PatientSex", currentStudy.getPatientSex());
			parameterMap.put("StudyInstanceUID", currentStudy.getStudyInstanceUID());
			parameterMap.put("DicomRepository", repos);
			
			final ServerConnection connection = ResMDApplication.getCurrentServerConnection();
			
			sortButtonsGroup.check(R.id.drawer_search_sort_patient_name);

			searchInputFragment.setSearchButtonEnabled(false);
			
			queryForRelatedStudies(parameterMap, connection);
		}
	}
	
	private void queryForRelatedStudies(Map<String, String> parameterMap, final ServerConnection connection)
	{
		HttpAsyncTask<List<Study>> studiesTask = new HttpAsyncTask<List<Study>>(connection.getExecutor(), connection.relatedStudyList(parameterMap))
		{
			@Override
			public void onSuccess(List<Study> value)
			{
				if (value != null)
				{
					processRelatedStudiesResults(value);
				}
				
				cancelQueryCallback.execute(null);
			}

			@Override
			public void onFailure(Throwable ex)
			{
				cancelQueryCallback.execute(null);
			}
		};
		
		queryTask = studiesTask;
		studiesTask.execute();
	}
	
	/**
	 * Builds a related-studies manager from the results. Each study that the main manager already
	 * holds a series list for replaces its result entry, so loaded studies keep their data and
	 * their loaded mark. The drawer then opens on this manager, sorted by patient name.
	 */
	private void processRelatedStudiesResults(List<Study> value)
	{
		List<Study> searchResultsTemp = value;
		if(AppConfiguration.getInstance(getApplicationContext()).hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM))
		{
			searchResultsTemp = ExamGroupingUtil.groupStudiesByExam(value);
		}
		
		currentStudyInfo.relatedStudiesManager = new EnhancedStudyManager(new ArrayList<Study>(searchResultsTemp), isSearchResultsTruncated(), true);
		
		EnhancedStudyManager studyManager = currentStudyInfo.studyManager;
		ArrayList<EnhancedStudy> currentStudyList = studyManager.getDisplayableStudyList();
		
		for(int i = 0;i < currentStudyList.size();i++) {
			EnhancedStudy study = currentStudyList.get(i);
			if(study.getSeriesList() != null) {
				currentStudyInfo.relatedStudiesManager.removeEnhancedStudy(study.getIdentifierKey());
				currentStudyInfo.relatedStudiesManager.addEnhancedStudy(study);
				currentStudyInfo.relatedStudiesManager.findAndMarkLoadedStudy(study.getIdentifierKey());
			}
		}
		
		currentStudyInfo.relatedStudiesManager.sortStudyListByField("PatientName");
		
		openDrawerStudiesPage = true;
		setUpAndOpenDrawer(currentStudyInfo.relatedStudiesManager, currentStudyInfo.identifierKeyForStudy, 
				currentStudyInfo.seriesList, currentStudyInfo.nonDicomDataList, currentStudyInfo.koReferencedInstances);
	}
	
	/**
	 * Converts request identifiers into study identifiers, marks those studies loaded and re-sorts
	 * by the checked button. Skipped before the study manager exists.
	 */
	private void performLoadedStudyListUpdate(ArrayList<String> requestIdentifiers) 
	{
		if (currentStudyInfo.studyManager != null) {
			ArrayList<String> studyRepositoryInfo = ResmdUtil.getIdentifierForStudiesFromRequestIdentifiers(requestIdentifiers);
			currentStudyInfo.studyManager.findAndMarkLoadedStudies(studyRepositoryInfo);
			sortStudiesPageByCheckedButtonID(sortButtonsGroup.getCheckedRadioButtonId());
		}
	}
	
	private void performLoadedStudyListUpdate(String identifierForStudy)
	{
		if (currentStudyInfo.studyManager != null)
	    {
            currentStudyInfo.studyManager.findAndMarkLoadedStudy(identifierForStudy);
            sortStudiesPageByCheckedButtonID(sortButtonsGroup.getCheckedRadioButtonId());
	    }
	}

	/**
	 * Makes a series list current for the drawer and for a layout cell. A study already in the
	 * main manager is marked loaded, updated, and stored as primary or secondary by cell.
	 * Otherwise the study is found in the related-studies manager through its first real series,
	 * skipping one leading SeriesHeader, and added as loaded. currentSeriesList must not be empty.
	 */
	private void setCurrentSeriesList(String identifierForStudy, ArrayList<Series> currentSeriesList, 
			ArrayList<NonDicomData> nonDicomDataList, HashSet<String> KOReferencedInstances, int selectedLayoutCell) {
		currentStudyInfo.seriesList = currentSeriesList;
		currentStudyInfo.nonDicomDataList = nonDicomDataList;
		currentStudyInfo.identifierKeyForStudy = identifierForStudy;    	
        currentStudyInfo.patientName = currentSeriesList.get(0).getPatientName();
		currentStudyInfo.koReferencedInstances = KOReferencedInstances;
		
		EnhancedStudy enhancedStudy = currentStudyInfo.studyManager.getEnhancedStudy(currentStudyInfo.identifierKeyForStudy);
		if(enhancedStudy != null) {
			currentStudyInfo.studyManager.findAndMarkLoadedStudy(currentStudyInfo.identifierKeyForStudy);
			enhancedStudy.setSeriesList(currentStudyInfo.seriesList);
			enhancedStudy.setNonDicomList(currentStudyInfo.nonDicomDataList);
			enhancedStudy.setKOReferencedInstances(KOReferencedInstances);
			
			if (selectedLayoutCell == LEFT_OR_TOP_LAYOUT_CELL) {
				studyInPrimaryView = enhancedStudy;
			}
			if (selectedLayoutCell == RIGHT_OR_BOTTOM_LAYOUT_CELL) {
			    studyInSecondaryView = enhancedStudy;
			}
		} else {
			// we might have a Series Header at the beginning of our list, so check index 0 and 1
			int seriesIndexToCheck = 0;
			if (currentSeriesList.get(seriesIndexToCheck) instanceof SeriesHeader) {
				seriesIndexToCheck++;
			}
			
			EnhancedStudy study = currentStudyInfo.relatedStudiesManager.getEnhancedStudyForSeries(currentSeriesList.get(seriesIndexToCheck));
			
			study.setLoaded(true);
			currentStudyInfo.studyManager.addEnhancedStudy(study);

			study.setSeriesList(currentStudyInfo.seriesList);
			study.setNonDicomList(currentStudyInfo.nonDicomDataList);
			study.setKOReferencedInstances(KOReferencedInstances);
		}
		// Related results are dropped once a series list is chosen, so the next drawer opening
		// shows the main study list.
		currentStudyInfo.relatedStudiesManager = null;
		if (koIconViewManager != null)
		{
		    koIconViewManager.setKOReferencedInstances(KOReferencedInstances, selectedLayoutCell);
		}
		
		updateActionBarSubtitleForCurrentLayout();
	}
	
	/**
	 * Builds the main study manager from the launch extras and marks the launch study loaded. It
	 * checks the date sort for recent studies and the patient-name sort otherwise, sorts, and
	 * makes the launch series list current in the primary cell.
	 */
	private void setCurrentStudyInfoFromSearchActivity() {
		currentStudyInfo.seriesList = getSeriesArrayListFromSearchActivity();
		currentStudyInfo.nonDicomDataList = getNonDicomDataArrayListFromSearchActivity();
		currentStudyInfo.identifierKeyForStudy = getIdentifierKeyForStudy();
		currentStudyInfo.patientName = getPatientName();
		ArrayList<Study> searchResults = getStudyArrayListFromSearcActivity();
		currentStudyInfo.koReferencedInstances = getKOReferencedInstances();
		currentStudyInfo.studyManager = new EnhancedStudyManager(searchResults, isSearchResultsTruncated(), false);
		ArrayList<Series> seriesList = currentStudyInfo.seriesList;
		currentStudyInfo.studyManager.findAndMarkLoadedStudy(currentStudyInfo.identifierKeyForStudy);
		
		if (isStudyListRecentStudies()) {
			sortButtonsGroup.check(R.id.drawer_search_sort_date);
    	} else {
    		sortButtonsGroup.check(R.id.drawer_search_sort_patient_name);
    	}
		
		sortStudiesPageByCheckedButtonID(sortButtonsGroup.getCheckedRadioButtonId());
		setCurrentSeriesList(currentStudyInfo.identifierKeyForStudy, currentStudyInfo.seriesList, 
				currentStudyInfo.nonDicomDataList, currentStudyInfo.koReferencedInstances, LEFT_OR_TOP_LAYOUT_CELL);
		currentStudyInfo.relatedStudiesManager = null;
	}
	
	/**
	 * Reuses the series data stored on a study already in the main manager.
	 */
	private void switchToStudy(String identifierKeyForStudy, int layoutCell)
	{
	    EnhancedStudy study = currentStudyInfo.studyManager.getEnhancedStudy(identifierKeyForStudy);
	    setCurrentSeriesList(identifierKeyForStudy, study.getSeriesList(), study.getNonDicomList(),
	    		study.getKOReferencedInstances(), layoutCell);
	}
	
	/**
	 * disableDrawer closes and locks the drawer; enableDrawer only unlocks it and does not open
	 * it.
	 */
	private void disableDrawer() {
		seriesListDrawer.closeDrawer();
		seriesListDrawer.setDrawerEnabled(false);
		drawerDisabled = true;
	}
	
	private void enableDrawer() {
		seriesListDrawer.setDrawerEnabled(true);
		drawerDisabled = false;
	}
	
	/*****
	 * Drawer callbacks
	 */
	@Override
	public void onDrawerOpened() {}
	
	@Override
	public void onDrawerClosed() {}
	
	/**
	 * Cancels any outstanding query and resets the search UI. A missing task, fragment or dialog
	 * is skipped.
	 */
	private ResmdCallBack<Object> cancelQueryCallback = new ResmdCallBack<Object>()
	{
		@Override
		public void execute(Object param)
		{
			if(queryTask != null)
			{
				queryTask.cancel();
				queryTask = null;
			}
			if(searchInputFragment != null)
			{
				searchInputFragment.setSearchButtonEnabled(true);
			}
			
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Creates the search dialog fragment and configures it as an untitled dialog wired to
	 * doSearchCallback. The transaction commits with no operations, and the fragment is shown
	 * later from the drawer.
	 */
	private void setupSearchInputFragment() { 
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();        
		searchInputFragment = SearchInputFragment.newInstance();
		searchInputFragment.onAttach(this);
		searchInputFragment.setSearchCallback(new doSearchCallback());
		searchInputFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SearchInputDialogFragment);
		searchInputFragment.setShowsDialog(true);
		ft.commit();
	}
	
	/**
	 * Decides how a selected volume loads. Image-stack servers load it whole. Otherwise a volume
	 * deeper than a positive maxSlices opens the subset selector, and anything else loads whole.
	 * Example: with maxSlices 100, depth 300 prompts, depth 80 loads directly, and maxSlices -1
	 * always loads directly.
	 */
	private ResmdCallBack<Map<String, Object>> subsetSelectorCallback = new ResmdCallBack<Map<String, Object>>()
	{
		@Override
		public void execute(Map<String, Object> subsetParamsMap)
		{
			final ResmdVolume volume = (ResmdVolume) subsetParamsMap.get("volume");
			
			final UUID cellGuid = (UUID) subsetParamsMap.get("cellGuid");
		    final UUID viewGuid = (UUID) subsetParamsMap.get("viewGuid");
			final String studyUID = (String) subsetParamsMap.get("studyUID");
		    final String repository = (String) subsetParamsMap.get("repository");

		    if (VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer()))
		    {
		        // No loading limit is checked for servers with image stack support. Simply queue loading of all the data.
		        dataLoader.showSubsetSelector = false;
                dataLoader.queueSelectData(volume, cellGuid, viewGuid, studyUID, repository);
		    }
		    else
		    {
		        checkForSubsetSelector(volume, cellGuid, viewGuid, studyUID, repository, subsetParamsMap);
		    }
		}
		
		private void checkForSubsetSelector(ResmdVolume volume, UUID cellGuid, UUID viewGuid, String studyUID, String repository, final Map<String, Object> subsetParamsMap)
		{
		    if( maxSlices > 0 && volume.getDepth() > maxSlices)
		    {
		        showSubsetSliceSelector(subsetParamsMap);
		    }
		    else
		    {
                dataLoader.showSubsetSelector = false;
                dataLoader.queueSelectData(volume, cellGuid, viewGuid, studyUID, repository);
		    }
		}
	};

    /**
     * After the patient list finishes loading, disables the drawer, collects each study's request
     * identifier while syncing volumes, broadcasts the identifiers so they are marked loaded, then
     * re-enables the drawer. Participants skip this.
     */
    private final EventHandler<ValueChangedEventArgs> patientListDataLoadCompleteHandler = new EventHandler<ValueChangedEventArgs>()
    {
    	@Override
    	public void invoke(Object source, ValueChangedEventArgs args)
    	{
	   		if(!isCollaborationParticipant())
	   		{
	   			XmlStateLock lock = framework.getState().acquireLock();
	   			final Element patientListTree;
	   			
	   			try
	   			{
	   				patientListTree = lock.getTree("/StudyManager/PatientList", false);
	   			} finally
	   			{
	   				lock.release();
	   			}
	   			
	   		   	new AsyncTask<Void,Void,Void>() 
	            {
	   		   		@SuppressWarnings("unchecked")
	   		   		@Override
	                protected Void doInBackground(Void... params)
	                {
	   		   			if (patientListTree != null && patientListTree.getChildren("Patient").size() >= 1)
	   		            {
	   		   				// This runs on a background thread, so the drawer is toggled through the
	   		   				// UI thread's handler. The loaded-study list reaches the UI through a
	   		   				// local broadcast.
	   		   				handler.post(new Runnable ()
	   		   				{
	   		   					@Override
	   		   					public void run()
	   		   					{
	   		   						disableDrawer();
	   		   					}
	   		   				});
	   		   				ArrayList<String> loadedStudies = new ArrayList<String> ();
	   		   				
	   		   				List<Element> patients = patientListTree.getChildren("Patient");
	   					    for (Element patient : patients)
	   					    {
	   					    	List<Element> studies = patient.getChild("StudyList").getChildren("Study");
	   					    	for (Element currentStudy : studies)
	   					    	{
	   					    		loadedStudies.add(currentStudy.getChildText("RequestIdentifier"));
	   							selectedStudy = new ResmdStudy(currentStudy);
	   		    		        		
	   		    		        		// Sync up with search activity's series list to get cached objects
	   							syncWithSeriesListFromAppState(currentStudyInfo.seriesList, selectedStudy.getResmdSeriesArrayList());
	   					    	}
	   					    }
	   					    
	   					    
	   					    Intent updateLoadedStudyList = new Intent(ACTION_UPDATE_LOADED_STUDY_LIST);
	   					    updateLoadedStudyList.putStringArrayListExtra(EXTRA_LOADED_STUDY_REQUEST_IDENTIFIERS, loadedStudies);
	   					    
	   					    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateLoadedStudyList);
	   					    handler.post(new Runnable ()
	   					    {
	   					    	@Override
	   					    	public void run()
	   					    	{
	   					    		enableDrawer();
	   					    	}
	   					    });
	   		            }
	   				    
	   					return null;
	   		        }	
	            }.execute();
   			}
   		}
   	};
	
	/**
	 * One-shot: removes itself, then overwrites the thickness the state just took with
	 * pendingSlabThickness.
	 */
	private final EventHandler<ValueChangedEventArgs> mipMprSlabThicknessChanged = new EventHandler<ValueChangedEventArgs>() 
	{
        @Override
        public void invoke(Object source, ValueChangedEventArgs args)
        {
            if (framework.isStateInitialized())
            {
                framework.getState().getStateManager().removeValueChangedHandler("/MipMprView/Slab/Thickness", this);

                XmlStateLock lock = framework.getState().acquireLock();
                try
                {
                    Log.d(TAG, String.format("Slab thickness changed to %s; setting it to %d", args.getNewValue(), pendingSlabThickness));
                    lock.setValue("/MipMprView/Slab/Thickness", Integer.toString(pendingSlabThickness));
                }
                finally
                {
                    lock.release();
                }
            }
        }
    };
    
    /**
     * Refreshes the subtitle once a layout name is known; before that it is left as is.
     */
    private void updateActionBarSubtitleForCurrentLayout()
    {
        setCurrentLayoutName();
        String serverName = getServerDisplayName().length() == 0 ? getServerHost() : getServerDisplayName();
        if (currentLayoutName != null)
        {
            String patientName = getPatientNameForSubtitle();
            setSubtitle(serverName, patientName);
        }
    }
    
    /**
     * Picks the subtitle's patient name. Before any study is primary, it uses the launch name. In
     * full-screen layouts it uses the study whose series list holds the top-left view's selected
     * volume. In single layouts it uses the primary study's name. In split layouts it uses the
     * primary study's name, unless the secondary study has another patient ID or repository, which
     * gives the multiple-patients label.
     */
    private String getPatientNameForSubtitle()
    {
        String patientName;
        if (studyInPrimaryView == null)
        {
            patientName = DicomUtilities.formatNameString(getPatientName());
        }
        else if (LayoutUtil.isFullScreenLayout(framework))
        {
            // Use the study that holds the volume shown in the top left view.
            UUID topLeftViewGuid = layoutView.getTopLeftViewId();
            String topLeftSelectedVolume = StudyContentUtil.getSelectedVolume(framework, topLeftViewGuid);
            if (StudyContentUtil.checkVolumeExistsInSeriesList(topLeftSelectedVolume, studyInPrimaryView.getSeriesList()))
            {
                patientName = studyInPrimaryView.getPatientName();
            }
            else
            {
                patientName = studyInSecondaryView.getPatientName();
            }
        }
        else if (LayoutUtil.isSingleLayout(framework))
        {
            patientName = DicomUtilities.formatNameString(studyInPrimaryView.getPatientName());
        }
        else
        {
            patientName = DicomUtilities.formatNameString(studyInPrimaryView.getPatientName());
            if (studyInSecondaryView != null &&
                    (!studyInPrimaryView.getPatientId().equals(studyInSecondaryView.getPatientId()) ||
                    !studyInPrimaryView.getStudy().getRepositoryName().equals(studyInSecondaryView.getStudy().getRepositoryName())))
            {
                patientName = getResources().getString(R.string.multiple_patients);
            }
        }
        
        return patientName;
    }

	/**
	 * Last study built from the patient list by the background walks, which assign it from their
	 * own threads.
	 */
	private ResmdStudy selectedStudy;
}
