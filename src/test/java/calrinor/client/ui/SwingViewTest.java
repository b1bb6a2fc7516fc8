/*
 * Starts an ImageServer on a free port, connects a Swing View through a Framework and selects a
 * series. It then checks both directions: the painted frame shows the series' image, and a
 * synthetic mouse drag changes the Slice value in the shared state. Every wait polls through
 * await, and painting and mouse dispatch run on the Swing event thread.
 */
package calrinor.client.ui;

import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import calrinor.client.BasicAuthorizationHeader;
import calrinor.client.Framework;
import calrinor.util.SwingUiDispatcher;
import imageserver.ImageServer;

/**
 * The Swing view against the stand-in's application session, run on a class path without
 * android-all (pom: the surefire execution "swing"), headless.
 */
public class SwingViewTest {
	private final ImageServer server = new ImageServer(0).start();
	private final Framework framework = new Framework(new SwingUiDispatcher());

	public SwingViewTest() throws Exception {
	}

	@After
	public void stop() throws Exception {
		framework.getWebClient().disconnect();
		server.stop();
	}

	@Test
	public void viewPaintsTheSessionsFrameAndSendsADragAsInput() throws Exception {
		final View view = new View(framework);
		view.setSize(400, 300);
		view.setViewName(SwingViewerExample.VIEW_NAME);
		final AtomicInteger frames = new AtomicInteger();
		view.addViewUpdatedHandler((sender, args) -> frames.incrementAndGet());
		framework.getWebClient().connect(URI.create(server.baseUri() + "/calrinor/app?name=imageviewer"),
				new BasicAuthorizationHeader("doctor", "stand-in-pw"));
		await(framework::isStateInitialized);
		SwingViewerExample.selectSeries(framework, "2.25.1001.1.2");
		final String slice = SwingViewerExample.viewPath(framework) + "/Slice";
		// Slice starts at 1, the StartSlice that selectSeries asks for, and at least one
		// ViewUpdated must have come so there is a frame to paint.
		await(() -> "1".equals(framework.getState().getValue(slice)) && frames.get() > 0);

		// the series' frame may follow the first one: paint until its grey ramp shows
		await(() -> {
			BufferedImage painted = paint(view);
			// Two points on one row: a flat image paints them alike, a horizontal ramp does not.
			return painted.getRGB(100, 150) != painted.getRGB(300, 150);
		});

		// a left drag of 40 pixels down pages 10 slices on (the stand-in: one slice per 4 pixels)
		SwingUtilities.invokeAndWait(() -> {
			mouse(view, MouseEvent.MOUSE_PRESSED, 200, 100);
			mouse(view, MouseEvent.MOUSE_DRAGGED, 200, 140);
			mouse(view, MouseEvent.MOUSE_RELEASED, 200, 140);
		});
		// The starting 1 plus the ten slices of the drag gives 11.
		await(() -> "11".equals(framework.getState().getValue(slice)));
	}

	private static BufferedImage paint(View view) {
		BufferedImage painted = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		try {
			SwingUtilities.invokeAndWait(() -> view.paint(painted.createGraphics()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return painted;
	}

	private static void mouse(View view, int id, int x, int y) {
		// The left-button mask is set while pressed and dragging and cleared on release, as in a
		// real drag.
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Up to 500 tries at 20 ms, about ten seconds; the final assertTrue evaluates the condition
	 * once more, so a last-moment success still passes.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
