package calrinor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import calrinor.event.EventHandler;

/** Application state set, read and watched through XmlStateManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlStateManagerTest {
	private final XmlStateManager state = new XmlStateManager();
	private final List<String> seen = new ArrayList<String>();

	private EventHandler<ValueChangedEventArgs> recorder(final String name) {
		return new EventHandler<ValueChangedEventArgs>() {
			@Override
			public void invoke(Object sender, ValueChangedEventArgs args) {
				seen.add(name + " " + args.getPath() + "=" + args.getNewValue() + " " + args.getXmlChangeType());
			}
		};
	}

	@After
	public void dispose() {
		state.dispose();
	}

	@Test
	public void setValueIsReadBackAndReportedToPathAndChildHandlers() {
		state.setValue("/Study/Patient", "Smith");
		state.addValueChangedHandler("/Study/Patient", recorder("value"));
		state.addChildChangedHandler("/Study", recorder("child"));

		state.setValue("/Study/Patient", "Jones");

		assertEquals("Jones", state.getValue("/Study/Patient"));
		assertEquals("[value /Study/Patient=Jones ValueModification, child /Study/Patient=Jones ValueModification]",
				seen.toString());
	}

	@Test
	public void queriesMatchConditionsAndOrderedChildren() {
		state.addValueChangedHandler("/Staff/#?[Id=2]/Name", recorder("query"));
		state.addValueChangedHandler("/List/#?/V", recorder("ordered"));
		state.setTree("/Staff", staff());
		seen.clear();

		state.setValue("/Staff/#0/Name", "Ann2");
		state.setValue("/Staff/#1/Name", "Bob2");
		assertEquals("[query /Staff/#1/Name=Bob2 ValueModification]", seen.toString());

		seen.clear();
		Element list = new Element("List");
		list.addContent(new Element("Item").addContent(new Element("V").setText("a")));
		list.addContent(new Element("Item").addContent(new Element("V").setText("b")));
		state.setTree("/List", list);
		assertEquals("[ordered /List/#0/V=a Insertion]", seen.toString());
	}

	@Test
	public void clearTellsEveryHandlerOfTheDeletion() {
		state.setValue("/A", "1");
		state.addValueChangedHandler("/A", recorder("value"));
		state.addValueChangedHandler("/", recorder("root"));

		state.clear();

		assertNull(state.getValue("/A"));
		assertEquals("[value null=null Deletion, root /=null Deletion]", seen.toString());
	}

	private static Element staff() {
		Element staff = new Element("Staff");
		for (String[] e : new String[][] { { "1", "Ann" }, { "2", "Bob" } }) {
			Element employee = new Element("Employee");
			employee.addContent(new Element("Id").setText(e[0]));
			employee.addContent(new Element("Name").setText(e[1]));
			staff.addContent(employee);
		}
		return staff;
	}
}
