/*
 * Drives the image viewer activity under Robolectric, opened on one series through AppDriver and
 * Viewer, and checks that gestures, menu choices, the drawer, dialogs and timers change the
 * session state kept by the view's framework. Setup waits twice: first for the view to exist and
 * report a JPEG encoding, then for the selected volume to match the series, so each test starts on
 * a loaded series. Most tests act through the touch, choose and select helpers and then poll with
 * await until a state value changes, because the session answers asynchronously. value reads keys
 * under the view's own path, while state reads absolute paths such as /Layout or /CurrentView.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.EnhancedStudy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The viewer opened on a series as the search screen opens it, against the stand-in server's session. */
@RunWith(RobolectricTestRunner.class)
public class ResMDActivityTest {

	/**
	 * Built anew before each test and closed after it; its server field reaches the session's
	 * server, as the stall test shows.
	 */
	private AppDriver app;
	private ResMDActivity activity;
	/**
	 * Set once the first await in start succeeds; value, touch and koIcon read this field, so they
	 * only work after start has finished.
	 */
	private ResMDView view;

	@Before
	public void start() throws Exception {
		app = new AppDriver();
		activity = Viewer.open(app, "doe", "ACC1001", "Axial 5mm");
		// view() is read again on each poll because the activity may not have created its view
		// yet.
		await(() -> view() != null && "image/jpeg".equals(view().getEncodingType()));
		view = view();
		// the series has loaded (its window/level set) before a gesture
		await(() -> "2.25.1001.1.2".equals(value("SelectedVolume")));
	}

	@After
	public void stop() {
		app.close();
	}

	private ResMDView view() {
		return Viewer.view(activity);
	}

	private String value(String name) {
		// Joins the view path and the name with a slash, so value("Zoom") reads "<viewPath>/Zoom"
		// from the framework's state.
		return view.getFramework().getState().getValue(view.getViewPath() + "/" + name);
	}

	/**
	 * Polls the condition through Viewer.await until it holds.
	 */
	private static void await(BooleanSupplier condition) {
		Viewer.await(condition);
	}

	private Menu menu() {
		return Viewer.menu(activity);
	}

	/** Picks entry index of the submenu the menu item's action provider fills. */
	private void choose(int itemId, int index) {
		Menu menu = menu();
		// An empty, untitled submenu is added so that the action provider can fill it the way the
		// action bar does before showing it; index then counts entries in the order
		// onPrepareSubMenu added them.
		SubMenu sub = menu.addSubMenu("");
		menu.findItem(itemId).getActionProvider().onPrepareSubMenu(sub);
		// Fires the chosen entry by its item id, as tapping it would.
		sub.performIdentifierAction(sub.getItem(index).getItemId(), 0);
	}

	private String state(String path) {
		return view.getFramework().getState().getValue(path);
	}

	private void select(int itemId) {
		com.actionbarsherlock.view.MenuItem item = menu().findItem(itemId);
		// Checking visibility first makes a hidden item fail the test instead of running a handler
		// that the user could not reach.
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
	}

