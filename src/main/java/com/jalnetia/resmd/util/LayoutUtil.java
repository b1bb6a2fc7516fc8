/*
 * Reads the current layout name from the framework's XML state and sorts it into a "Single" or
 * "Split" mode. getCurrentLayoutName is the only place that reads the state, and getLayoutMode
 * maps a fixed set of layout names onto the two mode strings. The three is* helpers then test
 * either that mode or the raw name.
 */
package com.jalnetia.resmd.util;

import com.jalnetia.resmd.layout.LayoutTypes;

import calrinor.client.Framework;
import calrinor.xml.XmlStateLock;

public class LayoutUtil {

    public static final String LAYOUT_MODE_SINGLE = "Single";
    public static final String LAYOUT_MODE_SPLIT = "Split";

    public static String getLayoutMode(Framework framework) {
        String currentLayout = getCurrentLayoutName(framework);

        // Split is the starting value, so any layout name outside the list below, including an
        // unrecognised one, is reported as split.
        String layoutMode = LAYOUT_MODE_SPLIT;
        // Matching ignores case, unlike isFullScreenLayout, which uses exact equals. A missing
        // name counts as the OneByOne default.
        if (currentLayout == null || currentLayout.equalsIgnoreCase(LayoutTypes.OneByOne)
                || currentLayout.equalsIgnoreCase(LayoutTypes.MIPMPR)
                || currentLayout.equalsIgnoreCase(LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE)
                || currentLayout.equalsIgnoreCase(LayoutTypes.THREE_D_ONE_BY_ONE)
                || currentLayout.equalsIgnoreCase(LayoutTypes.FULL_SCREEN)) {
            layoutMode = LAYOUT_MODE_SINGLE;
        }

        return layoutMode;
    }

    public static String getCurrentLayoutName(Framework framework) {
        String currentLayoutName = LayoutTypes.OneByOne;
        // The state is read while holding its lock, and the finally block releases the lock even
        // when getValue throws. Any value getValue returns, null included, replaces the OneByOne
        // starting value.
        XmlStateLock lock = framework.getState().acquireLock();
        try {
        	currentLayoutName = lock.getValue("/Layout/CurrentLayoutName");
        } finally {
            lock.release();
        }
        return currentLayoutName;
    }
    
    public static boolean isSingleLayout(Framework framework){
    	String mode = LayoutUtil.getLayoutMode(framework);
    	return LayoutUtil.LAYOUT_MODE_SINGLE.equals(mode);
    }
    
    public static boolean isSplitLayout(Framework framework){
    	String mode = LayoutUtil.getLayoutMode(framework);
    	return LayoutUtil.LAYOUT_MODE_SPLIT.equals(mode);
    }
    
    /**
     * Only the exact full-screen name gives true; a null name gives false here, although
     * getLayoutMode counts null as single.
     */
    public static boolean isFullScreenLayout(Framework framework){
    	String layoutName = LayoutUtil.getCurrentLayoutName(framework);
    	return LayoutTypes.FULL_SCREEN.equals(layoutName);
    }
}
