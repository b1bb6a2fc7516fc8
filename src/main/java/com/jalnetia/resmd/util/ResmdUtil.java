/*
 * Static helpers for screen-size detection, null-or-empty string checks, copying model lists
 * through each element's clone, pulling study identifiers out of request strings, and reading one
 * configuration feature flag. No method keeps state between calls.
 */
package com.jalnetia.resmd.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;

import java.util.ArrayList;

public class ResmdUtil
{
    public static boolean isTablet(Display display)
    {
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Width and height in inches are pixels divided by densityDpi, and the diagonal follows
        // from Pythagoras. For example, 1280x800 at 160 dpi gives 8 by 5 inches, a diagonal of
        // about 9.43, so it counts as a tablet. 1080x1920 at 480 dpi gives 2.25 by 4 inches, a
        // diagonal of about 4.59, so it does not.
        double x = (double) dm.widthPixels / dm.densityDpi;
        double y = (double) dm.heightPixels / dm.densityDpi;
        double screenInches = Math.sqrt(x * x + y * y);

        final double TABLET_THRESHOLD_IN_INCHES = 6.5;
        boolean isTablet = screenInches >= TABLET_THRESHOLD_IN_INCHES;

        return isTablet;
    }

    public static boolean isStringNullOrEmpty(String value)
    {
        return (value == null || value.length() <= 0);
    }

	public static ArrayList<Study> cloneStudyList(ArrayList<Study> toClone){
        // The new list keeps the input order and holds each element's clone, not the originals; a
        // null input list throws.
        ArrayList<Study> result = new ArrayList<Study>(toClone.size());

        for(Study toCloneItem : toClone){
            result.add((Study)toCloneItem.clone() );
        }

        return result;
    }

	public static ArrayList<Series> cloneSeriesList(ArrayList<Series> toClone){
        ArrayList<Series> result = new ArrayList<Series>(toClone.size());

        for(Series toCloneItem : toClone){
            // Both branches add the element's clone. For a Report, the cast also requires that its
            // clone is still a Report.
            if (toCloneItem instanceof Report)
				result.add((Report)toCloneItem.clone() );
            else
				result.add((Series)toCloneItem.clone() );
        }

        return result;
    }
    
	public static ArrayList<ResmdVolume> cloneResmdVolumeList(ArrayList<ResmdVolume> toClone){
     ArrayList<ResmdVolume> result = new ArrayList<ResmdVolume>(toClone.size());

     for(ResmdVolume toCloneItem : toClone){
         result.add((ResmdVolume)toCloneItem.clone() );
     }

     return result;
    }
    
    /**
     * Parses identifiers such as "a=1&IdentifierForStudy=X" and adds one entry per
     * identifier.
     */
    public static ArrayList<String> getIdentifierForStudiesFromRequestIdentifiers(ArrayList<String> requestIdentifiers)
    {
        ArrayList<String> studyIdentifierKeys = new ArrayList<String>();
        for(String requestIdentifier : requestIdentifiers) 
        {
            // A request is split into pairs on "&", and each pair is split on its first "=" only,
            // so a value keeps any further "=". For example, "a=1&IdentifierForStudy=X=Y" yields
            // "X=Y".
            String requestIdentifierInfo[] = requestIdentifier.split("&");
            String keyValuePairFor;
            String key;
            String value;
            // The value is reset for each request, so a missing key cannot carry over a value from
            // the previous request.
            String currentIdentifierForStudy = "";
            for(String requestIdentifierInf : requestIdentifierInfo)
            {
                keyValuePairFor = requestIdentifierInf;
                String[] keyValueParts = keyValuePairFor.split("=", 2);
                key = keyValueParts[0];
                // A pair without "=" gets an empty value.
                value = keyValueParts.length > 1 ? keyValueParts[1] : "";
                // Key matching ignores case, and if the key appears twice the last value wins. The
                // output always has one entry per input, in the same order.
                if(key.equalsIgnoreCase("IdentifierForStudy")) {
                    currentIdentifierForStudy = value;
                }
            }
            // An identifier without the study key adds "".
            studyIdentifierKeys.add(currentIdentifierForStudy);
            
        }
        return studyIdentifierKeys;
    }

    /**
     * The result depends on which features the AppConfiguration instance for this context reports;
     * it comes back as a boxed Boolean.
     */
    public static Boolean useEmptyLabelForNoDescription(Context context) {
        AppConfiguration appConfig = AppConfiguration.getInstance(context);
        return appConfig.hasFeature(AppConfiguration.Feature.USE_EMPTY_LABEL_FOR_NO_DESCRIPTION);
    }
}
