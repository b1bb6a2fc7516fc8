/*
 * Answers which study content is shown in the layout's views and whether given content is already
 * in a list. The two location checks read the top-left view's selection and, only when the layout
 * mode is "Split", the bottom-right view's selection, then combine any matches into a
 * VolumeLocation. Selections are read from the framework's shared XML state tree while holding its
 * lock, under a view GUID whose letter case depends on the connected server. The list checks and
 * the data-type check are standalone case-insensitive scans that share no state.
 */
package com.jalnetia.resmd.util;

import android.util.Log;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;

import java.util.ArrayList;
import java.util.UUID;

import org.jdom.Element;

import calrinor.util.StringUtil;
import calrinor.xml.XmlStateLock;

public class StudyContentUtil {
    private final static String TAG = "StudyContentUtil";

    /**
     * Result of the location checks: NotSelected when no checked view matches, and BothSides only
     * when both views of a split layout match.
     */
    public static enum VolumeLocation {
        NotSelected, 
        LeftOrTop,
        RightOrBottom,
        BothSides
    }
    
    /**
     * Volume names are compared case-sensitively here, unlike the URL check in
     * isSelectedNonDicomData, and volumeName must be non-null because equals is called on it.
     * Example: in a split layout where both views select "A", LeftOrTop is set first and then
     * upgraded to BothSides.
     */
    public static VolumeLocation isLoadedVolume(ResMDFramework framework, ResMDLayoutView layoutView, String volumeName) {
        VolumeLocation location = VolumeLocation.NotSelected;
        
        // Left or Top
        UUID viewGuid_top_left = layoutView.getTopLeftViewId();
        String selectedVolume_top_left = getSelectedVolume(framework, viewGuid_top_left);
        // The guard is needed because the selection is "" for a null GUID or a missing view, and
        // null when the view has no selection child.
        if ((!StringUtil.isNullOrEmpty(selectedVolume_top_left)) && volumeName.equals(selectedVolume_top_left)){
            location = VolumeLocation.LeftOrTop;
        }
        
        // check if layout is split, then continue to check right or bottom
        if(LayoutUtil.getLayoutMode(framework).equals("Split")) {
            // right or bottom
            UUID viewGuid_bottom_right = layoutView.getBottomRightViewId();
            // The bottom-right view is only consulted in split mode, so in any other mode the
            // result depends on the top-left view alone.
            String selectedVolume_bottom_right = getSelectedVolume(framework, viewGuid_bottom_right);
            if ((!StringUtil.isNullOrEmpty(selectedVolume_bottom_right)) && volumeName.equals(selectedVolume_bottom_right)){
                // if selected in both sides, return bothsides
                if (location == VolumeLocation.LeftOrTop) {
                    location =  VolumeLocation.BothSides;
                    
                } else {// return right or bottom
                    location =  VolumeLocation.RightOrBottom;
                }
            }
        }
        
        return location;
    }
    