	/** The drawer's study rows: accession numbers, the loaded ones marked (none while it has no studies page). */
	private List<String> accessionNumbers() {
		android.widget.ListView studies = Viewer.drawerPage(activity, com.jalnetia.resmd.displayadapter.StudyListDisplayAdapter.class);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; studies != null && i < studies.getAdapter().getCount(); i++) {
			Object row = studies.getAdapter().getItem(i);
			// Rows that are not EnhancedStudy, or that have no study, are skipped.
			if (row instanceof EnhancedStudy && ((EnhancedStudy) row).getStudy() != null) {
				// Example: the opened study gives "ACC1001 loaded", and an unloaded one gives just
				// "ACC2001".
				rows.add(((EnhancedStudy) row).getStudy().getAccessionNumber() + (((EnhancedStudy) row).isLoaded() ? " loaded" : ""));
			}
		}
		return rows;
	}

	private void touch(int action, long t, float... xy) {
		// t is the event time in milliseconds; xy holds one x,y pair per pointer, so a two-finger
		// event passes four numbers.
		Viewer.touch(view, action, t, xy);
	}

	@Test
	public void seriesImageShows() {
		assertEquals("image/jpeg", view.getEncodingType());
		// The opened series has 40 slices in the session.
		assertEquals("40", value("SliceCount"));
	}

	/** A tap, then a drag: the window/level changes. */
	private void windowLevel() {
		// The width before the gestures; the await at the end polls until the session reports a
		// different one.
		String width = value("WindowWidth");
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_UP, 50, 100, 100);
		// The second press comes 100 ms after the tap ends, and the move shifts it by (100, 50)
		// before release.
		touch(MotionEvent.ACTION_DOWN, 150, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 200, 150);
		touch(MotionEvent.ACTION_UP, 250, 200, 150);
		await(() -> !width.equals(value("WindowWidth")));
	}

	@Test
	public void pinchZoomsAndTwoFingersPan() {
		// Pinch: a first finger at (100,100) and a second at (200,200), whose pointer index 1 is
		// shifted into the action bits. Both then move apart to (50,50) and (250,250), which
		// widens their distance from about 141 to about 283 px.
		String zoom = value("Zoom");
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 50, 50, 50, 250, 250);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 50, 50, 250, 250);
		touch(MotionEvent.ACTION_UP, 70, 50, 50);
		// Both values are parsed as doubles, so only a real increase in zoom passes.
		await(() -> Double.parseDouble(value("Zoom")) > Double.parseDouble(zoom));

		// Two fingers 100 px apart move together by 100 px in two steps and keep their gap, so the
		// gesture changes the pan and not the zoom.
		String pan = value("PanX");
		touch(MotionEvent.ACTION_DOWN, 1000, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1010, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 1050, 150, 100, 250, 100);
		touch(MotionEvent.ACTION_MOVE, 1100, 200, 100, 300, 100);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1110, 200, 100, 300, 100);
		touch(MotionEvent.ACTION_UP, 1120, 200, 100);
		await(() -> !pan.equals(value("PanX")));
	}

	@Test
	public void presetGspsAndMetadataReachTheSession() {
		// Indices are positions in each provider's submenu: the third preset sets width 1500, the
		// first GSPS entry turns GSPS display on, and the third metadata entry puts the accession
		// number at /Metadata/#4.
		choose(R.id.item_presets, 2);
		await(() -> "1500".equals(value("WindowWidth")));
		choose(R.id.item_gsps_display, 0);
		await(() -> "1".equals(state("/Single2DView/ShowGspsData")));
		choose(R.id.item_metadata_display, 2);
		await(() -> "ACC1001".equals(state("/Metadata/#4/Value")));
	}

	@Test
	public void visualizationModeAndMipThicknessReachTheSession() {
		// Navigation item 2 switches the current view to MipMprView; the thickness entry at index
		// 5 then sets a slab of 5.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		await(() -> "MipMprView".equals(state("/CurrentView")));
		choose(R.id.item_mipmpr_thickness, 5);
		await(() -> "5".equals(state("/MipMprView/Slab/Thickness")));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
	public void splitLayoutReachesTheSession() {
		// Entry 1 of the layouts submenu, under the extra-large landscape qualifier, selects the
		// 1x2 layout.
		choose(R.id.item_layouts, 1);
		await(() -> "1x2".equals(state("/Layout/CurrentLayoutName")));
	}

	@Test
	public void tapThenDragSetsWindowLevelAndResetRestoresTheView() {
		windowLevel();
		// The slice is still 1 after the drag, so the gesture changed only the window; reset then
		// brings the width back to 4096.
		assertEquals("1", value("Slice"));
		select(R.id.item_reset);
		await(() -> "4096".equals(value("WindowWidth")));
	}

	@Test
	public void cinePlaysAndStops() {
		// The same menu item starts cine here and stops it at the end of the test.
		select(R.id.item_2d_cine);
		android.widget.TextView fps = (android.widget.TextView) activity.findViewById(R.id.frameRateTextView);
		// the window draws as a screen would, so the cine moves on frame by frame
		android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		await(() -> {
			activity.getWindow().getDecorView().draw(screen);
			return fps.getText().length() > 0;
		});
		// Playing cine adds exactly one image list to the session; stopping it must empty
		// /ImageLists again.
		assertEquals(1, view.getFramework().getState().getStateManager().getTree("/ImageLists").getChildren().size());
		// the controls fade out, and a tap brings them back
		View controls = activity.findViewById(R.id.cineControlsLayout);
		await(() -> {
			activity.getWindow().getDecorView().draw(screen);
			return controls.getVisibility() == View.GONE;
		});
		// The tap goes to the first child of the cine layout, not to the image view.
		View cine = ((ViewGroup) activity.findViewById(R.id.cine2DLayout)).getChildAt(0);
		long t = android.os.SystemClock.uptimeMillis();
		Viewer.touch(cine, MotionEvent.ACTION_DOWN, t, 20, 20);
		Viewer.touch(cine, MotionEvent.ACTION_UP, t + 50, 20, 20);
		await(() -> {
			activity.getWindow().getDecorView().draw(screen);
			return controls.getVisibility() == View.VISIBLE;
		});
		select(R.id.item_2d_cine);
		await(() -> view.getFramework().getState().getStateManager().getTree("/ImageLists").getChildren().isEmpty());
	}

	@Test
	public void appStateInspectorShowsTheState() throws Exception {
		// Adding the feature makes the debugging item visible; the finally clears the
		// configuration instance so the feature does not carry over into other tests.
		AppDriver.addFeature(activity, AppConfiguration.Feature.APP_STATE_DEBUGGING);
		try {
			assertTrue(menu().findItem(R.id.item_appstate_debugging).isVisible());
			// the item's showDialog(13) as Android runs it: Robolectric's skips the dialog's onCreate before onPrepareDialog
			android.app.Dialog inspector = activity.onCreateDialog(13);
			inspector.create();
			activity.onPrepareDialog(13, inspector);
			inspector.show();
			android.widget.TextView text = (android.widget.TextView) inspector.findViewById(R.id.textView);
			assertTrue(text.getText().toString().contains("<CurrentView>"));
			((android.widget.EditText) inspector.findViewById(R.id.pathText)).setText("/Layout");
			inspector.findViewById(R.id.showButton).performClick();
			assertTrue(text.getText().toString(), text.getText().toString().contains("<CurrentLayoutName>1x1</CurrentLayoutName>")
					&& !text.getText().toString().contains("<CurrentView>"));
		} finally {
			AppConfiguration.nullInstance();
		}
	}

	@Test
	public void fullScreenHidesTheActionBar() {
		select(R.id.item_full_screen);
		assertTrue(!activity.getSupportActionBar().isShowing());
	}

	@Test
	public void logOutLeavesForTheServerList() {
		// Logging out finishes the viewer with EXIT_CLOSE_ALL, the result code on which the search
		// screen closes too, as ScreensTest checks.
		select(R.id.item_logout);
		assertTrue(activity.isFinishing());
		assertEquals(ResMDActivity.EXIT_CLOSE_ALL, org.robolectric.Shadows.shadowOf(activity).getResultCode());
	}

	@Test
	public void drawerListsTheStudiesAndLoadsAnotherSeries() {
		Viewer.openDrawer(activity);
		// Only the opened study is marked as loaded, and the rows keep the adapter's order, which
		// is not sorted by accession number.
		assertEquals("[ACC1001 loaded, ACC2001, ACC2002, ACC1002, ACC1003]", accessionNumbers().toString());
		Viewer.tapSeries(activity, "Scout");
		await(() -> "2.25.1001.1.1".equals(value("SelectedVolume")));
	}

	/** The visibility of the key-image icon over the view's cell. */
	private int koIcon() {
		// The icon is a sibling of the view in its parent cell; the first KOIconView found is
		// read, and a cell without one fails the test.
		ViewGroup cell = (ViewGroup) view.getParent();
		for (int i = 0; i < cell.getChildCount(); i++) {
			if (cell.getChildAt(i) instanceof KOIconView) {
				return cell.getChildAt(i).getVisibility();
			}
		}
		throw new AssertionError("no key-image icon");
	}

	@Test
	public void dragScrollsSlicesAndKeyImagesShowTheKeyObjectIcon() {
		assertEquals(android.view.View.GONE, koIcon());
		// slices 17 and 18 are the study's key images
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		// A vertical drag of 64 px over 600 ms moves off slice 1; the awaits then expect slice
		// 17's instance and the key-image icon shown.
		touch(MotionEvent.ACTION_MOVE, 600, 100, 164);
		touch(MotionEvent.ACTION_UP, 700, 100, 164);
		await(() -> !"1".equals(value("Slice")));
		await(() -> "2.25.1001.1.2.17".equals(value("SopInstanceUID")));
		await(() -> koIcon() == android.view.View.VISIBLE);
	}

	@Test
	public void qualityPanelSavesItsValues() {
		select(R.id.item_jpeg_quality);
		// The newest dialog is the quality panel that the menu item just opened.
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.SeekBar) dialog.findViewById(R.id.FullQualitySlider)).setProgress(30);
		// Before this click the session holds 90, so the await below passes once the new slider
		// value arrives.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !"90".equals(state("/CalriNor/FullQuality")));
		// The session value and the saved server preference must agree, which shows the panel both
		// sends the value and stores it.
		assertEquals(Integer.parseInt(state("/CalriNor/FullQuality")), com.jalnetia.resmd.model.ServerPreferencesFactory
				.get(activity, ResMDApplication.getCurrentServerConnection().getServer()).getFullQuality());
	}

	@Test
	public void collaborationStaysClosedWhileNotLicensed() {
		assertTrue(!menu().findItem(R.id.item_start_collaboration).isVisible());
		// the session refuses the command all the same
		List<calrinor.client.CommandResponseEventArgs> responses = new java.util.concurrent.CopyOnWriteArrayList<>();
		view.getFramework().getWebClient().queueCommand("StartCollaboration", java.util.Map.<String, Object>of("connectionUrl",
				view.getFramework().getWebClient().getSessionURI().toString()), (sender, args) -> responses.add(args));
		await(() -> !responses.isEmpty());
		// The refusal shows up as an exception on the first response.
		assertTrue(responses.get(0).getException() != null);
	}

	@Test
	public void inactivityWarnsKeepsActiveAndTimesOut() {
		// The main looper is advanced to 20 s before the timeout, when the inactivity warning is
		// expected to show.
		long timeout = ResMDApplication.getCurrentServerConnection().getServer().getSessionTimeoutMilliseconds();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(timeout - 20000, java.util.concurrent.TimeUnit.MILLISECONDS);
		android.app.AlertDialog warning = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.warning_session_inactive),
				org.robolectric.Shadows.shadowOf(warning).getMessage().toString());
		warning.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the warning counts as activity, so after another 30 s the client is still
		// connected.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(30000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(view.getFramework().getWebClient().isConnected());
		// the timeout ends the imaging session and takes the app back to its start
		org.robolectric.shadows.ShadowLooper.idleMainLooper(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
		await(() -> !view.getFramework().getWebClient().isConnected() && AppDriver.started(ResolutionMD.class));
		assertTrue(org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity().getBooleanExtra("didTimeOut", false));
	}

	@Test
	public void relatedStudiesShowInTheDrawer() {
		select(R.id.item_related_studies);
		// the patient's other studies, whatever the search found
		await(() -> "[ACC1001 loaded, ACC1002, ACC1003]".equals(accessionNumbers().toString()));
	}

	@Test
	public void theDrawersSearchFormSearchesWithItsDefaults() {
		// no modality or date touched: any of each
		activity.findViewById(R.id.drawer_searchpopoverbutton).performClick();
		// Gives the form dialog time to appear before it is read.
		Viewer.idle(10);
		android.app.Dialog form = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) form.findViewById(R.id.edit_text_patient_name)).setText("miller");
		form.findViewById(R.id.search_dialog_button).performClick();
		// "miller" matches ACC3001, and the loaded study stays in the list beside it.
		await(() -> "[ACC1001 loaded, ACC3001]".equals(accessionNumbers().toString()));
	}

	@Test
	public void aStalledSessionIsReported() {
		// WebClient starts its stall timer on a heartbeat that comes once it is connected; the
		// stand-in sends one after 2 s without other parts
		Viewer.idle(2500);
		// the session stops sending (no heartbeat either) and keeps its connections
		app.server.state.pauseOutChannels(true);
		await(() -> view.getFramework().getWebClient().isStalled());
		// Three more seconds let the stall toast appear; the further 20 s lead to the viewer
		// finishing with EXIT_SESSION_STALLED.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(String.format(activity.getString(R.string.imaging_connection_stalled), activity.getString(R.string.app_name)),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowLooper.idleMainLooper(20000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
		assertEquals(ResMDActivity.EXIT_SESSION_STALLED, org.robolectric.Shadows.shadowOf(activity).getResultCode());
	}
}
