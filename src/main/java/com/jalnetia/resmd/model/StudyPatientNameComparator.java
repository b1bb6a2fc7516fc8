package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to patient name in studies.
 *
 */
public final class StudyPatientNameComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {

		String name1 = lhs.getPatientName();
		String name2 = rhs.getPatientName();
		
		int result = ComparisonUtils.compareForNull(name1, name2);
		if (result == 0 && name1 != null && name2 != null) {
            // Case is ignored, so names differing only in case tie.
            return name1.compareToIgnoreCase(name2);
        }
		return result;

	}
}
