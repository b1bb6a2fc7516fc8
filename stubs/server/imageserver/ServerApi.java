/*
 * Stand-in for the image server: the server-level part of its HTTP API. Login page, logout,
 * authcheck, version, release, about page, study browser settings, licensed features,
 * repositories, the current user, the demo server list, the help pages (user documentation,
 * intended use, product information), the light-test images and an index of launch links.
 */
package imageserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import imageserver.ImageServer.Access;
import imageserver.ImageServer.Request;

final class ServerApi {

	static void register(ImageServer s) {
		s.route("/", Access.USER, ServerApi::index);
		s.route("/login", Access.PUBLIC, r -> r.html("Log in",
				"<p>Sign in with your user name and password (HTTP Basic, realm &quot;" + ImageServer.REALM + "&quot;).</p>"));
		s.route("/logout", Access.PUBLIC, ServerApi::logout);
		s.route("/calrinor/server/version", Access.PUBLIC, r -> r.text(server(r).getAttribute("version")));
		s.route("/calrinor/server/release", Access.PUBLIC, r -> r.text(server(r).getAttribute("release")));
		s.route("/calrinor/server/about", Access.PUBLIC, ServerApi::about);
		s.route("/calrinor/server/settings/([^/]+)/protocol", Access.PUBLIC, ServerApi::protocol);
		s.route("/calrinor/server/authcheck", Access.PUBLIC,
				r -> r.text(r.findSession() != null ? "authenticated" : "unauthenticated"));
		s.route("/calrinor/clinicalapps/studybrowser.xml", Access.USER, ServerApi::studyBrowser);
		s.route("/calrinor/clinicalapps/licensedfeatures.xml", Access.USER, r -> r.xml(new Xml("Features")
				.el("Collaboration", r.server.state.isLicensed("Collaboration"))));
		s.route("/calrinor/dicom/repositories", Access.USER, ServerApi::repositories);
		s.route("/calrinor/user/current", Access.USER, ServerApi::user);
		s.route("/calrinor/demo/servers.xml", Access.PUBLIC, ServerApi::demoServers);
		s.route("/calrinor/([^/]+)/userdocs/android", Access.USER, ServerApi::userDocs);
		s.route("/calrinor/([^/]+)/ifu/android", Access.USER, ServerApi::intendedUse);
		s.route("/calrinor/documentation/regulatory/android", Access.USER, ServerApi::productInfo);
		s.route("/calrinor/([^/]+)/productinfo/android", Access.USER, ServerApi::productInfo);
		// fetched with a plain URL connection, without the session's cookie
		s.route("/[^/]+/[^/]+/lighttest/all", Access.PUBLIC, ServerApi::lightTest);
	}

	private static Element server(Request r) {
		return r.server.state.data.server;
	}

	private static void logout(Request r) throws IOException {
		String id = r.cookie("JSESSIONID");
		if (id != null) {
			r.server.state.logout(id);
		}
		r.text("logged out");
	}

	/** The plugins map as XStream writes a Map of Maps, with no whitespace between tags. */
	private static void about(Request r) throws IOException {
		Xml xml = new Xml("about").el("release", server(r).getAttribute("release"))
				.el("revision", server(r).getAttribute("revision")).open("plugins");
		for (Element p : DataSet.children(server(r), "plugin")) {
			xml.open("entry").el("string", p.getAttribute("name")).open("map")
					.open("entry").el("string", "protocol").el("string", p.getAttribute("protocol")).close()
					.close().close();
		}
		r.xml(xml);
	}

	private static void protocol(Request r) throws IOException {
		for (Element p : DataSet.children(server(r), "plugin")) {
			if (p.getAttribute("name").equals(r.match.group(1))) {
				r.text(p.getAttribute("protocol"));
				return;
			}
		}
		r.notFound();
	}

	private static void studyBrowser(Request r) throws IOException {
		Element b = r.server.state.data.studyBrowser;
		Xml xml = new Xml("Configuration").open("SearchCriteriaDefaults")
				.el("AllowUnboundedSearch", b.getAttribute("allowUnboundedSearch"))
				.el("WarnOnUnboundedSearch", b.getAttribute("warnOnUnboundedSearch"))
				.el("ModalitiesInStudy", b.getAttribute("modalitiesInStudy"))
				.el("MobileDefaultDateSpan", b.getAttribute("mobileDefaultDateSpan")).close()
				.open("InactivityTimers").el("LogoutTimer", b.getAttribute("logoutMinutes")).close()
				.open("SupportedModalities");
		for (Element m : DataSet.children(b, "modality")) {
			xml.empty("Modality", "Name", m.getAttribute("name"), "DefaultVisibility", m.getAttribute("visible"));
		}
		xml.close().open("URLLaunch").el("RestrictedLaunchMode", b.getAttribute("restrictedLaunchMode"));
		r.xml(xml);
	}

	private static void repositories(Request r) throws IOException {
		Xml xml = new Xml("RepositoryList");
		for (String name : r.server.state.data.repositories) {
			xml.el("Repository", name);
		}
		r.xml(xml);
	}

