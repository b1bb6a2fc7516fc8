package com.jalnetia.resmd;

/**
 * An enum that represents a type of report, with its display text.
 */
public enum ResmdReportType
{
    NONE("Not a Report"),
    STRUCTURED("Structured Report"),
    ENCAPSULATED_PDF("Encapsulated Report"),
    TEXT_REPORT("Text Report");
    
    /**
     * This is the display text given to each constant, for example "Structured Report" for
     * STRUCTURED.
     */
    private String text;
    
    private ResmdReportType(String text)
    {
        this.text = text;
    }
    
    public String asText()
    {
        return text;
    }
}
