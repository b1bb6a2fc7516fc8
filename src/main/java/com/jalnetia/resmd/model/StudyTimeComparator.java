/*
 * Orders studies by study time, deferring to ComparisonUtils.compareForNull first and parsing
 * times as numbers only when that returns 0 and both are present.
 */
package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to time 
 * in studies.
 *
 */
public final class StudyTimeComparator implements Comparator<Study> {

	private static final double BACK_VALUE = -1000000000;
	
	@Override
	public int compare(Study lhs, Study rhs) {
		int compareVal =ComparisonUtils.compareForNull(lhs.getStudyTime(), rhs.getStudyTime());
		if (compareVal == 0 && lhs.getStudyTime() != null && rhs.getStudyTime() != null) {
			double rhsTime = BACK_VALUE;
			double lhsTime = BACK_VALUE;
			try {
				lhsTime = Double.parseDouble(lhs.getStudyTime());
			} catch (NumberFormatException e) {
			}
			try {
				rhsTime = Double.parseDouble(rhs.getStudyTime());
			} catch (NumberFormatException e) {
			}
			// rhs minus lhs puts later times first: lhs 101500 against rhs 093000 gives -8500, so
			// lhs sorts ahead.
			compareVal = (int) (rhsTime - lhsTime); 
		}
		return compareVal;
	}
}
