/*
 * Draws one stroke with a PolylineTool through a fake view and checks that it ends up as a
 * Polyline entry under the session in the view's collaboration info. The state first marks the
 * session's markup visible, and the toolset routes the view's mouse events to the active tool. The
 * main looper is then advanced by the toolset's pending-markup delay before the collaboration tree
 * is read.
 */
package calrinor.client.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.EnumSet;

import org.jdom.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.os.Looper;

import calrinor.android.client.AndroidUiDispatcher;
import calrinor.android.client.ui.View;
import calrinor.android.client.ui.ViewProxyImpl;
import calrinor.client.BackChannel;
import calrinor.client.CalriNorPoint;
import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.util.UUIDUtil;

/** A stroke drawn with the toolset's polyline tool is shared through the collaboration state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PolylineToolTest {
	/**
	 * The same element name is used in the delivered state and in the final lookup, so the two
	 * must stay equal.
	 */
	private static final String Session = "SessionId-" + UUIDUtil.EmptyUUID;

	@Test
	public void strokeLandsInCollaborationState() throws Throwable {
		Framework framework = new Framework(new AndroidUiDispatcher());
		BackChannel.deliver(framework.getWebClient(), "ApplicationState", "text/xml",
				"<State><ApplicationState><CalriNor><Collaboration><Sessions><" + Session
						+ "><MarkupVisible>true</MarkupVisible></" + Session
						+ "></Sessions></Collaboration></CalriNor></ApplicationState></State>");
		PointerView view = new PointerView(framework);
		AcetateToolset toolset = new AcetateToolset();
		PolylineTool polyline = new PolylineTool();
		toolset.registerTool(polyline);
		toolset.setActiveView(view);
		toolset.activateTool(polyline);

		// With localToNormalized dividing by 100, the points 10,20 and 50,60 become 0.1,0.2 and
		// 0.5,0.6. They are written as "0.1000,0.2000;0.5000,0.6000": four decimals, x and y
		// joined by a comma, points joined by a semicolon.
		view.mouse(MouseEventType.MouseDown, 10, 20);
		view.mouse(MouseEventType.MouseMove, 50, 60);
		view.mouse(MouseEventType.MouseUp, 50, 60);
		// letting go finishes the stroke
		assertFalse(polyline.isMarkupInstanceStarted());
		// The stroke is published on the main looper after the toolset's delay; reading the tree
		// before this idle would find no Polyline entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(toolset.getPendingMarkupDelayMillis()));

		Element strokes = framework.getCollaborationManager().getViewCollaborationInfo("MainView")
				.getChild("Sessions").getChild(Session).getChild("Polyline");
		assertEquals(1, strokes.getChildren().size());
		assertEquals("0.1000,0.2000;0.5000,0.6000", ((Element) strokes.getChildren().get(0)).getChildText("Markup"));
	}

	/** The app's view of a connected 100x100 view whose pointer the test moves. */
	private static class PointerView extends ViewProxyImpl {
		/**
		 * Takes the place of the real view's mouse events: whatever registers through
		 * addMouseEventQueuedHandler is invoked by mouse().
		 */
		private final MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs> mouse =
				new MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs>();

		PointerView(Framework framework) {
			super(new View(RuntimeEnvironment.getApplication(), framework));
			setViewName("MainView");
		}

		void mouse(MouseEventType type, double x, double y) {
			mouse.invoke(this, new CalriNorMouseEventArgs("MainView", type, x, y, 0, MouseButtons.Left,
					EnumSet.of(MouseButtons.Left), EnumSet.noneOf(Modifiers.class)));
		}

		@Override
		public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
			mouse.add(handler);
		}

		@Override
		public boolean isViewConnected() {
			return true;
		}

		/**
		 * Treats the view as 100 by 100 pixels, so a pixel coordinate maps to a fraction of the
		 * side.
		 */
		@Override
		public CalriNorPoint localToNormalized(CalriNorPoint point) {
			return new CalriNorPoint(point.getX() / 100, point.getY() / 100);
		}
	}
}
