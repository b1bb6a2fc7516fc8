package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.connection.ConnectionActivity;
import com.jalnetia.resmd.connection.LoginActivity;
import com.jalnetia.resmd.model.Study;

import imageserver.ImageServer;

/**
 * Drives the app as a user does, against the stand-in server on a free loopback port: starts the
 * activities the app starts, hands their results back, and waits for the server's answers.
 */
class AppDriver {
	static final String USER = "doctor";
	static final String PASSWORD = "stand-in-pw";

	static {
		// As on Android, URLConnection.getContent() answers the response stream for every content
		// type (the JDK's image handlers would answer an image producer). Settable once per JVM: a
		// second Robolectric sandbox (another graphics mode) loads this class again and finds it set.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	final ImageServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	AppDriver() throws IOException {
		server = new ImageServer(0).start();
	}

	void close() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
			}
		}
		server.stop();
		ResMDApplication.setCurrentServerConnection(null);
		// The helper is process-wide; the next test gets one on its own database.
		OpenHelperManager.setHelper(null);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.add(controller);
			return (T) controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity the app started last, which must be of the given class. */
	<T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("nothing started, expected " + expected.getSimpleName(), intent != null);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	/** Takes a finished activity through pause, stop and destroy. */
	void finish(Activity activity) {
		controller(activity).pause().stop().destroy();
	}

	/** Hands a finished activity's result to the one that started it. */
	void returnResult(Activity finished, Activity caller) {
		assertTrue(finished + " has not finished", finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Stops the activity, as a full-screen one started over it does. */
	void cover(Activity activity) {
		controller(activity).pause().stop();
	}

	/** Brings a covered caller back with the finished one's result, in Android's order: restart, result, resume. */
	void uncover(Activity finished, Activity caller) {
		controller(caller).restart();
		returnResult(finished, caller);
		controller(caller).resume();
	}

	ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : controllers) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError(activity + " was not started here");
	}

	/** Adds the feature to the loaded configuration, as a build that lists it has; AppConfiguration.nullInstance() reads the shipped one again. */
	@SuppressWarnings("unchecked")
	static void addFeature(Context context, AppConfiguration.Feature feature) throws ReflectiveOperationException {
		Field features = AppConfiguration.class.getDeclaredField("features");
		features.setAccessible(true);
		((EnumSet<AppConfiguration.Feature>) features.get(AppConfiguration.getInstance(context))).add(feature);
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static boolean started(Class<? extends Activity> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(type.getName());
	}

	/** The launcher, after its splash, shows the server list. */
	ServerListActivity launchToServerList() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(launch);
		ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
		return next(ServerListActivity.class);
	}

	/** Adds the stand-in through the server list's menu and dialog. */
	void addServer(ServerListActivity list, String name, boolean asDefault) {
		shadowOf(list).clickMenuItem(R.id.item_add_server);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.server_display_name)).setText(name);
		((EditText) dialog.findViewById(R.id.server_host_name)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.server_port)).setText(String.valueOf(server.port()));
		((CheckBox) dialog.findViewById(R.id.server_set_as_default)).setChecked(asDefault);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills in and sends the login dialog the connection asked for. */
	void logIn(ConnectionActivity connection, String user, String password) {
		waitFor("the login screen", () -> started(LoginActivity.class));
		LoginActivity login = next(LoginActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.usernameField)).setText(user);
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(login, connection);
	}

	/** Taps the list's first server, logs in, and follows the connection to the search. */
	SearchActivity connect(ServerListActivity list) {
		ListView servers = (ListView) list.findViewById(R.id.server_list);
		shadowOf(servers).performItemClick(0);
		ConnectionActivity connection = next(ConnectionActivity.class);
		logIn(connection, USER, PASSWORD);
		return follow(connection, list);
	}

	/** Follows the connection from the caller to the search. */
	SearchActivity follow(ConnectionActivity connection, Activity caller) {
		awaitConnection(connection, caller);
		return next(SearchActivity.class);
	}

	/** Waits for the connection, acknowledging an older server's warning, and hands its result to the caller. */
	void awaitConnection(ConnectionActivity connection, Activity caller) {
		waitFor("the connection", () -> {
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			if (warning.isShowing() && connection.getString(R.string.versioning_older_server_title).equals(shadowOf(warning).getTitle().toString())) {
				warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			return connection.isFinishing();
		});
		returnResult(connection, caller);
	}

	SearchActivity launchAndConnect() {
		ServerListActivity list = launchToServerList();
		addServer(list, "Stand-in", false);
		return connect(list);
	}

	static ExpandableListView results(SearchActivity search) {
		return (ExpandableListView) search.findViewById(android.R.id.list);
	}

	/** Fills in the patient name, any time, and searches. */
	static void search(SearchActivity search, String patientName) {
		((EditText) search.findViewById(R.id.edit_text_patient_name)).setText(patientName);
		((RadioGroup) search.findViewById(R.id.time_radio_group)).check(R.id.time_any);
		search.findViewById(R.id.search_dialog_button).performClick();
	}

	/** Expands the study with this accession number and waits for its rows. */
	static int expand(SearchActivity search, String accessionNumber) {
		ExpandableListView list = results(search);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int group = 0;
		while (!accessionNumber.equals(((Study) adapter.getGroup(group)).getAccessionNumber())) {
			group++;
		}
		list.expandGroup(group);
		final int expanded = group;
		waitFor("the series", () -> adapter.getChildrenCount(expanded) > 0);
		return group;
	}

	/** Taps the first of the study's rows that matches. */
	static void clickChild(SearchActivity search, int group, Predicate<Object> row) {
		ExpandableListView list = results(search);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			if (row.test(adapter.getChild(group, i))) {
				adapter.getChildView(group, i, false, null, list).performClick();
				return;
			}
		}
		throw new AssertionError("no such row");
	}
}
