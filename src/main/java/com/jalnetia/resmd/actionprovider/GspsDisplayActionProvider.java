package com.jalnetia.resmd.actionprovider;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalnetia.util.Log;

/**
 * Menu action provider that builds a checkable two-item submenu from a GspsDisplaySource and
 * reports the chosen item id back to it.
 */
public class GspsDisplayActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

	private static final String TAG = "GspsDisplay";

	static final int LIST_LENGTH = 3;

	/* Source of the menu items and the current selection */
	GspsDisplaySource source = null;

	Context mContext = null;

	/* Public constructors */
	public GspsDisplayActionProvider(Context context) {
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
		subMenu.clear();
		// The source must be set before the submenu opens, or this throws a NullPointerException.
		int index = source.getSelectedGspsDisplayIndex();
		String[] list = source.getGspsDisplayMenuList();
		// Only the first two entries are shown, so the list must hold at least two strings; an
		// index outside 0..1 leaves nothing checked.
		subMenu.add(0, 0, 0, list[0])
				.setOnMenuItemClickListener(this).setCheckable(true)
				.setChecked(index==0);
		subMenu.add(0, 1, 1, list[1])
				.setOnMenuItemClickListener(this).setCheckable(true)
				.setChecked(1==index);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
        // The item id equals its position in the list, so the source receives the list index.
        this.source.onGspsDisplaySelected(item.getItemId());
        return true;
	}

	/**
	 * GSPS display list source
	 */
	public interface GspsDisplaySource {

		/**
		 * Get the array of menu string names
		 *
		 * @return
		 */
		String[] getGspsDisplayMenuList();

		/**
		 * Get the index of the currently selected GSPS display item
		 *
		 * @return
		 */
		int getSelectedGspsDisplayIndex();

		/**
		 * Notify the source that a new GSPS display item was selected.
		 *
		 * @param menuId Index of the GSPS display item that was selected.
		 */
		void onGspsDisplaySelected(int menuId);
	}

	/**
	 * Set the source of the menu items and the selection
     *
     * @param source The interface for event dispatch in this provider.
	 */
	public void setGspsDisplaySource( GspsDisplaySource source ) {
		this.source = source;
	}
}
