/*
 * Builds the study's series list once, in the constructor. Each Series child of SeriesList becomes
 * a ResmdSeries in document order, and a study without a SeriesList keeps an empty list.
 */
package com.jalnetia.resmd.model;

import org.jdom.Element;

import java.util.ArrayList;

/**
 * A study the session has loaded, read from a Study element of the app state under
 * /StudyManager/PatientList/Patient/StudyList: its series are the Series elements of its
 * SeriesList child.
 */
public class ResmdStudy {

	private ArrayList<ResmdSeries> resmdSeriesArrayList = new ArrayList<ResmdSeries>();

	public ResmdStudy(Element study) {
		Element seriesList = study.getChild("SeriesList");
		if (seriesList != null) {
			for (Object series : seriesList.getChildren("Series")) {
				resmdSeriesArrayList.add(new ResmdSeries((Element) series));
			}
		}
	}

	/**
	 * The field itself is returned, so changes a caller makes to the list show in this study.
	 */
	public ArrayList<ResmdSeries> getResmdSeriesArrayList() {
		return resmdSeriesArrayList;
	}
}
