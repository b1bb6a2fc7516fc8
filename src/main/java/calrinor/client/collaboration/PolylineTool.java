package calrinor.client.collaboration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Represents a freehand polyline.
 */
public class PolylineTool extends AcetateToolBase {
	/**
	 * Cohen-Sutherland out-codes; each bit marks one side of the unit square, so a corner region
	 * combines two bits.
	 */
	private static final int INSIDE = 0; // 0000
	private static final int LEFT = 1; // 0001
	private static final int RIGHT = 2; // 0010
	private static final int BOTTOM = 8; // 1000
	private static final int TOP = 4; // 0100
	private static final int StrokeThickness = 3;
	private static final Logger log = LoggerFactory.getLogger(PolylineTool.class);
	
	
	private boolean isDrawing;
	private CalriNorPoint lastPoint;
	private boolean outOfBounds;
	private final Element markup =  new Element("Markup");
	private final List<CalriNorPoint> points = new ArrayList<CalriNorPoint>();

	@Override
	protected void onActivated() {
		// noop
	}

	/**
	 * Resets drawing state so the next activation starts a new polyline on the next mouse down.
	 */
	@Override
	protected void onDeactivated() {
		this.isDrawing = false;
		this.outOfBounds = false;
	}

	@Override
	protected void onViewMouseEvent(CalriNorMouseEventArgs args) {
		
		switch (args.getEventType()) {
		case MouseMove:
			if (this.isDrawing) {
				this.continuePolyline(args.getX(), args.getY());
			}
			break;
		case MouseDown:
			if (!this.isDrawing) {
				// Start a new polyline
				this.isDrawing = this.startPolyline(args.getX(), args.getY(), true);
			}
			break;
		case MouseUp:
			if (this.isDrawing) {
				if (!this.outOfBounds) {
					this.finishMarkup(this.markup);
				}
				this.isDrawing = false; // Finish the polyline and send final update
			}
			break;
		case MouseLeave:
		case MouseEnter:
		case MouseWheel:
		case MouseDoubleClick:
		  // Ignore these
		  break;
		default:
			throw new IllegalArgumentException("Unknown mouse event type " + args.getEventType());
		}
	}

	/**
	 * Starts a new polyline that "starts" at the specified position.
	 * 
	 * @param x the x coordinate of the first point.
	 * @param y the y coordinate of the first point.
	 * @param convertToNormalized `true` if the x, y coordinates are assumed to
	 *          be local coordinates from the mouse event; otherwise, `false`
	 *          (in which case the coordinates are assumed to be normalized).
	 */
	private boolean startPolyline(double x, double y, boolean convertToNormalized) {
		// Each polyline instance sends its own point list, so a restart begins from an empty list.
		this.points.clear();		
		if (convertToNormalized) {
			this.lastPoint = this.getView().localToNormalized(new CalriNorPoint(x, y));
		}
		else {
			this.lastPoint = new CalriNorPoint(x, y);
		}
		
		boolean result = false;
		// Check if we're "outside" their view in which case we shouldn't update the server (but save the last known point)
		if ((this.lastPoint.getX() < 0) || (this.lastPoint.getX() > 1) || (this.lastPoint.getY() < 0) || (this.lastPoint.getY() > 1)) {
      this.outOfBounds = true;
		}
		else {
			this.outOfBounds = false;
			this.points.add(this.lastPoint);
			this.generateMarkup();
			this.startMarkup(this.markup, true);
			result = this.isMarkupInstanceStarted();
		}
		
    return result;
	}

