/*
 * Checks how DicomPatientName turns typed names into the query: "^", "Family, Given" and "Given
 * Family" all give Family*^Given*, leading asterisks are dropped, and an empty name gives null.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The patient-name query that a study search sends. */
@RunWith(RobolectricTestRunner.class)
public class DicomPatientNameTest {

	@Test
	public void separatorsAndWildcardsMakeTheDicomQuery() {
		assertEquals("Smith*^John*", new DicomPatientName("Smith^John").getDicomString());
		assertEquals("Smith*^John*", new DicomPatientName("Smith, John").getDicomString());
		// A name split by a space is read given name first, so the two parts swap.
		assertEquals("Smith*^John*", new DicomPatientName("John Smith").getDicomString());
		assertEquals("Smith*", new DicomPatientName("**Smith").getDicomString());
		assertNull(new DicomPatientName("").getDicomString());

		DicomPatientName prefixed = new DicomPatientName("Smith");
		prefixed.setImplicitPrefixWildcard(true);
		prefixed.setImplicitSuffixWildcard(false);
		// With the flags swapped, the asterisk moves from the end to the front.
		assertEquals("*Smith", prefixed.getDicomString());
	}
}
