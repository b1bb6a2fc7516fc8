/*
 * Date windows for study filtering. getStartDate counts back from CalendarUtils.today() and
 * returns null for ANY_DATE, meaning no lower bound.
 */
package com.jalnetia.resmd.model;

import com.jalnetia.util.CalendarUtils;

import java.util.Calendar;

/***
 * Supported Date Spans for use by the Date Span searching/filtering capabilities
 *
 */
public enum DateSpan {
	
	ANY_DATE,
	PAST_DAY,
	PAST_THREE_DAYS,
	PAST_WEEK,
	PAST_MONTH,
	PAST_SIX_MONTHS;
	
	public Calendar getStartDate() {
		Calendar c = CalendarUtils.today();

		switch (this) {

		case ANY_DATE:
			c = null;
			break;
		
		case PAST_THREE_DAYS:
			c.add(Calendar.DATE, -2);
			break;
			
		case PAST_WEEK:
			// Today counts as a day, so subtracting 6 gives seven days in all. PAST_DAY falls to
			// default and keeps today.
			c.add(Calendar.DATE, -6);
			break;
			
		case PAST_MONTH:
			c.add(Calendar.MONTH, -1);
			break;
			
		case PAST_SIX_MONTHS:
			c.add(Calendar.MONTH, -6);
			break;

		default:
		    break;
		}
		
		return c;
	}	
}
