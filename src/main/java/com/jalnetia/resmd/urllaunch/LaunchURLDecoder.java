/*
 * Classifies launch URIs by marker substrings in their path, checks that each kind carries the
 * query parameters it needs, and packs the action, the URI and the target activity into
 * URLLaunchDetails. The is...URL methods inspect only the path. The ...IsValid methods combine
 * that check with a parameter check. decodeLaunchURL picks the first matching kind in a fixed
 * order: collaboration, study list, series list, image viewer. Report URLs that fail URL
 * validation are treated as paths on a server.
 */
package com.jalnetia.resmd.urllaunch;

import android.net.Uri;
import android.webkit.URLUtil;

import com.jalnetia.resmd.SearchActivity;
import com.jalnetia.resmd.collaboration.UserInfoActivity;
import com.jalnetia.resmd.model.Server;

import java.util.Map;

import calrinor.util.StringUtil;

public class LaunchURLDecoder {
    private static final String  IMAGEVIEWER = "imageviewer";
    private static final String  SERIESLIST = "serieslist";
    private static final String  STUDYLIST = "studylist";
    private static final String  COLLABORATION = "/calrinor/share";
    
    public static boolean isCollaborationURL(Uri viewModeUri)
    {
    	boolean collaborationURL = false;
        // The URI must have a path, since the result of getPath is dereferenced directly; the
        // match is an unanchored, case-sensitive substring test.
        if(viewModeUri.getPath().contains(COLLABORATION))
        {
        	collaborationURL = true;
        }
    	
    	return collaborationURL;
    }
    
    public static boolean collaborationURLIsValid(Uri viewModeUri)
    {
        boolean collaborationURLIsValid = false;
        
        // Collaboration URLs need no query parameters, so a matching path alone makes them valid.
        if(isCollaborationURL(viewModeUri))
        {
        	collaborationURLIsValid = true;
        }
        return collaborationURLIsValid;
    }

    public static boolean isStudyListURL(Uri viewModeUri)
    {
    	boolean studyListURL = false;
        // Because the test is a plain substring, a path such as /x/studylist/y matches.
        if(viewModeUri.getPath().contains(STUDYLIST))
        {
        	studyListURL = true;
        }
    	
    	return studyListURL;
    }
    
    public static boolean studyListURLIsValid(Uri viewModeUri)
    {
        boolean studyListURLIsValid = false;
        
        if(isStudyListURL(viewModeUri))
        {
            studyListURLIsValid = validateStudyListURLLaunchParameters(viewModeUri);
        }
        return studyListURLIsValid;
    }

    private static boolean validateStudyListURLLaunchParameters(Uri viewModeUri) {
         
        // True as soon as any one of these seven query parameters has a non-null, non-empty value.
        // For example, ?PatientID=42 alone passes, and the || chain stops at the first such
        // parameter.
        return   !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("AccessionNumber")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("PatientName")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("PatientID")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("StudyInstanceUID")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("StudyDate")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("StudyDescription")) ||
                 !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("ReferringPhysician"));
    }

    public static boolean isSeriesListURL(Uri viewModeUri) {
        boolean seriesListURL = false;
        if(viewModeUri.getPath().contains(SERIESLIST))
        {
        	seriesListURL = true;
        }
    	
    	return seriesListURL;
    }  
    
    public static boolean seriesListURLIsValid(Uri viewModeUri)
    {
        boolean seriesListURLIsValid = false;
        
        if(isSeriesListURL(viewModeUri))
        {
        	// Series-list and image-viewer URLs share one rule: a StudyInstanceUID or an
        	// AccessionNumber must be given.
        	seriesListURLIsValid = validateImageViewerOrSeriesListURLLaunchParameters(viewModeUri);
        }
        return seriesListURLIsValid;
    }
    
    public static boolean isImageViewerURL(Uri viewModeUri)
    {
    	boolean imageViewerURL = false;
        if(viewModeUri.getPath().contains(IMAGEVIEWER))
        {
        	imageViewerURL = true;
        }
    	return imageViewerURL;
    }
    
    public static boolean imageViewerURLIsValid(Uri viewModeUri)
    {
        boolean imageViewerURLIsValid = false;
        if(isImageViewerURL(viewModeUri))
        {
        	imageViewerURLIsValid = validateImageViewerOrSeriesListURLLaunchParameters(viewModeUri);
        }
        return imageViewerURLIsValid;
    }
    
    private static boolean validateImageViewerOrSeriesListURLLaunchParameters(Uri viewModeUri)
    {
        // For example, ?AccessionNumber=A1 passes without any StudyInstanceUID.
        return !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("StudyInstanceUID")) || !StringUtil.isNullOrEmpty(viewModeUri.getQueryParameter("AccessionNumber"));
    }
    
    private static boolean mapContainsValidKeyValuePair(Map<String, String> parameterMap, String key)
    {
    	return  parameterMap.containsKey(key) && !StringUtil.isNullOrEmpty(key);
    }

    public static boolean hasReturnURL(Uri viewModeUri)
    {
        // Query keys are case-sensitive, so only returnUrl is read, not returnURL.
        String returnURL = viewModeUri.getQueryParameter("returnUrl");
    	return !StringUtil.isNullOrEmpty(returnURL);
    }
    
    public static String getReturnURL(Uri viewModeUri)
    {
        // Returns null when the parameter is absent.
        String returnURL = viewModeUri.getQueryParameter("returnUrl");
    	return returnURL;
    }
    
    public static URLLaunchDetails decodeLaunchURL(String action, Uri viewModeURI)
    {
    	// Stays null when the path matches none of the four kinds.
    	URLLaunchDetails urlLaunchDetails = null;

    	// A path can carry several markers, such as /calrinor/share/studylist; the first matching
    	// branch wins, and later ones are not consulted.
    	if(isCollaborationURL(viewModeURI))
    	{
        	urlLaunchDetails = new URLLaunchDetails(action, viewModeURI, UserInfoActivity.class);
    	}
    	else if(isStudyListURL(viewModeURI))
    	{
        	urlLaunchDetails = new URLLaunchDetails(action, viewModeURI, SearchActivity.class);
    	}
    	else if(isSeriesListURL(viewModeURI))
    	{
        	urlLaunchDetails = new URLLaunchDetails(action, viewModeURI, SearchActivity.class);
    	}
    	else if(isImageViewerURL(viewModeURI))
    	{
        	urlLaunchDetails = new URLLaunchDetails(action, viewModeURI, SearchActivity.class);
    	}
        // The return URL is copied onto the details only when it is non-empty; otherwise
        // getReturnURL on the result yields null.
        if(hasReturnURL(viewModeURI)) {
            urlLaunchDetails.setReturnURL(getReturnURL(viewModeURI));
        }
    	return urlLaunchDetails;
    }

    /**
     * Converts a (possibly) relative URL to a valid URL.
     * If the URL is already valid, it is returned unchanged. If it
     * is not valid, it is assumed that it is a relative URL. It is
     * then set as the encoded path of the server's URL and returned.
     * @param url the URL in question as a string
     * @param server the server object of the associated server
     * @return the url as a path in a valid url.
     */
    public static String validateReportUrlStr(String url, Server server) {
        String reportUrl = url;

        boolean validUrl = URLUtil.isValidUrl(url);
        if (!validUrl)
        {
            // encodedPath replaces the builder's path and takes the string as already encoded;
            // /reports/7 yields the builder's URI with its path set to /reports/7.
            reportUrl = server.getUriBuilder().encodedPath(url).toString();
        }

        return reportUrl;
    }
    
}
