package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * A class to compare and sort according to patient id in studies.
 *
 */
public final class StudyPatientIDComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {
		 
		int result =  ComparisonUtils.compareForNull(lhs.getPatientID(), rhs.getPatientID());
		if (result == 0 && lhs.getPatientID() != null && rhs.getPatientID() != null) {
			// Case-sensitive ordering, unlike the patient name comparator.
			return lhs.getPatientID().compareTo(rhs.getPatientID());
		}
		return result;
	}

}
