package com.github.eddieringle.android.libs.undergarment.widgets;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A stand-in for the "undergarment" sliding drawer widget (an outside library that no package
 * registry serves), written from the calls ResMDActivity makes. It inserts itself into the
 * activity's decor view: the drawer layout lies under the whole window (action bar included),
 * and opening it slides the window's content to the right to uncover it. A tap on the strip of
 * content still in view closes it. Only the open/close calls move it; dragging is not offered.
 */
public class DrawerGarment extends FrameLayout {

	/** Callbacks for when the drawer has finished opening or closing. */
	public interface IDrawerCallbacks {
		void onDrawerOpened();

		void onDrawerClosed();
	}

	/** The width of the content strip left in view while the drawer is open. */
	private static final int CONTENT_MARGIN_DP = 64;
	private static final int SLIDE_DURATION_MS = 250;
	private static final int FRAME_MS = 16;

	private final Activity activity;
	private final View drawerContent;
	private final FrameLayout decorContent;
	private final int contentMargin;
	private final Scroller scroller;
	/** How far the window's content is slid to the right. */
	private int contentOffset;
	private int drawerMaxWidth = Integer.MAX_VALUE;
	private boolean drawerEnabled = true;
	private boolean drawerOpened;
	private boolean drawerMoving;
	private IDrawerCallbacks callbacks;

	public DrawerGarment(Activity activity, int drawerLayoutResId) {
		super(activity);
		this.activity = activity;
		contentMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CONTENT_MARGIN_DP,
				activity.getResources().getDisplayMetrics());
		scroller = new Scroller(activity);
		drawerContent = LayoutInflater.from(activity).inflate(drawerLayoutResId, this, false);
		drawerContent.setVisibility(View.INVISIBLE);
		addView(drawerContent);
		decorContent = new FrameLayout(activity);
		addView(decorContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The colour behind the window's content while it slides. */
	public void setDecorContentBackgroundColor(int color) {
		decorContent.setBackgroundColor(color);
	}

	/** Dragging is not offered; the drawer opens and closes only through openDrawer/closeDrawer. */
	public void setDrawerDragEnabled(boolean enabled) {
	}

	public void setDrawerMaxWidth(int maxWidth) {
		drawerMaxWidth = maxWidth;
		requestLayout();
	}

	/** A disabled drawer does not open. */
	public void setDrawerEnabled(boolean enabled) {
		drawerEnabled = enabled;
	}

	public void setDrawerCallbacks(IDrawerCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Moves the window's content (action bar and layout) from the decor view into this widget and
	 * puts this widget into the decor view, so the content can slide off the drawer and
	 * Activity.findViewById finds the drawer's views.
	 */
	public void reconfigureViewHierarchy() {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		while (decorView.getChildCount() > 0) {
			View child = decorView.getChildAt(0);
			decorView.removeViewAt(0);
			decorContent.addView(child);
		}
		decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void openDrawer() {
		if (drawerEnabled && !drawerOpened) {
			drawerContent.setVisibility(View.VISIBLE);
			slideTo(drawerWidth(getWidth()), true);
		}
	}

	public void closeDrawer() {
		if (drawerOpened) {
			slideTo(0, false);
		}
	}

	public boolean isDrawerOpened() {
		return drawerOpened;
	}

	public boolean isDrawerMoving() {
		return drawerMoving;
	}

	/** The drawer's width in a garment this wide. */
	private int drawerWidth(int width) {
		return Math.max(0, Math.min(drawerMaxWidth, width - contentMargin));
	}

	private void slideTo(int x, boolean open) {
		drawerOpened = open;
		drawerMoving = true;
		scroller.startScroll(contentOffset, 0, x - contentOffset, 0, SLIDE_DURATION_MS);
		post(slideStep);
	}

	private final Runnable slideStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			decorContent.offsetLeftAndRight(scroller.getCurrX() - contentOffset);
			contentOffset = scroller.getCurrX();
			invalidate();
			if (more) {
				postDelayed(this, FRAME_MS);
				return;
			}
			drawerMoving = false;
			if (!drawerOpened) {
				drawerContent.setVisibility(View.INVISIBLE);
			}
			if (callbacks != null) {
				if (drawerOpened) {
					callbacks.onDrawerOpened();
				} else {
					callbacks.onDrawerClosed();
				}
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		drawerContent.measure(MeasureSpec.makeMeasureSpec(drawerWidth(getMeasuredWidth()), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		drawerContent.layout(0, 0, drawerContent.getMeasuredWidth(), drawerContent.getMeasuredHeight());
		decorContent.offsetLeftAndRight(contentOffset);
	}

	/** While open, a touch on the content strip closes the drawer and goes no further. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return drawerOpened && event.getX() >= contentOffset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawerOpened && event.getAction() == MotionEvent.ACTION_UP) {
			closeDrawer();
		}
		return drawerOpened || super.onTouchEvent(event);
	}
}
