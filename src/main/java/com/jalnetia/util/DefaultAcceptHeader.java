package com.jalnetia.util;

import java.util.Locale;

/**
 * Simple utility to generate Accept-Language header values
 * based on the system locale.
 */

public class DefaultAcceptHeader
{
    private static final String defaultLanguage = "en";
    private static final String countrySeperator = "-";
    private static final String localeSeperator = ",";
    
    private Locale locale;
    
    /**
     * Creates a new DefaultAcceptHeader instance using the system locale
     */
    public DefaultAcceptHeader()
    {
        this.locale = Locale.getDefault();
    }
    
    /**
     * Creates a new DefaultAcceptHeader instance with a specified default locale
     */
    public DefaultAcceptHeader(Locale locale)
    {
        this.locale = locale;
    }

    /*
     * Helper method that determines the value of the Accept-Language header 
     * based on the given locale. In addition to the specified locale, English is always used as a fallback.
     */
    protected String getAcceptHeaderValue(Locale locale)
    {
        StringBuilder acceptHeader = new StringBuilder();
        
        String country = locale.getCountry();
        String language = locale.getLanguage();
        
        if(language != null && language.length() > 0)
        {
            // Use both country and language if available
            if(country != null && country.length() > 0)
            {
                acceptHeader.append(language);
                acceptHeader.append(countrySeperator);
                acceptHeader.append(country);
                
                // The separator comes only after the country form, because the bare language is
                // always appended next.
                acceptHeader.append(localeSeperator);
            }
            
            acceptHeader.append(language);
            
            // In addition to the specified locale, use English as a secondary language
            if(!defaultLanguage.equals(language))
            {
                acceptHeader.append(localeSeperator);
                acceptHeader.append(defaultLanguage);
            }
        }
        else
        {
            // No language available, only use English
            acceptHeader.append(defaultLanguage);
        }
        
        return acceptHeader.toString();
    }
    
    /**
     * Returns the Accept-Language header string
     */
    @Override 
    public String toString()
    {
        // Recomputed on every call from the locale fixed at construction.
        return getAcceptHeaderValue(locale);
    }
}
