package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * Allows for date and time ordering of series
 */
public class SeriesDateTimeComparator implements Comparator<Series> {

	/**
	 * Unparseable values sort as this large negative number, which the inverted comparison places
	 * after parseable ones.
	 */
	private static final double BACK_VALUE = -1000000000;

	@Override
	public int compare(Series s1, Series s2) {
		// Time is only consulted when the dates compare equal.
		int result = doComparison (s1.getSeriesDate(), s2.getSeriesDate());
		if (result == 0) {
			result = doComparison (s1.getSeriesTime(), s2.getSeriesTime());
		}
		return result;
	}
	
	/**
	 * Performs null comparison then numerical comparison of values
	 */
	public int doComparison (String one, String two) {
		
		// Null ordering comes from the shared helper; numbers are parsed only when both sides are
		// non-null.
		int comp = ComparisonUtils.compareForNull (one, two);
		
		if (comp == 0) {
			if (one != null && two != null) {
				
				double d1, d2;
				
				try {
					d1 = Double.parseDouble(one);
				} catch (java.lang.NumberFormatException nfe) {
					d1 = BACK_VALUE;
				}
				
				try {
					d2 = Double.parseDouble(two);
				} catch (java.lang.NumberFormatException nfe) {
					d2 = BACK_VALUE;
				}
				
				// invert the comparison so that descending is correct
				comp = (int)(d2 - d1);
			}
		}
		
		return comp;
	}
}
