/*
 * Replaces the radio circle with a transparent drawable and draws its own background. onDraw
 * paints a rounded fill in the checked or unchecked color with a BORDER_COLOR outline, then lets
 * RadioButton draw the text on top. setChecked switches the text between white and black to match,
 * and onSizeChanged resizes the text from the new height once a scale factor is set.
 */
package com.jalnetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * One segment of a segmented control: a RadioButton without its circle that draws its own
 * checked and unchecked background, so it needs no theme (it is also created with the
 * application context). The text size follows the view's height divided by the text scale
 * factor.
 */
public class SegmentedRadioButton extends RadioButton {
	private static final int CHECKED_COLOR = Color.rgb(0x2a, 0x6e, 0xbb);
	private static final int UNCHECKED_COLOR = Color.rgb(0xe4, 0xe4, 0xe4);
	private static final int BORDER_COLOR = Color.rgb(0x80, 0x80, 0x80);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float textScaleFactor = 0;

	public SegmentedRadioButton(Context context) {
		super(context);
		init();
	}

	public SegmentedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.CENTER);
		// 6dp of padding converted to pixels by the screen density, for example 12px at density 2.
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
	}

	/**
	 * A factor of 3 on a 45dp button gives 15dp text. Only a button of fixed height is scaled (one
	 * that wraps its text would shrink with it); 0 keeps the size from the layout.
	 */
	public void setTextScaleFactor(float textScaleFactor) {
		this.textScaleFactor = textScaleFactor;
		// requestLayout reaches onSizeChanged only if the size then changes, so a factor set after
		// layout applies at the next size change.
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A positive layout height means a fixed pixel height, while MATCH_PARENT and WRAP_CONTENT
		// are negative and so are skipped. For example, h of 90px with a factor of 3 gives 30px
		// text.
		if (textScaleFactor > 0 && getLayoutParams() != null && getLayoutParams().height > 0) {
			setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, h / textScaleFactor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Inset by one pixel so the outline is not clipped at the view's edges; the corners have a
		// 6px radius.
		bounds.set(1, 1, getWidth() - 1, getHeight() - 1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? CHECKED_COLOR : UNCHECKED_COLOR);
		canvas.drawRoundRect(bounds, 6, 6, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(BORDER_COLOR);
		canvas.drawRoundRect(bounds, 6, 6, paint);
		// The super call comes last so the text is drawn over the background.
		super.onDraw(canvas);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// The text color follows the check state on every setChecked call.
		setTextColor(checked ? Color.WHITE : Color.BLACK);
	}
}
