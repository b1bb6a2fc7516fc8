/*
 * Connects a Framework to an ImageServer application session, shows it in a Swing window, then
 * asks the application to load a series once the first state has arrived. The Swing components are
 * built on the event thread before connecting. selectSeries needs the /ViewList tree that comes
 * with the initial state, so main polls isStateInitialized first. SwingViewTest reuses viewPath
 * and selectSeries.
 */
package calrinor.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jdom.Element;

import calrinor.client.BasicAuthorizationHeader;
import calrinor.client.Framework;
import calrinor.client.diagnostics.DiagnosticsPanel;
import calrinor.util.SwingUiDispatcher;
import imageserver.ImageServer;

/**
 * Example program for the SDK's Swing controls: a {@link Framework} connects to the viewer
 * application of an image server, and a JFrame shows a series in a {@link View} beside a
 * {@link DiagnosticsPanel}. Drag in the view with the left button to page through the slices, with
 * the right one to change window/level.
 * <p>
 * Arguments: [application URL, user, password, series UID]. Without them it starts the stand-in
 * image server (stubs/server) on a free loopback port and shows a CT series of its data set.
 */
public class SwingViewerExample {
	/**
	 * Matched against each /ViewList entry's ViewName child to find the entry this view shows.
	 */
	static final String VIEW_NAME = "/Single2DView/SlicePane";
	/** Wide enough for the controls and figures of every diagnostics tab. */
	static final int DIAGNOSTICS_WIDTH = 460;

	public static void main(String[] args) throws Exception {
		// Without arguments, an ImageServer is started on port 0 and its base URI is used.
		String app = args.length > 0 ? args[0] : new ImageServer(0).start().baseUri() + "/calrinor/app?name=imageviewer";
		String user = args.length > 1 ? args[1] : "doctor";
		String password = args.length > 2 ? args[2] : "stand-in-pw";
		String series = args.length > 3 ? args[3] : "2.25.1001.1.2";

		final Framework framework = new Framework(new SwingUiDispatcher());
		// invokeAndWait keeps main from connecting until the window and view exist.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("calrinor Swing view");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			View view = new View(framework);
			view.setViewName(VIEW_NAME);
			frame.add(view, BorderLayout.CENTER);
			DiagnosticsPanel diagnostics = new DiagnosticsPanel(framework, Color.LIGHT_GRAY);
			// its tabs lay their controls out with no preferred width of their own
			diagnostics.setPreferredSize(new Dimension(DIAGNOSTICS_WIDTH, 0));
			frame.add(diagnostics, BorderLayout.EAST);
			// 600 pixels of width for the view, plus the diagnostics panel on the right.
			frame.setSize(600 + DIAGNOSTICS_WIDTH, 600);
			frame.setVisible(true);
		});
		try {
			framework.getWebClient().connect(URI.create(app), new BasicAuthorizationHeader(user, password));
		} catch (Exception e) {
			System.err.println("Cannot connect to " + app + ": " + e);
			System.exit(1);
		}
		// No time limit: main keeps polling every 50 ms until the first state is in.
		while (!framework.isStateInitialized()) {
			Thread.sleep(50);
		}
		selectSeries(framework, series);
	}

	/** The /ViewList entry of the view named {@link #VIEW_NAME}. */
	static String viewPath(Framework framework) {
		for (Object view : framework.getState().getStateManager().getTree("/ViewList").getChildren()) {
			if (VIEW_NAME.equals(((Element) view).getChildText("ViewName"))) {
				return "/ViewList/" + ((Element) view).getName();
			}
		}
		// Thrown when the state has no entry for VIEW_NAME, for example before the initial state
		// has arrived.
		throw new IllegalStateException("no view " + VIEW_NAME);
	}

	/** Asks the application to show the series in the view named {@link #VIEW_NAME}. */
	static void selectSeries(Framework framework, String seriesUid) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("TaskGuid", UUID.randomUUID().toString());
		// Cuts the fixed prefix by its length, so an entry named GUID-abc gives the view id abc;
		// the entry name must start with GUID- for this to hold.
		parameters.put("ViewGuid", viewPath(framework).substring("/ViewList/GUID-".length()));
		parameters.put("VolumeName", seriesUid);
		parameters.put("StartSlice", "1");
		// StartSlice 1 and EndSlice Integer.MAX_VALUE ask for the whole series from its first
		// slice.
		parameters.put("EndSlice", String.valueOf(Integer.MAX_VALUE));
		// Queued rather than sent here; the WebClient carries it to the server.
		framework.getWebClient().queueCommand("SelectData", parameters);
	}
}
