/*
 * XStream converter that turns strings into DateSpan values by exact enum name.
 */
package com.jalnetia.resmd.model;

import com.jalnetia.util.Log;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/***
 * Implements the conversion between Date Span enumeration values and String
 *
 */
public class DateSpanEnumConverter extends AbstractSingleValueConverter {
	private static final String TAG = DateSpanEnumConverter.class.getSimpleName();

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
         return type.equals(String.class) || type.equals(DateSpan.class);
    }

    public Object fromString(String str) {
    	// The default returned when str is null or is not an exact constant name, such as
    	// "past_week". The second case also logs a warning.
    	DateSpan dateSpan = DateSpan.ANY_DATE;
        if ( str!= null ) {
	        try {
	            dateSpan = DateSpan.valueOf(str);
	        } catch (IllegalArgumentException iae) {
	        	Log.w(TAG, "Failed to parse date span: " + str);  
	        }
        }
        
        return dateSpan;
    }
}
