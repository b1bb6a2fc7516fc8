package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.ui.MouseButtons;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.xml.XmlUtility;

/**
 * A tool that draws a local or remote mouse cursor at its current position with the specified color and size.
 */
public class CursorPositionTool extends AcetateToolBase {
	private static final double CursorSize = 12;
	private static final double HeadSize = 6;
	private static final int StrokeThickness = 2;
		
	private boolean showLocalCursor;

	/**
	 * Gets a value indicating whether the local user will see their own cursor.
	 */
	public boolean isShowLocalCursor() {
		return this.showLocalCursor;
	}

	/**
	 * Sets a value indicating whether the local user will see their own cursor.
	 * 
	 * @param showLocalCursor
	 *            a value indicating whether the local user will see their own
	 *            cursor
	 */
	public void setShowLocalCursor(boolean showLocalCursor) {
		this.showLocalCursor = showLocalCursor;
	}

	/**
	 * The cursor markup carries only the latest position, so the instance id plays no part in
	 * drawing.
	 */
	@Override
	public void draw(CollaborationLayer context, UUID sessionId,
			UUID markupInstanceId, Element markup, CalriNorColor color) {
		// Note: since this tool follows the mouse pointer, markupInstanceId
		// is ignored.
				
		// Only render the local session's cursor if specified
		if ((!sessionId.equals(context.getLocalSessionId())) || this.showLocalCursor) {
			// Get the cursor position and button state
			double x = XmlUtility.getTextAs(Double.class, markup, "X", 0.0);
			double y = XmlUtility.getTextAs(Double.class, markup, "Y", 0.0);
			boolean buttonDown = XmlUtility
					.getTextAs(Boolean.class, markup, "ButtonDown", false);
			
			// Convert to local coordinates
			CalriNorPoint localPosition = context.normalizedCoordinatesToView(x, y);
			
			GraphicsAdapter graphics = context.getGraphics();
			graphics.setColor(color);
			
			// Sizes are given for 96 DPI and scaled; at 144 DPI the scale is 1.5, so a stroke of 2
			// becomes 3, or 6 while a button is down.
			double scale = graphics.getDPI() / 96d;
			int lineThickness = (int) (CursorPositionTool.StrokeThickness * scale);
			
			graphics.setStrokeThickness(buttonDown ? lineThickness * 2 : lineThickness);
			
			graphics.drawPath(createArrow(localPosition.getX(), localPosition.getY(), graphics, scale));
		}
	}

	/**
	 * Draws a diagonal shaft 12 units long with two 6-unit head strokes meeting at the tip at (x,
	 * y), all multiplied by scale.
	 */
	private PathAdapter createArrow(double x, double y, GraphicsAdapter graphics, double scale) {
		PathAdapter path = graphics.createPath();
		path.moveTo(x, y);
		path.lineTo(x + (CursorPositionTool.CursorSize * scale), y
				+ (CursorPositionTool.CursorSize * scale));
		path.moveTo(x, y + (CursorPositionTool.HeadSize * scale));
		path.lineTo(x, y);
		path.lineTo(x + (CursorPositionTool.HeadSize * scale), y);
		return path;
	}

	@Override
	protected void onViewMouseEvent(CalriNorMouseEventArgs args) {
		switch (args.getEventType()) {
		case MouseMove:
		case MouseUp:
		case MouseDown:
			ViewProxy view = this.getView();
			int width = view.getWidth();
			int height = view.getHeight();
			// A zero width or height would make the local-to-normalized conversion divide by zero.
			if (width > 0 && height > 0) // avoid divide by zero if we're in a "collapsed" layout
			{
				CalriNorPoint normalizedPosition = view
						.localToNormalized(new CalriNorPoint(args.getX(), args.getY()));
				double x = normalizedPosition.getX();
				double y = normalizedPosition.getY();
				// Keep track of the last cursor position within the view.  We won't attempt to update remote users out of bounds.
				if ((x >= 0) && (y >= 0) && (x <= 1) && (y <= 1)) {
					this.generateMarkup(args);
					if (!this.isMarkupInstanceStarted()) {
						this.startMarkup(this.markup, true);
					}
					else {
						this.updateMarkup(this.markup);
					}
				}
				else {
					this.removeMarkup();
				}
			}
			break;
		case MouseLeave:
			this.removeMarkup();
			break;
		}
	}

	@Override
	public String getMarkupType() {
		return "CursorPosition";
	}	

	@Override
	public boolean isMutuallyExclusive() {
		return false;
	}

	@Override
	public boolean isOneShot() {
		return false;
	}	

	/**
	 * Generates the markup that will be sent to the server when markup is
	 * updated.
	 * 
	 * @param args
	 *            the current "args" with the up-to-date cursor position and
	 *            button state.
	 */
	private void generateMarkup(CalriNorMouseEventArgs args) {
		CalriNorPoint normalizedPosition = this.getView().localToNormalized(
				new CalriNorPoint(args.getX(), args.getY()));
		XmlUtility.setText(this.markup, "X",
				Double.toString(normalizedPosition.getX()));
		XmlUtility.setText(this.markup, "Y",
				Double.toString(normalizedPosition.getY()));
		// Any button other than None counts as pressed.
		boolean buttonDown = !args.getButtons().contains(MouseButtons.None);
		XmlUtility.setText(this.markup, "ButtonDown",
				Boolean.toString(buttonDown));
	}

	@Override
	protected void onDeactivated() {
		if (this.isMarkupInstanceStarted()) {
			this.removeMarkup();
		}
	}

	/**
	 * The markup instance.
	 */
	private final Element markup = new Element("Markup");
}
