package com.jalnetia.resmd.actionprovider;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jalnetia.util.Log;

/**
 * Action Button that lets the user select the metadata displayed on the screen.
 */
public class MetadataDisplayActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener  {

    /* Tag used for debugging/logs */
    private static String TAG = "MDAProvider";
    /* Source of the menu items and the current selection */
    private MetadataDisplaySource source;

    /** Public constructors */
    public MetadataDisplayActionProvider(Context context) {
        // The source must be set with setSource before the submenu is first prepared.
        super(context);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        Log.d(TAG, "onPrepareSubMenu");
        // Clearing first keeps items from piling up, since the submenu is rebuilt each time it
        // opens.
        subMenu.clear();
        int selectedIndex = source.getSelectedMetadataDisplayIndex();
        String[] menuList = source.getMetadataDisplayMenuList();

        // Add submenu items
        for( int i = 0; i < menuList.length; i++ ) {
            // Item id and order both equal the list position, so the id passed back on click is
            // the list index; an empty list gives an empty submenu.
            subMenu.add(0, i, i, menuList[i])
                    .setOnMenuItemClickListener(this)
                    .setCheckable(true)
                    .setChecked(i==selectedIndex);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the click as handled here.
        this.source.onMetadataDisplaySelected(item.getItemId());
        return true;
    }

    public void setSource(MetadataDisplaySource source) {
        this.source = source;
    }

    /** metadata display list source */
    public interface MetadataDisplaySource {

        /**
         * Get the array of menu string names
         *
         * @return
         */
        public String[] getMetadataDisplayMenuList();

        /**
         * Get the index of the currently selected metadata display
         *
         * @return
         */
        public int getSelectedMetadataDisplayIndex();

        /**
         * Notify the source that a new metadata display item was selected
         *
         * @param newSelection
         */
        public void onMetadataDisplaySelected(int newSelection);
    }
}
