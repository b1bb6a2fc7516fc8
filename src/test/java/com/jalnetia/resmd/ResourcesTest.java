/*
 * Checks under Robolectric that the app's resources hold what its code expects, driven by the two
 * string tables below. Each LAYOUTS row is inflated, attached to a freshly built parent when one
 * is named, and every listed id is looked up and its class checked; list rows must also hold
 * nothing focusable. Each MENUS row is inflated into a new MenuBuilder, which must hold exactly
 * the listed items, and each named action provider is checked by class name. The last two tests
 * read the defaults from the preferences XML and resolve the launcher and browsable VIEW intents
 * through the package manager. The helpers id and viewClass turn the table's strings into ids and
 * classes by reflection.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;

/**
 * Every layout and menu the code uses holds the views and items it looks up, of the classes it
 * casts them to, the preferences carry the keys and defaults the code reads, and the manifest
 * starts the launcher and the URL launch.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** layout, parent it is inflated into ("-" = none; merge layouts need one), then "id Class" ("@root" = the root view). */
	private static final String[][] LAYOUTS = {
		{"main", "-"},
		{"resmd_layout", "-", "resmdLayout RelativeLayout", "LayoutView com.jalnetia.resmd.ResMDLayoutView",
			"Cine2DView com.jalnetia.resmd.cine.Cinematic2DDisplay", "TaskProgressGroup RelativeLayout", "ProgressBar ProgressBar",
			"ProgressText TextView", "AcetateInteractionButton ToggleButton", "security_status ToggleButton", "NoImageShared TextView"},
		{"list_drawer", "-", "drawer_searchbutton Button", "drawer_searchpopoverbutton ImageButton",
			"drawer_search_sort_radio_group RadioGroup", "drawer_search_sort_patient_name RadioButton",
			"drawer_search_sort_patient_id RadioButton", "drawer_search_sort_modality RadioButton", "drawer_search_sort_date RadioButton",
			"drawer_viewpager android.support.v4.view.ViewPager", "drawer_viewpager_tabstrip android.support.v4.view.PagerTabStrip"},
		{"subset_selector", "-", "SubsetMessage TextView", "SubsetLowerLimitText EditText", "SubsetUpperLimitText EditText", "SubsetLoadButton Button"},
		{"quality_panel", "-", "@root com.jalnetia.resmd.QualityPanel", "InteractiveQualitySlider SeekBar", "FullQualitySlider SeekBar",
			"InteractiveQualityValue TextView", "FullQualityValue TextView"},
		{"collaboration_list", "-", "InvitationButton Button", "EndCollaborationButton Button", "ButtonRelativeLayout ViewGroup", "ParticipantListView ListView"},
		{"collaboration_host_list_row", "-", "ParticipantName TextView", "ParticipantEmail TextView", "CanInteractButton ToggleButton",
			"CursorVisibleButton ToggleButton", "ColorIndicator View"},
		{"collaboration_participant_list_row", "-", "ParticipantName TextView", "CanInteractButton ToggleButton",
			"CursorVisibleButton ToggleButton", "ColorIndicator View"},
		{"debug_app_state_dialog", "-", "pathText EditText", "searchText EditText", "textView TextView", "showButton Button",
			"searchButton Button", "shareButton Button"},
		{"help_activity", "-", "help_view_flipper ViewFlipper", "help_instructions_image ImageView", "help_ifu_layout View", "textView2 TextView",
			"help_lighttest_pager android.support.v4.view.ViewPager", "help_about_layout WebView"},
		{"lighttest_intro", "-", "lighttest_intro_perform Button", "lighttest_intro_close Button"},
		{"lighttest_tg18ct", "-", "lighttest_tg18ct_view com.jalnetia.resmd.lighttest.TG18ImageView",
			"lighttest_tg18ct_button_left Button", "lighttest_tg18ct_button_right Button"},
		{"lighttest_tg18mp", "-", "lighttest_tg18mp_view com.jalnetia.resmd.lighttest.TG18ImageView",
			"lighttest_tg18mp_button_left Button", "lighttest_tg18mp_button_right Button"},
		{"cine2d_layout", "RelativeLayout", "cine2DLayout RelativeLayout", "cineControlsLayout RelativeLayout",
			"cinematicControl com.jalnetia.resmd.cine.CinematicControl", "frameRateSeekBar SeekBar", "frameRateTextLayout RelativeLayout",
			"frameRateTextView TextView"},
		{"cinematiccontrol", "LinearLayout", "reverse_button com.jalnetia.resmd.cine.CinematicButton",
			"pause_button com.jalnetia.resmd.cine.CinematicButton", "play_button com.jalnetia.resmd.cine.CinematicButton", "cinematic_slider SeekBar"},
		{"client_view", "-", "@root FrameLayout", "imageView1 ImageView", "surfaceView1 SurfaceView", "mediaControllerAnchorPoint View",
			"progressBar1 ProgressBar"},
		// drawer_study_list_row is this layout too
		{"study_list_row", "-", "patient_name TextView", "patient_id TextView", "label_patient_birthdate TextView",
			"patient_birthdate TextView", "label_patient_sex TextView", "patient_sex TextView", "study_date TextView", "study_time TextView",
			"study_description TextView", "study_archive TextView", "rowicon ImageView"},
		{"series_list_row", "-", "series_date_time TextView", "institution_name TextView", "series_description TextView",
			"series_instance_count TextView", "series_modalities TextView", "rowicon ImageView", "koicon ImageView"},
		{"drawer_series_list_row", "-", "series_date_time TextView", "institution_name TextView", "series_description TextView",
			"series_instance_count TextView", "series_modality TextView", "rowicon ImageView", "koicon ImageView", "volumeicon ImageView",
			"series_split_view_image_btns RelativeLayout", "series_split_left_top_image_btn ImageButton",
			"series_split_right_bottom_image_btn ImageButton"},
		{"drawer_volume_list_row", "-", "volume_detail LinearLayout", "volume_name TextView", "volume_depth TextView", "rowicon ImageView",
			"volume_split_view_image_btns RelativeLayout", "volume_split_left_top_image_btn ImageButton",
			"volume_split_right_bottom_image_btn ImageButton"},
		{"sectional_list_header", "-", "@root TextView"},
		{"search_fields_panel", "-", "edit_text_patient_name EditText", "edit_text_patient_id EditText", "edit_text_study_description EditText",
			"edit_text_accession_number EditText", "modality_radio_group RadioGroup", "modality_any com.jalnetia.widget.SegmentedRadioButton",
			"modality_config_button Button", "time_radio_group RadioGroup", "time_any com.jalnetia.widget.SegmentedRadioButton",
			"time_1d com.jalnetia.widget.SegmentedRadioButton", "time_3d com.jalnetia.widget.SegmentedRadioButton",
			"time_1w com.jalnetia.widget.SegmentedRadioButton", "time_1m com.jalnetia.widget.SegmentedRadioButton",
			"time_6m com.jalnetia.widget.SegmentedRadioButton", "date_range_view ViewSwitcher", "dateRangeHeader ViewSwitcher",
			"date_search_config_button View", "startDate TextView", "endDate TextView", "repository_list_layout View",
			"repository_summary TextView", "repository_list_config_button Button", "search_dialog_button Button"},
		{"repository_list", "-", "repository_list ListView"},
		{"text_report", "-", "text_report_content TextView"},
		{"collaboration_user_info", "-", "edit_text_person_name EditText", "edit_text_email_address EditText", "button_join Button"},
		{"login_activity", "-"},
		{"login", "-", "usernameField EditText", "passwordField EditText"},
		{"alert_activity", "-", "AlertMessageTxt TextView", "AlertAcceptanceBtn Button"},
		{"sherlock_spinner_item", "-", "android:text1 TextView"},
		{"sherlock_spinner_dropdown_item", "-", "android:text1 TextView"},
	};

	/** menu, then item ids, "id=ActionProvider" where the code casts the item's provider. */
	private static final String[][] MENUS = {
		{"help_menu", "item_instructions", "item_userguide", "item_ifu", "item_about", "item_lighttest"},
		{"imageviewer_2d_menu", "item_2d_cine"},
		{"imageviewer_3d_menu"},
		{"imageviewer_mipmpr_menu", "item_mipmpr_thickness=MipThicknessActionProvider"},
		{"imageviewer_menu", "item_presets=PresetsActionProvider", "item_reset", "item_gsps_display=GspsDisplayActionProvider",
			"item_metadata_display=MetadataDisplayActionProvider", "item_layouts=LayoutsActionProvider", "item_appstate_debugging",
			"item_related_studies", "item_start_collaboration", "item_collaboration_session", "item_jpeg_quality", "item_help",
			"item_logout", "item_full_screen"},
	};

	/**
	 * Every inflation and package lookup goes through this one wrapper, so theme attributes in
	 * layouts and menus resolve against R.style.Theme_ResMD rather than the application's own
	 * theme.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ResMD);

	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
		// Taken from the themed context, so inflated views get the ResMD theme.
		LayoutInflater inflater = LayoutInflater.from(context);
		for (String[] row : LAYOUTS) {
			// The id is read from the generated R.layout class by name, so a table name with no
			// matching resource fails with NoSuchFieldException rather than an assertion.
			int layout = R.layout.class.getField(row[0]).getInt(null);
			// With "-" the layout is inflated detached and root is its own top view; otherwise a
			// parent of the named class is built through its one-argument Context constructor and
			// the layout is attached to it, which a merge layout needs, and inflate then returns
			// that parent. For example cine2d_layout goes into a new RelativeLayout and its ids
			// are searched below it.
			View root = row[1].equals("-") ? inflater.inflate(layout, null)
					: inflater.inflate(layout, (ViewGroup) viewClass(row[1]).getConstructor(Context.class).newInstance(context), true);
			// Entries start at index 2, after the layout name and the parent.
			for (int i = 2; i < row.length; i++) {
				// Splits on one space into id and class, so neither part may contain a space.
				String[] idClass = row[i].split(" ");
				// "@root" checks the inflated root itself, for layouts whose top view has no id to
				// search for; any other id is searched through the whole tree, root included.
				View view = idClass[0].equals("@root") ? root : root.findViewById(id(idClass[0]));
				assertNotNull(row[0] + ": " + idClass[0], view);
				// isInstance lets a subclass pass, so "Button" also accepts a ToggleButton, and
				// the message names the class actually found.
				assertTrue(row[0] + ": " + idClass[0] + " is " + view.getClass().getName(), viewClass(idClass[1]).isInstance(view));
			}
			// a focusable child (an ImageButton always is) would keep the list from getting the row's clicks
			assertFalse(row[0] + " takes the focus", row[0].endsWith("_row") && root.hasFocusable());
		}
	}

	@Test
	public void menusHoldTheItemsAndProvidersTheCodeUses() throws Exception {
		// Each row is a menu name followed by its item entries.
		for (String[] row : MENUS) {
			// A fresh MenuBuilder per row, so items of one menu never count toward the next.
			MenuBuilder menu = new MenuBuilder(context);
			// The menu id is read from R.menu by reflection, as layout ids are.
			new MenuInflater(context).inflate(R.menu.class.getField(row[0]).getInt(null), menu);
			// The count must equal the listed entries exactly, so an item added to or dropped from
			// the XML fails here; imageviewer_3d_menu, with no entries, must be empty.
			assertEquals(row[0], row.length - 1, menu.size());
			for (int i = 1; i < row.length; i++) {
				// An entry without "=" splits into one part and gets no provider check;
				// "item_presets=PresetsActionProvider" splits into the id and the simple class
				// name.
				String[] itemProvider = row[i].split("=");
				MenuItem item = menu.findItem(id(itemProvider[0]));
				assertNotNull(row[0] + ": " + itemProvider[0], item);
				// The simple name is prefixed with the actionprovider package, giving for example
				// com.jalnetia.resmd.actionprovider.PresetsActionProvider.
				String provider = itemProvider.length > 1 ? "com.jalnetia.resmd.actionprovider." + itemProvider[1] : null;
				if (provider != null) {
					// Compared by exact class name, so unlike the layout check a subclass of the
					// expected provider fails.
					assertEquals(row[0] + ": " + itemProvider[0], provider, item.getActionProvider().getClass().getName());
				}
			}
		}
	}

	@Test
	public void preferencesHoldTheKeysAndDefaultsTheCodeReads() {
		// readAgain true applies the XML's defaults even if they were applied before; keys already
		// holding a value keep it, and a fresh Robolectric run starts with none.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// getAll returns the stored typed values, so this needs a Boolean true; a default stored
		// as the string "true" would fail.
		assertEquals(true, preferences.getAll().get("show_thumbnails"));
		assertEquals(false, preferences.getAll().get("preference_shake_to_reset"));
		assertEquals(false, preferences.getAll().get("preference_volume_slice_scroll"));
		// The day count is stored as a string, and it must be the decimal text of
		// ResMDConstants.DEFAULT_RECENT_STUDIES.
		assertEquals(String.valueOf(ResMDConstants.DEFAULT_RECENT_STUDIES), preferences.getAll().get("recent_study_days"));
		// These keys only have to be present; their default values are not checked.
		assertTrue(preferences.getAll().keySet().containsAll(Arrays.asList("show_recent_studies", "prompt_for_server", "show_demo_mode_servers")));
	}

	@Test
	public void manifestLaunchesResolutionMDAndTakesBothLaunchSchemes() {
		PackageManager packageManager = context.getPackageManager();
		// The launch intent is the manifest's MAIN and LAUNCHER activity, and only its class name
		// is compared.
		Intent launch = packageManager.getLaunchIntentForPackage(context.getPackageName());
		assertEquals("com.jalnetia.resmd.ResolutionMD", launch.getComponent().getClassName());
		// One link for each scheme, each with its own port and path; both must reach the same
		// activity.
		for (String url : new String[] {"resmd://localhost:8080/studylist?PatientID=1", "resmds://localhost:8443/imageviewer?AccessionNumber=1"}) {
			// The BROWSABLE category is added, so the matching intent filter has to declare it as
			// well as the scheme.
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
			assertEquals(url, "com.jalnetia.resmd.urllaunch.URLLaunchActivity", packageManager.resolveActivity(view, 0).activityInfo.name);
		}
	}

	/**
	 * A name prefixed "android:" has those eight characters cut off and is read from android.R.id,
	 * so "android:text1" becomes android.R.id.text1; any other name is read from the app's R.id,
	 * and an unknown name throws NoSuchFieldException.
	 */
	private static int id(String name) throws Exception {
		return name.startsWith("android:") ? android.R.id.class.getField(name.substring(8)).getInt(null)
				: R.id.class.getField(name).getInt(null);
	}

	/**
	 * A name with a dot is taken as a full class name; a bare name is tried in android.widget,
	 * android.view and android.webkit in that order and the first that loads wins, so
	 * "RelativeLayout" gives android.widget.RelativeLayout, "View" android.view.View and "WebView"
	 * android.webkit.WebView.
	 */
	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		if (name.contains(".")) {
			return Class.forName(name);
		}
		for (String pkg : new String[] {"android.widget.", "android.view.", "android.webkit."}) {
			if (loads(pkg + name)) {
				return Class.forName(pkg + name);
			}
		}
		// No package held the bare name, so the test fails with this exception.
		throw new ClassNotFoundException(name);
	}

	/**
	 * Probes for a class, turning ClassNotFoundException into false so viewClass can try the next
	 * package.
	 */
	private static boolean loads(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
