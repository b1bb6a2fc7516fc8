/*
 * Reads a server's about-page XML into a ServerAboutInformation holding its release, revision and
 * per-plugin settings. Every method shares one XmlPullParser as a cursor. The top-level loop
 * dispatches on start tags. Each helper advances the same cursor to the end tag it owns and
 * returns while still on it, so the caller's next() steps past it. Helpers consume their whole
 * subtree, so the outer loops never see text or tags inside it.
 */
package com.jalnetia.resmd.model.parser;

import com.jalnetia.resmd.model.PluginDetails;
import com.jalnetia.resmd.model.ServerAboutInformation;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerAboutPageParser {

	/**
	 * Returns null if the parser cannot be created, the XML is malformed, or an I/O error occurs;
	 * only the I/O error is printed. Tags that are absent simply leave their fields unset.
	 */
	public static ServerAboutInformation parseAboutPageXML(String aboutPageXML) {
			// Create the XMLPullParser
			ServerAboutInformation serverAboutInformation = null;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlParser = factory.newPullParser();
		
				xmlParser.setInput(new StringReader(aboutPageXML));
		
				serverAboutInformation = parseServerAboutInformationFromXmlPullParser(xmlParser);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} 
			return serverAboutInformation;
	}

	protected static ServerAboutInformation parseServerAboutInformationFromXmlPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		// Set up the variables for this method
		ServerAboutInformation serverAboutInformation = new ServerAboutInformation();
		int eventType;

		// Start parsing
		eventType = pullParser.getEventType();
		// Loop until the end of the document
		while (eventType !=  XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				// Check if we have a different command to parse next
				String tagName = pullParser.getName();

				// Tag names match case-insensitively, and a matching tag is handled at any depth,
				// not only as a direct child of the root.
				if ("release".equalsIgnoreCase(tagName)) {
					String release = parseReleaseFromXMLPullParser(pullParser);
					serverAboutInformation.setRelease(release);
				} else if ("revision".equalsIgnoreCase(tagName)) {
					String revision = parseRevisionFromXMLPullParser(pullParser);
					serverAboutInformation.setRevision(revision);
				} else if ("plugins".equalsIgnoreCase(tagName)) {
					HashMap<String, PluginDetails> plugins = parsePluginsFromXMLPullParser(pullParser);
					serverAboutInformation.setPluginDetailsMap(plugins);
				}
			}
			// Move to the next XML element
			pullParser.next();
			eventType = pullParser.getEventType();
		}

		return serverAboutInformation;
	}


	/**
	 * Returns the last TEXT event seen before the closing release tag, whitespace included, or ""
	 * if there was none. With mixed content such as <release>1<b/>2</release> it returns "2".
	 */
	protected static String parseReleaseFromXMLPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		String text = "";
		int eventType = pullParser.getEventType();	
		while (eventType !=  XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.TEXT) {
				text = pullParser.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				String tagName = pullParser.getName();
				if ("release".equalsIgnoreCase(tagName)) {
					return text;
				}
			}
			// Move to next token
			pullParser.next();

			eventType = pullParser.getEventType();	
		}

		return text;
	}

	protected static String parseRevisionFromXMLPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		String text = "";
		int eventType = pullParser.getEventType();	
		while (eventType !=  XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.TEXT) {
				text = pullParser.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				String tagName = pullParser.getName();
				if ("revision".equalsIgnoreCase(tagName)) {

					return text;
				}
			}
			// Move to next token
			pullParser.next();
			eventType = pullParser.getEventType();	
		}

		return text;
	}

	/**
	 * Adds one map per entry start tag until the closing plugins tag. Because putAll merges them,
	 * two entries with the same plugin name keep only the later one's details.
	 */
	protected static HashMap<String, PluginDetails> parsePluginsFromXMLPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		HashMap<String, PluginDetails> pluginsMap = new HashMap<String, PluginDetails>();

		int eventType = pullParser.getEventType();	

		while (eventType !=  XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {
				String tagName = pullParser.getName();
				if ("entry".equalsIgnoreCase(tagName)) {
					pluginsMap.putAll(parsePluginFromXMLPullParser(pullParser));
				}	
			} else if (eventType == XmlPullParser.END_TAG) {
				String tagName = pullParser.getName();
				if ("plugins".equalsIgnoreCase(tagName)) {

					return pluginsMap;
				}
			}
			// Move to next token
			pullParser.next();

			eventType = pullParser.getEventType();	
		}

		return pluginsMap;
	}

	/**
	 * The plugin name is the last non-whitespace TEXT event seen inside the entry, so whitespace
	 * between tags is skipped. With no text the key is "".
	 */
	protected static HashMap<String, PluginDetails> parsePluginFromXMLPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		HashMap<String, PluginDetails> pluginMap = new HashMap<String, PluginDetails>();

		String text = "";
		int eventType = pullParser.getEventType();	
		String pluginName = "";
		PluginDetails pluginDetails = new PluginDetails();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.TEXT && !pullParser.isWhitespace()) {
				text = pullParser.getText();
				pluginName = text;
			} else if (eventType == XmlPullParser.START_TAG) {
				String tagName = pullParser.getName();
				// The map reader consumes everything through the closing map tag, including its
				// own inner entry tags, so the break on a closing entry tag below fires only for
				// this plugin's entry.
				if ("map".equalsIgnoreCase(tagName)) {
					HashMap<String, String> hm = parseHashMapFromXMLPullParser(pullParser);
					pluginDetails.setSettingsMap(hm);
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				String tagName = pullParser.getName();
				if ("entry".equalsIgnoreCase(tagName)) {
					break;
				}
			}
			// Move to next token
			pullParser.next();
			eventType = pullParser.getEventType();	
		}
		// Exactly one pair is returned per call, even when no name or map was found.
		pluginMap.put(pluginName, pluginDetails);
		return pluginMap;
	}

	/**
	 * In each entry element, the first string child is the key and the second is the value; any
	 * further string children are ignored.
	 */
	protected static HashMap<String, String> parseHashMapFromXMLPullParser(XmlPullParser pullParser) throws XmlPullParserException, IOException {
		HashMap<String, String> hashMap = new HashMap<String, String>();

		int eventType = pullParser.getEventType();
		String key = "";
		String value = "";	
		int stringCount = 0;
		// Text inside a string element reports that element's depth. If the map tag is at depth 3,
		// entry is at 4 and string at 5, so only text directly inside map/entry/string is read.
		int stringDepth = pullParser.getDepth() + 2;
		
		while (eventType !=  XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.TEXT && pullParser.getDepth() == stringDepth) {
				if (stringCount == 1) {
					key = pullParser.getText();
				} else if (stringCount == 2) {
					value = pullParser.getText();
				}
			} else if (eventType == XmlPullParser.START_TAG) {
				String tagName = pullParser.getName();
				if ("string".equalsIgnoreCase(tagName)) {
					stringCount++;
				}	
			} else if (eventType == XmlPullParser.END_TAG) {
				String tagName = pullParser.getName();
				if ("entry".equalsIgnoreCase(tagName)) {
					// Only the counter is reset, so an entry with fewer than two strings reuses
					// the previous entry's key or value. A repeated key keeps the last value.
					stringCount = 0;
					hashMap.put(key, value);
					
				} else if ("map".equalsIgnoreCase(tagName)) {
					// Returns positioned on the closing map tag, for the plugin reader to step
					// past.
					return hashMap;
				}
			}
			// Move to next token
			pullParser.next();

			eventType = pullParser.getEventType();	
		}

		return hashMap;
	}

}
