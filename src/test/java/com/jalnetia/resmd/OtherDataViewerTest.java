/*
 * Opens the viewer on non-image and unusual data and checks what it shows or puts into the imaging
 * session's state. Each test opens a viewer through the Viewer helpers on a fresh AppDriver. It
 * polls with Viewer.await until views or state values settle, because loading runs asynchronously.
 * Some tests first change the setup: the server's plugin protocol, a configuration feature, or the
 * media player's info. They read results as strings from the state tree under the view's path.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalnetia.resmd.base.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The viewer opened from the search screen on a photo and a video of the patient (non-DICOM data), in bench-test mode,
 * on a large volume from a server without image stacks, on a study's All Images and key images, and on a series of two
 * image stacks.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDataViewerTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = new AppDriver();
	}

	@After
	public void stop() {
		app.close();
	}

	/** The value under the view's /ViewList entry. */
	private static String value(ResMDView view, String name) {
		// Builds the path as view path + "/" + name, so "Slice" reads the current slice number.
		// Callers compare it as a string, for example "1".
		return view.getFramework().getState().getValue(view.getViewPath() + "/" + name);
	}

	@Test
	public void aPhotoShows() {
		ResMDActivity activity = Viewer.open(app, "doe", "ACC1001", "Wound photo");
		// Polls until the image view exists and holds a BitmapDrawable, since the photo arrives
		// after the activity opens.
		Viewer.await(() -> activity.findViewById(R.id.imageView1) != null
				&& ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
		// the stand-in's photo is 160 x 120
		assertEquals(160, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aVideoPlays() {
		final List<String> played = new ArrayList<String>();
		// Records each data source the player is handed and reports 5000 ms media with no
		// preparation delay. The assertion below then requires exactly one source.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			played.add(source.toString());
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		ResMDActivity activity = Viewer.open(app, "doe", "ACC1001", "Gait video");
		Viewer.await(() -> activity.findViewById(R.id.surfaceView1) != null
				&& activity.findViewById(R.id.surfaceView1).getVisibility() == View.VISIBLE);
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView1);
		// Robolectric creates no real surface, so the test fires surfaceCreated on every
		// registered callback itself. Anything waiting for the surface then proceeds.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// A hidden progress bar marks the end of loading. Only then are the missing error toast
		// and the single played source checked.
		Viewer.await(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertNotEquals(activity.getString(R.string.error_loading_video), ShadowToast.getTextOfLatestToast());
		assertEquals(1, played.size());
		// the video is asked for with the user's credentials, on one header line
		View client = surface;
		// Walks up the parents until it reaches the ResMDClientView that hosts the surface.
		while (!(client instanceof ResMDClientView)) {
			client = (View) client.getParent();
		}
		// Expected header: "Basic " plus Base64 of "user:password". The basic encoder of
		// java.util.Base64 inserts no line breaks.
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString((AppDriver.USER + ":" + AppDriver.PASSWORD).getBytes()),
				((ResMDClientView) client).setAuthorizationHeader().get("Authorization"));
	}

	@Test
	public void benchTestModeShowsFullQualityInPortraitAndOnlyFineScrolls() throws Exception {
		SearchActivity search = app.launchAndConnect();
		// The feature is added on the search screen. The finally block clears AppConfiguration
		// even when an assertion fails, so the feature cannot leak into later tests.
		AppDriver.addFeature(search, AppConfiguration.Feature.TEST_MODE_AVAILABLE);
		try {
			// A bare ActionBarSherlock MenuBuilder is filled by onCreateOptionsMenu, so item
			// visibility can be checked without a real action bar.
			com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(search);
			search.onCreateOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.item_bench_test_mode).isVisible());
			search.onOptionsItemSelected(menu.findItem(R.id.item_bench_test_mode));
		} finally {
			AppConfiguration.nullInstance();
		}
		// The viewer starts from the intent that the search screen's row tap produces.
		ResMDActivity activity = app.start(Viewer.tap(search, "doe", "ACC1001", "Axial 5mm"));
		Viewer.await(() -> Viewer.view(activity) != null);
		ResMDView view = Viewer.view(activity);
		// Bench mode must be on in the session before the quality value and the locked portrait
		// orientation are checked.
		Viewer.await(() -> "1".equals(view.getFramework().getState().getValue("/BenchTestMode/Enabled")));
		assertEquals("100", view.getFramework().getState().getValue("/CalriNor/FullQuality"));
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		Viewer.await(() -> "1".equals(value(view, "Slice")));
		// a drag does nothing; a tap on the bottom edge moves one slice on
		Viewer.touch(view, android.view.MotionEvent.ACTION_DOWN, 0, 100, 100);
		Viewer.touch(view, android.view.MotionEvent.ACTION_MOVE, 600, 100, 200);
		Viewer.touch(view, android.view.MotionEvent.ACTION_UP, 700, 100, 200);
		// A tap on y = height - 1, the last pixel row, released 50 ms later, moves the slice from
		// 1 to 2. The earlier 100 px drag left it unchanged.
		Viewer.touch(view, android.view.MotionEvent.ACTION_DOWN, 1000, 100, view.getHeight() - 1);
		Viewer.touch(view, android.view.MotionEvent.ACTION_UP, 1050, 100, view.getHeight() - 1);
		Viewer.await(() -> !"1".equals(value(view, "Slice")));
		assertEquals("2", value(view, "Slice"));
	}

	@Test
	public void aLargeVolumeAsksForASubset() {
		// a plugin protocol before 3.0.0 has no image stacks, so a volume deeper than /SubsetSelector/Max (32) asks
		((org.w3c.dom.Element) app.server.state.data.server.getElementsByTagName("plugin").item(0)).setAttribute("protocol", "2.4.0");
		ResMDActivity activity = Viewer.open(app, "doe", "ACC1001", "Axial 5mm");
		// Other dialogs may also appear, so the latest dialog counts only once it contains the
		// subset load button.
		Viewer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.SubsetLoadButton) != null);
		android.app.Dialog selector = ShadowDialog.getLatestDialog();
		// The upper limit starts at 32. The test asks for 5 to 36, which lies past that prefill,
		// and expects Start 5 and End 36 in the view's state.
		assertEquals("32", ((EditText) selector.findViewById(R.id.SubsetUpperLimitText)).getText().toString());
		((EditText) selector.findViewById(R.id.SubsetLowerLimitText)).setText("5");
		((EditText) selector.findViewById(R.id.SubsetUpperLimitText)).setText("36");
		selector.findViewById(R.id.SubsetLoadButton).performClick();
		Viewer.await(() -> Viewer.view(activity) != null && "36".equals(value(Viewer.view(activity), "End")));
		assertEquals("5", value(Viewer.view(activity), "Start"));
	}

	@Test
	public void theAllImagesAndKeyImagesRowsShowTheirImages() {
		ResMDActivity activity = Viewer.open(app, "doe", "ACC1001", "All Images");
		// the study's 2 scout and 40 axial images; its key object references 2
		Viewer.await(() -> Viewer.view(activity) != null && "42".equals(value(Viewer.view(activity), "SliceCount")));
		Viewer.openDrawer(activity);
		// Picking the Key images row reloads the view with the 2 referenced images.
		Viewer.tapSeries(activity, "Key images");
		Viewer.await(() -> "2".equals(value(Viewer.view(activity), "SliceCount")));
	}

	@Test
	public void aSeriesWithTwoImageStacksListsBothAndLoadsTheSecond() {
		ResMDActivity activity = Viewer.open(app, "doe", "ACC1002", "T2 axial");
		// The first of the series' two image stacks loads with 15 slices.
		Viewer.await(() -> Viewer.view(activity) != null && "15".equals(value(Viewer.view(activity), "SliceCount")));
		Viewer.openDrawer(activity);
		Viewer.tapSeries(activity, "T2 axial");
		// Finds the drawer page whose adapter is a VolumeListDisplayAdapter. Each row is built
		// with getView so its volume_name label can be read.
		android.widget.ListView stacks = Viewer.drawerPage(activity, com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter.class);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < stacks.getAdapter().getCount(); i++) {
			labels.add(((android.widget.TextView) stacks.getAdapter().getView(i, null, stacks).findViewById(R.id.volume_name)).getText().toString());
		}
		assertEquals("[T2 axial echo 1, T2 axial echo 2]", labels.toString());
		// Position 1 is the second stack. The session's SelectedImageStack then changes to that
		// stack's id.
		stacks.performItemClick(null, 1, 0);
		Viewer.await(() -> "2.25.1001.2.2.stack2".equals(value(Viewer.view(activity), "SelectedImageStack")));
	}
}
