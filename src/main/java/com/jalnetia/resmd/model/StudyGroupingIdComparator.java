package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to hashed identifier 
 * in studies.
 *
 */
public class StudyGroupingIdComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {
		String id1 = lhs.getIdentifierKey();
		String id2 = rhs.getIdentifierKey();
		int result = ComparisonUtils.compareForNull(id1, id2);
		if (result == 0 && id1 != null && id2 != null) {
			// The identifier key is computed on demand here, which can throw a RuntimeException if
			// hashing fails.
			return id1.compareTo(id2);
		}
		return result;
	}
}
