/*
 * Provides single-field comparators for sorting EnhancedStudy lists. Patient name, patient ID and
 * modalities sort ascending by each value's compareTo, while study date and study time sort
 * descending by swapping the operands. In every comparator a null field sorts before a non-null
 * one, because all null cases go through performNullComparison, which ignores the sort direction.
 */
package com.jalnetia.resmd.util;

import com.jalnetia.resmd.model.EnhancedStudy;

import java.util.Comparator;

/**
 * 
 * This class provides a set of static comparator objects for sorting Study
 * lists.
 * 
 */
public class StudyComparator {

	/**
	 * Gives -1 when only the first object is null, 1 when only the second is, and 0 otherwise.
	 * Callers reach it only when at least one value is null, so 0 means both are null.
	 */
	public static int performNullComparison(Object obj1, Object obj2) {
		int result = 0;
		if (obj1 == null && obj2 != null) {
			result = -1;
		}
		else if (obj1 != null && obj2 == null) {
			result = 1;
		}
		return result;
	}

	/**
	 * Ascending by name. For example, the names null, "B", "A" sort to null, "A", "B".
	 */
	public static Comparator<EnhancedStudy> COMPARE_BY_PATIENT_NAME = new Comparator<EnhancedStudy>() {

		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			int result = 0;

			if (lhs.getPatientName() != null && rhs.getPatientName() != null) {

				result = lhs.getPatientName().compareTo(rhs.getPatientName());
			} else {
				result = performNullComparison(lhs.getPatientName(), rhs.getPatientName());
			}
			return result;
		}

	};

	/**
	 * Ascending by patient ID, with null IDs first.
	 */
	public static Comparator<EnhancedStudy> COMPARE_BY_PATIENT_ID = new Comparator<EnhancedStudy>() {

		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			int result = 0;

			if (lhs.getPatientId() != null && rhs.getPatientId() != null) {

				result = lhs.getPatientId().compareTo(rhs.getPatientId());
			} else {
				result = performNullComparison(lhs.getPatientId(), rhs.getPatientId());
			}
			return result;
		}

	};

	/**
	 * Ascending by the modalities value's own compareTo, with null values first.
	 */
	public static Comparator<EnhancedStudy> COMPARE_BY_MODALITIES_IN_STUDY = new Comparator<EnhancedStudy>() {

		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			int result = 0;

			if (lhs.getModalitiesInStudy() != null && rhs.getModalitiesInStudy() != null) {

				result = lhs.getModalitiesInStudy().compareTo(rhs.getModalitiesInStudy());
			} else {
				result = performNullComparison(lhs.getModalitiesInStudy(), rhs.getModalitiesInStudy());
			}
			return result;
		}

	};

	public static Comparator<EnhancedStudy> COMPARE_BY_STUDY_DATE = new Comparator<EnhancedStudy>() {

		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			int result = 0;

			if (lhs.getStudyDate() != null && rhs.getStudyDate() != null) {

				// Comparing rhs with lhs reverses the natural order, so later dates come first; a
				// study with no date still sorts ahead of all dated ones.
				result = rhs.getStudyDate().compareTo(lhs.getStudyDate());
			} else {
				result = performNullComparison(lhs.getStudyDate(), rhs.getStudyDate());
			}
			return result;
		}

	};

	public static Comparator<EnhancedStudy> COMPARE_BY_STUDY_TIME = new Comparator<EnhancedStudy>() {

		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			int result = 0;

			if (lhs.getStudyTime() != null && rhs.getStudyTime() != null) {

				// Reversed in the same way as the date comparator, so later times come first and a
				// null time sorts before any set time.
				result = rhs.getStudyTime().compareTo(lhs.getStudyTime());
			} else {
				result = performNullComparison(lhs.getStudyTime(), rhs.getStudyTime());
			}
			return result;
		}

	};
}
