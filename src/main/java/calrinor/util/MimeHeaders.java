/*
 * Stores header name-to-value pairs and reads them back, either parsed as ints or as strings that
 * are never null, with the Content-* getters built on these.
 */
package calrinor.util;

import java.util.HashMap;

/**
 * Custom class that is used for storing mimeType headers for an 
 * attachment.
 */
public class MimeHeaders extends HashMap<String,String>
{
    public int getIntHeader(String headerName)
    {
        String hValue = get(headerName);
        // Stays -1 when the header is absent or not a decimal integer, since Integer.parseInt
        // throws NumberFormatException on null too.
        int length = -1;
        try
        {
            length = Integer.parseInt(hValue);
        }
        catch (NumberFormatException ex) {}
        return length;
    }
    
    public int getIntHeader(String headerName, int defaultValue)
    {
        String hValue = get(headerName);
        try
        {
            // Overwritten only when parsing succeeds; "abc" with default 5 returns 5.
            defaultValue = Integer.parseInt(hValue);
        }
        catch (NumberFormatException ex) {}
        return defaultValue;
    }
    
    public int getContentLength()
    {
        return getIntHeader("Content-Length");
    }
    
    public String getContentType()
    {
        return getHeaderValue("Content-Type");
    }

    public String getContentDescription()
    {
        return getHeaderValue("Content-Description");
    }
    
    public String getContentParameters()
    {
        return getHeaderValue("Content-Parameters");
    }
    
    private String getHeaderValue(String headerName)
    {
        String value = get(headerName);
        // Absent headers read as "" instead of null.
        return value == null? "": value;
    }
}
