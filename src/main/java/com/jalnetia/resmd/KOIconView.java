package com.jalnetia.resmd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalnetia.resmd.base.R;

import calrinor.event.EventHandler;

/**
 * Simple subclass of ImageView that also handles KOListener key events.
 *
 */
public class KOIconView extends ImageView implements EventHandler<KOListener.KeyEventArgs> {

	public KOIconView(Context context) {
		super(context);
		sharedInit();
	}

	public KOIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedInit();
	}

	public KOIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedInit();
	}

	/**
	 * Shared by all constructors so every instance shows the same icon.
	 */
	protected void sharedInit() {
		setImageResource(R.drawable.ko_icon_imageviewer);
	}

	/**
	 * Shows the icon while the key is on and hides it otherwise.
	 */
	@Override
	public void invoke(Object sender, KOListener.KeyEventArgs args) {
		if(args.on) {
			this.setVisibility(View.VISIBLE);
		} else {
			// GONE also gives up the icon's layout space, unlike INVISIBLE.
			this.setVisibility(View.GONE);
		}
	}
}
