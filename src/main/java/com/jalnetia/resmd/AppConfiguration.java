package com.jalnetia.resmd;

import android.content.Context;
import android.content.res.Resources;

import com.jalnetia.resmd.base.R;
import com.jalnetia.util.Log;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.JDomDriver;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * Manages application configuration.
 */
public class AppConfiguration {

  /**
   * An enum consisting of optional features that may be set. The presence or absence of these
   * features in the configuration determines whether or not specific behaviors are triggered.
   */
  public enum Feature {
    /**
     * Names here must match the feature elements in the configuration resource; an unknown name
     * fails the parse.
     */
    STUDY_DESCRIPTION_SEARCHABLE, ACCESSION_NUMBER_SEARCHABLE, SHOW_SPLASH_SCREEN,
    SHOW_DISCLAIMER, GROUP_BY_EXAM, ENCAPSULATED_PDF_REPORTS, CENTRICITY_TEXT_REPORTS,
    STRUCTURED_REPORTS, REMOTE_USER_GUIDE, REPLACE_ARCHIVE_WITH_ACCESSION, ACCESSION_IN_METADATA,
    AUTO_FILL_CREDENTIALS, DISABLE_COMPATIBILITY_CHECK, TEST_MODE_AVAILABLE,
    SEARCH_REPOSITORY_SELECTION, SEARCH_DATE_RANGE, CINEMATIC_PLAYBACK, INTENDED_USE_INFO,
    ABOUT_INFO, APP_STATE_DEBUGGING, RESTRICTED_URL_LAUNCH_MODE, DEMO_MODE,
    HELP_SHOWS_ABOUT_BY_DEFAULT, USE_EMPTY_LABEL_FOR_NO_DESCRIPTION
  }

  private static final String TAG = "AppConfiguration";

  /**
   * Cached after the first successful load; nullInstance clears it so the next getInstance reads
   * the resource again.
   */
  private static AppConfiguration instance;

  /**
   * Loads the application's configuration from the resources.
   *
   * @param context the current Application context
   * @return configuration parameters stored in an instance of AppConfiguration
   * @throws AppConfigurationException in the event of parsing problems
   */
  private static AppConfiguration loadConfiguration(Context context)
          throws AppConfigurationException {
    Resources resources = context.getResources();

    // The converter and aliases must be registered before fromXML runs, or the configuration and
    // features elements will not map to these types.
    XStream xstream = new XStream(new JDomDriver());

    InputStream input = resources.openRawResource(R.raw.configuration);

    xstream.registerConverter(new FeaturesConverter(xstream.getMapper()));
    xstream.aliasType("configuration", AppConfiguration.class);
    xstream.aliasType("feature", AppConfiguration.Feature.class);
    xstream.aliasType("features", EnumSet.class);

    // XStream failures are wrapped in the unchecked AppConfigurationException. The stream is
    // closed in every case, and a close failure is only logged.
    try {
      return (AppConfiguration) xstream.fromXML(input);
    } catch (XStreamException e) {
      throw new AppConfigurationException(e);
    } finally {
      try {
        input.close();
      } catch (IOException e) {
        Log.d(TAG, "Failed to close configuration file.", e);
      }
    }

  }

  /**
   * Nulls the instance.
   */
  public static synchronized void nullInstance() {
    instance = null;
  }


  /**
   * Returns the application configuration, loading it on first use.
   *
   * @param context the Application context
   * @return configuration parameters stored in an instance of AppConfiguration
   */
  public static synchronized AppConfiguration getInstance(Context context) {
    // If loading throws, instance stays null and the next call tries again.
    if (instance == null) {
      instance = loadConfiguration(context);
    }
    return instance;
  }

  /**
   * Filled by XStream. If the configuration has no features element this stays null and hasFeature
   * throws.
   */
  private EnumSet<Feature> features;
  private String username;
  private String password;
  private String legacyDevelopmentVersion;
  private String pluginName;
  private String userGuideUrlTemplate;
  private String defaultSharePassword;
  private String urlPathName;
  private String shareUrlName;
  private String demoModeURL;
  private boolean showingThumbnailsByDefault;

  private AppConfiguration() {
    // Instances are created by XStream when loading the configuration.
  }

  /**
   * Returns true if this configuration has the specified feature.
   *
   * @param feature the feature to check for
   * @return true if features contains the specified feature
   */
  public boolean hasFeature(Feature feature) {
    return features.contains(feature);
  }

  /**
   * Returns the username for the default connection
   *
   * @return the username
   */
  public String getUsername() {
    return username;
  }

  /**
   * Returns the password for the default connection
   *
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Returns a development version string for legacy servers that don't support getting the
   * development version from the protocol.
   *
   * @return a development version string
   */
  public String getLegacyDevelopmentVersion() {
    return legacyDevelopmentVersion;
  }

  /**
   * Returns the name to use for the plugin on the server.
   *
   * @return the plugin name
   */
  public String getPluginName() {
    return pluginName;
  }

  /**
   * Returns a template for the remote user guide URL.
   *
   * @return a string template for building the URL
   */
  public String getUserGuideUrlTemplate() {
    return userGuideUrlTemplate;
  }

  /**
   * Gets the default share password
   *
   * @return the default share password
   */
  public String getDefaultSharePassword() {
    return defaultSharePassword;
  }

  /**
   * Gets the url file name
   *
   * @return the url file name
   */
  public String getShareUrlName() {
    return shareUrlName;
  }

  /**
   * Gets the share URL path name
   *
   * @return the share URL path name
   */
  public String getUrlPathName() {
    return urlPathName;
  }

  /**
   * Gets the demo mode URL
   *
   * @return the demo mode URL
   */
  public String getDemoModeURL() {
    return demoModeURL;
  }

  /**
   * Gets whether to show thumbnails by default
   *
   * @return whether to show thumbnails by default
   */
  public boolean isShowingThumbnailsByDefault() {
    return showingThumbnailsByDefault;
  }

  /**
   * Deserializes the features from a list of strings into a set of Feature enum objects.
   */
  private static class FeaturesConverter extends AbstractCollectionConverter {

    public FeaturesConverter(Mapper mapper) {
      super(mapper);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
      // Matches only EnumSet exactly, which the features alias resolves to.
      return type.equals(EnumSet.class);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
      // Configuration is only ever read, never written back.
      throw new UnsupportedOperationException();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      // using noneOf -> we won't add initial elements by default
      EnumSet<AppConfiguration.Feature> features = EnumSet.noneOf(AppConfiguration.Feature.class);

      // Each child element becomes one Feature; duplicate entries collapse because this is a set.
      while (reader.hasMoreChildren()) {
        reader.moveDown();

        AppConfiguration.Feature feature =
                (AppConfiguration.Feature) readItem(reader, context, null);
        features.add(feature);

        reader.moveUp();
      }
      return features;
    }
  }

}
