/*
 * Draws collaboration shapes onto an Android Canvas through the GraphicsAdapter interface. One
 * Paint carries color and stroke width from call to call, so setColor and setStrokeThickness must
 * come before the drawing calls they should affect. Paths come from createPath and are drawn by
 * drawPath, which only accepts the PathAdapterImpl that createPath returns.
 */
package calrinor.android.client.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import calrinor.CalriNorColor;
import calrinor.client.collaboration.GraphicsAdapter;
import calrinor.client.collaboration.PathAdapter;

class GraphicsAdapterImpl extends GraphicsAdapter {

  private final Canvas canvas;
  private final Paint paint;
  private final float dpi;

  GraphicsAdapterImpl(View view, Canvas canvas, float dpi) {
    super(new ViewProxyImpl(view));
    this.canvas = canvas;
    paint = new Paint();
    // Every shape drawn through this paint, including those from fillOval, uses this stroke style.
    paint.setStyle(Paint.Style.STROKE);
    this.dpi = dpi;
  }

  @Override
  public double getDPI() {
    return dpi;
  }

  @Override
  public void setColor(CalriNorColor color) {
    paint.setColor(Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
  }

  @Override
  public void setStrokeThickness(int thickness) {
    paint.setStrokeWidth(thickness);
  }

  @Override
  public void fillOval(double x, double y, double width, double height) {
    // (x, y) is the centre: width 10 and height 6 at (50, 20) give the box from (45, 17) to (55,
    // 23).
    float radiusX = (float) width / 2;
    float radiusY = (float) height / 2;
    RectF rect = new RectF(
        (float) x - radiusX,
        (float) y - radiusY,
        (float) x + radiusX,
        (float) y + radiusY);
    canvas.drawOval(rect, paint);
  }

  @Override
  public PathAdapter createPath() {
    return new PathAdapterImpl();
  }

  @Override
  public void drawPath(PathAdapter path) {
    // A PathAdapter of any other class makes this cast throw ClassCastException.
    Path p = ((PathAdapterImpl) path).getPath();
    canvas.drawPath(p, paint);
  }

  @Override
  public Object getGraphics() {
    return canvas;
  }
}
