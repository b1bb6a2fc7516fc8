package com.jalnetia.resmd.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts drawer page numbers to DrawerPage values.
 */
public class ResmdDrawerUtil {
	public static final int maxNumberOfDrawerPages = 2;
	
	private static final Map<Integer, DrawerPage> drawerPageMap = new HashMap<Integer, DrawerPage>();
	
	public enum DrawerPage {
		StudiesPage(0),
		SeriesPage(1),
		VolumesPage(2);
		
		private final int pageNumber;
		DrawerPage(int pageNumber) {
			this.pageNumber = pageNumber;
			// Each constant adds itself to the shared lookup map as it is built, so the map is
			// filled once the enum class loads.
			drawerPageMap.put(pageNumber, this);
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
	}

	public static DrawerPage getPageDescriptor(int page) {
		// Returns null for a number with no page, for example 3.
		// Touch the enum so its constructors have filled the map.
		DrawerPage.values();
		return drawerPageMap.get(page);
	}

	
}
