/*
 * Builds the settings screen from the preferences XML, then adjusts it to the app configuration.
 * When exams are grouped, it relabels the recent-study preferences as exams. When demo mode is
 * off, it removes the demo-server checkbox. It then appends a childless category titled with the
 * app version. Touches on the screen are passed on to the application object.
 */
package com.jalnetia.resmd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.jalnetia.resmd.base.R;

/**
 * The activity view displayed when the settings menu option is 
 * invoked by the user.
 *
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The key lookups below depend on this XML; a missing key would give null and a
        // NullPointerException on the cast's first use.
        addPreferencesFromResource(R.xml.preferences);
        
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        
        AppConfiguration appConfig = AppConfiguration.getInstance(getBaseContext());
        
        //
        // Do branding here
        //
        if (appConfig.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM))
        {
        	CheckBoxPreference showRecentStudiesPref = 
        			(CheckBoxPreference) preferenceScreen.findPreference("show_recent_studies");
        	showRecentStudiesPref.setTitle(R.string.preference_show_recent_exams);
        	showRecentStudiesPref.setSummaryOn(R.string.preference_show_recent_exams_on);
        	showRecentStudiesPref.setSummaryOff(R.string.preference_show_recent_exams_off);
        	
        	EditTextPreference recentStudyDaysPref =
        			(EditTextPreference) preferenceScreen.findPreference("recent_study_days");
        	recentStudyDaysPref.setSummary(R.string.preference_recent_exams_days_summary);
        }
        
        if (!appConfig.hasFeature(AppConfiguration.Feature.DEMO_MODE))
        {
        	PreferenceCategory preferenceCategory = 
        			(PreferenceCategory) preferenceScreen.findPreference("category_workflow");
			final CheckBoxPreference preferenceDemoMode = 
					(CheckBoxPreference) preferenceCategory.findPreference("show_demo_mode_servers");
			// removePreference only removes direct children, so the checkbox is removed through
			// its category rather than from the screen.
			preferenceCategory.removePreference(preferenceDemoMode);
        }
        
        //
        // Put the app version number at the bottom of the screen
        //
        String appVersionName = "Unknown";
        try
        {
        	String pkgName = getApplicationContext().getPackageName();			
			PackageInfo pinfo = getPackageManager().getPackageInfo(pkgName, 0);
			// Drops the build suffix from the version name, e.g. "2.1-JOB1" becomes "2.1".
			appVersionName = pinfo.versionName.replaceAll("-JOB1", "");
		} 
        catch (PackageManager.NameNotFoundException e) 
		{
			appVersionName = "Unknown";
		}
        
        // Added after every XML preference, this title-only category shows the version as the last
        // row of the list.
        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setTitle(appVersionName);
		preferenceScreen.addPreference(pc);
    }
    
    @Override
    public void onUserInteraction() 
    {
    	super.onUserInteraction();
    	
    	ResMDApplication app = (ResMDApplication) getApplication();
    	// Keeps the application informed of activity on this screen, since this class does not
    	// extend the session-tracking activities.
    	app.onUserInteraction();
    }
}
