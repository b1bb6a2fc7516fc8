/*
 * Sends one image/x-tile frame of a red 16 by 16 JPEG to a Swing View by its name, then checks
 * that painting the view on the event thread gives red at its centre.
 */
package calrinor.client.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import calrinor.client.BackChannel;
import calrinor.client.Framework;

/** A Swing view draws the image/x-tile frames sent to its name (android classes load for XmlUtility's check). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TiledViewTest {

	@Test
	public void drawsTiledFrames() throws Throwable {
		final View view = new View(new Framework());
		view.setSize(16, 16);
		view.setViewName("MainView");
		byte[] jpeg = redJpeg();
		// The Content-Description must equal the view name for the frame to reach this view.
		// Source, max and view are all 16 by 16, so the single tile covers the whole view.
		BackChannel.deliver(view.getFramework().getWebClient(), "MainView", "image/x-tile", BackChannel.tileFrame(jpeg, 16, 16, 16, 16));

		final BufferedImage screen = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.paint(screen.getGraphics());
			}
		});
		Color shown = new Color(screen.getRGB(8, 8));
		// JPEG is lossy, so the check allows a margin around pure red instead of exact values, and
		// prints the colour on failure.
		assertTrue(shown.toString(), shown.getRed() > 200 && shown.getGreen() < 60 && shown.getBlue() < 60);
	}

	private static byte[] redJpeg() throws Exception {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