	/**
	 * Continues the polyline to the specified position.
	 * 
	 * @param x the x coordinate of the next point.
	 * @param y the y coordinate of the next point.
	 */
	private void continuePolyline(double x, double y) {
		CalriNorPoint localCursor = this.getView().localToNormalized(new CalriNorPoint(x, y));
		double localX = localCursor.getX();
		double localY = localCursor.getY();
				
		// Check if we've entered or left a a region where we can't draw.  
		// Note that you can re-enter the region anytime by coming back.
		int lineType = this.clipLine(this.lastPoint, localCursor);  // See if line from last point to current is fully in bounds
		
		if (lineType == 0) {
			// Line is not in bounds, just save the last position
			this.outOfBounds = true;
			this.lastPoint = localCursor;
		}
		else if (lineType == 1) {
			// Line is fully in-bounds, ensure that we're not crossing from out-of-bounds into in-bounds
			if (this.outOfBounds) {
        // Start the polyline which needs to call startPolyline() to kick off a new markup instance but then that will leave the outofbounds flag set to true so reset it
        if (!startPolyline(this.lastPoint.getX(), this.lastPoint.getY(), false)) {
          log.debug("Unexpectedly unable to re-start polyline ");
        }
        
        this.outOfBounds = false;
			}
			else {
        // Check if we're at the max # of points, if so, finish this instance
        if (this.points.size() >= 256) {
          this.finishMarkup(this.markup);
          CalriNorPoint lastPoint = this.points.get(this.points.size() - 1);
          if (!startPolyline(lastPoint.getX(), lastPoint.getY(), false)) {
            // Oh well, we discard this point
            // TODO: Consider keeping our own list and trying to restart this later 
            return;
          }
        }
			}

			this.points.add(localCursor);
      this.generateMarkup();
      this.updateMarkup(this.markup);  // Note that with batching, this may override the previous point update (we only update the *last* point)
      this.lastPoint = localCursor;
		}
		else /* lineType == 2 */
		{
			// Check if we were previously outside
			if (this.outOfBounds) {
        // Restart the polyline from the last point
				if (!startPolyline(this.lastPoint.getX(), this.lastPoint.getY(), false)) {
          throw new IllegalStateException("Unexpectedly unable to restart polyline");
				}
        
        this.outOfBounds = false;
			}
			
      this.points.add(localCursor);
      this.generateMarkup();
      this.updateMarkup(this.markup);  // Note that with batching, this may override the previous point update (we only update the *last* point)
      // The segment leaves the view, so the instance is finished at the clipped exit point.
      this.finishMarkup(this.markup);
      
      this.outOfBounds = true;

      // Now create the next instance and save the new position as our "lastPoint"
      this.lastPoint = new CalriNorPoint(localX, localY);
		}
	}

	/**
	 * Generates the markup that will be sent to the server when markup is
	 * updated.
	 */
	private void generateMarkup() {
		// Serialize markup
    this.markup.removeContent(); // Remove existing polypoints text
    StringBuilder polyPoints = new StringBuilder();
		
		for (CalriNorPoint p: this.points) {
      if (polyPoints.length() != 0) {
        polyPoints.append(';');
      }
      
      // Format with a fixed locale so that the decimal separator is always '.'
      // and cannot collide with the ',' coordinate separator.
      polyPoints.append(String.format(Locale.ROOT, "%.4f", p.getX()));
      polyPoints.append(',');
      polyPoints.append(String.format(Locale.ROOT, "%.4f", p.getY()));
			
		}
		
    this.markup.setText(polyPoints.toString());
	}
	

	@Override
	public void draw(CollaborationLayer context, UUID sessionId,
			UUID markupInstanceId, Element markup, CalriNorColor color) {
		String polyPointsString = XmlUtility.getText(markup);
		if (polyPointsString == null) {
		  return;
		}
		
		// Parsed points are cached per markup instance so that only points added
		// since the last draw need to be parsed.
		String polyLineSegmentsName = markupInstanceId.toString() + "_polyPoints";
		ToolDrawObjectCache toolCache = this.getDrawObjectCache();
		
		@SuppressWarnings("unchecked")
    List<CalriNorPoint> existingSegments = (List<CalriNorPoint>) toolCache
      .get(context, sessionId, polyLineSegmentsName);
    if (existingSegments == null) {
      // Key does not exist, so add
      existingSegments = new ArrayList<CalriNorPoint>();
      toolCache.add(context, sessionId, polyLineSegmentsName,
        existingSegments);
    }
    
    // Parse the polypoints string looking for any segments we haven't recorded yet
    String[] polyPointsArray = polyPointsString.split(";");
    
    int existingSegmentsCount = existingSegments.size();
    // Only entries past the cached count are parsed; this assumes earlier points of the same
    // instance never change.
    for (int index = existingSegmentsCount; index < polyPointsArray.length; ++ index) {
      String pointString = polyPointsArray[index];
      String[] pointParts = pointString.split(",");
      if (pointParts.length != 2) {
        // On a malformed entry the method returns without drawing, but points already parsed stay
        // cached.
        return; // This is invalid, so we can't render
      }
      
      double pointX;
      try {
        pointX = Double.parseDouble(pointParts[0]);
        double pointY = Double.parseDouble(pointParts[1]);
        existingSegments.add(new CalriNorPoint(pointX, pointY));
      } catch (NumberFormatException e) {
        return; // Invalid polypoints
      }
    }
    
    // Now render
    GraphicsAdapter graphics = context.getGraphics();
    PathAdapter path = graphics.createPath();
    // The first point opens the path and each later point extends it with a line.
    boolean doMove = true;
    for (CalriNorPoint pt : existingSegments) {
      CalriNorPoint localPt = context.normalizedCoordinatesToView(pt.getX(), pt.getY());
      if (doMove) {
        path.moveTo(localPt.getX(), localPt.getY());
        doMove = false;
      }
      else {
        path.lineTo(localPt.getX(), localPt.getY());
      }
    }
    
		graphics.setColor(color);
		
		double scale = graphics.getDPI() / 96d;
		int lineThickness = (int) (PolylineTool.StrokeThickness * scale);
    graphics.setStrokeThickness(lineThickness);
    graphics.drawPath(path);
	}

