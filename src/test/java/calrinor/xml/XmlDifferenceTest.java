/*
 * Builds diff scripts with XmlDifference and applies them back. The tests check that merging turns
 * one tree into another and that a cleared XmlState emits a script that empties a copy. They also
 * check that malformed diffs throw while a removal at a missing position is ignored.
 */
package calrinor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import calrinor.event.EventHandler;

/** State diffs made and applied through XmlDifference. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlDifferenceTest {

	@Test
	public void mergingTheDifferenceTurnsTheOldTreeIntoTheNew() throws Exception {
		Element oldXml = XmlUtility.parse("<ApplicationState><A>1</A><B x='y'><C>c</C></B>"
				+ "<L><I>p</I><I>q</I><I>r</I></L></ApplicationState>");
		Element newXml = XmlUtility.parse("<ApplicationState><A>2</A><B x='z'/>"
				+ "<L><I>p</I></L><D k='v'>d</D></ApplicationState>");

		// The new tree is the first argument and the old one the second; the script holds one Diff
		// element per change.
		Element script = XmlDifference.difference(newXml, oldXml, 0);
		List<XmlChangedEventArgs> changes = new ArrayList<XmlChangedEventArgs>();
		Element merged = XmlDifference.merge(oldXml, script, changes);

		assertEquals(XmlUtility.format(newXml), XmlUtility.format(merged));
		// merge reports one change event per Diff in the script.
		assertEquals(script.getChildren("Diff").size(), changes.size());
	}

	@Test
	public void aClearedStateSendsADiffThatEmptiesTheOtherSide() throws Exception {
		XmlState state = new XmlState();
		state.setValue("/A/B", "1");
		final List<Element> scripts = new ArrayList<Element>();
		state.addXMLChangedEventHandler(new EventHandler<XmlChangedEventArgs>() {
			@Override
			public void invoke(Object sender, XmlChangedEventArgs args) {
				scripts.add(args.asDiffScript());
			}
		});
		// Cloned before clear, so it holds the contents the other side had.
		Element otherSide = (Element) state.getRoot().clone();

		state.clear();
		// The first script recorded is the one clear produced, which removes everything.
		XmlDifference.mergeInPlace(otherSide, scripts.get(0), null);

		assertEquals(0, otherSide.getContentSize());
	}

	@Test
	public void badDiffsAreRejectedAndMissingOrderedChildrenIgnored() throws Exception {
		Element xml = XmlUtility.parse("<ApplicationState><L><I/><I/></L></ApplicationState>");
		// An unknown change type, and a Path whose text has markup inside it, must both throw
		// IllegalArgumentException.
		for (String bad : new String[] { "<Type>Renamed</Type><Path>/L</Path>",
				"<Type>Modified</Type><Path>/L/x<IsAttribute>true</IsAttribute></Path><Value>1</Value>" }) {
			try {
				XmlDifference.mergeInPlace(xml, script(bad), null);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}

		// Position #5 does not exist in a two-item list, so this removal changes nothing; #0 then
		// removes one item, leaving one.
		XmlDifference.mergeInPlace(xml, script("<Type>Removed</Type><Path>/L/#5</Path>"), null);
		XmlDifference.mergeInPlace(xml, script("<Type>Removed</Type><Path>/L/#0</Path>"), null);
		assertEquals(1, xml.getChild("L").getChildren().size());
	}

	private static Element script(String diff) throws Exception {
		return XmlUtility.parse("<DiffScript><Diff>" + diff + "</Diff></DiffScript>");
	}
}
