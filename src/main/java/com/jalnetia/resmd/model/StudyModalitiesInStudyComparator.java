package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to modality in 
 * studies.
 *
 */
public final class StudyModalitiesInStudyComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {
		String mod1 = lhs.getModalitiesInStudy();
		String mod2 = rhs.getModalitiesInStudy();
		int result = ComparisonUtils.compareForNull(mod1, mod2);
		if (result == 0 && mod1 != null && mod2 != null) {
			// Case is ignored, so "ct" and "CT" compare equal.
			return mod1.compareToIgnoreCase(mod2);
		}
        return result;
	}
}
