/*
 * Runs the session client against a local ImageServer started fresh for each test. The tests check
 * frame delivery, queued commands, state diffs, session storage sync and joining through a share
 * URL. Every Framework is made through framework(), so stop can disconnect and dispose all of
 * them. connect and join wait until the client's state is initialized. await runs the main looper
 * between checks, so results posted to the UI thread are delivered while the test waits.
 */
package calrinor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.auth.AuthenticationException;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.os.Looper;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.android.client.ui.View;
import imageserver.ImageServer;

/** The session client against the stand-in image server's application session, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSessionTest {
	private ImageServer server;
	private final List<Framework> frameworks = new ArrayList<Framework>();

	@Before
	public void start() throws Exception {
		server = new ImageServer(0).start();
	}

	@After
	public void stop() throws Exception {
		for (Framework framework : frameworks) {
			// Clients disconnect and are disposed before server.stop, so they close while the
			// server is still up.
			framework.getWebClient().disconnect();
			framework.dispose();
		}
		server.stop();
	}

	@Test
	public void viewReceivesAFrameOfItsSize() throws Exception {
		Framework framework = framework();
		final View view = new View(RuntimeEnvironment.getApplication(), framework);
		view.layout(0, 0, 400, 300);
		view.setViewName("/Single2DView/SlicePane");
		connect(framework);
		// The test waits on the encoding type as its sign that a frame has arrived.
		await(() -> "image/jpeg".equals(view.getEncodingType()));

		// The view's far corner maps to (400,300) in source terms, so the frame matched the
		// 400x300 view; the 0.5 tolerance allows for rounding.
		CalriNorPoint corner = view.localToSource(new CalriNorPoint(400, 300));
		assertEquals(400, corner.getX(), 0.5);
		assertEquals(300, corner.getY(), 0.5);
	}

	@Test
	public void queuedCommandGetsItsResponse() throws Exception {
		Framework framework = connect(framework());
		// Synchronized in case the callback adds from a thread other than the test's.
		final List<CommandResponseEventArgs> responses = Collections.synchronizedList(new ArrayList<CommandResponseEventArgs>());
		framework.getWebClient().queueCommand("KeepActive", (sender, args) -> responses.add(args));
		await(() -> responses.size() == 1);
		// A null exception means the command succeeded.
		assertNull(responses.get(0).getException());
	}

	@Test
	public void stateChangesTravelAsDiffsBothWays() throws Exception {
		final Framework framework = connect(framework());
		final String view = viewPath(framework, "/Single2DView/SlicePane");
		// The initial window width, read from the view's own entry under /ViewList.
		assertEquals("4096", framework.getState().getValue(view + "/WindowWidth"));

		// the lung preset: the server applies its window/level to the view
		framework.getState().setValue("/Presets2D/SelectedIndex", 2);
		// Only the server changes WindowWidth here, so this await shows the index went out as a
		// diff and the new window came back as one.
		await(() -> "1500".equals(framework.getState().getValue(view + "/WindowWidth")));
		assertEquals("-600", framework.getState().getValue(view + "/WindowCenter"));
	}

	@Test
	public void sessionStorageValuesSync() throws Exception {
		Framework host = connect(framework());
		final SessionStorage hostStorage = host.getWebClient().getSessionStorage();
		hostStorage.setValue("study", "2.25.1001.1", false);
		// Waits until the value can be read from the host's own storage before any guest joins.
		await(() -> "2.25.1001.1".equals(hostStorage.getValue("study")));

		final SessionStorage guestStorage = join(host, "secret", "secret").getWebClient().getSessionStorage();
		// The guest sees a value set before it joined.
		await(() -> "2.25.1001.1".equals(guestStorage.getValue("study")));
		guestStorage.removeValue("study", false);
		// A removal made by the guest reaches the host.
		await(() -> !hostStorage.containsKey("study"));
	}

	@Test
	public void secondClientJoinsThroughShareUrl() throws Exception {
		Framework host = connect(framework());
		try {
			// The share URL is made with the first password and the second is given, so this must
			// fail with AuthenticationException.
			join(host, "secret", "wrong");
			fail("joined with a wrong password");
		} catch (AuthenticationException expected) {
		}
		Framework guest = join(host, "secret", "secret");
		// The guest's state names the host's session as owner, while the guest holds its own
		// distinct session id.
		assertEquals(host.getWebClient().getSessionId().toString(),
				guest.getState().getValue("/CalriNor/Collaboration/OwnerSession"));
		assertNotEquals(host.getWebClient().getSessionId(), guest.getWebClient().getSessionId());
	}

	/** A client joined to the host's session through a share URL made with password, given the other (collaboration licensed). */
	private Framework join(Framework host, String password, String given) throws Exception {
		server.state.license("Collaboration");
		// A one-element array lets the callback lambda store the URL, which the await then polls
		// for.
		final String[] shareUrl = new String[1];
		host.getWebClient().getSessionShareUrlAsync(password, "test share", 60000, "", (url, error) -> shareUrl[0] = url);
		await(() -> shareUrl[0] != null);
		Framework guest = framework();
		guest.getWebClient().joinSession(URI.create(shareUrl[0]), given);
		// A wrong password surfaces as AuthenticationException from joinSession, before this wait
		// starts.
		await(guest::isStateInitialized);
		return guest;
	}

	private Framework framework() {
		Framework framework = new Framework(new AndroidUiDispatcher());
		frameworks.add(framework);
		return framework;
	}

	private Framework connect(Framework framework) throws Exception {
		// Connects with a basic authorization header and an AcceptLanguage option, then waits for
		// the initial state.
		framework.getWebClient().connect(URI.create(server.baseUri() + "/calrinor/app?name=imageviewer"),
				Collections.<String, Object>singletonMap("AcceptLanguage", "en-US"),
				new BasicAuthorizationHeader("doctor", "stand-in-pw"));
		await(framework::isStateInitialized);
		return framework;
	}

	/** The /ViewList entry of the named view. */
	private static String viewPath(Framework framework, String name) {
		// Views are children of /ViewList and are named by their ViewName child; the returned path
		// uses the element's own name.
		for (Object view : framework.getState().getStateManager().getTree("/ViewList").getChildren()) {
			if (name.equals(((Element) view).getChildText("ViewName"))) {
				return "/ViewList/" + ((Element) view).getName();
			}
		}
		// Fails the test when no view has that name.
		throw new AssertionError("no view " + name);
	}

	/** Runs the UI thread until the condition holds (10 s at most). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms each, about 10 s in all; each round first runs the main
		// looper's pending tasks.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// If time ran out, this assert fails with a plain AssertionError.
		assertTrue(condition.getAsBoolean());
	}
}
