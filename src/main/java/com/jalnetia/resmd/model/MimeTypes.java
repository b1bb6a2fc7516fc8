package com.jalnetia.resmd.model;

/**
 * Constants class used to represent the different mime types possible.
 *
 */
public class MimeTypes {
	/**
	 * Values compared against reported content types; UNSUPPORTED marks anything not listed.
	 */
	public static final	String	JPEG="image/jpeg";
	public static final	String	PNG="image/png";
	public static final	String	UNSUPPORTED="Unsupported";
	public static final String MPEG_4="video/mp4";
    public static final String MPEG_2="video/mp2";
    public static final String TIFF = "image/tiff"; 
    public static final String TEXT = "plain/text";
    public static final String AVI = "video/x-msvideo";

}
