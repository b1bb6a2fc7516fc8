package com.jalnetia.resmd;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.StudyDateComparator;
import com.jalnetia.resmd.model.StudyModalitiesInStudyComparator;
import com.jalnetia.resmd.model.StudyPatientIDComparator;
import com.jalnetia.resmd.model.StudyPatientNameComparator;
import com.jalnetia.resmd.model.StudyTimeComparator;
import com.jalnetia.util.CompositeComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sort orderings for the server query result list.
 *
 */
enum SortOrder
{
	/**
	 * Each value is keyed by the view id of its radio button, which getRadioGroupIndex returns and
	 * valueForRadioGroupIndex matches against.
	 */
	PATIENT_NAME(R.id.search_sort_patient_name), 
	PATIENT_ID(R.id.search_sort_patient_id),
	DATE(R.id.search_sort_date), 
	MODALITY(R.id.search_sort_modality);
	
	private final int radioGroupIndex;
	private final Comparator<Study> patientNameComparator = new StudyPatientNameComparator();
	private final Comparator<Study> studyDateComparator = new StudyDateComparator();
	private final Comparator<Study> studyTimeComparator = new StudyTimeComparator();
	private final Comparator<Study> patientIdComparator = new StudyPatientIDComparator();
	private final Comparator<Study> modalityComparator = new StudyModalitiesInStudyComparator();
	
	private SortOrder(int radioGroupIndex)
	{
		this.radioGroupIndex = radioGroupIndex;
	}
	
	/**
	 * Get the radio group index identifying this sort order.
	 * 
	 * @return The radio group index associated with this value.
	 */
	public int getRadioGroupIndex()
	{
		return radioGroupIndex;
	}
	
	/**
	 * Return a {@link Comparator} for this enumeration value.
	 * 
	 * @return A comparator for the sort order denoted by this value.
	 */
	public Comparator<Study> getComparator()
	{
		// The first comparator sets the chosen order, and each one after it breaks ties left by
		// those before it. All five keys are always used, so two studies compare equal only when
		// every key matches.
		List<Comparator<Study>> comparators = new ArrayList<Comparator<Study>>(5);
		
		switch(this)
		{
			case PATIENT_ID:
				comparators.add(patientIdComparator);
				comparators.add(patientNameComparator);
				comparators.add(studyDateComparator);
				comparators.add(studyTimeComparator);
				comparators.add(modalityComparator);
                break;
			case DATE:				
				comparators.add(studyDateComparator);
				comparators.add(studyTimeComparator);
				comparators.add(patientNameComparator);
				comparators.add(patientIdComparator);
				comparators.add(modalityComparator);
				break;
			case MODALITY:
				comparators.add(modalityComparator);
				comparators.add(patientNameComparator);
				comparators.add(patientIdComparator);
				comparators.add(studyDateComparator);
				comparators.add(studyTimeComparator);
				break;
			// An unmatched value falls through to the patient-name ordering.
			default:
			case PATIENT_NAME:
				comparators.add(patientNameComparator);
				comparators.add(patientIdComparator);
				comparators.add(studyDateComparator);
				comparators.add(studyTimeComparator);
				comparators.add(modalityComparator);
				break;
		}
		
		return new CompositeComparator<Study>(comparators);
	}
	
	/**
	 * Look up an enumeration value given the radio group index.
	 * 
	 * @param radioGroupIndex The radio group index identifying an enumeration 
	 * value.
	 * 
	 * @return The enumeration corresponding to the radio group index.
	 */
	public static SortOrder valueForRadioGroupIndex(int radioGroupIndex)
	{
		for (SortOrder o: values())
		{
			if (o.getRadioGroupIndex() == radioGroupIndex)
				return o;
		}
		
		// An id that matches no value yields the patient-name ordering rather than null.
		return SortOrder.PATIENT_NAME;
	}
}
