/*
 * Orders studies by study date, deferring to ComparisonUtils.compareForNull first and parsing
 * dates as numbers only when that returns 0 and both are present.
 */
package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to date 
 * in studies.
 *
 */
public final class StudyDateComparator implements Comparator<Study> {

	private static final double BACK_VALUE = -1000000000;
	
	@Override
	public int compare(Study lhs, Study rhs) {

		int compareVal = ComparisonUtils.compareForNull(lhs.getStudyDate(), rhs.getStudyDate());
		if (compareVal == 0 && lhs.getStudyDate() != null && rhs.getStudyDate() != null) {
			double rhsDate = BACK_VALUE;
			double lhsDate = BACK_VALUE;
			try {
				lhsDate = Double.parseDouble(lhs.getStudyDate());
			} catch (NumberFormatException e) {
			}
			try {
				rhsDate = Double.parseDouble(rhs.getStudyDate());
			} catch (NumberFormatException e) {
			}
			// rhs minus lhs puts later dates first: lhs 20200102 against rhs 20200101 gives -1, so
			// lhs sorts ahead.
			compareVal = (int) (rhsDate - lhsDate); 
		}
		return compareVal;
	}
}
