package com.jalnetia.resmd.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.actionprovider.MetadataDisplayActionProvider;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.util.ResmdUtil;
import com.jalnetia.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlChangeType;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * The metadata behavior handles events related to the "/Metadata" and "/MetadataFontSize" branches.
 */
public class MetadataBehavior implements MetadataDisplayActionProvider.MetadataDisplaySource {

    /**
     * Values sent as the MetadataLevel parameter; the order off, limited, full matches
     * selectedIndex 0, 1, 2.
     */
    public static final String NO_METATDATA = "Off";

    public static final String LIMITED_METADATA_LEVEL = "Limited";

    public static final String FULL_METADATA_LEVEL = "Full";

    /* SetMetadataLevel CalriNor framework command */
    public static final String CMD_SET_METADATA_LEVEL = "SetMetadataLevel";

    /* Metadata Level */
    public static final String METADATA_LEVEL = "MetadataLevel";
    private static final String TAG = "MetadataBehavior";

    private static final String PIXEL_SPACING_CALIBRATION_ERROR_METADATA_KEY = "PixelSpacingCalibrationError";
    private static final String PIXEL_SPACING_CALIBRATION_MESSAGE_METADATA_KEY = "PixelSpacingCalibrationMessage";
    private static final String PIXEL_SPACING_CALIBRATION_TYPE_METADATA_KEY = "PixelSpacingCalibrationType";
    private static final String PIXEL_SPACING_CALIBRATION_DESCRIPTION_METADATA_KEY = "PixelSpacingCalibrationDescription";

    /** The title menu list.  See the constructor for valid values. */
    private String[] menuList;

    private Context context;
    private ImageViewerActivity imageViewer;
    private ResMDFramework framework;

    /** The index of the selected item.  Index values begin with 0 which correspond to valid values in menuList */
    private int selectedIndex = 1;

    /** Set while this class changes the metadata itself, so the display handler ignores those changes */
    private boolean metadataInUse;

    /**
     * Group 1 is the item path and group 2 the child name, e.g. "/Metadata/#3/Key" gives
     * "/Metadata/#3" and "Key"; paths with whitespace in the child part do not match.
     */
    private Pattern metadataPathPattern = Pattern.compile("(/Metadata/#\\d+)/(\\S+)");

