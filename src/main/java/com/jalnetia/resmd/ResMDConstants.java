/*
 * Collects the string keys and numeric codes shared across the app. These cover absolute app-state
 * paths and relative path suffixes, layout, view and pane names, command and parameter names,
 * status values, dialog and activity-result codes, preference keys and user-info keys. Many paths
 * nest, and each child is written out in full with its parent's prefix, so a string edited in one
 * constant may need the same edit in every other constant that repeats it.
 */
package com.jalnetia.resmd;

public class ResMDConstants {
    public static final String APPLICATION_NAME = "ResMDMobile";

    // App State paths
    public static final String SINGLE_2D_PATH = "/Single2DView";
    /**
     * View root paths; the pane paths below extend these, so renaming a view root means editing
     * every pane path that begins with it.
     */
    public static final String SINGLE_3D_PATH = "/Single3DView";
    public static final String MIPMPR_PATH = "/MipMprView";
    /**
     * Child of MIPMPR_PATH, written out in full rather than concatenated.
     */
    public static final String MIPMPR_ORTHO_PANES_VISIBLE_PATH = "/MipMprView/OrthoPanes/Visible";
    public static final String CURRENT_VIEW_PATH = "/CurrentView";
    public static final String VIEW_LIST_PATH = "/ViewList";
    public static final String LAYOUT = "/Layout";
    /**
     * These three sit under LAYOUT and must keep its /Layout prefix.
     */
    public static final String CURRENT_LAYOUT_NAME_PATH = "/Layout/CurrentLayoutName";
    public static final String LAYOUT_CHANGED = "/Layout/Changed";
    public static final String LAYOUT_IMAGE_CELL_LIST_PATH = "/Layout/ImageCellList";

    public static final String STUDY_MANAGER_PATH = "/StudyManager";
    /**
     * The patient-list paths sit under STUDY_MANAGER_PATH.
     */
    public static final String PATIENT_LIST_PATH = "/StudyManager/PatientList";
    public static final String PATIENT_LIST_CHANGED = "/StudyManager/PatientListChanged";
    public static final String PATIENT_LIST_LOAD_COMPLETED = "/StudyManager/PatientListChangedAndDataLoadComplete";
    public static final String APPLICATION_PATH = "/Application";
    // LAYOUTS SUPPORTED
    public static final String LAYOUT_NAME_2D = "1x1";
    /**
     * Layout names are values rather than paths, so they have no leading slash.
     */
    public static final String LAYOUT_NAME_3D = "3d 1x1";
    public static final String LAYOUT_NAME_MIPMPR = "MipMpr";
    public static final String LAYOUT_NAME_MPR_THICK = "MipMpr Thick Slab 1x1";

    /**
     * View names match the segments of the view roots above without the slash; for example,
     * SINGLE_2D_VIEW is SINGLE_2D_PATH with its leading / removed.
     */
    public static final String SINGLE_2D_VIEW = "Single2DView";
    public static final String SINGLE_3D_VIEW = "Single3DView";
    public static final String MIPMPR_VIEW = "MipMprView";
    public static final String VIEW_NAME = "ViewName";

    // Parameters
    public static final String PARAM_REQUESTED_LAYOUT_NAME = "RequestedLayoutName";

    /**
     * Each pane path is its view root plus / plus the pane name: SINGLE_2D_PATH + "/" + SLICE_PANE
     * gives SLICE_PANE_PATH, "/Single2DView/SlicePane", and the four MipMpr panes follow the same
     * rule under MIPMPR_PATH.
     */
    public static final String THREE_D_PANE = "ThreeDPane";
    public static final String THREE_D_PANE_PATH = "/Single3DView/ThreeDPane";
    public static final String SLICE_PANE = "SlicePane";
    public static final String SLICE_PANE_PATH = "/Single2DView/SlicePane";

    public static final String ORTHO_PANE_1 = "Ortho1Pane";
    public static final String ORTHO_PANE_1_PATH = "/MipMprView/Ortho1Pane";

    public static final String ORTHO_PANE_2 = "Ortho2Pane";
    public static final String ORTHO_PANE_2_PATH = "/MipMprView/Ortho2Pane";

    public static final String THICK_SLAB_PANE = "ThickSlabPane";
    public static final String THICK_SLAB_PANE_PATH = "/MipMprView/ThickSlabPane";

    public static final String ACQUISITION_PANE = "AcquisitionPane";
    public static final String ACQUISITION_PANE_PATH = "/MipMprView/AcquisitionPane";

    // Commands
    public static final String CHANGE_LAYOUT_COMMAND = "ChangeLayout";

