package com.jalnetia.resmd.util;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls that changed name across Android versions.
 */
public class AndroidCompatibilityUtil {

	/**
	 * Sets (or with null clears) a view's background on every API level.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(16)
	public static void setBackground(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