	private static void user(Request r) throws IOException {
		DataSet.User u = r.session.user;
		int userId = r.server.state.data.users.indexOf(u) + 1;
		Xml xml = new Xml("User").el("Username", u.name).el("ReferringPhysicianName", u.referringPhysician)
				.el("EmailAddress", u.email).el("PasswordChangeDate", u.passwordChanged).el("Enabled", true)
				.open("AliasList");
		for (int i = 0; i < u.aliases.size(); i++) {
			xml.open("Alias").el("ID", userId * 100 + i + 1).el("UserID", userId)
					.el("ReferringPhysicianAlias", u.aliases.get(i)).close();
		}
		xml.close().open("RoleList");
		r.xml(xml);
	}

	/** Demo servers are this server, as the client addressed it, logged in as the demo user. */
	private static void demoServers(Request r) throws IOException {
		String host = r.host();
		int colon = host.lastIndexOf(':');
		Xml xml = new Xml("servers");
		for (DataSet.DemoServer d : r.server.state.data.demoServers) {
			DataSet.User u = r.server.state.data.user(d.user);
			xml.open("server").el("name", d.name).el("host", colon < 0 ? host : host.substring(0, colon))
					.el("port", colon < 0 ? "80" : host.substring(colon + 1)).el("ssl", false)
					.el("username", u.name).el("password", u.password).close();
		}
		r.xml(xml);
	}

	private static String product(Request r) {
		Element s = server(r);
		return s.getAttribute("product") + " " + s.getAttribute("version") + " (release " + s.getAttribute("release")
				+ ", " + s.getAttribute("revision") + ")";
	}

	private static void userDocs(Request r) throws IOException {
		StringBuilder body = new StringBuilder("<p>" + Xml.escape(product(r)) + "</p><h2>Searching</h2><p>Search by"
				+ " patient name, patient ID, accession number, description, modality and study date in these"
				+ " repositories:</p><ul>");
		for (String repository : r.server.state.data.repositories) {
			body.append("<li>").append(Xml.escape(repository)).append("</li>");
		}
		body.append("</ul><h2>Signing out</h2><p>You are signed out after ")
				.append(r.server.state.data.studyBrowser.getAttribute("logoutMinutes"))
				.append(" minutes without activity.</p>");
		r.html("User documentation", body.toString());
	}

	private static void intendedUse(Request r) throws IOException {
		r.text("Intended use\n\n" + product(r) + " stands in for an image server in development and testing."
				+ " It serves a small made-up data set and is not for diagnosis.");
	}

	private static void productInfo(Request r) throws IOException {
		r.html("Product information", "<p>" + Xml.escape(product(r)) + "</p><p>Plugins: "
				+ DataSet.children(server(r), "plugin").stream()
						.map(p -> Xml.escape(p.getAttribute("name") + " " + p.getAttribute("protocol")))
						.reduce((a, b) -> a + ", " + b).orElse("none") + "</p>");
	}

	/**
	 * TG18CT: a grey field of 16 squares from black to white, each with a faint centre patch.
	 * TG18MP: a grey ramp from black to white. Any other type is not found.
	 */
	private static void lightTest(Request r) throws IOException {
		String type = r.param("type");
		int width = Integer.parseInt(r.params.getOrDefault("width", "256"));
		int height = Integer.parseInt(r.params.getOrDefault("height", "256"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if ("TG18CT".equals(type)) {
			g.setColor(new Color(128, 128, 128));
			g.fillRect(0, 0, width, height);
			int cw = width / 4, ch = height / 4;
			for (int i = 0; i < 16; i++) {
				int level = i * 17, x = (i % 4) * cw, y = (i / 4) * ch;
				g.setColor(new Color(level, level, level));
				g.fillRect(x + cw / 8, y + ch / 8, cw * 3 / 4, ch * 3 / 4);
				int patch = level < 128 ? level + 4 : level - 4;
				g.setColor(new Color(patch, patch, patch));
				g.fillRect(x + cw * 3 / 8, y + ch * 3 / 8, cw / 4, ch / 4);
			}
		} else if ("TG18MP".equals(type)) {
			for (int x = 0; x < width; x++) {
				int level = x * 255 / Math.max(1, width - 1);
				g.setColor(new Color(level, level, level));
				g.drawLine(x, 0, x, height);
			}
		} else {
			r.notFound();
			return;
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		r.send(200, "image/png", png.toByteArray());
	}

	/** Launch links for each study, in the scheme the app's manifest takes (ImageServer.LAUNCH_SCHEME). */
	private static void index(Request r) throws IOException {
		String host = r.host();
		StringBuilder body = new StringBuilder("<ul>");
		for (DataSet.Study s : r.server.state.data.studies()) {
			String query = "StudyInstanceUID=" + URLEncoder.encode(s.uid, StandardCharsets.UTF_8);
			body.append("<li>").append(Xml.escape(s.patient.name + " " + s.date + " " + s.description + " (" + s.repository + ")"))
					.append(": <a href=\"").append(ImageServer.LAUNCH_SCHEME).append("://").append(host)
					.append("/studylist?").append(query).append("\">study list</a>, <a href=\"")
					.append(ImageServer.LAUNCH_SCHEME).append("://").append(host).append("/serieslist?").append(query)
					.append("\">series</a></li>");
		}
		r.html("Studies", body.append("</ul>").toString());
	}
}
