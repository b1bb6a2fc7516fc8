/*
 * Stand-in for the image server: the data it serves, read from the resource data/dataset.xml
 * beside this class, with the files that data names (data/*.jpg, *.mp4, *.pdf).
 */
package imageserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DataSet {

	public static final class User {
		public String name, password, referringPhysician, email, passwordChanged;
		public final List<String> aliases = new ArrayList<>();
	}

	public static final class Patient {
		public String id, issuer, name, birthDate, sex;
		public final List<Study> studies = new ArrayList<>();
		public final List<Document> documents = new ArrayList<>();
	}

	public static final class Study {
		public Patient patient;
		public String uid, id, repository, date, time, accession, description, referring, reading, textReport = "";
		public final List<Series> series = new ArrayList<>();
		public final List<Element> structuredReports = new ArrayList<>();
		public final List<Element> keyObjects = new ArrayList<>();

		/** The distinct modalities of the study's series, in DICOM multi-value form. */
		public String modalities() {
			Set<String> names = new LinkedHashSet<>();
			for (Series s : series) {
				names.add(s.modality);
			}
			return String.join("\\", names);
		}

		public int instances() {
			int n = 0;
			for (Series s : series) {
				n += s.instances;
			}
			return n;
		}

		public Series series(String uid) {
			for (Series s : series) {
				if (s.uid.equals(uid)) {
					return s;
				}
			}
			return null;
		}
	}

	public static final class Series {
		public Study study;
		public String uid, number, modality, description, date, time, institution, position, sopClass, pdf;
		public int instances;
		/** The image stacks the series splits into, in instance order: label and number of instances (none: one). */
		public final Map<String, Integer> stacks = new LinkedHashMap<>();

		public String instanceUid(int number) {
			return uid + "." + number;
		}
	}

	public static final class Document {
		public Patient patient;
		public String uid, mimeType, file, name, description, date, time, repository;
	}

	public static final class DemoServer {
		public String name, user;
	}

	public final Element server;
	public final Element studyBrowser;
	public final List<User> users = new ArrayList<>();
	public final List<String> repositories = new ArrayList<>();
	public final List<DemoServer> demoServers = new ArrayList<>();
	public final List<Patient> patients = new ArrayList<>();

	public DataSet() {
		Element root = AppState.parse(file("dataset.xml"));
		server = children(root, "server").get(0);
		studyBrowser = children(root, "studybrowser").get(0);
		for (Element e : children(root, "user")) {
			User u = new User();
			u.name = e.getAttribute("name");
			u.password = e.getAttribute("password");
			u.referringPhysician = e.getAttribute("referringPhysician");
			u.email = e.getAttribute("email");
			u.passwordChanged = e.getAttribute("passwordChanged");
			for (Element a : children(e, "alias")) {
				u.aliases.add(a.getTextContent());
			}
			users.add(u);
		}
		for (Element e : children(root, "repository")) {
			repositories.add(e.getAttribute("name"));
		}
		for (Element e : children(root, "demoServer")) {
			DemoServer d = new DemoServer();
			d.name = e.getAttribute("name");
			d.user = e.getAttribute("user");
			demoServers.add(d);
		}
		for (Element pe : children(root, "patient")) {
			Patient p = new Patient();
			p.id = pe.getAttribute("id");
			p.issuer = pe.getAttribute("issuer");
			p.name = pe.getAttribute("name");
			p.birthDate = pe.getAttribute("birthDate");
			p.sex = pe.getAttribute("sex");
			for (Element se : children(pe, "study")) {
				p.studies.add(study(p, se));
			}
			for (Element de : children(pe, "document")) {
				Document d = new Document();
				d.patient = p;
				d.uid = de.getAttribute("uid");
				d.mimeType = de.getAttribute("mimeType");
				d.file = de.getAttribute("file");
				d.name = de.getAttribute("name");
				d.description = de.getAttribute("description");
				d.date = de.getAttribute("date");
				d.time = de.getAttribute("time");
				d.repository = de.getAttribute("repository");
				p.documents.add(d);
			}
			patients.add(p);
		}
	}

	private static Study study(Patient p, Element e) {
		Study s = new Study();
		s.patient = p;
		s.uid = e.getAttribute("uid");
		s.id = e.getAttribute("id");
		s.repository = e.getAttribute("repository");
		s.date = e.getAttribute("date");
		s.time = e.getAttribute("time");
		s.accession = e.getAttribute("accession");
		s.description = e.getAttribute("description");
		s.referring = e.getAttribute("referring");
		s.reading = e.getAttribute("reading");
		for (Element te : children(e, "textReport")) {
			s.textReport = te.getTextContent();
		}
		for (Element re : children(e, "series")) {
			Series r = new Series();
			r.study = s;
			r.uid = re.getAttribute("uid");
			r.number = re.getAttribute("number");
			r.modality = re.getAttribute("modality");
			r.description = re.getAttribute("description");
			r.date = re.hasAttribute("date") ? re.getAttribute("date") : s.date;
			r.time = re.getAttribute("time");
			r.institution = re.getAttribute("institution");
			r.position = re.getAttribute("position");
			r.sopClass = re.getAttribute("sopClass");
			r.instances = Integer.parseInt(re.getAttribute("instances"));
			r.pdf = re.hasAttribute("pdf") ? re.getAttribute("pdf") : null;
			for (Element k : children(re, "stack")) {
				r.stacks.put(k.getAttribute("label"), Integer.parseInt(k.getAttribute("instances")));
			}
			s.series.add(r);
		}
		s.structuredReports.addAll(children(e, "structuredReport"));
		s.keyObjects.addAll(children(e, "keyObject"));
		return s;
	}

	public List<Study> studies() {
		List<Study> all = new ArrayList<>();
		for (Patient p : patients) {
			all.addAll(p.studies);
		}
		return all;
	}

	public User user(String name) {
		for (User u : users) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	public static byte[] file(String file) {
		try (InputStream in = DataSet.class.getResourceAsStream("data/" + file)) {
			if (in == null) {
				throw new IllegalStateException("missing resource imageserver/data/" + file);
			}
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
