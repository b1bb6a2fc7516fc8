/*
 * Exercises XmlStateManager's path-based state: setting and reading values, and handlers on exact
 * paths, on children and on query paths with #? and [Name=value] conditions. It also covers clear
 * and delete notices, merging a server diff script, and producing a diff relative to a version.
 * Handlers append to seen in the form recorder writes, so each test compares the whole list of
 * events in firing order.
 */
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

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;

/** Application state set, read and watched through XmlStateManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlStateManagerTest {
	private final XmlStateManager state = new XmlStateManager();
	private final List<String> seen = new ArrayList<String>();

	/**
	 * Records "name path=newValue changeType", for example "value /A=4 ValueModification".
	 */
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
		// Set before the handlers are added, so only the later change is recorded.
		state.setValue("/Study/Patient", "Smith");
		state.addValueChangedHandler("/Study/Patient", recorder("value"));
		state.addChildChangedHandler("/Study", recorder("child"));

		state.setValue("/Study/Patient", "Jones");

		assertEquals("Jones", state.getValue("/Study/Patient"));
		// The exact-path handler fires before the parent's child handler for the same change.
		assertEquals("[value /Study/Patient=Jones ValueModification, child /Study/Patient=Jones ValueModification]",
				seen.toString());
	}

	@Test
	public void queriesMatchConditionsAndOrderedChildren() {
		// #? matches any position; [Id=2] keeps only the child whose Id is 2.
		state.addValueChangedHandler("/Staff/#?[Id=2]/Name", recorder("query"));
		state.addValueChangedHandler("/List/#?/V", recorder("ordered"));
		state.setTree("/Staff", people("Staff", "1", "Ann", "2", "Bob"));
		// The setTree insertion events are dropped, so only the edits below count.
		seen.clear();

		state.setValue("/Staff/#0/Name", "Ann2");
		state.setValue("/Staff/#1/Name", "Bob2");
		// Only the edit of the second person, whose Id is 2, is reported, at its position #1.
		assertEquals("[query /Staff/#1/Name=Bob2 ValueModification]", seen.toString());

		seen.clear();
		Element list = new Element("List");
		list.addContent(new Element("Item").addContent(new Element("V").setText("a")));
		list.addContent(new Element("Item").addContent(new Element("V").setText("b")));
		state.setTree("/List", list);
		// The unconditioned #? handler reported only the first item, #0, for this insertion.
		assertEquals("[ordered /List/#0/V=a Insertion]", seen.toString());

		// each child is checked against the conditions, and reported at its own position
		seen.clear();
		state.addValueChangedHandler("/Patients/#?[Id=P7]/Name", recorder("P7"));
		state.addValueChangedHandler("/Patients/#?[Id=P9]/Name", recorder("P9"));
		state.setTree("/Patients", people("Patients", "P1", "Doe", "P7", "Miller", "P9", "Smith"));
		assertEquals("[P7 /Patients/#1/Name=Miller Insertion, P9 /Patients/#2/Name=Smith Insertion]", seen.toString());
	}

	@Test
	public void clearAndDeleteTellTheHandlersOfTheRemovedPaths() {
		state.setValue("/A", "1");
		state.addValueChangedHandler("/A", recorder("value"));
		state.addValueChangedHandler("/", recorder("root"));

		state.clear();

		assertNull(state.getValue("/A"));
		// After clear, the exact-path handler gets a null path and value, while the root handler
		// gets /.
		assertEquals("[value null=null Deletion, root /=null Deletion]", seen.toString());

		// a handler on exactly the removed path is told too
		state.setValue("/B/C", "2");
		state.addValueChangedHandler("/B/C", recorder("exact"));
		seen.clear();
		state.deleteTree("/B/C");
		assertEquals("[exact /B/C=null Deletion]", seen.toString());
	}

	@Test
	public void aMergedServerDiffReachesHandlersWhenItIsWhollyApplied() throws Exception {
		state.initialize(XmlUtility.parse("<ApplicationState><A>1</A><B>2</B></ApplicationState>"));
		final EventHandler<ValueChangedEventArgs> onA = recorder("a");
		state.addValueChangedHandler("/A", onA);
		state.addValueChangedHandler("/B", new EventHandler<ValueChangedEventArgs>() {
			@Override
			public void invoke(Object sender, ValueChangedEventArgs args) {
				// Runs after the whole script is in: A already holds its new value.
				seen.add("b " + args.getNewValue() + " with a=" + state.getValue("/A"));
			}
		});
		state.addChangedHandler(new EventHandler<EmptyArgs>() {
			@Override
			public void invoke(Object sender, EmptyArgs args) {
				seen.add("changed");
			}
		});

		state.merge(XmlUtility.parse("<DiffScript>"
				+ "<Diff><Type>Modified</Type><Path>/B</Path><Value>3</Value></Diff>"
				+ "<Diff><Type>Modified</Type><Path>/A</Path><Value>4</Value></Diff></DiffScript>"));
		// Handlers run only after the whole script is merged: B's handler already sees A as 4. The
		// handlers fire in the script's order, and the general changed event fires once at the
		// end.
		assertEquals("[b 3 with a=4, a /A=4 ValueModification, changed]", seen.toString());

		seen.clear();
		state.removeValueChangedHandler("/A", onA);
		state.setValue("/A", "5");
		// With the A handler removed, only the general changed event remains.
		assertEquals("[changed]", seen.toString());
	}

	@Test
	public void theDiffForTheServerHoldsOnlyChangesSinceItsVersion() throws Exception {
		state.initialize(XmlUtility.parse("<ApplicationState><A>1</A><B>2</B></ApplicationState>"));
		// A copy playing the server's side, edited so it differs from the client on A.
		Element server = state.copyState();
		server.getChild("A").setText("stale");
		// The version is read under the lock, and the lock is released before the next write.
		XmlStateLock lock = state.acquireLock();
		long version = lock.getVersion();
		lock.release();

		state.setValue("/B", "3");
		// Only changes after version go into the script, so merging it changes B but leaves A
		// stale.
		Element script = state.difference(server, version);

		Element merged = XmlDifference.merge(server, script, null);
		assertEquals("stale", merged.getChildText("A"));
		assertEquals("3", merged.getChildText("B"));
	}

	/**
	 * Builds an element with one Person child per Id and Name pair.
	 */
	private static Element people(String name, String... idsAndNames) {
		Element people = new Element(name);
		for (int i = 0; i < idsAndNames.length; i += 2) {
			Element person = new Element("Person");
			person.addContent(new Element("Id").setText(idsAndNames[i]));
			person.addContent(new Element("Name").setText(idsAndNames[i + 1]));
			people.addContent(person);
		}
		return people;
	}
}
