/*
 * Computes SHA-1 identifier keys for studies and non-DICOM data and merges studies that share a
 * key into Exam objects. groupStudiesByExam writes a key into every study, sorts the caller's list
 * in place, then folds runs of equal keys into one Exam. The static groupByExam flag, shared by
 * all callers, decides whether the key comes from repository and study UID or from repository,
 * patient ID and accession number.
 */
package com.jalnetia.resmd;

import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.StudyGroupingIdComparator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility that determines if studies should be grouped into Exams. Creates Exams from a list of studies.
 * 
 */
public class ExamGroupingUtil {

	private static boolean groupByExam;
	private static final Comparator<Study> GROUPING_COMPARATOR;

	static {
		GROUPING_COMPARATOR = new StudyGroupingIdComparator();
		groupByExam = false;
	}
	
	private ExamGroupingUtil() {
	}
	
	// Once enabled, grouping by exam stays enabled
	public static void setGroupByExam(boolean isGroupByExamEnabled) {
		// A one-way latch: once true, a later call with false has no effect for the rest of the
		// process.
		if (groupByExam == false) {
			groupByExam = isGroupByExamEnabled;
		}
	}

	/**
	 * @param value
	 *          The list of studies to be grouped into Exams
	 * @return A list of Exams with grouped studies or studies
	 */
	public static List<Study> groupStudiesByExam(List<Study> value) {
		List<Study> retval = new ArrayList<Study>();

		Study lastStudy = null;

		for (Study study : value) {
			if (study instanceof Exam) {
				// Thrown on the first Exam found; keys of studies checked before it have already
				// been rewritten.
				throw new IllegalArgumentException("List of studies cannot contain exams!");
			}
			String id = null;
			try {
				id = calculateIdentifierKey(study);
			} catch (NoSuchAlgorithmException e) {
				// SHA-1 and UTF-8 are required of every Java platform, so these wrappers only
				// cover the checked exceptions the signature declares.
				throw new RuntimeException("Unexpected error!", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
			study.setIdentifierKey(id);
		}

		// The merge below only joins neighbours, so it relies on this sort placing studies with
		// equal keys next to each other.
		Collections.sort(value, GROUPING_COMPARATOR);

		for (Study study : value) {
			String currentGroup = study.getIdentifierKey();

			if (lastStudy == null) {
				// Bootstrap
				lastStudy = study;
				continue;
			}

			// Example: sorted keys a, a, a, b give one Exam holding the three a studies, then the
			// b study. The third study is added to the existing Exam, which is invalidated after
			// the change.
			if (currentGroup.equals(lastStudy.getIdentifierKey())) {

				if (lastStudy instanceof Exam) {
					Exam exam = (Exam) lastStudy;
					exam.getStudiesInExam().add(study);
					exam.invalidate();
				} else {
					Exam exam = new Exam();
					List<Study> studies = new ArrayList<Study>();
					studies.add(lastStudy);
					studies.add(study);
					exam.setStudiesInExam(studies);
					lastStudy = exam;
				}

			} else {
				retval.add(lastStudy);
				lastStudy = study;
			}
		}

		// Add the final group
		if (lastStudy != null) {
			// Emits the last pending study or Exam; an empty input list returns an empty list.
			retval.add(lastStudy);
		}

		return retval;
	}

	public static String calculateIdentifierKey(Study study) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.reset();

		StringBuilder sb = new StringBuilder();
		if (!groupByExam) {
			sb.append(study.getRepositoryName());
			sb.append(study.getStudyInstanceUID());
		} else {
			// Grouping needs both patient ID and accession number, and a study missing either
			// keeps its per-study key.
			if (study.getPatientID() ==null || study.getPatientID().isEmpty() || study.getAccessionNumber() == null || study.getAccessionNumber().isEmpty()) {
				sb.append(study.getRepositoryName());
				sb.append(study.getStudyInstanceUID());
			} else {
				sb.append(study.getRepositoryName());
				// The length prefix keeps the boundary clear: ID "12" with accession "3" gives
				// "2:123", while ID "1" with accession "23" gives "1:123".
				sb.append(study.getPatientID().length());
				sb.append(':');
				sb.append(study.getPatientID());
				sb.append(study.getAccessionNumber());
			}
		}

		digest.update(sb.toString().getBytes("UTF-8"));

		// Signum 1 makes the value non-negative; leading zero bytes are not padded, so the hex
		// string can be shorter than 40 characters.
		return new BigInteger(1, digest.digest()).toString(16);
	}
	
	// Used for non-DICOM data
	public static String calculateIdentifierKey(NonDicomData nonDicomData) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.reset();

		StringBuilder sb = new StringBuilder();

		// Only non-empty fields are appended, with no separators between them.
		if (nonDicomData.getRepositoryName() != null && !nonDicomData.getRepositoryName().isEmpty()) {
			sb.append(nonDicomData.getRepositoryName());
		}

		if (nonDicomData.getStudyInstanceUID() != null && !nonDicomData.getStudyInstanceUID().isEmpty()) {
			sb.append(nonDicomData.getStudyInstanceUID());
		}
		
		if (nonDicomData.getUrl() != null && !nonDicomData.getUrl().isEmpty()) {
			sb.append(nonDicomData.getUrl());
		}

		digest.update(sb.toString().getBytes("UTF-8"));

		return new BigInteger(1, digest.digest()).toString(16);		
	}
}
