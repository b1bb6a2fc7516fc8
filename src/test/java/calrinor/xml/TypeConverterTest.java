/*
 * Writes typed values into an XmlStateManager and reads them back with getValueAs, checking exact
 * round trips and how text in the state is parsed.
 */
package calrinor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Typed values written to and read from state through the TypeConverters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TypeConverterTest {
	private final XmlStateManager state = new XmlStateManager();

	@After
	public void dispose() {
		state.dispose();
	}

	@Test
	public void typedValuesRoundTripThroughState() {
		UUID id = UUID.randomUUID();
		Date when = new Date(1500000000000L);
		Object[] values = { 42, 7L, (short) 3, 2.5, Double.NEGATIVE_INFINITY, 'x', true, id, when,
				XmlChangeType.Deletion };
		for (Object value : values) {
			state.setValue("/V", value);
			// value.getClass() is the boxed type, such as Integer for 42, so the value is read
			// back through the boxed converter.
			assertEquals(value, state.getValueAs(value.getClass(), "/V"));
		}
		state.setValue("/V", (byte) -1);
		// A byte is stored unsigned: -1 becomes the text 255, and reading it as byte wraps 255
		// back to -1.
		assertEquals("255", state.getValue("/V"));
		assertEquals(Byte.valueOf((byte) -1), state.getValueAs(byte.class, "/V"));
	}

	@Test
	public void serverTextIsReadAndBadTextGivesTheDefault() {
		// Text as the server writes it: True with a capital and 0 both parse as booleans, and the
		// offset date text names the same instant as the Date in the first test.
		state.setValue("/Flag", "True");
		assertEquals(Boolean.TRUE, state.getValueAs(Boolean.class, "/Flag"));
		state.setValue("/Flag", "0");
		assertEquals(Boolean.FALSE, state.getValueAs(boolean.class, "/Flag"));
		state.setValue("/When", "2017-07-14T02:40:00+00:00");
		assertEquals(new Date(1500000000000L), state.getValueAs(Date.class, "/When"));

		state.setValue("/N", "many");
		// Unparseable text yields the given default, or null when none is given; a missing path
		// also yields null.
		assertEquals(Integer.valueOf(-1), state.getValueAs(Integer.class, "/N", -1));
		assertNull(state.getValueAs(Boolean.class, "/N"));
		assertNull(state.getValueAs(Integer.class, "/Missing"));
	}
}
