/*
 * Describes one image server the app connects to. Its display name, host, port, SSL choice,
 * default flag and creation date are stored in a database table through ORMLite, while demo
 * credentials, version data and configuration objects live only in memory. URLs are built from
 * scheme, host and port. Several getters fall back to defaults when no study browser or licensing
 * configuration has been set. A Parcel carries only the id, name, host, port, three flags, demo
 * credentials and creation date, in a fixed order shared by writeToParcel and the Parcel
 * constructor.
 */
package com.jalnetia.resmd.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnetia.util.Log;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable
public class Server implements Parcelable {

    /**
     * ORMLite assigns the id when the row is created; until then it stays 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String displayName;
    @DatabaseField
    private String hostName;
    @DatabaseField
    private int port;
    @DatabaseField
    private boolean useSSL;
    @DatabaseField
    private Date creationDate;

    /**
     * Not annotated, so the demo fields aren't saved in the table; only the Parcel carries them.
     */
    private boolean demoServer;
    private String demoUsername;
    private String demoPassword;

    /**
     * Shared with the annotation below so queries can name the default-server column without
     * repeating the string.
     */
    public static final String COLUMN_DEFAULT_SERVER = "defaultServer";
    @DatabaseField(columnName = COLUMN_DEFAULT_SERVER)
    private boolean defaultServer;

    /**
     * Cache filled by the first getBaseURIString call.
     */
    private String baseURIString;
    /**
     * Not parceled, so a Server rebuilt from a Parcel has this default again.
     */
    private String appName = "imageviewer";
    private String legacySoftwareVersion;

    private String protocol;
    private String releaseVersion;
    private StudyBrowserConfiguration studyBrowserConfiguration;
    private LicensedFeaturesConfiguration licensedFeaturesConfiguration;

    public Server() {
    }

    public Server(Parcel inputParcel) {
        this.id = inputParcel.readInt();
        this.displayName = inputParcel.readString();
        this.hostName = inputParcel.readString();
        this.port = inputParcel.readInt();
        // The booleans were written as "true" or "false" strings; Boolean.parseBoolean turns null
        // or any other text into false.
        this.useSSL = Boolean.parseBoolean(inputParcel.readString());
        this.defaultServer = Boolean.parseBoolean(inputParcel.readString());
        this.demoServer = Boolean.parseBoolean(inputParcel.readString());
        this.demoUsername = inputParcel.readString();
        this.demoPassword = inputParcel.readString(); 

        // The default pattern and locale match the formatter in writeToParcel; a parse failure is
        // logged and leaves creationDate null.
        SimpleDateFormat sdf = new SimpleDateFormat();
        try { 
            this.creationDate = sdf.parse(inputParcel.readString());
        } catch (ParseException pe) {
              Log.e("Server", "An unexpected error occurred; there was an exception thrown while trying to parse the created date from a server parcel");
        }
    }

