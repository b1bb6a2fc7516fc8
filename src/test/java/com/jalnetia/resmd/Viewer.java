package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;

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
		SearchActivity search = app.launchAndConnect();
		((EditText) search.findViewById(R.id.edit_text_patient_name)).setText(patientName);
		((RadioGroup) search.findViewById(R.id.time_radio_group)).check(R.id.time_any);
		search.findViewById(R.id.search_dialog_button).performClick();
		ExpandableListView list = (ExpandableListView) search.findViewById(android.R.id.list);
		AppDriver.waitFor("the studies", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int group = 0;
		while (!accessionNumber.equals(((Study) adapter.getGroup(group)).getAccessionNumber())) {
			group++;
		}
		list.expandGroup(group);
		final int expanded = group;
		AppDriver.waitFor("the series", () -> adapter.getChildrenCount(expanded) > 0);
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			Series row = (Series) adapter.getChild(group, i);
			if (description.equals(row instanceof NonDicomData ? ((NonDicomData) row).getName() : row.getSeriesDescription())) {
				adapter.getChildView(group, i, false, null, list).performClick();
			}
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ResMDActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the UI thread until the condition holds (15 s at most). */
	static void await(BooleanSupplier condition) {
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
		view.dispatchTouchEvent(MotionEvent.obtain(0, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
