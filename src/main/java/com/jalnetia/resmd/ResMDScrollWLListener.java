/*
 * Turns single-finger drags into synthetic mouse events queued on the view. A plain drag acts as
 * the left button, and a tap-then-drag acts as the right button, chosen by the windowLeveling
 * flag. Each gesture sends Enter and Down at its start, one Move per update, and Up then Leave at
 * its end. Touch points are scaled to image coordinates, except on release, where no point is
 * available.
 */
package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.SingleFingerGestureListener;

import java.util.ArrayList;
import java.util.EnumSet;

import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;

public class ResMDScrollWLListener implements SingleFingerGestureListener {

	private final ResMDView view;

	public ResMDScrollWLListener(ResMDView view) {
		this.view = view;
	}

	/**
	 * Enter and Down use the same scaled point. Only the Down event also lists the button in its
	 * held-buttons set.
	 */
	protected void beginMovement(PointF pt, boolean windowLeveling) {
		PointF f = view.scalePointToImage(pt);

		CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseEnter, f.x, f.y, 0,
		    windowLeveling ? MouseButtons.Right : MouseButtons.Left, ResMDView.noButtons, ResMDView.noModifiers);

		view.queueMouseCommand(e);

		MouseButtons buttons = windowLeveling ? MouseButtons.Right : MouseButtons.Left;
		// The button is converted to its int form and back, giving an EnumSet holding just that
		// button.
		EnumSet<MouseButtons> mouseButtons = MouseButtons.enumSetFromInt(buttons.toInt());

		e = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseDown, f.x, f.y, 0, buttons, mouseButtons,
		    ResMDView.noModifiers);
		view.queueMouseCommand(e);
	}

	protected void move(PointF pt, boolean windowLeveling) {
		PointF f = view.scalePointToImage(pt);

		ArrayList<MouseButtons> buttons = new ArrayList<MouseButtons>();
		if (windowLeveling)
			buttons.add(MouseButtons.Right);
		else
			buttons.add(MouseButtons.Left);

		// Move events name no changed button (None) but list the held button, so the motion reads
		// as a drag with that button down.
		CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseMove, f.x, f.y, 0,
		    MouseButtons.None, EnumSet.copyOf(buttons), ResMDView.noModifiers);
		view.queueMouseCommand(e);
	}

	protected void endMovement(boolean windowLeveling) {
		// Release events carry position (0,0) because endMovement receives no point. Up is sent
		// before Leave, the reverse of the Enter/Down order at the start.
		CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseUp, 0, 0, 0,
		    windowLeveling ? MouseButtons.Right : MouseButtons.Left, ResMDView.noButtons, ResMDView.noModifiers);
		view.queueMouseCommand(e);

		e = new CalriNorMouseEventArgs(view.getViewName(), MouseEventType.MouseLeave, 0, 0, 0, windowLeveling ? MouseButtons.Right
		    : MouseButtons.Left, ResMDView.noButtons, ResMDView.noModifiers);
		view.queueMouseCommand(e);
	}

	@Override
	public void singleFingerGestureBeginMove(PointF pt) {
		beginMovement(pt, false);
	}

	@Override
	public void singleFingerGestureMove(PointF pt) {
		move(pt, false);
	}

	@Override
	public void singleFingerGestureEndMove() {
		endMovement(false);
	}

	/**
	 * A tap-move sets windowLeveling to true, so begin, move and end all use the right button.
	 */
	@Override
	public void singleFingerGestureBeginTapMove(PointF pt) {
		beginMovement(pt, true);
	}

	@Override
	public void singleFingerGestureTapMove(PointF pt) {
		move(pt, true);
	}

	@Override
	public void singleFingerGestureEndTapMove() {
		endMovement(true);
	}

}
