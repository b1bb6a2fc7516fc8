package com.jalnetia.resmd.layout;

import com.jalnetia.resmd.ResMDView;

/**
 * This is a static class to hold the layout type strings.  While these can be any string value we can use
 * this as the enforcer for determining layouts.
 */
public class LayoutTypes {

    /**
     * These fields are public and not final, so any code can reassign them, and that changes what
     * getViewModeForLayoutName matches.
     */
    public static String OneByOne = "1x1";
    public static String OneByTwo = "1x2";
    public static String TwoByOne = "2x1";
    public static String TwoByTwo = "2x2";
    public static String THREE_D_ONE_BY_ONE = "3d 1x1";
    public static String MIPMPR = "MipMpr";
    public static String MIPMPR_THICK_SLAB_ONE_BY_ONE = "MipMpr Thick Slab 1x1";
    public static String FULL_SCREEN = "Full Screen";

    /**
     * Names are compared ignoring case, so "2X2" matches too. Several layouts share one mode: 1x1
     * and 2x2 both map to Mode2D. A name with no match returns null, and a null name throws.
     */
    public static ResMDView.Mode getViewModeForLayoutName(String layoutName) {
        if (layoutName.equalsIgnoreCase(OneByOne) || layoutName.equalsIgnoreCase(TwoByTwo)) {
            return ResMDView.Mode.Mode2D;
        } else if (layoutName.equalsIgnoreCase(OneByTwo)) {
            return ResMDView.Mode.Mode1X2;
        } else if (layoutName.equalsIgnoreCase(TwoByOne)) {
            return ResMDView.Mode.Mode2X1;
        } else if (layoutName.equalsIgnoreCase(THREE_D_ONE_BY_ONE)) {
            return ResMDView.Mode.Mode3D;
        } else if (layoutName.equalsIgnoreCase(FULL_SCREEN)) {
            return ResMDView.Mode.ModeFullScreen;
        } else if (layoutName.equalsIgnoreCase(MIPMPR) || layoutName.equalsIgnoreCase(MIPMPR_THICK_SLAB_ONE_BY_ONE)) {
            return ResMDView.Mode.ModeMIPMPR;
        }

        return null;
    }
}