	@Override
	public String getMarkupType() {
		return "Polyline";
	}	

	@Override
	public boolean isOneShot() {
		return false;
	}

	/**
	 * Computes the out-code for a point for use in the Cohen-Sutherland
	 * clipping algorithm.
	 * 
	 * @param x the X value (normalized)
	 * @param y the Y value (normalized)
	 * @return the out-code
	 */
	private int clipCode(double x, double y) {
		int code;
		if (x < 0) {
			code = PolylineTool.LEFT;
		}
		else if (x > 1) {
			code = PolylineTool.RIGHT;
		}
		else {
			code = PolylineTool.INSIDE;
		}
		if (y < 0) {
			code |= PolylineTool.BOTTOM;
		}
		else if (y > 1) { 
			code |= PolylineTool.TOP;
		}
		return code;
	}

	/**
	 * Determines if the line from {@code p0} to {@code p1} is inside the bounds of the view, per
	 * the Cohen-Sutherland line-clipping algorithm. If the line did not entirely fit, the points are
	 * moved in place onto the bounds of the view.
	 * 
	 * @param p0 the p0 coordinate as a normalized point.
	 * @param p1 the p1 coordinate as a normalized point.
	 * @return {@code 0} if the entire line lies outside the bounds; {@code 1} if the (possibly clipped)
	 *         line lies inside the bounds and {@code p1} was originally inside; otherwise {@code 2}.
	 */
	private int clipLine(CalriNorPoint p0, CalriNorPoint p1) {
		// compute outcodes for P0 and P1
		int outcode0 = this.clipCode(p0.getX(), p0.getY());
		int initialOutcode1 = this.clipCode(p1.getX(), p1.getY());
		
		double dx = p1.getX() - p0.getX();
		double dy = p1.getY() - p0.getY();
		
		int outcode1 = initialOutcode1;
		// Each pass clips one outside point against one edge, so four passes are enough for both
		// ends.
		for (int pass = 0; pass < 4; pass++) {
			if ((outcode0 & outcode1) != 0) { // both points share an outside region; trivially reject
				return 0;
			}
			if (outcode0 == outcode1) { // both points inside
				// Both points are inside after clipping; the result is 1 only if p1 was inside
				// before clipping, else 2.
				return initialOutcode1 == 0 ? 1 : 2;
			}
			
			{
				// failed both tests, so calculate the line segment to clip from an outside point to an intersection with clip edge
				// .. At least one point is outside the clip rectangle; pick it.
				int outcodeOut;
        if (outcode0 != 0) {
          outcodeOut = outcode0;
        } else {
          outcodeOut = outcode1;
        }
				
				// Now find the intersection point;
				double x;
				double y;
				if ((outcodeOut & TOP) == TOP) { // point is above the clip rectangle
					// The intersection is found with the original dx and dy, which still hold
					// because clipping keeps points on the same line.
					x = p0.getX() + (1 - p0.getY()) * dx / dy;
					y = 1;
				}
				else if ((outcodeOut & BOTTOM) == BOTTOM) { // point is below the clip rectangle
					x = p0.getX() - p0.getY() * dx / dy;
					y = 0;
				}
				else if ((outcodeOut & RIGHT) == RIGHT) { // point is to the right of clip rectangle
					y = p0.getY() + (1 - p0.getX()) * dy / dx;
					x = 1;
				}
				else {        // point is to the left of clip rectangle
					y = p0.getY() - p0.getX() * dy / dx;
					x = 0;
				}
				
				// Now we move outside point to intersection point to clip and get ready for next pass.
				if (outcodeOut == outcode0) {
					p0.setX(x);
					p0.setY(y);
					outcode0 = this.clipCode(p0.getX(), p0.getY());
				}
				else {
					p1.setX(x);
					p1.setY(y);
					outcode1 = this.clipCode(p1.getX(), p1.getY());
				}
			}
		}
		// Reached only if the clip passes run out without the ends meeting inside.
		return 2;
	}
}