    public Server(String displayName, String hostName, int port, boolean useSSL, boolean setAsDefault) {

        // Stamped with the current time; the id stays unset until the row is saved.
        this.creationDate = new Date();
        this.displayName = displayName;
        this.hostName = hostName;
        this.port = port;
        this.useSSL = useSSL;
        this.defaultServer = setAsDefault;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Accepts 0 to 65535 inclusive; a negative port such as -1 counts as absent and is left out of
     * URLs.
     */
    private boolean isPortValid (int port) {
        return (port >= 0 && port <= 65535);
    }

    /**
     * Returns the base URI string (scheme, host and, if valid, port) of this server
     *
     * @return base URI string
     */
    public String getBaseURIString() {
        if (this.baseURIString == null) {
            if (isPortValid(this.port)) {
                this.baseURIString = String.format("%s://%s:%d", useSSL ? "https" : "http", this.hostName, this.port);
            } else {
                this.baseURIString = String.format("%s://%s", useSSL ? "https" : "http", this.hostName);
            }
        }
        return this.baseURIString;
    }

    public Uri.Builder getUriBuilder() {
        String scheme = useSSL ? "https" : "http";
        // Built fresh on each call, unlike getBaseURIString; encodedAuthority takes host and port
        // as given, without escaping.
        String authority = this.hostName + (isPortValid(this.port) ? ":"+this.port : "");
        Uri.Builder b = new Uri.Builder().scheme(scheme).encodedAuthority(authority);
        return b;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(boolean defaultServer) {
        this.defaultServer = defaultServer;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLegacySoftwareVersion(String softwareVersion) {
        this.legacySoftwareVersion = softwareVersion;
    }

    public String getLegacySoftwareVersion() {
        return legacySoftwareVersion;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public SearchCriteriaDefaults getSearchCriteriaDefaults() {
        // With no configuration, each call returns a new default instance, so changes made to it
        // aren't kept.
        if (this.studyBrowserConfiguration != null) {
            return this.studyBrowserConfiguration.getSearchCriteriaDefaults();
        } else {
            // return defaults instance
            return new SearchCriteriaDefaults();
        }
    }

    /**
     * Null means no configuration has been set, so callers must check for it.
     */
    public Modalities getSupportedModalities() {
        if (this.studyBrowserConfiguration != null) {
            return this.studyBrowserConfiguration.getSupportedModalities();
        } else {
            return null;
        }
    }

    public long getSessionTimeoutMilliseconds() {

        // Falls back to the default when either the configuration or its inactivity timers are
        // absent.
        if (this.studyBrowserConfiguration != null && this.studyBrowserConfiguration.getInactivityTimers() != null) {
            // The logout timer is in minutes: 15 gives 15 × 60 × 1000 = 900000 ms, and the long
            // literals keep the product in long range.
            return this.studyBrowserConfiguration.getInactivityTimers().getLogoutTimer() * 60L * 1000L;
        } else {
            // default is 10 minutes
            return 600000L;
        }
    }

    public void setStudyBrowserConfiguration(StudyBrowserConfiguration configuration) {
        this.studyBrowserConfiguration = configuration;
    }

    public boolean isRestrictedLaunchMode() {
        // Without a configuration or URL launch settings, launch mode counts as unrestricted.
        if (this.studyBrowserConfiguration != null && this.studyBrowserConfiguration.getUrlLaunchConfiguration() != null) {
            return this.studyBrowserConfiguration.getUrlLaunchConfiguration().isRestrictedLaunchMode();
        } else {
            return false;
        }
    }

    public LicensedFeaturesConfiguration getLicensedFeaturesConfiguration() {
        return licensedFeaturesConfiguration;
    }

    public void setLicensedFeaturesConfiguration(LicensedFeaturesConfiguration c) {
        licensedFeaturesConfiguration = c;
    }

    public boolean getCollaborationAllowed () {
        // Collaboration stays off unless a licensing configuration allows it.
        if (licensedFeaturesConfiguration !=null) {
            return licensedFeaturesConfiguration.isCollaborationAllowed();
        } else {
            return false;
        }
    }

    public String getDemoUsername() {
        return demoUsername;
    }

    public void setDemoUsername(String demoUsername) {
        this.demoUsername = demoUsername;
    }

    public String getDemoPassword() {
        return demoPassword;
    }

    public void setDemoPassword(String demoPassword) {
        this.demoPassword = demoPassword;
    } 

    public boolean isDemoServer() {
        return this.demoServer;
    }

    public void setDemoServer(boolean demo) {
        this.demoServer = demo;
    }  

    @Override
    public int describeContents() {
        return 0;
    }   

    @Override
    public void writeToParcel(Parcel outputParcel, int flags) {
        // Write order must match the Parcel constructor field by field; flags go as "true" or
        // "false" strings and the date as text.
        outputParcel.writeInt(this.getId());
        outputParcel.writeString(this.getDisplayName());
        outputParcel.writeString(this.getHostName());
        outputParcel.writeInt(this.getPort());        
        outputParcel.writeString(""+this.isUseSSL());
        outputParcel.writeString(""+this.isDefaultServer());
        outputParcel.writeString(""+this.isDemoServer());
        outputParcel.writeString(this.getDemoUsername());
        outputParcel.writeString(this.getDemoPassword());

        // Uses the same default pattern that the Parcel constructor parses back.
        SimpleDateFormat sdf = new SimpleDateFormat();
        outputParcel.writeString(sdf.format(this.getCreationDate()));
    }

    /**
     * Android calls this to rebuild a Server through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }
        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
