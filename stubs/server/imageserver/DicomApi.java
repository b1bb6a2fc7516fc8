/*
 * Stand-in for the image server: its DICOM and document part. Study search and related
 * studies, series, instances, key objects, text and structured reports (and the page behind a
 * URL report), encapsulated PDFs, series thumbnails drawn from the series' data, and the
 * non-DICOM registry with its documents behind a data access token.
 *
 * Every query key that names an element of the answer filters on it, with DICOM wildcards
 * (* and ?, any case); StudyDate takes ranges (a-b, a-, -b), ModalitiesInStudy and
 * DicomRepository take several values (separated by \ and | respectively), and a PatientName
 * without wildcards is matched as the app matches for servers without implicit wildcards.
 */
package imageserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;


import org.w3c.dom.Element;

import imageserver.DataSet.Document;
import imageserver.DataSet.Series;
import imageserver.DataSet.Study;
import imageserver.ImageServer.Access;
import imageserver.ImageServer.Request;

final class DicomApi {

	static void register(ImageServer s) {
		s.route("/calrinor/dicom/studies", Access.USER, DicomApi::studies);
		s.route("/calrinor/dicom/relatedstudies", Access.USER, DicomApi::relatedStudies);
		s.route("/calrinor/dicom/series", Access.USER, DicomApi::series);
		s.route("/calrinor/dicom/series/([^/]+)/thumbnail", Access.USER, DicomApi::thumbnail);
		s.route("/calrinor/dicom/instances", Access.USER, DicomApi::instances);
		s.route("/calrinor/dicom/instances/([^/]+)/pdf", Access.USER, DicomApi::pdf);
		s.route("/calrinor/dicom/keyobjects", Access.USER, DicomApi::keyObjects);
		s.route("/calrinor/dicom/structuredreports", Access.USER, DicomApi::structuredReports);
		s.route("/calrinor/dicom/structuredreports/([^/]+)", Access.USER, DicomApi::reportPage);
		s.route("/calrinor/centricity/report/(.*)", Access.USER, DicomApi::textReport);
		s.route("/calrinor/xds/registry", Access.USER, DicomApi::registry);
		// opened by the app's image loader and video player with the data access token
		s.route("/calrinor/xds/document/([^/]+)", Access.PUBLIC, DicomApi::document);
	}

	// Elements of the answers

