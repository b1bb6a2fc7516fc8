/*
 * Finds the layout cell whose corner matches one of two expected slots and returns that cell's
 * view or cell UUID. setupCellCoordinates rebuilds both slots in unit coordinates from the cell
 * count and the device orientation. Each getter calls it first, then scans the inherited cells
 * list for the first exact corner match and maps that index through getViewIdByIndex or
 * getCellIdByIndex. The layout-index lookups map 0 to the first slot and any other value to the
 * second.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.jalnetia.resmd.layout.LayoutView;

import java.util.UUID;

public class ResMDLayoutView extends LayoutView {

  private Context context;
  /**
   * These are the expected bounds of the first and second slot in unit coordinates, rebuilt on
   * every lookup.
   */
  public CellByCoordinates cell_0;
  public CellByCoordinates cell_1;
	
	public ResMDLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
    this.context = context;
	}

	/**
	 * The result is null when no cell's (x0,y0) equals cell_0's start corner. The comparison is
	 * exact double equality, so a cell must report, for example, exactly 0.0 and 0.5.
	 */
	public UUID getTopLeftViewId() {
	  
	  UUID viewID = null;
	  setupCellCoordinates();
	  
	  for (int i = 0; i < cells.size(); i++) {
	    ImageCell cell = cells.get(i);
	    if ( (cell.getX0() == this.cell_0.getX0y0().getX()) && (cell.getY0() == this.cell_0.getX0y0().getY()) ) {
	      viewID = getViewIdByIndex(i);
	      break;
	    }
	  }
	  
    return viewID;
	}
	
	/**
	 * This runs the same scan on the end corner. In landscape with two cells, it matches the cell
	 * whose (x1,y1) is (1.0,1.0).
	 */
	public UUID getBottomRightViewId() {
	  
	  UUID viewID = null;
	  setupCellCoordinates();
	  
	  for (int i = 0; i < cells.size(); i++) {
	    ImageCell cell = cells.get(i);
	    if ( (cell.getX1() == this.cell_1.getX1y1().getX()) && (cell.getY1() == this.cell_1.getX1y1().getY()) ) {
	      viewID = getViewIdByIndex(i);
	      break;
	    }
	  }
	  
    return viewID;
	}
	
  
	/**
	 * This mirrors getTopLeftViewId, but maps the matched index to a cell UUID instead of a view
	 * UUID.
	 */
	public UUID getTopLeftCellId() {
	  
    UUID cellID = null;
    setupCellCoordinates();
    
    for (int i = 0; i < cells.size(); i++) {
      ImageCell cell = cells.get(i);
      if ( (cell.getX0() == this.cell_0.getX0y0().getX()) && (cell.getY0() == this.cell_0.getX0y0().getY()) ) {
        cellID = getCellIdByIndex(i);
        break;
      }
    }
    
    return cellID;
  }
  
  public UUID getBottomRightCellId() {
    
    UUID cellID = null;
    setupCellCoordinates();
    
    for (int i = 0; i < cells.size(); i++) {
      ImageCell cell = cells.get(i);
      if ( (cell.getX1() == this.cell_1.getX1y1().getX()) && (cell.getY1() == this.cell_1.getX1y1().getY()) ) {
    	  cellID = getCellIdByIndex(i);
        break;
      }
    }
    
    return cellID;
  }
  
  public UUID getCellGuidByLayoutIndex(Integer layoutCell){
    UUID cellId = null;
    // layoutCell is unboxed, so null throws NullPointerException. A value of 0 selects the
    // start-corner lookup, and any other value, such as 1 or 5, selects the end-corner lookup.
    if (layoutCell == 0 ){
      cellId = this.getTopLeftCellId();
    }else{
      cellId = this.getBottomRightCellId();
    }
    return cellId;
  }
  
  public UUID getViewGuidByLayoutIndex(Integer layoutCell){
	    UUID viewId = null;
	    // This uses the same 0-versus-anything-else rule as getCellGuidByLayoutIndex, but for view
	    // UUIDs.
	    if (layoutCell == 0 ){
	    	viewId = this.getTopLeftViewId();
	    }else{
	    	viewId = this.getBottomRightViewId();
	    }
	    return viewId;
  }
  	
	public void setupCellCoordinates() {
		
	  // With one cell, both slots cover the whole unit square, so both lookups find that same
	  // cell. Portrait splits on y at 0.5, and landscape splits on x at 0.5.
	  if(this.cells.size() == 1){
	    cell_0 = new CellByCoordinates(new Point(0.0,0.0), new Point(1.0,1.0));
      cell_1 = new CellByCoordinates(new Point(0.0,0.0), new Point(1.0,1.0));
	  }else if (this.getOrientationMode() == Configuration.ORIENTATION_PORTRAIT){
	    cell_0 = new CellByCoordinates(new Point(0.0,0.5), new Point(1.0,1.0));
	    cell_1 = new CellByCoordinates(new Point(0.0,0.0), new Point(1.0,0.5));
	  }else if (this.getOrientationMode() == Configuration.ORIENTATION_LANDSCAPE){
      cell_0 = new CellByCoordinates(new Point(0.0,0.0), new Point(0.5,1.0));
      cell_1 = new CellByCoordinates(new Point(0.5,0.0), new Point(1.0,1.0));
	  }
	  
	}
	
	/**
	 * A mutable point in the unit coordinates used by the slot bounds.
	 */
	public class Point {
	  private double x; 
	  private double y;
	  
	  public Point(double x, double y) {
	    this.x = x; this.y = y;
	  }
	  
	  public double getX() {
	    return x;
	  }
	  public void setX(double x) {
	    this.x = x;
	  }
	  public double getY() {
	    return y;
	  }
	  public void setY(double y) {
	    this.y = y;
	  }
	}
	
	/**
	 * A rectangle given by its start corner x0y0 and its end corner x1y1.
	 */
	public class CellByCoordinates {
	  private Point x0y0; 
	  private Point x1y1;
	  
	  public CellByCoordinates(Point x0y0, Point x1y1) {
	    this.x0y0 = x0y0; this.x1y1 = x1y1;
	  }

	  public Point getX0y0() {
      return x0y0;
    }

    public void setX0y0(Point x0y0) {
      this.x0y0 = x0y0;
    }

    public Point getX1y1() {
      return x1y1;
    }

    public void setX1y1(Point x1y1) {
      this.x1y1 = x1y1;
    }
	}

	
	/**
	 * The orientation is read from the current resource configuration on each call, so it reflects
	 * rotation at the time of the lookup.
	 */
	public int getOrientationMode() {
	  return context.getResources().getConfiguration().orientation;
	}
}