    /**
    * The Font Size Handler initiates when a value is added to /MetadataFontSize.
    * It multiplies the new value with the device density to ensure it is displayed correctly across all screen pixel densities.
    */
    private final calrinor.event.EventHandler<ValueChangedEventArgs> metadataFontSizeHandler = new calrinor.event.EventHandler<ValueChangedEventArgs>() {
        // Kept in the handler only to hold the last computed size.
        private int fontSize;

        public void invoke(Object source, ValueChangedEventArgs args) {
            if (framework.isStateInitialized()) {

                // Get the current display metrics
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Check for a new added value to /MetadataFontSize
                Log.d(TAG, "Metadata font size changed: " + args.getXmlChangeType().toString() + " to value " + args.getNewValue());
                // Only insertions are scaled; the value written back below is a change but not an
                // insertion, so it is not scaled again.
                if (args.getXmlChangeType() == XmlChangeType.Insertion) {

                   // Lock the state while reading and writing the value.
                    XmlStateLock lock = framework.getState().acquireLock();
                    try {
                        // The incoming value represents the font size in dp which was calculated on the server side.
                        float currentFontSize = Float.parseFloat(lock.getValue("/MetadataFontSize"));

                        // To calculate the correct value to display on an Android device we need to multiply the value with the device density
                        fontSize = (int) FloatMath.floor(currentFontSize * metrics.density);
                        Log.i(TAG, "Changing metadata font size from " + currentFontSize + " to: " + fontSize + " density=" + metrics.density);

                        // Set the new calculated font size
                        lock.setValue("/MetadataFontSize", fontSize);
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "Exception while changing metadata font size: ", ex);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Exception while formatting metadata font size: ", e);
                    } finally {
                        // Make sure to release the lock again.
                        lock.release();
                    }
                }
            }
        }
    };

    /**
    * The Display Handler initiates when a child of /Metadata changes.
    * It is used to determine how much medatadata should be shown depending on the device.
    */
    private final calrinor.event.EventHandler<ValueChangedEventArgs> metadataDisplayHandler = new calrinor.event.EventHandler<ValueChangedEventArgs>() {
        public void invoke(Object source, ValueChangedEventArgs args) {
            if (framework.isStateInitialized()) {
                // Avoid processing if we know the change happened from us initiating the metadata setup in a different part of the app.
                if (!metadataInUse) {
                    // Lock the state while reading and writing the values.
                    XmlStateLock lock = framework.getState().acquireLock();

                    try {
                        // Retrieve the Path to see which value was changed.
                        String path = args.getPath();
                        // A change to the branch itself resends the level; any other path under it
                        // is handled per item.
                        if (path != null && path.equals("/Metadata")) {
                            // The metadata branch itself changed, so send the selected metadata level.
                            setupMetadata();
                        } else if (path != null && path.startsWith("/Metadata")) {
                            // A metadata item ("/Metadata/#1/...") changed. Set the correct Show and Location values for it.
                            checkMetadataChange(lock, path);
                        }
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "Exception while setting metadata for display: ", ex);
                    } finally {
                        // Make sure to release the lock again.
                        lock.release();
                    }
                }
            }
        }
    };

    public MetadataBehavior(Context context, ResMDFramework framework, ImageViewerActivity imageViewer) {
        this.context = context;
        this.framework = framework;
        this.imageViewer = imageViewer;

        // Initialize menu list and map with default values
        Resources r = context.getResources();
        // The order must match selectedIndex values 0, 1 and 2 used in setupMetadata and
        // handleMetadataChild.
        this.menuList = new String[] {
                r.getString( R.string.metadata_none ),
                r.getString( R.string.metadata_normal),
                r.getString( R.string.metadata_full)
        };

        // Bind keys to certain display locations
        // To determine which kind of DICOM keys need to be present in this list, simply check /Metadata/#x/Key for the value
        fullMetadataDisplayMap.put("InstitutionName", DisplayLocation.TopRight);
        fullMetadataDisplayMap.put("AccessionNumber", DisplayLocation.TopRight);
        fullMetadataDisplayMap.put("PatientsName", DisplayLocation.TopRight);
        fullMetadataDisplayMap.put("PatientID", DisplayLocation.TopRight);
        // Keys joined with '%' are compared as a whole string, so the item's Key must equal this
        // exact text.
        fullMetadataDisplayMap.put("PatientsBirthDate%PatientsAge%PatientsSex", DisplayLocation.TopRight);
        fullMetadataDisplayMap.put("StudyDate", DisplayLocation.TopRight);
        fullMetadataDisplayMap.put("StudyTime", DisplayLocation.TopRight);

        fullMetadataDisplayMap.put("ImageType", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("#SLICENUMBER", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("SeriesNumber", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("InstanceNumber", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("FrameNumber", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("SeriesDescription", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("SliceThickness", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("SeriesDate", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("#COMPRESSION_INFO", DisplayLocation.TopLeft);
        fullMetadataDisplayMap.put("#UNSUPPORTED", DisplayLocation.TopLeft);

        fullMetadataDisplayMap.put("Modality", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("Manufacturer", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("ManufacturersModelName", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("ContrastBolusAgent", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("KVP%Kvp%XRayTubeCurrent", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("MagneticFieldStrength", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("EchoNumbers%EchoTime%EchoTrainLength%FlipAngle", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("Rows%Columns", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put("#WINDOWLEVEL", DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put(PIXEL_SPACING_CALIBRATION_ERROR_METADATA_KEY, DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put(PIXEL_SPACING_CALIBRATION_MESSAGE_METADATA_KEY, DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put(PIXEL_SPACING_CALIBRATION_TYPE_METADATA_KEY, DisplayLocation.BottomRight);
        fullMetadataDisplayMap.put(PIXEL_SPACING_CALIBRATION_DESCRIPTION_METADATA_KEY, DisplayLocation.BottomRight);

        // Note: Metadata keys not placed in any of these Collections won't be displayed on any device (display location set to "NotDisplayed")
    }

    /**
     * Handler for when the input state is initialized.
     */
    public void handleStateIsInitialized(XmlStateLock lock) {
        // Metadata font size
        Element metadataFontSize = lock.getTree("/MetadataFontSize", false);
        if (metadataFontSize != null) {
            // Replays the current values as insertions so a state that already existed before the
            // handlers were added is still handled.
            this.getMetadataFontSizeHandler().invoke(this, new ValueChangedEventArgs("/MetadataFontSize", metadataFontSize.getValue(), XmlChangeType.Insertion));
        }

        // Metadata KeyValues
        Element metadataChildren = lock.getTree("/Metadata", false);
        if (metadataChildren != null) {
            this.getMetadataDisplayHandler().invoke(this, new ValueChangedEventArgs("/Metadata", "", XmlChangeType.Insertion));
        }
    }

    public void initialize(boolean metadataImmutable) {
        if (framework == null) {
            throw new IllegalStateException("Framework should not be null here.");
        }
        // When metadata is immutable no handlers are added; onDestroy still removes them.
        if (metadataImmutable == false) {
            XmlStateManager stateManager = framework.getState().getStateManager();

            // Set the size of the metadata text
            stateManager.addValueChangedHandler("/MetadataFontSize", getMetadataFontSizeHandler());

            // Add a metadata display handler to set the metadata state upon initialization
            stateManager.addChildChangedHandler("/Metadata", getMetadataDisplayHandler());
        }
    }

    /**
     * Gets the window manager.
     * @return The window manager.
     */
    private WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Gets the selected metadata display index.
     * @return the selected index
     */
    @Override
    public int getSelectedMetadataDisplayIndex() {
        return selectedIndex;
    }

    /**
     * Sets the selected metadata display index.
     * Index should be in the range 0..? which correspond to valid values in menuList.
     */
    public void setSelectedMetadataDisplayIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Returns the metadata display menu list.
     */
    @Override
    public String[] getMetadataDisplayMenuList() {
        return this.menuList;
    }

    /**
     * Saves the selected metadata level and refreshes the metadata.
     * @param itemIndex the index of the metadata item selected
     */
    @Override
    public void onMetadataDisplaySelected( int itemIndex ) {
        // Save new selected index
        this.setSelectedMetadataDisplayIndex( itemIndex );
        this.refreshMetadataVisibility();
    }

    /*
     *  ##### Metadata Display #####
     * */

    private HashMap<String, DisplayLocation> fullMetadataDisplayMap = new HashMap<String, DisplayLocation>();

    /** Locations that metadata tags can be displayed in */
    enum DisplayLocation {NotDisplayed, TopLeft, TopRight, BottomRight, BottomLeft};

    /**
     * Sends the selected metadata level (off/limited/full) to the server.
     */
    public void setupMetadata() {
        if (!imageViewer.isBenchTestMode()) {
            try {
                metadataInUse = true;
                Map<String, Object> parameter = new HashMap<String, Object>();

                // An index other than 0..2 sends the command with no MetadataLevel parameter.
                switch (selectedIndex) {
                    case 0:
                        parameter.put(METADATA_LEVEL, NO_METATDATA);
                        break;
                    case 1:
                        parameter.put(METADATA_LEVEL, LIMITED_METADATA_LEVEL);
                        break;
                    case 2:
                        parameter.put(METADATA_LEVEL, FULL_METADATA_LEVEL);
                        break;
                    default:
                        break;
                }

                // The flag is set only while the command is sent, so it covers only state changes
                // made while sendCommand runs.
                framework.sendCommand(CMD_SET_METADATA_LEVEL, parameter);

            } finally {
                metadataInUse = false;
            }
        }
    }

    /**
     * Checks the metadata incomming state events and sets the correct values for location and visibility
     * depending on the device.
     * @param childPath The path to the currently changed value. (eg. "/Metadata/#1/Key")
     */
    private void checkMetadataChange(XmlStateLock lock, String childPath) {
        try {
            metadataInUse = true;
            Matcher matcher = metadataPathPattern.matcher(childPath);
            if (matcher.matches()) {
                // Parse the path (this will be the parent path of the Key variable: Metadata/#x where #x is the metadata index).
                String path = matcher.group(1);
                // Reads the item's Key child; an item without a Key throws a NullPointerException,
                // which the display handler catches.
                MetadataAttributes attribs = handleMetadataChild(lock.getTree(path).getChild("Key").getText());
                // Set the Location and Visibility child values for the metadata key
                lock.setValue(path + "/" + "Show", attribs.show);
                // Location is stored as the enum ordinal, so reordering DisplayLocation changes
                // the values sent.
                lock.setValue(path + "/" + "Location", String.valueOf(attribs.location.ordinal()));
            }
        } finally {
            metadataInUse = false;
        }
    }

    /**
     * Handle a metadata item and return the correct Location and Visibility attribute values to display them on the device.
     * @param key The currently selected metadata key.
     * @return MetadataAttributes containing the correct Location and Visibility attribute values.
     */
    private MetadataAttributes handleMetadataChild(String key) {
        MetadataAttributes attribs = new MetadataAttributes();
        // Defaults hide the item, which also covers an out-of-range index.
        attribs.show = "0";
        attribs.location = DisplayLocation.NotDisplayed;

        switch (selectedIndex) {
            case 0:
                attribs.show = "0";
                attribs.location = DisplayLocation.NotDisplayed;
                break;

            case 1:
                // No metadata but Windowing level, Slice Number, Compression Info, Unsupported, Series Number, Instance Number, Frame Number, Calibration Error, Accession Number
                if ("#WINDOWLEVEL".equals(key) || "#SLICENUMBER".equals(key) || "#COMPRESSION_INFO".equals(key) || "#UNSUPPORTED".equals(key) ||
                        "SeriesNumber".equals(key) || "InstanceNumber".equals(key) || "FrameNumber".equals(key) || PIXEL_SPACING_CALIBRATION_ERROR_METADATA_KEY.equals(key) ||
                        ("AccessionNumber".equals(key) && AppConfiguration.getInstance(context).hasFeature(AppConfiguration.Feature.ACCESSION_IN_METADATA))) {
                    attribs.show = "1";
                    attribs.location = DisplayLocation.TopRight;
                }

                // Tablet mode add patient Name and Study Date
                if (ResmdUtil.isTablet(this.getWindowManager().getDefaultDisplay())) {
                    // Both PatientsName and StudyDate stay hidden on tablets when
                    // confidential metadata is hidden.
                    if (("PatientsName".equals(key) || "StudyDate".equals(key)) && !imageViewer.shouldHideConfidentialMetadata()) {
                        attribs.show = "1";
                        attribs.location = DisplayLocation.TopRight;
                    }
                }
                break;

            // Set all metadata to show
            case 2:
                if (this.isShownInFullMetadataMode(key)) {
                    attribs.show = "1";
                    attribs.location = this.getStandardLocationForMetadataKey(key);
                }
                break;
        }
        return attribs;
    }

    /**
     * If we are displaying at Full Metadata level, check if we should show the confidential metadata.
     * @param key The key of the metadata item.
     * @return true if we should display this, false otherwise.
     */
    private boolean isShownInFullMetadataMode(String key) {
        // Every TopRight key is treated as confidential and hidden when
        // shouldHideConfidentialMetadata is true.
        return this.fullMetadataDisplayMap.containsKey(key) && !(this.fullMetadataDisplayMap.get(key).equals(DisplayLocation.TopRight)
                && imageViewer.shouldHideConfidentialMetadata());
    }

    /**
     * Gets the location where this metadata should be displayed in.
     * @param key The key of the metadata item.
     * @return DisplayLocation the location where this metadata item should be displayed in.
     */
    private DisplayLocation getStandardLocationForMetadataKey(String key) {
        // Keys not in the map are never displayed.
        return this.fullMetadataDisplayMap.containsKey(key) ? this.fullMetadataDisplayMap.get(key) : DisplayLocation.NotDisplayed;
    }

    /**
     * Helper class to hold visibility and location values.
     */
    private class MetadataAttributes {
        public String show;
        public DisplayLocation location;
    }

    /**
     * Interface to use as proxy for an ImageViewerActivity.
     */
    public interface ImageViewerActivity {
        void refreshLayout();

        boolean isBenchTestMode();

        boolean shouldHideConfidentialMetadata();
    }

    /**
     * Refresh metadata.
     */
    public void refreshMetadataVisibility() {
        // Process the new change.
        this.setupMetadata();
    }

    /**
     * Destroy this class.
     */
    public void onDestroy() {
        XmlStateManager stateManager = this.framework.getState().getStateManager();

        // Un-Hook after activity is destroyed.
        stateManager.removeValueChangedHandler("/MetadataFontSize", getMetadataFontSizeHandler());
        // Remove display handler
        stateManager.removeChildChangedHandler("/Metadata", getMetadataDisplayHandler());
    }

    public EventHandler<ValueChangedEventArgs> getMetadataFontSizeHandler() {
        return metadataFontSizeHandler;
    }

    public EventHandler<ValueChangedEventArgs> getMetadataDisplayHandler() {
        return metadataDisplayHandler;
    }

    /**
     * Set states to default settings.
     */
    public void resetToDefault() {
        // Index 1 is the limited level, the same as the field's starting value.
        setSelectedMetadataDisplayIndex(1);
        this.refreshMetadataVisibility();
    }
}