    /**
     * Slab settings sit under MIPMPR_SLAB_PATH, which is itself under MIPMPR_PATH; Enabled,
     * ThicknessControlVisible, Thickness and SlabAtThickness are its leaf children.
     */
    public static final String MIPMPR_SLAB_PATH = "/MipMprView/Slab";
    public static final String MIPMPR_SLAB_ENABLED_PATH = "/MipMprView/Slab/Enabled";
    public static final String MIPMPR_SLAB_VISIBLE_PATH = "/MipMprView/Slab/ThicknessControlVisible";
    public static final String MIPMPR_SLAB_THICKNESS_PATH = "/MipMprView/Slab/Thickness";
    public static final String MIPMPR_SLAB_AT_THICKNESS_PATH = "/MipMprView/Slab/SlabAtThickness";
    /**
     * These quality paths are relative suffixes. The CALRINOR_ variants are absolute paths.
     */
    public static final String FULL_QUALITY_PATH = "/FullQuality";
    /**
     * The JPEG quality suffixes come in two pairs, Highest/Lowest and Max/Min, and each one is a
     * separate key.
     */
    public static final String INTERACTIVE_QUALITY_PATH = "/InteractiveQuality";
    public static final String HIGHEST_JPEG_QUALITY_PATH = "/HighestJpegQuality";
    public static final String LOWEST_JPEG_QUALITY_PATH = "/LowestJpegQuality";
    public static final String MAX_JPEG_QUALITY_PATH = "/MaxJpegQuality";
    public static final String MIN_JPEG_QUALITY_PATH = "/MinJpegQuality";
    /**
     * These two equal the FullQuality and InteractiveQuality suffixes prefixed with /CalriNor.
     */
    public static final String CALRINOR_FULL_QUALITY_PATH = "/CalriNor/FullQuality";
    public static final String CALRINOR_INTERACTIVE_QUALITY_PATH = "/CalriNor/InteractiveQuality";
    public static final String BESPIN_INTERACTIVE_QUALITY_PATH = "/Quality";
    public static final String METADATA_PATH = "/Metadata";
    public static final String METADATA_DISPLAY_PATH = "/MetadataDisplay";
    public static final String METADATA_FONT_SIZE_PATH = "/MetadataFontSize";
    public static final String INTERACTION_MODE_PATH = "/InteractionMode";
    public static final String TASKS_PATH = "/Tasks";
    public static final String APP_STATUS_PATH = "/AppStatus";
    public static final String APPLICATION_TITLE_PATH = "/ApplicationTitle";
    public static final String BENCHTEST_MODE_ENABLED_PATH = "/BenchTestMode/Enabled";
    /**
     * Also under /CalriNor, alongside the two quality paths above.
     */
    public static final String CLIENT_COMMAND_FILTERING_PATH = "/CalriNor/ClientCommandFiltering";

    /**
     * These collaboration paths share the /Collaboration root with the data-access-token path held
     * by ResMDClientViewsAppStateUpdater.
     */
    public static final String COLLABORATION_SHAREURL_PATH = "/Collaboration/ShareURL";
    public static final String COLLABORATION_STARTED_PATH = "/Collaboration/Started";
    public static final String COLLABORATION_HOST_SHARING_IMAGES_PATH = "/Collaboration/HostSharingImages";
    /**
     * Extents paths sit under MIPMPR_PATH, like the slab and cine groups.
     */
    public static final String MIPMPR_EXTENTS_PATH = "/MipMprView/Extents";
    public static final String MIPMPR_EXTENTS_ENABLED_PATH = "/MipMprView/Extents/Enabled";

    public static final String SUBSET_SELECTOR_PATH = "/SubsetSelector";
    public static final String SUBSET_SELECTOR_MAX_PATH = "/SubsetSelector/Max";
    public static final String COMPASSROSE_PATH = "/CompassRose";
    public static final String MIPMPR_CINE_PATH = "/MipMprView/Cine";
    public static final String MIPMPR_CINE_VISIBLE_PATH = "/MipMprView/Cine/ControlVisible";

    /**
     * Status values rather than paths; COMPLETE and COMPLETED_LEGACY are different strings,
     * Complete and Completed, so a comparison against one does not match the other.
     */
    public static final String APP_STATUS_STARTED = "Started";
    public static final String APP_STATUS_INPROGRESS = "InProgress";
    public static final String APP_STATUS_READY = "Ready";
    public static final String APP_STATUS_COMPLETE = "Complete";
    public static final String APP_STATUS_FAILED = "Failed";
    public static final String APP_STATUS_ALERT = "Alert";
    public static final String APP_STATUS_COMPLETED_LEGACY = "Completed";
    public static final String APP_STATUS_LOADING = "Loading";
    public static final String APP_STATUS_STUDY_LIST_LOADING = "StudyListLoading";

    /**
     * The annotation type values differ for 2D and 3D text: Text versus Text3D.
     */
    public static final String ANNOTATION_TYPE_PATH = "/Annotation/Type";
    public static final String ANNOTATION_TYPE_TEXT_2D = "Text";
    public static final String ANNOTATION_TYPE_TEXT_3D = "Text3D";

    public static final String INTERACTION_MODE_ANNOTATE = "Annotate";

