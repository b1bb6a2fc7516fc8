/*
 * XStream converter for Date fields that uses one shared SimpleDateFormat; both conversions are
 * synchronized because that formatter holds mutable state.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Converts a date to and from the string pattern: "yyyy-MM-dd'T'HH:mm:ssZ".
*/
public class SimpleISO8601DateConverter extends AbstractSingleValueConverter {

         /**
          * The pattern ends in Z, so the text carries a numeric zone offset such as +0000.
          */
         private DateFormat format= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

         @SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
             return type.equals(Date.class);
       
         }

         @Override
         public synchronized Object fromString(String s) {
             Date result = null;
             if (s != null) {
                 // Leading and trailing spaces, tabs, CR and LF are removed; blank or null input
                 // yields null rather than an error.
                 s = s.replaceAll("^[ \t\r\n]*", "").replaceAll("[ \t\r\n]*$", "");
                 if (s.length() != 0) {
                     try {
                         result= format.parse(s);
                     } catch (ParseException e) {
                         // Unparseable text reaches XStream as a ConversionException wrapping the
                         // ParseException.
                         throw new ConversionException(e);
                     }
                 }
             }
             return result;
         }

         @Override
         public synchronized String toString(Object obj) {
             return(obj == null ? null : format.format((Date)obj));
         }
     
}
