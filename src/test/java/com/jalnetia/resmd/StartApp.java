/*
 * Runs the whole app under Robolectric with native graphics on a 360 by 640 dp xhdpi screen, so
 * its first screen can be inspected without a device. It stores a server row that points at the
 * AppDriver's loopback port, launches to the server list, renders that activity's decor view into
 * a PNG and prints the visible texts. The finally block closes the driver even when a step fails.
 */
package com.jalnetia.resmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.SqlDataHelper;

/**
 * Starts the app here: the stand-in server on a free loopback port (saved as the default server,
 * as a user would add it), then the manifest's launcher, which forwards to the server list. Writes
 * a screenshot of that screen (target/startapp.png, or -Dstartapp.shot=FILE) and prints its texts.
 * Not a test: its name keeps the default test run from picking it up (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		try {
			System.out.println("== stand-in server: " + app.server.baseUri() + " (user " + AppDriver.USER + ", password "
					+ AppDriver.PASSWORD + ")");
			// releaseHelper pairs with this getHelper, so OpenHelperManager's usage count is back
			// where it was before the activity starts.
			SqlDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SqlDataHelper.class);
			helper.getServerDao().create(new Server("Stand-in image server", "127.0.0.1", app.server.port(), false, true));
			OpenHelperManager.releaseHelper();

			ServerListActivity shown = app.launchToServerList();
			System.out.println("== StartApp: launched " + ResolutionMD.class.getName() + ", now showing " + shown.getClass().getName());

			View decor = shown.getWindow().getDecorView();
			int width = shown.getResources().getDisplayMetrics().widthPixels;
			int height = shown.getResources().getDisplayMetrics().heightPixels;
			// The decor is measured and laid out at exactly the display's pixel size before
			// drawing, 720 by 1280 at xhdpi, so the bitmap and the views agree.
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// getAbsoluteFile gives even a bare file name a parent, so getParentFile is not null
			// when mkdirs runs.
			File shot = new File(System.getProperty("startapp.shot", "target/startapp.png")).getAbsoluteFile();
			shot.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(shot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: " + shot);
			System.out.println("== visible texts:");
			printTexts(decor);
		} finally {
			app.close();
		}
	}

	private static void printTexts(View view) {
		// The walk is depth-first from the decor. A TextView, or a subclass printed under its own
		// class name, counts only when it is shown, partly on screen and not empty.
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
