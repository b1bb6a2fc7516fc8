/*
 * Static helpers only, behind a private constructor; each chooses the API call by
 * Build.VERSION.SDK_INT at run time, so it can be called on any version.
 */
package com.jalnetia.resmd.util;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls that differ between Android versions.
 */
public final class AndroidCompatibilityUtil {

    private AndroidCompatibilityUtil() {
    }

    /**
     * Sets the view's background (null removes it): setBackground from API 16, setBackgroundDrawable before.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(16)
    public static void setBackground(View view, Drawable drawable) {
        // The annotations above let the newer call compile for older targets and keep the
        // deprecated one without a warning.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
