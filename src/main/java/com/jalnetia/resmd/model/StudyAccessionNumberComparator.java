package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to accession numbers 
 * in studies.
 *
 */
public class StudyAccessionNumberComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {
		String acc1 = lhs.getAccessionNumber();
		String acc2 = rhs.getAccessionNumber();
		int result = ComparisonUtils.compareForNull(acc1, acc2);
		// compareForNull decides whenever either side is null; string order is used only when both
		// values are present.
		if (result == 0 && acc1 != null && acc2 != null) {
			return acc1.compareTo(acc2);
		}
		return result;
	}
	

}
