package com.jalnetia.resmd.actionprovider;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalnetia.util.Log;

/**
 * Menu action provider that lists every thickness from a ThicknessSource as a checkable item and
 * reports the chosen index back.
 */
public class MipThicknessActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

	private static final String TAG = "MipThickness";

	static final int LIST_LENGTH = 3;

	/* Source of the menu items and the current selection */
	ThicknessSource source = null;

	Context mContext = null;

	/* Public constructors */
	public MipThicknessActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		Log.d(TAG, "onPrepareSubMenu");
		// Rebuilt on every open, so old items are removed first.
		subMenu.clear();
		String[] list = source.getThicknessList();
		int index = source.getSelectedThicknessIndex();
		for (int i = 0; i < list.length; i++) {
            // The id is the list position, so onThicknessSelected receives an index into
            // getThicknessList; an empty list gives an empty submenu.
            subMenu.add(0, i, i, list[i])
                    .setOnMenuItemClickListener(this)
                    .setCheckable(true)
                    .setChecked(i==index);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		this.source.onThicknessSelected(item.getItemId());
		return true;
	}

	public void setThicknessSource( ThicknessSource source ){
		this.source = source;
	}

	/**
	 * Thickness list source
	 */
	public static interface ThicknessSource {

		/**
		 * Get the array of menu string names
		 *
		 * @return
		 */
		public String[] getThicknessList();

		/**
		 * Get the index of the currently selected thickness section
		 *
		 * @return
		 */
		public int getSelectedThicknessIndex();

		/**
		 * Notify the source that a new thickness was selected.
		 *
		 * @param newSelection Index of the thickness that was selected.
		 */
		public void onThicknessSelected(int newSelection);
	};
}
