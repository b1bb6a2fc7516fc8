/*
 * Feeds a CinematicController a three-frame image list through the back channel, then plays and
 * steps it in a Robolectric-hosted view and checks the order of the frame indices its change event
 * reports. The state XML declares the list under the controller's cine id, and the octet-stream
 * part supplies PNG bytes for the same ids. played() pumps the main looper and draws the view so
 * that frames advance.
 */
package calrinor.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.android.client.ui.View;
import calrinor.android.client.ui.ViewProxyImpl;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;

/** Cine frames from the server, played in an Android view as the app's cine display does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CinematicControllerTest {
	/**
	 * Random ids tie the catalog entries in the state to the images in frameBatch; their order is
	 * the frame order 0, 1, 2.
	 */
	private final String[] ids = { UUID.randomUUID().toString(), UUID.randomUUID().toString(),
			UUID.randomUUID().toString() };
	/**
	 * Filled by the change handler, which may run off the test thread, so the list is locked
	 * around each use.
	 */
	private final List<Integer> shown = new ArrayList<Integer>();

	@Test
	public void framesPlayForwardReverseAndStep() throws Throwable {
		Framework framework = new Framework(new AndroidUiDispatcher());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity, framework);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		final CinematicController cine = new CinematicController(framework, new ViewProxyImpl(view));
		cine.addCurrentFrameIndexChangedHandler(new EventHandler<EmptyArgs>() {
			public void invoke(Object sender, EmptyArgs args) {
				synchronized (shown) {
					shown.add(cine.getCurrentFrameIndex());
				}
			}
		});
		StringBuilder catalog = new StringBuilder();
		for (String id : ids)
			catalog.append("<Frame><Id>" + id + "</Id><MimeType>image/png</MimeType></Frame>");
		String list = "ImageList-" + cine.getCinematicId();
		BackChannel.deliver(framework.getWebClient(), "ApplicationState", "text/xml",
				"<State><ApplicationState><ImageLists><" + list + "><MaxFrames>3</MaxFrames><Frames>" + catalog
						+ "</Frames><FrameCount>3</FrameCount></" + list + "></ImageLists></ApplicationState></State>");
		// Sent under the cine id as Content-Description, after the state that names the frames, so
		// the images have entries to land in.
		BackChannel.deliver(framework.getWebClient(), cine.getCinematicId(), "application/octet-stream", frameBatch());
		assertEquals(3, cine.getValidFrames().length);

		cine.playForward();
		// From frame 0, forward play shows 1 and 2 and then wraps to 0; the reverse run below
		// wraps the other way, from 0 to 2 to 1.
		assertEquals("[1, 2, 0]", played(view, 3).toString());
		cine.playReverse();
		assertEquals("[2, 1]", played(view, 2).toString());
		cine.rewind();
		// After rewind, stepping back from the start wraps to the last frame, 2, and stepping
		// forward from there wraps to 0.
		cine.stepBack();
		assertEquals(2, cine.getCurrentFrameIndex());
		cine.stepForward();
		assertEquals(0, cine.getCurrentFrameIndex());
		cine.dispose();
	}

	/** The next count frames shown while the UI thread draws the view (Robolectric draws no views). */
	private List<Integer> played(View view, int count) throws InterruptedException {
		Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		synchronized (shown) {
			shown.clear();
		}
		// At most 200 rounds of 20 ms, about four seconds; if fewer than count frames came,
		// subList throws and the test fails.
		for (int i = 0; i < 200 && shown.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			view.draw(screen);
			Thread.sleep(20);
		}
		synchronized (shown) {
			return new ArrayList<Integer>(shown.subList(0, count));
		}
	}

	private byte[] frameBatch() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Batch layout: the frame count, then for each frame the id's 36 ASCII chars with no
		// length prefix, a type code and the PNG length as little-endian ints, then the PNG bytes.
		out.write(littleEndian(ids.length));
		for (String id : ids) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			out.write(id.getBytes(StandardCharsets.US_ASCII));
			out.write(littleEndian(2)); // image/png
			out.write(littleEndian(png.size()));
			out.write(png.toByteArray());
		}
		return out.toByteArray();
	}

	/**
	 * For 3 this gives the bytes 03 00 00 00.
	 */
	private static byte[] littleEndian(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
