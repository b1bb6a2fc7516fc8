/*
 * Formats DICOM date, time, name and modality values for display and defines attribute key names.
 * Dates and times are parsed with fixed DICOM patterns held in shared static formatters, then
 * reformatted with the device's locale formats from the given Context. Empty or unparsable input
 * yields an empty string.
 */
package com.jalnetia.resmd;

import android.content.Context;

import com.jalnetia.resmd.base.R;
import com.jalnetia.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DicomUtilities {
	private static String TAG = "DicomUtilities";

	private static SimpleDateFormat dicomTimeFormat2 = new SimpleDateFormat("HH");
	private static SimpleDateFormat dicomTimeFormat4 = new SimpleDateFormat("HHmm");
	private static SimpleDateFormat dicomTimeFormat6 = new SimpleDateFormat("HHmmss");

	public static String formatDateString(Context context, String dicomDate) {
		String formattedDate;

		if ((dicomDate == null) || (dicomDate.length() == 0)) {
			formattedDate = "";
		} else {
			try {
				// Expects the eight-digit year-month-day form that formatDate writes; the output
				// uses the device's short date format.
				Date date = dicomFormat.parse(dicomDate);
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				formattedDate = dateFormat.format(date);
			} catch (ParseException e) {
				Log.d(TAG, "Error parsing dicomDate (" + dicomDate + ")", e);
				formattedDate = "";
			}
		}
		return formattedDate;
	}

	public static String formatDate(Calendar date) {
		return formatDate(date.getTime());
	}

	public static String formatDate(Date date) {
		return dicomFormat.format(date);
	}

	public static String formatTimeString(Context context, String dicomTime) {
		String formattedTime;

		if (dicomTime == null || dicomTime.length() <= 0) {
			formattedTime = "";
		} else {
			try {
				SimpleDateFormat format = null;
				int timeLength = dicomTime.length();
				// The pattern is chosen by length: 2 means hours, 4 means hours and minutes, and
				// anything else means hours, minutes and seconds, so '1430' is read as 14:30.
				switch (timeLength) {
				case 2:
					format = dicomTimeFormat2;
					break;
				case 4:
					format = dicomTimeFormat4;
					break;
				default:
					format = dicomTimeFormat6;
					break;
				}
				// Lengths 1, 3 and 5 fall to the six-digit pattern but are too short for it, so
				// they give an empty string without parsing; longer values parse only their
				// leading digits.
				if ((timeLength < 6) && (format == dicomTimeFormat6)) {
					formattedTime = "";
				} else {
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
					formattedTime = timeFormat.format(format.parse(dicomTime));
				}
			} catch (ParseException e) {
				Log.w(TAG, "Error parsing dicomTime (" + dicomTime + ")", e);
				formattedTime = "";
			}
		}
		return formattedTime;
	}

	public static String formatNameString(String name) {
		String retval = name;
		// Format the name from DICOM: <lastname>^<firstname>^<middlename>^<prefix>^<suffix>
		if (name != null) {
			// The limit keeps trailing empty parts: 'Doe^Jane^M' gives 'Doe, Jane' and 'Doe^'
			// gives 'Doe', while '^Jane' and a name without a caret come back unchanged.
			String[] nameParts = name.split("\\^", 6);
			if (nameParts.length >= 2) {
				if (nameParts[0].length() > 0 && nameParts[1].length() > 0) {
					retval = String.format("%s, %s", nameParts[0], nameParts[1]);
				} else if (nameParts[0].length() > 0) {
					retval = String.format("%s", nameParts[0]);
				}
			}
		}

		return retval;
	}

	public static String formatModalityString(Context context, String modality) {
		String formattedModality;

		if ((modality == null) || (modality.length() == 0)) {
			// A missing modality shows the localized abbreviation followed by ' -'.
			formattedModality = String.format("%s -", context.getString(R.string.modality_abbrev));
		} else {
			formattedModality = modality;
		}
		return formattedModality;
	}

	// DICOM attribute keys
	public static final String DICOM_REPOSITORY = "DicomRepository";
	public static final String PATIENT_NAME     = "PatientName";
	public static final String PATIENT_ID       = "PatientID";
	public static final String ACCESSION_NUMBER = "AccessionNumber";
	public static final String STUDY_DATE       = "StudyDate";
	public static final String STUDY_DESCRIPTION      = "StudyDescription";
	public static final String REFERRING_PHYSICIAN    = "ReferringPhysician";
	public static final String STUDY_INSTANCE_UID     = "StudyInstanceUID";
	public static final String SERIES_INSTANCE_UID    = "SeriesInstanceUID";
	
	/**
	 * Although declared last, this is initialized with the other statics when the class loads,
	 * before any method can use it.
	 */
	private static SimpleDateFormat dicomFormat = new SimpleDateFormat("yyyyMMdd");
}
