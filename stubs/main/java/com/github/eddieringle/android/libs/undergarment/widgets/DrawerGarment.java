/*
 * Stand-in for the "undergarment" sliding drawer widget (an outside library that no registry
 * serves), written from the calls ResMDActivity makes: a drawer inflated from a layout that lies
 * under the whole window (action bar included) and shows when the window's content slides right.
 */
package com.github.eddieringle.android.libs.undergarment.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerGarment extends FrameLayout {

	public interface IDrawerCallbacks {
		void onDrawerOpened();

		void onDrawerClosed();
	}

	/** The strip of content left showing at the right while the drawer is open. */
	private static final int CONTENT_MARGIN_DP = 64;
	private static final long SLIDE_MILLIS = 250;

	private final Activity activity;
	private final View drawerContent;
	private View decorContent;
	private IDrawerCallbacks callbacks;
	private int maxWidth = Integer.MAX_VALUE;
	private boolean enabled = true;
	private boolean opened = false;
	private boolean moving = false;

	public DrawerGarment(Activity activity, int drawerLayoutResId) {
		super(activity);
		this.activity = activity;
		drawerContent = LayoutInflater.from(activity).inflate(drawerLayoutResId, this, false);
		drawerContent.setVisibility(View.INVISIBLE);
		addView(drawerContent);
	}

	public void setDecorContentBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	/** Dragging is not offered: the drawer opens and closes only through the calls below. */
	public void setDrawerDragEnabled(boolean enabled) {
	}

	public void setDrawerMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		requestLayout();
	}

	/** A disabled drawer closes and no longer opens. */
	public void setDrawerEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			closeDrawer();
		}
	}

	public void setDrawerCallbacks(IDrawerCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Puts this view between the window's decor view and its content, so the drawer lies under
	 * everything the window shows and the activity finds the drawer's views.
	 */
	public void reconfigureViewHierarchy() {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		decorContent = decorView.getChildAt(0);
		decorView.removeView(decorContent);
		addView(decorContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private int drawerWidth() {
		int margin = (int) (CONTENT_MARGIN_DP * getResources().getDisplayMetrics().density);
		return Math.min(maxWidth, Math.max(0, getWidth() - margin));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		drawerContent.layout(0, 0, drawerWidth(), bottom - top);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		drawerContent.measure(MeasureSpec.makeMeasureSpec(drawerWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	public void openDrawer() {
		if (enabled && !opened && decorContent != null) {
			opened = true;
			drawerContent.setVisibility(View.VISIBLE);
			slide(drawerWidth());
		}
	}

	public void closeDrawer() {
		if (opened && decorContent != null) {
			opened = false;
			slide(0);
		}
	}

	private void slide(float to) {
		moving = true;
		decorContent.animate().translationX(to).setDuration(SLIDE_MILLIS).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				moving = false;
				if (!opened) {
					drawerContent.setVisibility(View.INVISIBLE);
				}
				if (callbacks != null) {
					if (opened) {
						callbacks.onDrawerOpened();
					} else {
						callbacks.onDrawerClosed();
					}
				}
			}
		});
	}

	public boolean isDrawerOpened() {
		return opened;
	}

	public boolean isDrawerMoving() {
		return moving;
	}

	/** While open, a touch on the strip of content left showing closes the drawer. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return opened && event.getX() >= drawerWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (opened && event.getAction() == MotionEvent.ACTION_UP && event.getX() >= drawerWidth()) {
			closeDrawer();
		}
		return opened;
	}
}
