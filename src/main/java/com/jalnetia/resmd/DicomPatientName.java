/*
 * Holds a patient name as last and first parts and builds a DICOM search string from them in
 * 'Last^First' form, with optional star wildcards. The string constructor splits free text, and
 * the flags set before getDicomString decide how leading and trailing stars are added or removed.
 */
package com.jalnetia.resmd;

public class DicomPatientName {

	private String lastName;
	private String firstName;

    private boolean stripLeadingPatientStar = true;
	private boolean implicitSuffixWildcard = true;
	private boolean implicitPrefixWildcard = false;
	
	public DicomPatientName(String patientName) {

		// Separators are tried in order caret, comma, space, each split at its first occurrence:
		// 'Smith^John' gives last Smith and first John, while 'John Smith' gives first John and
		// last Smith. Text with none of them becomes the last name; patientName must not be null.
		if ( patientName.indexOf('^') != -1 ) {
			// DICOM format
			int iSep = patientName.indexOf('^');
			lastName = patientName.substring( 0, iSep );
			firstName = patientName.substring( iSep + 1 );
		} else if ( patientName.indexOf(',') != -1 ) {
			// Last,First format
			int iSep = patientName.indexOf(',');
			lastName = patientName.substring( 0, iSep );
			firstName = patientName.substring( iSep + 1 );
		} else if ( patientName.indexOf(' ') != -1 ) {
			// First Last?
			int iSep = patientName.indexOf(' ');
			firstName = patientName.substring( 0, iSep );
			lastName = patientName.substring( iSep + 1 );
		} else {
			lastName = patientName;
			firstName = "";
		}
		
		// Trimming happens only here; the two-argument constructor keeps its values as given.
		lastName  = lastName.trim();
		firstName = firstName.trim();
		
	}
		
	public DicomPatientName( String firstName, String lastName ) {
		this.firstName = firstName;
		this.lastName = lastName;
	}
		
    public void setStripLeadingPatientStar( boolean enable ) {
    	this.stripLeadingPatientStar = enable;
    }
	
	public void setImplicitPrefixWildcard( boolean enable ) {
		this.implicitPrefixWildcard = enable;
	}
	
	/*
	 * By default, this is true. 
	 */
	public void setImplicitSuffixWildcard( boolean enable ) {
		this.implicitSuffixWildcard = enable;
	}

	public String getDicomString() {

		String lastName = this.lastName;
		String firstName = this.firstName;
				
		// Clean up stars
		firstName = firstName.replaceAll("\\*+", "*");
		lastName = lastName.replaceAll("\\*+", "*");

        // Wildcards
		if ( implicitPrefixWildcard ) {
            if ( ! lastName.startsWith("*") ) lastName = "*" + lastName;
			if ( ! firstName.startsWith("*") ) firstName = "*" + firstName;
		} else {
			// Without a prefix wildcard one leading star is removed, which after the collapse
			// above is all of them: '**Smith' becomes 'Smith'.
			if ( stripLeadingPatientStar ) {
				if ( lastName.startsWith("*") ) lastName = lastName.substring(1);
				if ( firstName.startsWith("*") ) firstName = firstName.substring(1);
			}
		}
		if ( implicitSuffixWildcard ) {
			if ( ! lastName.endsWith("*") ) lastName = lastName + "*";
			if ( ! firstName.endsWith("*") ) firstName = firstName + "*";
		}
				
		// Combine names in format 'LastName^FirstName'
		String dicomPatientName = "";
		// A first name of only '*' adds nothing, so with the defaults last 'Smi' and first ''
		// yield 'Smi*'; if both parts are empty the result is '*', which becomes null.
		if ( firstName.length() > 0 && ! firstName.equals("*") ) {
			dicomPatientName = lastName + "^" + firstName;
		} else {
			dicomPatientName = lastName;
		}
		if ( dicomPatientName.equals("") || dicomPatientName.equals("*") ) {
			dicomPatientName = null;
		}
		return dicomPatientName;
	}
	
}
