/*
 * Runs the collaboration flow end to end under Robolectric. The host viewer's start item sends out
 * an invitation, and the test reads the link from the chooser intent that fires. It follows the
 * server's 302 to get the app's own link and launches that link through URLLaunchActivity as a
 * second user. Joining from the name form opens a second ResMDActivity. The test then waits until
 * the host's session tree holds two entries.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnetia.resmd.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With collaboration licensed by the test, the viewer hosts a session that a participant joins through its link. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationTest {
	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = new AppDriver();
		// The license is granted before any viewer opens, so the host's start item can become
		// visible; without it, ResMDActivityTest finds the item hidden.
		app.server.state.license("Collaboration");
	}

	@After
	public void stop() {
		// Each test builds its own driver in start and closes it here, whether the test passes or
		// fails.
		app.close();
	}

	/**
	 * Counts the children of the host's /CalriNor/Collaboration/Sessions tree. The test polls
	 * until this reaches 2.
	 */
	private static int sessions(ResMDActivity activity) {
		return Viewer.view(activity).getFramework().getState().getStateManager().getTree("/CalriNor/Collaboration/Sessions").getChildren().size();
	}

	/** Where the page at url redirects. */
	private static String redirect(String url) throws java.io.IOException {
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// Redirects are not followed, so the 302 status and its Location header stay readable. Any
		// other status fails the assertion.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	@Test
	public void aHostStartsASessionAndAParticipantJoins() throws Exception {
		final ResMDActivity host = Viewer.open(app, "doe", "ACC1001", "Axial 5mm");
		// The item is selected only once it shows, because it appears after the viewer has opened.
		Viewer.await(() -> Viewer.menu(host).findItem(R.id.item_start_collaboration).isVisible());
		host.onOptionsItemSelected(Viewer.menu(host).findItem(R.id.item_start_collaboration));
		// Selecting the item starts a chooser. Its EXTRA_INTENT wraps the send intent that holds
		// the invitation text. Peek waits without consuming the intent, and get then takes it.
		Viewer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent invitation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String text = ((Intent) invitation.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// the invitation's link is the server's launch page, which hands the app its own link to the share
		java.util.regex.Matcher invited = java.util.regex.Pattern.compile("http://\\S+&share_password=").matcher(text);
		// The text doubles as the assertion message, so a failure shows the whole invitation. The
		// match ends at "&share_password=".
		assertTrue(text, invited.find());
		android.net.Uri link = android.net.Uri.parse(redirect(invited.group()));
		// The redirect target is delivered as a VIEW intent aimed explicitly at URLLaunchActivity,
		// the way an opened link would arrive.
		app.start(new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), com.jalnetia.resmd.urllaunch.URLLaunchActivity.class));
		com.jalnetia.resmd.collaboration.UserInfoActivity info = app.next(com.jalnetia.resmd.collaboration.UserInfoActivity.class);
		((android.widget.EditText) info.findViewById(R.id.edit_text_person_name)).setText("Ann Smith");
		((android.widget.EditText) info.findViewById(R.id.edit_text_email_address)).setText("ann@example.org");
		// Joining with the typed name and email starts the participant's own viewer.
		info.findViewById(R.id.button_join).performClick();
		ResMDActivity participant = app.next(ResMDActivity.class);
		// the host's session now lists the participant's
		Viewer.await(() -> sessions(host) == 2);
		// The name typed in the form reaches the participant's intent as the
		// CollaborationPersonName extra, and the viewer must not be finishing.
		Viewer.await(() -> "Ann Smith".equals(participant.getIntent().getStringExtra("CollaborationPersonName")) && !participant.isFinishing());
	}
}
