/*
 * Turns an XML list of structured reports into Report objects. The input is read into a JDOM tree
 * with external entities replaced by empty content. Only a root named StructuredReports is
 * processed; any other root gives an empty list. Each StructuredReport child becomes either a
 * TextReport, built by flattening its nested content sequences into text, or a URLReport from its
 * ReportURL. Either kind then gets the shared UID, priority and type fields.
 */
package com.jalnetia.resmd.model.parser;

import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class StructuredReportParser {

	/**
	 * Parses a StructuredReportList from the specified InputStream
	 * @param inputStream inputStream with XML content
	 * @return List of StructuredReport objects
	 * @throws ParserException
	 */
	public List<Report> parse(InputStream inputStream) throws ParserException {

		SAXBuilder builder = new SAXBuilder();
		// Never resolve external entities
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Returning an empty reader for every entity makes any external reference expand
				// to nothing instead of being fetched.
				return new InputSource(new StringReader(""));
			}
		});

		Document document;
		try {
			document = builder.build(inputStream);
		} catch (JDOMException e) {
			// Build and read failures both reach callers as ParserException carrying the original
			// cause.
			throw new ParserException(e);
		} catch (IOException e) {
			throw new ParserException(e);
		} 

		Element root = document.getRootElement();
		List<Report> structuredReportList = new ArrayList<Report>(5);

		// TODO Check namespace too
		if (root.getName().equals("StructuredReports")) {
			parseStructuredReports(root, structuredReportList);
		}

		return structuredReportList;

	}

	private void parseStructuredReports(Element structuredReports, List<Report> structuredReportList) {
		assert(structuredReports.getName().equals("StructuredReports"));

		for (Element element : ((List<Element>) structuredReports.getChildren("StructuredReport"))) {
			parseStructuredReport(element, structuredReportList);	
		}	

	}

	private void parseStructuredReport(Element structuredReport, List<Report> structuredReportList) {
		Report report = null;
		// ContentSequence wins when both children are present; a report with neither is dropped
		// without error.
		if (structuredReport.getChild("ContentSequence") != null) {
			StringBuilder content = new StringBuilder();
			parseContentSequence(structuredReport.getChild("ContentSequence"), content);
			// CRLF is turned into \n so report text uses the same line endings as the headings.
			report = new TextReport(content.toString().replace("\r\n", "\n"));
		} else if (structuredReport.getChild("ReportURL") != null) {
			String urlString = structuredReport.getChildText("ReportURL");
			report = new URLReport(urlString);
		}
		
		// Add the report to the list if it parsed correctly
		if (report != null) {
			// Common to both types of reports
			report.setSeriesInstanceUID(structuredReport.getChildText("SeriesInstanceUID"));
			report.setStudyInstanceUID(structuredReport.getChildText("StudyInstanceUID"));
			// A missing or non-numeric Priority makes parseInt throw NumberFormatException, which
			// is not wrapped and propagates out of parse.
			report.setPriority(Integer.parseInt(structuredReport.getChildText("Priority")));
			report.setReportType(structuredReport.getChildText("ReportType"));
			
			structuredReportList.add(report);
		}
	}

	/**
	 * Appends depth-first in document order: each entry's heading, then its value, then any nested
	 * sequences. Only a heading's own leading blank line separates one value from the next
	 * heading.
	 */
	private void parseContentSequence(Element contentSequence, StringBuilder content) {
		assert(contentSequence.getName().equals("ContentSequence"));

		for (Element contentSequenceEntry : ((List<Element>) contentSequence.getChildren("ContentSequenceEntry"))) {
			content.append(parseCodeMeaning(contentSequenceEntry));
			content.append(parseValue(contentSequenceEntry));
			for (Element childContentSequence : (List<Element>) contentSequenceEntry.getChildren("ContentSequence")) {
				parseContentSequence(childContentSequence, content);
			}
		}	
	}

	private String parseCodeMeaning(Element contentSequenceEntry) {
		String valueType = contentSequenceEntry.getChildText("ValueType");
		String codeMeaning = contentSequenceEntry.getChildText("CodeMeaning");
		// A CONTAINER or TEXT entry with CodeMeaning "Findings" yields "\n\nFindings\n"; other
		// types or an empty meaning add nothing.
		if (("CONTAINER".equals(valueType) || "TEXT".equals(valueType)) && codeMeaning != null && codeMeaning.length() > 0){
			return String.format("\n\n%s\n", codeMeaning);
		} else {
			return "";
		}
	} 

	/**
	 * Follows a slash-separated path of child names, so "Image/SopInstanceUid" goes Image then
	 * SopInstanceUid, returning null at the first missing step.
	 */
	private static Element getChild(Element element, String path) {
		for (String s : path.split("/")) {
			element = element.getChild(s);
			if (element == null) {
				return null;
			}
		}
		return element;
	}

	private static String getChildText(Element element, String path) {
		element = getChild(element, path);
		return (element == null) ? null : element.getText();
	}

	/**
	 * Renders TEXT as its Text child, IMAGE as "Image: <uid>" and NUM as value and units such as
	 * "12 mm". A NUM missing either part, any other value type, or a missing Value gives "".
	 */
	private String parseValue(Element contentSequenceEntry) {
		Element currentValue = contentSequenceEntry.getChild("Value");
		if (currentValue != null) {
			String valueType = contentSequenceEntry.getChildText("ValueType");
			if ("TEXT".equals(valueType)) {
				String valueText = currentValue.getChildText("Text");
				if (valueText != null) {
					return valueText;
				}
			} else if ("IMAGE".equals(valueType)) {
				String sopInstanceUid = getChildText(currentValue, "Image/SopInstanceUid");
				if (sopInstanceUid != null) {
					return String.format("Image: %s", sopInstanceUid);
				}
			} else if ("NUM".equals(valueType)) {
				String value = getChildText(currentValue, "NumericMeasurement/Value");
				String units = getChildText(currentValue, "NumericMeasurement/Units");
				if ((value != null) && (units != null)) {
					return String.format("%s %s", value, units);
				}
			}
		}
		return "";
	} 
}
