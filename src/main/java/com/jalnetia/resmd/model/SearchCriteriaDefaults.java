/*
 * Carries the search screen's four starting settings as read-only values. XStream maps each field
 * to the child element named in its alias, and the constructor supplies the values for an instance
 * made directly; no method changes a field after that.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

/***
 * The server's defaults for the search screen, from the SearchCriteriaDefaults element of
 * studybrowser.xml:
 * <ul>
 * <li>AllowUnboundedSearch - whether a search without any criteria may run.</li>
 * <li>WarnOnUnboundedSearch - whether the user is warned before one runs.</li>
 * <li>ModalitiesInStudy - the modality selected at first, or ALL.</li>
 * <li>MobileDefaultDateSpan - the date span selected at first, a DateSpan name.</li>
 * </ul>
 */
@XStreamAlias("SearchCriteriaDefaults")
public class SearchCriteriaDefaults {

	@XStreamAlias("AllowUnboundedSearch")
	private boolean allowUnboundedSearch;

	@XStreamAlias("WarnOnUnboundedSearch")
	private boolean warnOnUnboundedSearch;

	@XStreamAlias("ModalitiesInStudy")
	private String modalitiesInStudy;

	/**
	 * The converter is set on this field only, since it also claims plain strings.
	 */
	@XStreamAlias("MobileDefaultDateSpan")
	@XStreamConverter(DateSpanEnumConverter.class)
	private DateSpan mobileDefaultDateSpan;

	/**
	 * The defaults when the server sends none: any search may run after a warning, on all
	 * modalities and any date.
	 */
	public SearchCriteriaDefaults() {
		allowUnboundedSearch = true;
		warnOnUnboundedSearch = true;
		modalitiesInStudy = "ALL";
		mobileDefaultDateSpan = DateSpan.ANY_DATE;
	}

	public boolean isAllowUnboundedSearch() {
		return allowUnboundedSearch;
	}

	public boolean isWarnOnUnboundedSearch() {
		return warnOnUnboundedSearch;
	}

	public String getModalitiesInStudy() {
		return modalitiesInStudy;
	}

	/**
	 * Never null for an instance built by the constructor; after XStream has read it, the field
	 * holds whatever DateSpanEnumConverter produced for the element.
	 */
	public DateSpan getMobileDefaultDateSpan() {
		return mobileDefaultDateSpan;
	}
}
