package com.jalnetia.resmd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.util.concurrent.ExecutionException;

import imageserver.ImageServer;

/**
 * The app's requests and decoders, on its pool and shared client, against the stand-in image
 * server (stubs/server): connecting, searching studies and listing a study's series, reports and
 * key objects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerRequestsTest {

	private interface Request {
		HttpUriRequest create() throws Exception;
	}

	private interface Decoder<T> {
		T decode(HttpResponse response) throws Exception;
	}

	private ImageServer imageServer;
	private Server server;
	private HttpThreadPoolExecutor executor;
	private WorklistDataSource dataSource;

	@Before
	public void start() throws Exception {
		imageServer = new ImageServer(0).start();
		server = new Server("stand-in", "127.0.0.1", imageServer.port(), false, false);
		executor = new HttpThreadPoolExecutor();
		executor.setServer(server);
		dataSource = new WorklistDataSource(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		executor.shutdownNow();
		imageServer.stop();
	}

	private <T> T fetch(final Request request, final Decoder<T> decoder) throws Exception {
		return executor.submit(new HttpCallable<T>() {
			protected HttpUriRequest createRequest() throws Exception {
				return request.create();
			}

			protected T processResponse(HttpResponse response) throws Exception {
				return decoder.decode(response);
			}
		}).get();
	}

	private void logIn() {
		executor.getHttpClient().setCredentials("127.0.0.1", imageServer.port(), "doctor", "stand-in-pw");
	}

	@Test
	public void connectsWithCredentialsOnly() throws Exception {
		try {
			fetch(() -> dataSource.loadStudyBrowserConfiguration(server), dataSource::decodeStudyBrowserConfigurationFromResponse);
			fail("answered without credentials");
		} catch (ExecutionException expected) {
			assertTrue(expected.getCause().getCause() instanceof SecurityException);
		}
		assertEquals("unauthenticated", fetch(() -> dataSource.loadAuthCheck(server), WorklistDataSource::decodeStringFromResponse));

		logIn();
		server.setStudyBrowserConfiguration(fetch(() -> dataSource.loadStudyBrowserConfiguration(server),
				dataSource::decodeStudyBrowserConfigurationFromResponse));
		assertEquals(15 * 60000L, server.getSessionTimeoutMilliseconds());
		assertEquals(DateSpan.PAST_MONTH, server.getSearchCriteriaDefaults().getMobileDefaultDateSpan());
		// the session cookie now stands for the credentials
		assertEquals("authenticated", fetch(() -> dataSource.loadAuthCheck(server), WorklistDataSource::decodeStringFromResponse));
		assertEquals("4.1.0", fetch(() -> dataSource.loadVersion(server), WorklistDataSource::decodeVersionFromResponse).toString());
		server.setLicensedFeaturesConfiguration(fetch(() -> dataSource.loadLicensedFeaturesConfiguration(server),
				dataSource::decodeLicensedFeaturesConfigurationFromResonse));
		assertEquals(false, server.getCollaborationAllowed());
		assertEquals("PACS1|PACS2", fetch(() -> dataSource.loadRepositoryList(server),
				dataSource::decodeRepositoryListFromResponse).dicomParameterValue());
	}

	@Test
	public void searchesStudiesByNameAndDateRange() throws Exception {
		logIn();
		final Map<String, String> query = new HashMap<String, String>();
		query.put("PatientName", "doe");
		query.put("StudyDate", "20261101-20261231");
		query.put("Tags", "PatientSex");
		List<String> found = new ArrayList<String>();
		for (Study study : fetch(() -> dataSource.loadStudyList(server, query), dataSource::decodeStudyListFromResponse)) {
			found.add(study.getPatientName() + " " + study.getStudyDate());
		}
		assertEquals(List.of("DOE^JOHN 20261203", "DOE^JOHN 20261115", "DOE^JANE 20261201"), found);
	}

	@Test
	public void loadsSeriesWithReportsAndKeyObjects() throws Exception {
		logIn();
		final Map<String, String> query = new HashMap<String, String>();
		query.put("StudyInstanceUID", "2.25.1001.1");
		query.put("DicomRepository", "PACS1");
		query.put("Tags", "PatientName");
		List<String> series = new ArrayList<String>();
		for (Series s : fetch(() -> dataSource.loadSeriesList(server, query), dataSource::decodeSeriesListFromResponse)) {
			series.add(s.getModality() + " " + s.getNumberOfSeriesRelatedInstances());
		}
		assertEquals(List.of("CT 2", "CT 40", "SR 1", "KO 1", "DOC 1"), series);

		KeyObject keyObject = fetch(() -> dataSource.loadKeyObjectList(server, query), dataSource::decodeKeyObjectListFromResponse).get(0);
		assertEquals("2.25.1001.1.4", keyObject.getSeriesInstanceUID());
		assertEquals("2.25.1001.1.2.18", keyObject.getReferencedInstanceList().get(1).getSOPInstanceUID());

		Report report = fetch(() -> dataSource.loadStructuredReports(server, "2.25.1001.1", "PACS1"),
				WorklistDataSource::decodeStructuredReportsFromResponse).get(0);
		assertTrue(((TextReport) report).getReportContent().contains("\n\nLungs\nNodule in the right upper lobe.\n\nNodule diameter\n9 mm\n\nKey image\nImage: 2.25.1001.1.2.17"));
		assertEquals("RIS", report.getReportType());
		assertTrue(fetch(() -> dataSource.loadTextReports(server, "ACC1001"), WorklistDataSource::decodeTextReportsFromResponse)
				.get(0).getReportContent().startsWith("CT CHEST WITH CONTRAST"));
		Instance pdf = fetch(() -> dataSource.loadEncapsulatedPdfInstances(server, "2.25.1001.1", "PACS1"),
				dataSource::decodeInstanceListFromResponse).get(0);
		assertEquals("2.25.1001.1.5.1", pdf.getSopInstanceUID());
		URLReport urlReport = (URLReport) fetch(() -> dataSource.loadStructuredReports(server, "2.25.1001.2", "PACS1"),
				WorklistDataSource::decodeStructuredReportsFromResponse).get(0);
		assertTrue(urlReport.getReportURL().startsWith(imageServer.baseUri() + "/"));
	}
}