    /**
     * Command names, not app-state paths, so they carry no slash.
     */
    public static final String COMMAND_START_COLLABORATION = "StartCollaboration";
    public static final String COMMAND_END_COLLABORATION = "EndCollaboration";

    // Dialog IDs
    public static final int DIALOG_ID_UNBOUNDED_WARNING = 0;
    /**
     * Dialog IDs run from 0 to 17 with no gaps or repeats; a new dialog must take an unused
     * number, since two equal IDs could not be told apart.
     */
    public static final int DIALOG_ID_UNBOUNDED_NOT_PERMITTED = 1;
    public static final int DIALOG_ID_SESSION_TERMINATED = 2;
    public static final int DIALOG_ID_SESSION_FAILED = 3;
    public static final int DIALOG_ID_SESSION_STALLED = 4;
    public static final int DIALOG_ID_START_DATE_PICKER = 5;
    public static final int DIALOG_ID_END_DATE_PICKER = 6;
    public static final int DIALOG_ID_SERVER_NOT_COMPATIBLE = 7;
    public static final int DIALOG_ID_SERVER_SSL_DISABLED = 8;
    public static final int DIALOG_ID_SESSION_INACTIVE = 9;
    public static final int DIALOG_ID_TASK_FAILED = 10;
    public static final int DIALOG_ID_TASK_ALERT_MESSAGE = 11;
    public static final int DIALOG_ID_COLLABORATION_LIST = 12;
    public static final int DIALOG_ID_DEBUG_APPSTATE = 13;
    public static final int DIALOG_ID_JPEG_QUALITY = 14;
    public static final int DIALOG_ID_NO_VOLUMES_TO_SELECT = 15;
    public static final int DIALOG_ID_ACCESS_DENIED = 16;
    public static final int DIALOG_ID_UNSUPPORTED_DATA = 17;

    // DialogFragment Messages
    public static final String DIALOG_TITLE_KEY = "titleId";
    public static final String DIALOG_MESSAGE_KEY = "message";

    // Activity Result Codes
    public static final int ACTIVITY_RESULT_MODALITY_CONFIGURATION = 1;
    /**
     * Result codes run from 1 to 7 without gaps; like the dialog IDs, each must stay unique within
     * its group.
     */
    public static final int ACTIVITY_RESULT_IMAGE_VIEWING = 2;
    public static final int ACTIVITY_RESULT_REPOSITORY_LIST_CONFIGURATION = 3;
    public static final int ACTIVITY_RESULT_WEBVIEW_REPORT = 4;
    public static final int ACTIVITY_RESULT_TEXT_REPORT = 5;
    public static final int ACTIVITY_RESULT_HELP_ACTIVITY = 6;
    public static final int ACTIVITY_RESULT_CODE_LOGIN = 7;

    // Intents
    public static final String INTENT_ACTION_KEEP_ACTIVE = "com.jalnetia.intent.KEEP_ACTIVE";

    // Other constants
    public static final double RESMD_SMALLEST_TABLET_SIZE = 6.5;

    // Slab constants
    public static final int MAX_MIPMPR_THICKNESS = 50;

    // Search constants
    public static final int MAX_SEARCH_RESULTS = 500;

    // Default recent past days for study list retrieval
    public static final int DEFAULT_RECENT_STUDIES = 1;

    // Preferences
    static final String PREF_KEY_SHOW_RECENT_STUDIES = "show_recent_studies";
    /**
     * Preference keys declared without public are package-private and visible only inside
     * com.jalnetia.resmd; the public ones can also be read from other packages.
     */
    static final String PREF_KEY_RECENT_STUDY_DAYS = "recent_study_days";
    static final String PREF_KEY_PROMPT_FOR_SERVER = "prompt_for_server";
    public static final String PREF_KEY_CATEGORY_WORKFLOW = "category_workflow";
    static final String PREF_KEY_VOLUME_SLICE_SCROLLING = "preference_volume_slice_scroll";
    public static final String PREF_KEY_SHOW_THUMBNAILS = "show_thumbnails";
    public static final String PREF_KEY_SHOW_DEMO_SERVERS = "show_demo_mode_servers";
    public static final String PREF_KEY_SHAKE_TO_RESET = "preference_shake_to_reset";

    // USER INFO Constants
    public static final String USER_INFO_NAME = "name";
    /**
     * Plain key strings, not app-state paths, so they have no leading slash.
     */
    public static final String USER_INFO_EMAIL = "email";
    public static final String USER_INFO_INTERACT = "interact";

    public static final String USER_INFO_JOIN_TIME = "jointime";
    /**
     * The height and width keys share the viewsize/ prefix.
     */
    public static final String USER_INFO_VIEWSIZE_HEIGHT = "viewsize/height";
    public static final String USER_INFO_VIEWSIZE_WIDTH = "viewsize/width";
    public static final String USER_INFO_REMOVE = "remove";

}
