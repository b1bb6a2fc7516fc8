/*
 * Feeds hand-written bodies straight to WorklistDataSource's decoders, with no network, to fix how
 * server documents become models. response wraps a body in a 200 reply. about builds a minimal
 * about page with one plugin and one protocol setting, which the version test passes to
 * VersionCompatibility through a Server.
 */
package com.jalnetia.resmd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.jalnetia.resmd.model.VersionCompatibility.CompatibilityResult;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

/**
 * Server documents as the app decodes them while it connects, searches and lists a study.
 */
@RunWith(RobolectricTestRunner.class)
public class WorklistDataSourceTest {

	private final WorklistDataSource dataSource = new WorklistDataSource(RuntimeEnvironment.getApplication());

	/**
	 * The body is a UTF-8 StringEntity, so decoders read it from the entity as they would from a
	 * real reply. The status is always 200 OK.
	 */
	private static HttpResponse response(String body) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		response.setEntity(new StringEntity(body, "UTF-8"));
		return response;
	}

	/**
	 * Plugins are a list of entries, each a plugin name string followed by a map of settings whose
	 * only key here is protocol.
	 */
	private static String about(String plugin, String protocol) {
		return "<about><release>4.1.0.77</release><revision>r1</revision><plugins><entry><string>" + plugin
				+ "</string><map><entry><string>protocol</string><string>" + protocol
				+ "</string></entry></map></entry></plugins></about>";
	}

	/** An element a newer server adds, which the app does not know, is skipped. */
	@Test
	public void studyList() throws Exception {
		List<Study> studies = dataSource.decodeStudyListFromResponse(response(
				"<StudyList><Study><PatientName>DOE^JOHN</PatientName><SomethingNew>x</SomethingNew></Study></StudyList>"));
		assertEquals("DOE^JOHN", studies.get(0).getPatientName());
	}

	/** A series number is shown without its leading zeros. */
	@Test
	public void seriesList() throws Exception {
		List<Series> series = dataSource.decodeSeriesListFromResponse(response(
				"<SeriesList><Series><SeriesNumber>007</SeriesNumber></Series></SeriesList>"));
		assertEquals("7", series.get(0).getFormattedSeriesNumber());
	}

	/**
	 * The server's repositories merged into the user's stored list keep the user's choice; new
	 * ones are searched.
	 */
	@Test
	public void repositoryList() throws Exception {
		RepositoryList fromServer = dataSource.decodeRepositoryListFromResponse(response(
				"<RepositoryList><Repository>PACS1</Repository><Repository>PACS2</Repository></RepositoryList>"));
		// A separately configured XStream reads the user's stored list, with enabled as an
		// attribute.
		XStream stored = new XStream(new JDomDriver());
		RepositoryList.configureXStream(stored);
		RepositoryList user = (RepositoryList) stored.fromXML("<RepositoryList><Repository enabled=\"false\">PACS1</Repository></RepositoryList>");

		// The toXML round trip checks that the merged list also survives storage. PACS1 keeps the
		// stored enabled=false and PACS2 comes in enabled, giving two entries with one enabled and
		// only PACS2 searched.
		RepositoryList merged = (RepositoryList) stored.fromXML(stored.toXML(user.merge(fromServer)));
		assertEquals(2, merged.list().size());
		assertEquals(1, merged.countEnabled());
		assertEquals("PACS2", merged.dicomParameterValue());
	}

	/**
	 * The protocol read from the about page decides, against the client's 4.1.0 and the minimum 2.3.0;
	 * without one the version document is compared with the client's development version.
	 */
	@Test
	public void versionCompatibility() throws Exception {
		VersionCompatibility compatibility = new VersionCompatibility(new VersionNumber("4.1.0"));
		Server server = new Server();
		// 4.1.3 differs from the client only in its last part and counts as equal. 3.1.0 lies
		// between the 2.3.0 minimum and the client, so it is an older compatible server. 5.0.0,
		// with a higher major, and 2.2.0, below the minimum, are both incompatible.
		String[][] cases = {{"4.1.3", "COMPATIBLE_EQUAL"}, {"3.1.0", "COMPATIBLE_OLDER_SERVER"},
				{"4.2.0", "COMPATIBLE_NEWER_SERVER"}, {"5.0.0", "INCOMPATIBLE"}, {"2.2.0", "INCOMPATIBLE"}};
		for (String[] c : cases) {
			ServerAboutInformation about = dataSource.decodeServerAboutInformationFromResponse(response(about("resmd", c[0])));
			assertEquals(c[0], about.getPluginDetailsMap().get("resmd").getSettingsMap().get("protocol"));
			server.setProtocol(about.getPluginDetailsMap().get("resmd").getSettingsMap().get("protocol"));
			// The protocol doubles as the assertion message, so a failure names its case.
			assertEquals(c[0], CompatibilityResult.valueOf(c[1]), compatibility.checkClientServerCompatibility(server));
		}
		// indented, as XStream writes it
		ServerAboutInformation indented = dataSource.decodeServerAboutInformationFromResponse(response(about("resmd", "4.1.3").replace("><", ">\n  <")));
		assertEquals("4.1.3", indented.getPluginDetailsMap().get("resmd").getSettingsMap().get("protocol"));

		server.setProtocol(null);
		// With the protocol cleared, the legacy version decides: 3.9.0 comes out INCOMPATIBLE,
		// even though 3.1.0 passed as a protocol.
		server.setLegacySoftwareVersion(WorklistDataSource.decodeVersionFromResponse(response("3.9.0")).toString());
		assertEquals(CompatibilityResult.INCOMPATIBLE, compatibility.checkClientServerCompatibility(server));
		try {
			// Text that is not three dot-separated numbers throws QueryProcessingException.
			WorklistDataSource.decodeVersionFromResponse(response("version 4.1"));
			fail("a version that is not x.y.z is refused");
		} catch (QueryProcessingException expected) {
		}
	}
}
