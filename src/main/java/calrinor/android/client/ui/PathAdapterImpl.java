/*
 * Builds an Android Path from moveTo and lineTo calls, counting each call as one point, so size
 * reports how many points were added; GraphicsAdapterImpl draws the Path it exposes.
 */
package calrinor.android.client.ui;

import android.graphics.Path;

import calrinor.client.collaboration.PathAdapter;

class PathAdapterImpl implements PathAdapter {

  private final Path path;
  private int numPoints;

  PathAdapterImpl() {
    numPoints = 0;
    path = new Path();
  }

  @Override
  public int size() {
    return numPoints;
  }

  @Override
  public void moveTo(double x, double y) {
    numPoints++;
    path.moveTo((float) x, (float) y);
  }

  @Override
  public void lineTo(double x, double y) {
    numPoints++;
    path.lineTo((float) x, (float) y);
  }

  Path getPath() {
    return path;
  }
}
