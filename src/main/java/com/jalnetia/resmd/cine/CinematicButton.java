/*
 * Draws a filled playback glyph whose shape is chosen by the view's id: a left-pointing triangle
 * for reverse, two bars for pause, and a right-pointing triangle for any other id. The fill is
 * green while pressed and light grey otherwise, and setting the pressed state redraws the view.
 */
package com.jalnetia.resmd.cine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.jalnetia.resmd.base.R;

public class CinematicButton extends View {
    /**
     * Own copy of the pressed state that onDraw uses to pick the colour; written only through
     * setPressed.
     */
    private boolean pressed;
    /**
     * Built on the first draw and then kept, so it reflects the view's size at that moment; a
     * later size change does not rebuild it.
     */
    private Path path;

    public CinematicButton(Context context) {
        super(context);
    }

    public CinematicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CinematicButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(pressed ? Color.GREEN : Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        canvas.drawPath(getPath(), paint);
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        invalidate();
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    private Path getPath() {
        if (path == null) {
            int id = getId();
            float width = getWidth();
            float height = getHeight();

            path = new Path();

            if (id == R.id.reverse_button) {
                // Points stop at width - 1 and height - 1 so the shape stays inside the last pixel
                // column and row.
                path.moveTo(width - 1, 0);
                path.lineTo(width - 1, height - 1);
                path.lineTo(0, height * 0.5f);
                path.close();
            } else if (id == R.id.pause_button) {
                // Each bar is 37.5% of the width, rounded up; for a 40-pixel-wide button both bars
                // are 15 wide, spanning 0 to 15 and 24 to 39, which leaves a 9-pixel gap.
                int rectangleWidth = (int) Math.ceil(width * .375f);
                path.addRect(0, 0, rectangleWidth, height - 1, Path.Direction.CW);
                path.addRect(width - 1 - rectangleWidth, 0, width - 1, height - 1, Path.Direction.CW);
            } else {
                path.moveTo(0, 0);
                path.lineTo(width - 1, height * 0.5f);
                path.lineTo(0, height - 1);
                path.close();
            }
        }

        return path;
    }

}