	static Map<String, String> fields(Study s) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("StudyID", s.id);
		f.put("PatientURI", "/calrinor/dicom/studies?PatientID=" + s.patient.id);
		f.put("PatientID", s.patient.id);
		f.put("PatientName", s.patient.name);
		f.put("PatientBirthDate", s.patient.birthDate);
		f.put("PatientSex", s.patient.sex);
		f.put("IssuerOfPatientID", s.patient.issuer);
		f.put("StudyURI", "/calrinor/dicom/studies?StudyInstanceUID=" + s.uid);
		f.put("StudyInstanceUID", s.uid);
		f.put("StudyDate", s.date);
		f.put("StudyTime", s.time);
		f.put("ReferringPhysiciansName", s.referring);
		f.put("ReadingPhysiciansName", s.reading);
		f.put("ModalitiesInStudy", s.modalities());
		f.put("SeriesListURI", "/calrinor/dicom/series?StudyInstanceUID=" + s.uid + "&DicomRepository=" + s.repository);
		f.put("RepositoryName", s.repository);
		f.put("AccessionNumber", s.accession);
		f.put("StudyDescription", s.description);
		f.put("NumberOfStudyRelatedSeries", Integer.toString(s.series.size()));
		f.put("NumberOfStudyRelatedInstances", Integer.toString(s.instances()));
		f.put("VisibleOnClient", "true");
		return f;
	}

	static Map<String, String> fields(Series s) {
		Map<String, String> f = fields(s.study);
		f.put("SeriesURI", "/calrinor/dicom/series?StudyInstanceUID=" + s.study.uid + "&SeriesInstanceUID=" + s.uid);
		f.put("SeriesInstanceUID", s.uid);
		f.put("SeriesNumber", s.number);
		f.put("SeriesDescription", s.description);
		f.put("Modality", s.modality);
		f.put("SeriesDate", s.date);
		f.put("SeriesTime", s.time);
		f.put("NumberOfSeriesRelatedInstances", Integer.toString(s.instances));
		f.put("InstitutionName", s.institution);
		f.put("PatientPosition", s.position);
		f.put("InstanceListURI", "/calrinor/dicom/instances?StudyInstanceUID=" + s.study.uid + "&SeriesInstanceUID=" + s.uid);
		return f;
	}

	static Map<String, String> fields(Series s, int number) {
		Map<String, String> f = fields(s);
		f.put("SopClassUID", s.sopClass);
		f.put("SopInstanceUID", s.instanceUid(number));
		f.put("InstanceNumber", Integer.toString(number));
		f.put("InstanceURI", "/calrinor/dicom/instances/" + s.instanceUid(number));
		return f;
	}

	static Map<String, String> fields(Document d, String base) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("uid", d.uid);
		f.put("url", base + "/calrinor/xds/document/" + d.uid);
		f.put("mimeType", d.mimeType);
		f.put("name", d.name);
		f.put("description", d.description);
		f.put("date", d.date);
		f.put("time", d.time);
		return f;
	}

	// Matching

	/** True when every query key that names one of the fields matches it. */
	static boolean matches(Map<String, String> fields, Map<String, String> query) {
		for (Map.Entry<String, String> q : query.entrySet()) {
			String key = q.getKey(), want = q.getValue();
			String have = fields.get(key.equals("DicomRepository") ? "RepositoryName" : key);
			if (want.isEmpty() || have == null) {
				continue;
			}
			boolean ok;
			switch (key) {
				case "StudyDate":
					ok = inRange(have, want);
					break;
				case "ModalitiesInStudy":
					ok = anyOf(have.split("\\\\"), want.split("\\\\"));
					break;
				case "DicomRepository":
					ok = anyOf(new String[] { have }, want.split("\\|"));
					break;
				case "PatientName":
					ok = wildcard(want.contains("*") || want.contains("?") ? want : implicitName(want), have);
					break;
				default:
					ok = wildcard(want, have);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean anyOf(String[] have, String[] want) {
		return Arrays.stream(want).anyMatch(w -> Arrays.stream(have).anyMatch(h -> h.equalsIgnoreCase(w)));
	}

	static boolean inRange(String date, String range) {
		int dash = range.indexOf('-');
		if (dash < 0) {
			return date.equals(range);
		}
		String from = range.substring(0, dash), to = range.substring(dash + 1);
		return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
	}

	static boolean wildcard(String pattern, String value) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))")) {
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	/** "Doe^Jo", "Doe,Jo" and "Jo Doe" become "Doe*^Jo*"; "Doe" becomes "Doe*". */
	static String implicitName(String name) {
		String last = name, first = "";
		for (String sep : new String[] { "^", ",", " " }) {
			int i = name.indexOf(sep);
			if (i >= 0) {
				boolean firstLast = sep.equals(" ");
				last = (firstLast ? name.substring(i + 1) : name.substring(0, i)).trim();
				first = (firstLast ? name.substring(0, i) : name.substring(i + 1)).trim();
				break;
			}
		}
		return last + "*" + (first.isEmpty() ? "" : "^" + first + "*");
	}

	// Handlers

	private static void studies(Request r) throws IOException {
		Xml xml = new Xml("StudyList");
		for (Study s : r.server.state.data.studies()) {
			Map<String, String> f = fields(s);
			if (matches(f, r.params)) {
				xml.open("Study").fields(f).close();
			}
		}
		r.xml(xml);
	}

	/** All studies of the patient the query names; the study it was asked from does not narrow it. */
	private static void relatedStudies(Request r) throws IOException {
		r.params.remove("StudyInstanceUID");
		studies(r);
	}

	private static void series(Request r) throws IOException {
		Xml xml = new Xml("SeriesList");
		for (Study study : r.server.state.data.studies()) {
			for (Series s : study.series) {
				Map<String, String> f = fields(s);
				if (matches(f, r.params)) {
					xml.open("Series").fields(f).close();
				}
			}
		}
		r.xml(xml);
	}

	private static void instances(Request r) throws IOException {
		Xml xml = new Xml("InstanceList");
		for (Study study : r.server.state.data.studies()) {
			for (Series s : study.series) {
				for (int i = 1; i <= s.instances; i++) {
					Map<String, String> f = fields(s, i);
					if (matches(f, r.params)) {
						xml.open("Instance").fields(f).close();
					}
				}
			}
		}
		r.xml(xml);
	}

	private static Study study(Request r) {
		for (Study s : r.server.state.data.studies()) {
			if (s.uid.equals(r.param("StudyInstanceUID"))
					&& (r.param("DicomRepository") == null || matches(fields(s), Map.of("DicomRepository", r.param("DicomRepository"))))) {
				return s;
			}
		}
		return null;
	}

	private static void keyObjects(Request r) throws IOException {
		Xml xml = new Xml("KeyObjectList");
		Study study = study(r);
		for (Element ko : study == null ? List.<Element>of() : study.keyObjects) {
			List<Element> refs = DataSet.children(ko, "reference");
			xml.open("KeyObject").el("Description", ko.getAttribute("description"))
					.el("NumberReferencedInstances", refs.size()).el("SeriesInstanceUID", ko.getAttribute("series"));
			for (Element ref : refs) {
				Series s = study.series(ref.getAttribute("series"));
				xml.open("ReferencedInstance").el("SeriesInstanceUID", s.uid)
						.el("SOPInstanceUID", s.instanceUid(Integer.parseInt(ref.getAttribute("instance")))).close();
			}
			xml.close();
		}
		r.xml(xml);
	}

	private static void textReport(Request r) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Study s : r.server.state.data.studies()) {
			if (s.accession.equals(r.match.group(1))) {
				text.append(s.textReport);
			}
		}
		r.text(text.toString());
	}

	/** Reports with content as DICOM SR content sequences; those marked url="true" as a link to reportPage. */
	private static void structuredReports(Request r) throws IOException {
		Xml xml = new Xml("StructuredReports");
		Study study = study(r);
		for (Element sr : study == null ? List.<Element>of() : study.structuredReports) {
			xml.open("StructuredReport").el("SeriesInstanceUID", sr.getAttribute("series"))
					.el("StudyInstanceUID", study.uid).el("Priority", sr.getAttribute("priority"))
					.el("ReportType", sr.getAttribute("type"));
			if ("true".equals(sr.getAttribute("url"))) {
				xml.el("ReportURL", r.base() + "/calrinor/dicom/structuredreports/" + sr.getAttribute("series"));
			} else {
				contentSequence(xml, sr);
			}
			xml.close();
		}
		r.xml(xml);
	}

	private static void contentSequence(Xml xml, Element parent) {
		xml.open("ContentSequence");
		for (Element item : DataSet.children(parent, null)) {
			String type = item.getNodeName();
			xml.open("ContentSequenceEntry").el("ValueType", type.toUpperCase()).el("CodeMeaning", item.getAttribute("meaning"));
			if (type.equals("text")) {
				xml.open("Value").el("Text", item.getTextContent()).close();
			} else if (type.equals("num")) {
				xml.open("Value").open("NumericMeasurement").el("Value", item.getTextContent())
						.el("Units", item.getAttribute("units")).close().close();
			} else if (type.equals("image")) {
				xml.open("Value").open("Image").el("SopInstanceUid", item.getTextContent()).close().close();
			} else {
				contentSequence(xml, item);
			}
			xml.close();
		}
		xml.close();
	}

	/** The page a URL report links to: the report's content as headings and paragraphs. */
	private static void reportPage(Request r) throws IOException {
		for (Study study : r.server.state.data.studies()) {
			for (Element sr : study.structuredReports) {
				if (sr.getAttribute("series").equals(r.match.group(1))) {
					r.html(study.patient.name + " " + study.description, page(sr));
					return;
				}
			}
		}
		r.notFound();
	}

	private static String page(Element parent) {
		StringBuilder html = new StringBuilder();
		for (Element item : DataSet.children(parent, null)) {
			if (!item.getAttribute("meaning").isEmpty()) {
				html.append(item.getNodeName().equals("container") ? "<h2>" : "<h3>")
						.append(Xml.escape(item.getAttribute("meaning")))
						.append(item.getNodeName().equals("container") ? "</h2>" : "</h3>");
			}
			html.append(item.getNodeName().equals("container") ? page(item)
					: "<p>" + Xml.escape(item.getTextContent() + " " + item.getAttribute("units")).trim() + "</p>");
		}
		return html.toString();
	}

	private static void pdf(Request r) throws IOException {
		for (Study study : r.server.state.data.studies()) {
			for (Series s : study.series) {
				for (int i = 1; s.pdf != null && i <= s.instances; i++) {
					if (s.instanceUid(i).equals(r.match.group(1)) && matches(fields(s), r.params)) {
						r.send(200, "application/pdf", DataSet.file(s.pdf));
						return;
					}
				}
			}
		}
		r.notFound();
	}

	/** A plain picture of the series: its modality's colour, number, description and instance count. */
	private static void thumbnail(Request r) throws IOException {
		Series series = null;
		for (Study study : r.server.state.data.studies()) {
			Series s = study.series(r.match.group(1));
			if (s != null && matches(fields(s), r.params)) {
				series = s;
			}
		}
		if (series == null) {
			r.notFound();
			return;
		}
		int width = Integer.parseInt(r.params.getOrDefault("columns", "96"));
		int height = Integer.parseInt(r.params.getOrDefault("rows", "96"));
		int quality = Integer.parseInt(r.params.getOrDefault("imageQuality", "85"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((series.modality.hashCode() & 0xff) / 255f, 0.5f, 0.35f));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 4)));
		g.drawString(series.modality + " " + series.number, width / 10, height * 2 / 5);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(6, height / 9)));
		g.drawString(series.description, width / 10, height * 3 / 5);
		g.drawString(series.instances + " images", width / 10, height * 4 / 5);
		g.dispose();
		r.send(200, "image/jpeg", ViewerApp.encode(image, "image/jpeg", quality));
	}

	/** The patient's documents; the query names the patient (PatientID, IssuerID, PatientName) and repository. */
	private static void registry(Request r) throws IOException {
		Xml xml = new Xml("xds").open("elements");
		for (DataSet.Patient p : r.server.state.data.patients) {
			for (Document d : p.documents) {
				Map<String, String> who = new LinkedHashMap<>();
				who.put("PatientID", p.id);
				who.put("IssuerID", p.issuer);
				who.put("PatientName", p.name);
				who.put("RepositoryName", d.repository);
				if (matches(who, r.params)) {
					xml.open("element").fields(fields(d, r.base())).close();
				}
			}
		}
		r.xml(xml);
	}

	/** A document's bytes for a live data access token (the query's DataAccessToken). */
	private static void document(Request r) throws IOException {
		if (r.server.state.sessionForDataAccessToken(r.param("DataAccessToken")) == null) {
			r.send(403, "text/plain", "A valid DataAccessToken is needed");
			return;
		}
		List<Document> all = new ArrayList<>();
		r.server.state.data.patients.forEach(p -> all.addAll(p.documents));
		for (Document d : all) {
			if (d.uid.equals(r.match.group(1))) {
				r.send(200, d.mimeType, DataSet.file(d.file));
				return;
			}
		}
		r.notFound();
	}
}