    /**
     * Returns "" for a null GUID or a missing view, and null when the view element has no matching
     * child, so callers must handle both.
     */
    public static String getSelectedVolume(ResMDFramework framework, UUID viewGuid) {
        String selectedVolume = "";
        
        if(viewGuid != null) {
            // The lock covers the whole tree lookup and is released in finally, so an exception
            // thrown during the lookup cannot leave it held.
            XmlStateLock lock = framework.getState().acquireLock();
            try {    
                String viewGuidStr = viewGuid.toString();
                Server server = ResMDApplication.getCurrentServerConnection().getServer();
                // UUID.toString gives lower-case hex, so for servers using the legacy format the
                // key is upper-cased to match the tree's node name.
                if (VersionCompatibility.doesServerUseLegacyGuidFormat(server))
                {
                    viewGuidStr = viewGuidStr.toUpperCase();
                }
                
                Element view = framework.getState().getStateManager().getTree("/ViewList/GUID-" + viewGuidStr, false);
                if(view != null) {
                    // The child element that holds the selection depends on the server:
                    // SelectedImageStack when image stacks are supported, otherwise
                    // SelectedVolume.
                    if (VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer()))
                    {
                        selectedVolume = view.getChildText("SelectedImageStack");
                    } 
                    else 
                    {
                        selectedVolume = view.getChildText("SelectedVolume");
                    }
                } else {
                    Log.e(TAG, "Unable to get the selected volume for view: " + viewGuidStr);
                }
            } finally {
                lock.release();
            }
        }
        return selectedVolume;
    }
    
    /**
     * Scans every volume of every series, ignoring case, and returns on the first match. An empty
     * list, or series that have no volumes, give false.
     */
    public static boolean checkVolumeExistsInSeriesList(String volumeName, ArrayList<Series> seriesList)
    {
        boolean volumeExists = false;
        for(Series thisSeries: seriesList)
        {
            if(thisSeries.getResmdVolumeArrayList().size() == 0) 
            {
                // if no volumes exist for this series, don't need to check next
                continue;
            }
            
            for(ResmdVolume thisVolume : thisSeries.getResmdVolumeArrayList()) 
            {
                if(thisVolume.getName().equalsIgnoreCase(volumeName))
                {
                    // we're only checking to see whether the volume exists in the list at all,
                    // so return from the nested loops as soon as it is found
                    volumeExists = true;
                    return volumeExists;
                }
            }
        }
        return volumeExists;
    }
    
    /**
     * Matches URLs ignoring case and stops at the first hit, giving false for an empty list. Each
     * stored URL must be non-null.
     */
    public static boolean checkNonDicomDataExistsInNonDicomList(String url, ArrayList<NonDicomData> nonDicomDataList)
    {
        boolean dataExists = false;
        for(NonDicomData thisData : nonDicomDataList)
        {
            if(thisData.getUrl().equalsIgnoreCase(url))
            {
                // we're only checking to see if this url exists in the list at all,
                // so return from the loop as soon as it is found
                dataExists = true;
                return dataExists;
            }
        }
        return dataExists;
    }
    
    /**
     * Works like isLoadedVolume but reads each view's Url child and ignores case, so URLs that
     * differ only in case still count as selected.
     */
    public static VolumeLocation isSelectedNonDicomData(ResMDFramework framework, ResMDLayoutView layoutView, String nonDicomUrl) {
        VolumeLocation location = VolumeLocation.NotSelected;
        
        // Left or Top
        UUID viewGuid_top_left = layoutView.getTopLeftViewId();
        String selectedVolume_top_left = StudyContentUtil.getSelectedNonDicomURL(framework, viewGuid_top_left);
        if ((!StringUtil.isNullOrEmpty(selectedVolume_top_left)) && nonDicomUrl.equalsIgnoreCase(selectedVolume_top_left)){
            location = VolumeLocation.LeftOrTop;
        }
        
        // check if layout is split, then continue to check right or bottom
        if(LayoutUtil.getLayoutMode(framework).equals("Split")) {
            // right or bottom
            UUID viewGuid_bottom_right = layoutView.getBottomRightViewId();
            String selectedVolume_bottom_right = StudyContentUtil.getSelectedNonDicomURL(framework, viewGuid_bottom_right);
            if ((!StringUtil.isNullOrEmpty(selectedVolume_bottom_right)) && nonDicomUrl.equalsIgnoreCase(selectedVolume_bottom_right)){
                // if selected in both sides, return bothsides
                if (location == VolumeLocation.LeftOrTop) {
                    location =  VolumeLocation.BothSides;
                } else {// return right or bottom
                    location =  VolumeLocation.RightOrBottom;
                }
            }
        }
        
        return location;
    }
    
    /**
     * Like getSelectedVolume, the GUID is upper-cased for servers that use the legacy GUID format.
     */
    public static String getSelectedNonDicomURL(ResMDFramework framework, UUID viewGuid) {
        // Same lookup as getSelectedVolume, but reads the Url child: "" for a null GUID or missing
        // view, and null when the view has no Url element.
        String selectedNonDicomURL = "";
        if(viewGuid != null) {
            XmlStateLock lock = framework.getState().acquireLock();
            try {    
                String viewGuidStr = viewGuid.toString();                
                Server server = ResMDApplication.getCurrentServerConnection().getServer();
                if (VersionCompatibility.doesServerUseLegacyGuidFormat(server))
                {
                    viewGuidStr = viewGuidStr.toUpperCase();
                }
                Element view = framework.getState().getStateManager().getTree("/ViewList/GUID-" + viewGuidStr, false);
                if(view != null) {
                   selectedNonDicomURL = view.getChildText("Url");
                } else {
                    Log.e(TAG, "Unable to get the selected non dicom url for view: " + viewGuidStr);
                }
            } finally {
                lock.release();
            }
        }
        return selectedNonDicomURL;
    }
    
    
    /**
     * Accepts only the listed MIME types, ignoring case. For example, "IMAGE/PNG" passes and
     * "image/gif" fails. A null dataType throws NullPointerException.
     */
    public static boolean isSupportedNonDicomDataType(String dataType) {
        if(dataType.equalsIgnoreCase("image/png") ||
           dataType.equalsIgnoreCase("image/tiff") ||
           dataType.equalsIgnoreCase("image/tif") ||
           dataType.equalsIgnoreCase("image/jpg") ||
           dataType.equalsIgnoreCase("image/jpeg") ||
           dataType.equalsIgnoreCase("video/mp4") ||
           dataType.equalsIgnoreCase("video/x-msvideo")) {
            return true;
        }
        return false;
    }
    
}
