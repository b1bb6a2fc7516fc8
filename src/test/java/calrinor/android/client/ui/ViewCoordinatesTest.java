/*
 * A Robolectric test that lays a View out at 400x300 and delivers one image/x-tile frame for
 * MainView through BackChannel. It then checks the four mappings between local, source and
 * normalized coordinates against the fitted geometry. tileFrame builds the frame from a blank JPEG
 * of the source size.
 */
package calrinor.android.client.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.client.BackChannel;
import calrinor.client.CalriNorPoint;
import calrinor.client.Framework;

/** A view showing a tiled frame maps points between its own and the source image's coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewCoordinatesTest {

	@Test
	public void mapsPointsBetweenLocalAndSourceCoordinates() throws Throwable {
		Framework framework = new Framework(new AndroidUiDispatcher());
		View view = new View(RuntimeEnvironment.getApplication(), framework);
		view.layout(0, 0, 400, 300);
		view.setViewName("MainView");
		// a 100x50 source fitted to 400x300: scale 4, drawn 400x200 at (0, 50)
		BackChannel.deliver(framework.getWebClient(), "MainView", "image/x-tile", tileFrame(100, 50, 400, 300));

		// Local (200,150) minus the offset (0,50) is (200,100), and dividing by the scale of 4
		// gives (50,25).
		assertPoint(50, 25, view.localToSource(new CalriNorPoint(200, 150)));
		// Source (10,5) times 4 is (40,20), and adding the offset (0,50) gives (40,70).
		assertPoint(40, 70, view.sourceToLocal(new CalriNorPoint(10, 5)));
		// Normalized coordinates are relative to the drawn image: (200-0)/400 = 0.5 and
		// (150-50)/200 = 0.5.
		assertPoint(0.5, 0.5, view.localToNormalized(new CalriNorPoint(200, 150)));
		// (1,1) is the drawn image's far corner, (0+400, 50+200) = (400,250), not the view's
		// corner.
		assertPoint(400, 250, view.normalizedToLocal(new CalriNorPoint(1, 1)));
	}

	private static void assertPoint(double x, double y, CalriNorPoint point) {
		// The 1e-9 tolerance allows only for floating-point rounding.
		assertEquals(x, point.getX(), 1e-9);
		assertEquals(y, point.getY(), 1e-9);
	}

	/** One frame of image/x-tile with a single whole-image tile and no common data. */
	private static byte[] tileFrame(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		return BackChannel.tileFrame(jpeg.toByteArray(), sourceWidth, sourceHeight, maxWidth, maxHeight);
	}
}
