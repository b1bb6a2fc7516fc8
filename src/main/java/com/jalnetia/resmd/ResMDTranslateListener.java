/*
 * Turns two-finger drags into image translation commands queued on the view, choosing the command
 * form by what the current server supports. A server that supports delta translation gets the
 * screen delta with y negated. A server whose support is undefined gets both the delta form and
 * the absolute scaled-point form, and any other server gets only the absolute form. Ending a drag
 * that moved sends a matching zero-length command whose last argument is false.
 * twoFingerGestureMove builds a fixed synthetic drag from a direction word.
 */
package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.view.gestures.TwoFingerMoveGestureListener;

public class ResMDTranslateListener implements TwoFingerMoveGestureListener {
	
	private final ResMDView view;
	/**
	 * The last finger position in image coordinates, reused by twoFingerGestureMoveEnded for the
	 * absolute-form end command.
	 */
	private PointF scaledlastPoint;
	/**
	 * Set by every move and cleared at the end, so an end with no preceding move sends nothing.
	 */
	private boolean moved;

	public ResMDTranslateListener(ResMDView view) {
		this.view = view;
		moved = false;
	}

	@Override
	public void twoFingerGestureMoved(PointF initialPt, PointF finalPt) {
		PointF scaledInitialPt = view.scalePointToImage(initialPt);
		scaledlastPoint = view.scalePointToImage(finalPt);
		if(VersionCompatibility.doesServerSupportDeltaImageTranslation(ResMDApplication.getCurrentServerConnection().getServer())) {
			// The delta uses raw screen points, not scaled ones, and y is negated. For example, a
			// drag from (100,200) to (130,150) gives deltaX 30 and deltaY 50.
			double deltaX = (finalPt.x - initialPt.x);
			double deltaY = -(finalPt.y - initialPt.y);
			view.queueTranslateImage(view.getViewName(), view.getViewGuid(), deltaX, deltaY, true);	
		} else if (VersionCompatibility.isServerSupportForDeltaImageTranslationUndefined(ResMDApplication.getCurrentServerConnection().getServer())) {
			double deltaX = (finalPt.x - initialPt.x);
			double deltaY = -(finalPt.y - initialPt.y);
			view.queueTranslateImage(view.getViewName(), view.getViewGuid(), deltaX, deltaY, true);	
			// Because support is undefined, both the delta and the absolute command are queued for
			// the same drag.
			view.queueTranslateImage(view.getViewName(), scaledInitialPt.x, scaledInitialPt.y, scaledlastPoint.x, scaledlastPoint.y, true);
		} else{
			view.queueTranslateImage(view.getViewName(), scaledInitialPt.x, scaledInitialPt.y, scaledlastPoint.x, scaledlastPoint.y, true);
		}
		moved = true;
	}

	@Override
	public void twoFingerGestureMoveEnded() {
		if(moved) {
			// End commands pass false as the last argument, whereas moves pass true. The delta
			// form sends a zero delta, and the absolute form sends a zero-length move at
			// scaledlastPoint.
			if(VersionCompatibility.doesServerSupportDeltaImageTranslation(ResMDApplication.getCurrentServerConnection().getServer())) {
				view.queueTranslateImage(view.getViewName(), view.getViewGuid(), 0.0, 0.0, false);
			} else if(VersionCompatibility.isServerSupportForDeltaImageTranslationUndefined(ResMDApplication.getCurrentServerConnection().getServer())) {
				view.queueTranslateImage(view.getViewName(), view.getViewGuid(), 0.0, 0.0, false);
				view.queueTranslateImage(view.getViewName(), scaledlastPoint.x, scaledlastPoint.y, scaledlastPoint.x, scaledlastPoint.y, false);
			} else {
				view.queueTranslateImage(view.getViewName(), scaledlastPoint.x, scaledlastPoint.y, scaledlastPoint.x, scaledlastPoint.y, false);
			}
			moved = false;
		}
	}

  @Override
  public void twoFingerGestureMove(String direction) {
    // The drag always starts at (500,300). "left" ends at (200,300) and "down" ends at (500,700).
    // Any other word leaves the end equal to the start, so a zero-length move is still sent, and a
    // null direction throws from equals.
    int fromX = 500;
    int fromY = 300;
    int toX = 500;
    int toY = 300;
    int deltaX = 300;
    int deltaY = 400;



    if (direction.equals("left")) { 
      toX -= deltaX;
    } else if (direction.equals("right")) {
      toX += deltaX;
    } else if (direction.equals("up")) {
      toY -= deltaY;
    } else if (direction.equals("down")) {
      toY += deltaY;
    } 
    
    PointF initialPt = new PointF(fromX, fromY);
    PointF finalPt = new PointF(toX, toY);
    
    // A full move is followed by its end, so moved is false again when this returns.
    this.twoFingerGestureMoved(initialPt, finalPt);
    this.twoFingerGestureMoveEnded();
  }
}
