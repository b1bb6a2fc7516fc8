/*
 * Mutable holder for study search criteria that are turned into DICOM query keys. isUnbounded
 * reports whether no criterion narrows the search. getDicomQueryParameters reads the current
 * server connection, so one must exist before it is called. It adds a key only for each criterion
 * that is set. When the server lacks implicit wildcard support it replaces the patientName field
 * itself with the DicomPatientName string.
 */
package com.jalnetia.resmd;

import com.jalnetia.resmd.model.DateSpan;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SearchParameters {
	
	private String patientName;
	private String patientId;
	private String studyDescription; 
	private String accessionNumber;
	private String modality;
	private DateSpan dateSpan;
	/**
	 * When true, startDate and endDate bound the study date and dateSpan is ignored by
	 * getDicomQueryParameters.
	 */
	private boolean userDefinedDateRange;
	private Calendar startDate;
	private Calendar endDate;
	private RepositoryList repositoryList;
	
	public String getPatientName() {
		return patientName;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public String getPatientId() {
		return patientId;
	}
	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}
	public String getStudyDescription() {
		return studyDescription;
	}
	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}
	public String getAccessionNumber() {
		return accessionNumber;
	}
	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}
	public String getModality() {
		return modality;
	}
	public void setModality(String modality) {
		this.modality = modality;
	}
	public DateSpan getDateSpan() {
		return dateSpan;
	}
	public void setDateSpan(DateSpan dateSpan) {
		this.dateSpan = dateSpan;
	}
	public boolean isUserDefinedDateRange() {
		return userDefinedDateRange;
	}
	public void setUserDefinedDateRange(boolean userDefinedDateRange) {
		this.userDefinedDateRange = userDefinedDateRange;
	}
	public Calendar getStartDate() {
		return startDate;
	}
	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}
	public Calendar getEndDate() {
		return endDate;
	}
	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}
	
	public RepositoryList getRepositoryList() {
		return repositoryList;
	}
	public void setRepositoryList(RepositoryList repositoryList) {
		this.repositoryList = repositoryList;
	}
	
	/**
	 * True only when every text criterion is null or empty, modality is null or ALL in any case,
	 * no custom range is set, and dateSpan is ANY_DATE; a null dateSpan therefore makes it false.
	 */
	public boolean isUnbounded() {
		return 
			(patientName == null || patientName.length() == 0) &&
			(patientId == null || patientId.length() == 0) &&
			(studyDescription == null || studyDescription.length() == 0) &&
			(accessionNumber == null || accessionNumber.length() == 0) &&
			(modality == null || modality.equalsIgnoreCase("ALL")) &&
			!userDefinedDateRange &&
			dateSpan == DateSpan.ANY_DATE;
	}

	public Map<String,String> getDicomQueryParameters() {
		Map<String,String> parameters = new HashMap<String,String>();

		// Throws NullPointerException when no server connection has been set.
		Server server = ResMDApplication.getCurrentServerConnection().getServer();

		// Add the various search keys to the query
		if (patientName != null && patientName.length() > 0) {

			// Add the implicit wildcard character to the end of the patient name if the
			// server doesn't support implicit wildcard searches.
			if (!VersionCompatibility.doesServerSupportImplicitWildcardSearches(server)) {
				DicomPatientName name = new DicomPatientName(patientName);
				name.setImplicitSuffixWildcard(true);
				// The converted name is written back into the field, so a later call starts from
				// this converted form rather than the typed text.
				patientName = name.getDicomString();
			}

			if (patientName != null) {
				parameters.put("PatientName", patientName);
			}
		}
		
		if (patientId != null && patientId.length() > 0) {
			parameters.put("PatientID", patientId);
		}
		
		if (studyDescription != null && studyDescription.length() > 0) {
			// Wrapping in asterisks matches any description containing the text, e.g. chest
			// becomes *chest*.
			parameters.put("StudyDescription", String.format("*%s*", studyDescription));
		}
		
		if (accessionNumber != null && accessionNumber.length() > 0) {
			parameters.put("AccessionNumber", String.format("%s", accessionNumber));
		}
		
		// ALL, compared ignoring case, means no modality filter.
		if (modality != null && !modality.equalsIgnoreCase("ALL")) {
			parameters.put("ModalitiesInStudy", modality.toString());
		}
		
		if (userDefinedDateRange) {
			// A half-open range keeps the dash, e.g. with only startDate set the value is the
			// formatted start followed by a bare dash; with neither date set no StudyDate key is
			// added.
			if (startDate != null || endDate != null) {
				String start = startDate == null ? "" : DicomUtilities.formatDate(startDate);
				parameters.put("StudyDate",
						String.format("%s-%s", start, endDate == null ? "" : DicomUtilities.formatDate(endDate)));
			}
		} else if (dateSpan != DateSpan.ANY_DATE) {
			// A preset span runs from the span's start date up to the current date, formatted as
			// start-today.
			parameters.put("StudyDate",
					String.format("%s-%s", DicomUtilities.formatDate(dateSpan.getStartDate()),
							DicomUtilities.formatDate(Calendar.getInstance())));
		}
		
		if (repositoryList != null) {
			parameters.put("DicomRepository", repositoryList.dicomParameterValue());
		}
		
		return parameters;
	}

}
