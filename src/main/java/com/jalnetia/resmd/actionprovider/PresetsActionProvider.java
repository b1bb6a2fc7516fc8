package com.jalnetia.resmd.actionprovider;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalnetia.util.Log;

/**
 * Menu action provider that lists every preset from a PresetSource as a checkable item and reports
 * the chosen index back.
 */
public class PresetsActionProvider extends ActionProvider implements
		MenuItem.OnMenuItemClickListener {

	static final int LIST_LENGTH = 3;

	/* Source of the menu items and the current selection */
	PresetSource source = null;

	Context mContext = null;

	/* Public constructors */
	public PresetsActionProvider(Context context) {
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
		Log.d(getClass().getSimpleName(), "onPrepareSubMenu");
		// Rebuilt on every open, so old items are removed first.
		subMenu.clear();
		String[] list = source.getPresetList();
		int index = source.getSelectedPresetIndex();
		for (int i = 0; i < list.length; i++) {
            // The id is the list position, so onPresetSelected receives an index into
            // getPresetList.
            subMenu.add(0, i, i, list[i])
                    .setOnMenuItemClickListener(this)
                    .setCheckable(true)
                    .setChecked(i == index);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		this.source.onPresetSelected(item.getItemId());
		return true;
	}

	/* Sets the preset list source */
	public void setPresetListSource(PresetSource source) {
		this.source = source;
	}

	/**
	 * preset list source
	 */
	public static interface PresetSource {

		/**
		 * Get the array of menu string names
		 * 
		 * @return
		 */
		String[] getPresetList();

		/**
		 * Get the index of the currently selected preset section
		 * 
		 * @return
		 */
		int getSelectedPresetIndex();

		/**
		 * Notify the source that a new preset was selected.
		 * 
		 * @param newSelection
		 *            Index of the preset that was selected.
		 */
		void onPresetSelected(int newSelection);
	};
}
