/*
 * Reaches the viewer as a user does, by searching, expanding a study and tapping a row, then
 * starts ResMDActivity from the intent the search screen fired. The other helpers read the started
 * viewer and pump the main looper through await and idle. open or tap comes first, and openDrawer
 * comes before drawerPage or tapSeries.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Series;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the viewer opened from the search screen's results, as a user opens it.
 */
final class Viewer {

	private Viewer() {
	}

	/** Searches for the patient, expands the study and taps the row whose description is given. */
	static ResMDActivity open(AppDriver app, String patientName, String accessionNumber, String description) {
		return app.start(tap(app, patientName, accessionNumber, description));
	}

	/** The intent with which the search screen opens the viewer on that row. */
	static Intent tap(AppDriver app, String patientName, String accessionNumber, String description) {
		return tap(app.launchAndConnect(), patientName, accessionNumber, description);
	}

	/** The same on a search screen already open. */
	static Intent tap(SearchActivity search, String patientName, String accessionNumber, String description) {
		AppDriver.search(search, patientName);
		// The search answers asynchronously, and expanding before a group exists would find no
		// study.
		AppDriver.waitFor("the studies", () -> AppDriver.results(search).getExpandableListAdapter().getGroupCount() > 0);
		AppDriver.clickChild(search, AppDriver.expand(search, accessionNumber),
				row -> description.equals(row instanceof NonDicomData ? ((NonDicomData) row).getName() : ((Series) row).getSeriesDescription()));
		// Robolectric records started activities instead of running them. The viewer must be the
		// next one recorded, so an earlier start left unconsumed fails the assertion.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ResMDActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The view in the layout's first cell, once there is one. */
	static ResMDView view(ResMDActivity activity) {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.LayoutView);
		// The first cell's first child is taken as the ResMDView; any other arrangement throws
		// ClassCastException.
		return layout == null || layout.getChildCount() == 0 ? null : (ResMDView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
	}

	/** The options menu as the action bar prepares it. */
	static Menu menu(ResMDActivity activity) {
		// The menu is created and then prepared, the order the action bar uses, so items the
		// viewer hides or disables in onPrepareOptionsMenu come out that way.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Opens the drawer (the action bar's home button) on its series page, once the viewer offers it, and lays it out. */
	static void openDrawer(ResMDActivity activity) {
		Menu menu = new MenuBuilder(activity);
		// The home item is selected afresh on every poll, because the first taps may come before
		// the viewer offers the drawer. The wait ends once a series page exists.
		await(() -> {
			activity.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, ""));
			return drawerPage(activity, SeriesListDisplayAdapter.class) != null;
		});
		await(() -> !activity.findViewById(R.id.drawer_viewpager).isLayoutRequested());
	}

	/** The drawer page whose list's adapter is of this type. */
	static ListView drawerPage(ResMDActivity activity, Class<?> adapterType) {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.drawer_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof ListView && adapterType.isInstance(((ListView) pager.getChildAt(i)).getAdapter())) {
				return (ListView) pager.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the row of the drawer's series page with this description. */
	static void tapSeries(ResMDActivity activity, String description) {
		ListView series = drawerPage(activity, SeriesListDisplayAdapter.class);
		for (int i = 0; i < series.getAdapter().getCount(); i++) {
			if (description.equals(((Series) series.getAdapter().getItem(i)).getSeriesDescription())) {
				series.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no series " + description);
	}

	/** Runs the UI thread until the condition holds (15 s at most). */
	static void await(BooleanSupplier condition) {
		// 1500 rounds of 10 ms make the 15 s limit. The closing assertTrue turns a timeout into a
		// failure instead of a silent return.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the UI thread for about ms milliseconds of both real and looper time. */
	static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The real sleep lets other threads progress. idleFor then moves the looper clock on by
		// the same amount and runs whatever fell due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** A touch event at time t (ms) with one (x, y) pair per finger. */
	static void touch(View view, int action, long t, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// xy holds x0, y0, x1, y1 and so on, so an odd last value is dropped. Pointer ids run 0,
		// 1, and so on, and downTime is 0, so the events of one gesture need rising t values.
		view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
