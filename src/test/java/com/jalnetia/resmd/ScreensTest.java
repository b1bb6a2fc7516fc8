/*
 * Walks through the app's screens end to end under Robolectric, with a new AppDriver for each test
 * whose image server the tests reach as app.server. The driver starts activities, picks up the
 * next one with next, and passes results between them with finish and returnResult, as Android
 * would. The tests cover the server list and login, search and its configuration screens, opening
 * reports and the viewer from the results, URL launches with and without a return URL, and help
 * with its web pages and light test. Asynchronous work is awaited with AppDriver.waitFor or by
 * idling the main looper. Default preferences and the current server connection are set or read
 * directly on the application.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetia.resmd.AppDriver.clickChild;
import static com.jalnetia.resmd.AppDriver.expand;
import static com.jalnetia.resmd.AppDriver.results;
import static com.jalnetia.resmd.AppDriver.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.connection.ConnectionActivity;
import com.jalnetia.resmd.lighttest.LightTestPagerAdapter;
import com.jalnetia.resmd.lighttest.TG18ImageView;
import com.jalnetia.resmd.model.Modalities;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;
import com.jalnetia.resmd.urllaunch.ReturnURLActivity;
import com.jalnetia.resmd.urllaunch.URLLaunchActivity;

import imageserver.ImageServer;

/**
 * The app's jobs from the launcher on, as the app joins them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Created in startServer before each test and closed in stop after it.
	 */
	private AppDriver app;

	@Before
	public void startServer() throws Exception {
		app = new AppDriver();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void launcherReachesTheServerList() {
		ServerListActivity list = app.launchToServerList();
		// With no servers saved, the list has no rows and its empty view shows.
		assertEquals(0, ((ListView) list.findViewById(R.id.server_list)).getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.server_list_empty).getVisibility());
	}

	@Test
	public void addedServerConnectsWithCredentialsAndAWrongPasswordIsAskedAgain() {
		ServerListActivity list = app.launchToServerList();
		// The last argument is false here; in the default-server test, the server added with true
		// is the one connected on start.
		app.addServer(list, "Stand-in", false);
		assertEquals("Stand-in", ((Server) ((ListView) list.findViewById(R.id.server_list)).getItemAtPosition(0)).getDisplayName());

		shadowOf((ListView) list.findViewById(R.id.server_list)).performItemClick(0);
		ConnectionActivity connection = app.next(ConnectionActivity.class);
		// The wrong password leaves the connection screen open for a second attempt, which
		// succeeds.
		app.logIn(connection, AppDriver.USER, "wrong");
		app.logIn(connection, AppDriver.USER, AppDriver.PASSWORD);
		app.follow(connection, list);
		// The connection screen returns RESULT_OK, and the application's current connection
		// carries the user name.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(connection).getResultCode());
		assertEquals(AppDriver.USER, ResMDApplication.getCurrentServerConnection().getUserName());
	}

	@Test
	public void aPortTakesAtMostFiveDigits() {
		ServerListActivity list = app.launchToServerList();
		shadowOf(list).clickMenuItem(R.id.item_add_server);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.server_host_name)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.server_port)).setText("80800808080");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(80800, ((Server) ((ListView) list.findViewById(R.id.server_list)).getItemAtPosition(0)).getPort());
	}

	@Test
	public void withoutThePromptForAServerTheDefaultOneIsConnectedOnStart() {
		// With the prompt turned off, adding servers must not start a connection, but the next
		// launch goes straight to connecting to the default server.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(ResMDConstants.PREF_KEY_PROMPT_FOR_SERVER, false).commit();
		ServerListActivity list = app.launchToServerList();
		app.addServer(list, "Other", false);
		app.addServer(list, "Stand-in", true);
		assertTrue(!AppDriver.started(ConnectionActivity.class));

		app.launchToServerList();
		Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ConnectionActivity.class.getName(), connect.getComponent().getClassName());
		assertEquals("Stand-in", ((Server) connect.getParcelableExtra(ConnectionActivity.EXTRA_SERVER)).getDisplayName());
	}

	private static List<String> patientNames(SearchActivity search) {
		List<String> names = new ArrayList<String>();
		// Each group of the expandable results is one Study; its children are that study's series
		// and reports.
		ExpandableListAdapter adapter = results(search).getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			names.add(((Study) adapter.getGroup(i)).getPatientName());
		}
		return names;
	}

	@Test
	public void searchByPatientNameListsTheMatchingStudiesAndAnEmptySearchPromptsFirst() {
		SearchActivity search = app.launchAndConnect();
		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		// Five studies of two patients match "doe", listed in the adapter's order.
		assertEquals("[DOE^JANE, DOE^JANE, DOE^JOHN, DOE^JOHN, DOE^JOHN]", patientNames(search).toString());

		// An empty search asks for confirmation before searching everything; confirming lists all
		// six studies, including one that "doe" does not match.
		search(search, "");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.search_unbounded_warning), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppDriver.waitFor("all studies", () -> patientNames(search).size() == 6);
		assertTrue(patientNames(search).contains("MILLER^PETER^J"));
	}

	@Test
	public void recentStudiesAreSearchedOnConnectNewestFirst() {
		// The day count reaches back to the fixed start date plus one day, so that day falls
		// inside the window; for example, 10 days after it the setting is 11.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(ResMDConstants.PREF_KEY_SHOW_RECENT_STUDIES, true)
				.putString(ResMDConstants.PREF_KEY_RECENT_STUDY_DAYS,
						String.valueOf(ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 1), LocalDate.now()) + 1))
				.commit();
		SearchActivity search = app.launchAndConnect();
		AppDriver.waitFor("the recent studies", () -> !patientNames(search).isEmpty());
		List<String> dates = new ArrayList<String>();
		ExpandableListAdapter adapter = results(search).getExpandableListAdapter();
		// Collects each study's date in list order to check the sorting and the cutoff.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			dates.add(((Study) adapter.getGroup(i)).getStudyDate());
		}
		// The data set's studies since 1 December 2026.
		assertEquals("[20261203, 20261201]", dates.toString());
	}

	@Test
	public void aRepositoryLeftOutOfTheListIsLeftOutOfTheSearch() {
		SearchActivity search = app.launchAndConnect();
		// the shipped configuration searches by study description and accession number too
		for (int id : new int[] {R.id.edit_text_study_description, R.id.edit_text_accession_number, R.id.repository_list_config_button}) {
			assertTrue(search.findViewById(id).isShown());
		}
		search.findViewById(R.id.repository_list_config_button).performClick();
		RepositoryListConfigurationActivity repositories = app.next(RepositoryListConfigurationActivity.class);
		ListView rows = (ListView) repositories.findViewById(R.id.repository_list);
		// Clicking the second repository row turns that repository off, so the summary then reads
		// one of two.
		rows.getAdapter().getView(1, null, rows).performClick();
		// The screen is finished, the driver completes the finish, and the result goes back to
		// search, whose summary is checked next.
		repositories.finish();
		app.finish(repositories);
		app.returnResult(repositories, search);
		assertEquals(String.format(search.getString(R.string.repository_list_partial), 1, 2),
				((TextView) search.findViewById(R.id.repository_summary)).getText().toString());

		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		// With the second repository off, every result comes from PACS1.
		for (int i = 0; i < results(search).getExpandableListAdapter().getGroupCount(); i++) {
			assertEquals("PACS1", ((Study) results(search).getExpandableListAdapter().getGroup(i)).getRepositoryName());
		}
	}

	@Test
	public void aStudyExpandsToItsSeriesAndReports() {
		SearchActivity search = app.launchAndConnect();
		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		// expand returns the group index of the study with that accession number, as its use with
		// the adapter shows.
		int group = expand(search, "ACC1001");
		ExpandableListAdapter adapter = results(search).getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			Series child = (Series) adapter.getChild(group, i);
			// Reports and non-DICOM items are named by their class, and series by their
			// description.
			rows.add(child instanceof Report || child instanceof NonDicomData ? child.getClass().getSimpleName() : child.getSeriesDescription());
		}
		// The structured and the text report, the PDF report, the series, the whole-study stack, the photo and the video.
		assertEquals("[TextReport, TextReport, Referral letter, Scout, Axial 5mm, Key images, All Images, NonDicomData, NonDicomData]", rows.toString());
		// The thumbnails of the series on screen follow.
		View screen = search.getWindow().getDecorView();
		// Measuring and laying out the window at 480x2400 gives the rows a size and a place on
		// screen, which the thumbnail wait below depends on.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 2400);
		// Child 3 is Scout in the order asserted above.
		Series scout = (Series) adapter.getChild(group, 3);
		AppDriver.waitFor("the thumbnail", () -> scout.getThumbnailIcon() != null);
	}

	@Test
	public void aStudyExpandingClosesTheOtherAndATapOpensItsOwnStudy() {
		SearchActivity search = app.launchAndConnect();
		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		int first = expand(search, "ACC1001");
		expand(search, "ACC1002");
		// Expanding a second study collapses the first, so the first is expanded again before one
		// of its children is clicked.
		assertTrue(!results(search).isGroupExpanded(first));
		results(search).expandGroup(first);
		clickChild(search, first, row -> "Axial 5mm".equals(((Series) row).getSeriesDescription()));
		Intent viewer = shadowOf(search.getApplication()).getNextStartedActivity();
		assertEquals("2.25.1001.1", viewer.getStringExtra(ResMDActivity.EXTRA_STUDY_INSTANCE_UID));
		// The viewer intent carries the key-image references, including slice 17's instance.
		assertTrue(viewer.getStringArrayListExtra(ResMDActivity.EXTRA_KO_REFERENCED_INSTANCE_LIST).contains("2.25.1001.1.2.17"));
	}

	@Test
	public void aTextReportAndAWebReportOpen() {
		SearchActivity search = app.launchAndConnect();
		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		// TextReport.class::isInstance chooses a text report row of the expanded study.
		clickChild(search, expand(search, "ACC1001"), TextReport.class::isInstance);
		TextReportActivity text = app.next(TextReportActivity.class);
		assertTrue(((TextView) text.findViewById(R.id.text_report_content)).getText().toString().contains("right upper lobe"));

		clickChild(search, expand(search, "ACC1002"), URLReport.class::isInstance);
		WebViewReportActivity web = app.next(WebViewReportActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.webview_report)).getLastLoadedUrl();
		// The web report loads a page from the server's own base URI.
		assertTrue(url, url.startsWith(app.server.baseUri() + "/"));
	}

	@Test
	public void aSeriesOpensInTheViewerAndTheViewersLogOutEndsTheConnection() {
		SearchActivity search = app.launchAndConnect();
		search(search, "doe");
		AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
		clickChild(search, expand(search, "ACC1001"), row -> "Axial 5mm".equals(((Series) row).getSeriesDescription()));
		Intent viewer = shadowOf(search.getApplication()).getNextStartedActivity();
		assertEquals(ResMDActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("2.25.1001.1.2", viewer.getStringExtra(ResMDActivity.EXTRA_SERIES_INSTANCE_UID));
		// The viewer gets the port and the password through extras, so it can open its own
		// session.
		assertEquals(app.server.port(), viewer.getIntExtra(ResMDActivity.EXTRA_SERVER_PORT, 0));
		assertEquals(AppDriver.PASSWORD, viewer.getStringExtra(ResMDActivity.EXTRA_PASSWORD));
		List<Series> series = viewer.getParcelableArrayListExtra(ResMDActivity.EXTRA_SERIES_LIST);
		assertEquals("2.25.1001.1", series.get(0).getStudyInstanceUID());
		List<Study> studies = viewer.getParcelableArrayListExtra(ResMDActivity.EXTRA_STUDY_LIST);
		// The viewer receives every study in the result list, not only the one that was opened.
		assertEquals(patientNames(search).size(), studies.size());

		// Receiving EXIT_CLOSE_ALL from the viewer finishes search and clears the current
		// connection.
		shadowOf(search).receiveResult(viewer, ResMDActivity.EXIT_CLOSE_ALL, null);
		assertTrue(search.isFinishing());
		assertEquals(null, ResMDApplication.getCurrentServerConnection());
		// started again with no connection, as after the process is restored, the viewer just closes
		ResMDActivity again = app.start(viewer);
		assertTrue(again.isFinishing());
		app.finish(again);
	}

	@Test
	public void theModalityConfigurationIsSavedAndReadBack() {
		SearchActivity search = app.launchAndConnect();
		search.findViewById(R.id.modality_config_button).performClick();
		ModalityConfigurationActivity config = app.next(ModalityConfigurationActivity.class);
		ListView rows = (ListView) config.findViewById(R.id.modality_list);
		// Row 1 is MR and row 2 is CR: unchecking MR and then moving CR up turns the order CT, MR,
		// CR into CT, CR, MR.
		View mr = rows.getAdapter().getView(1, null, rows);
		assertEquals("MR", ((CheckBox) mr.findViewById(R.id.modality_enabled)).getText().toString());
		mr.findViewById(R.id.modality_enabled).performClick();
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.modality_move_up).performClick();
		config.finish();
		app.finish(config);
		app.returnResult(config, search);

		Modalities saved = Modalities.load(search);
		assertEquals("CT", saved.get(0).getName());
		assertEquals("CR", saved.get(1).getName());
		assertEquals("MR", saved.get(2).getName());
		assertTrue(!saved.get(2).isEnabled() && saved.get(1).isEnabled());
		// Any, CT and CR: MR is off, and so is US by the server's default.
		assertEquals(3, ((RadioGroup) search.findViewById(R.id.modality_radio_group)).getChildCount());
	}

	/** Opens the link to the stand-in, logs in and waits for the connection. */
	private void openLink(String pathAndQuery) {
		// The user name is added as another query parameter with "&", so pathAndQuery must already
		// contain a "?".
		Uri link = Uri.parse(ImageServer.LAUNCH_SCHEME + "://127.0.0.1:" + app.server.port() + pathAndQuery + "&username=" + AppDriver.USER);
		URLLaunchActivity launch = app.start(new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), URLLaunchActivity.class));
		ConnectionActivity connection = app.next(ConnectionActivity.class);
		app.logIn(connection, AppDriver.USER, AppDriver.PASSWORD);
		// Waits until the connection made from the link is in place.
		app.awaitConnection(connection, launch);
	}

	private SearchActivity launchUrl(String pathAndQuery) {
		openLink(pathAndQuery);
		return app.next(SearchActivity.class);
	}

	@Test
	public void aUrlLaunchWithAStudyListQueryConnectsAndShowsTheResultAndALaterSearchIsTheUsers() {
		SearchActivity search = launchUrl("/studylist?PatientID=PID3003");
		AppDriver.waitFor("the study", () -> !patientNames(search).isEmpty());
		assertEquals("[MILLER^PETER^J]", patientNames(search).toString());
		// a later search of the user's own is not the link's: finding nothing leaves the screen open
		search(search, "nobody");
		AppDriver.waitFor("the empty result", () -> patientNames(search).isEmpty());
		// No access-denied dialog is created for the user's own empty search.
		assertNull(shadowOf(search).getDialogById(ResMDConstants.DIALOG_ID_ACCESS_DENIED));
	}

	@Test
	public void anImageViewerUrlLaunchOpensTheNamedSeriesInTheViewer() {
		launchUrl("/imageviewer?StudyInstanceUID=2.25.1001.2&SeriesInstanceUID=2.25.1001.2.2");
		AppDriver.waitFor("the viewer", () -> AppDriver.started(ResMDActivity.class));
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("2.25.1001.2.2", viewer.getStringExtra(ResMDActivity.EXTRA_SERIES_INSTANCE_UID));
	}

	@Test
	public void aLinksFailedSearchIsReportedAndALaterExpansionStaysInTheSearch() throws IOException {
		openLink("/imageviewer?StudyInstanceUID=2.25.1001.2&SeriesInstanceUID=2.25.1001.2.2");
		// the server is gone while the link's search runs, and back for the user's own
		int port = app.server.port();
		// Stopping the server while the link's search runs makes that search fail; the search
		// button becoming enabled again marks the failure.
		app.server.stop();
		SearchActivity search = app.next(SearchActivity.class);
		AppDriver.waitFor("the failed search", () -> search.findViewById(R.id.search_dialog_button).isEnabled());
		assertEquals(search.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		// A new server on the same port with the same state lets the user's own search succeed;
		// the finally stops it even when an assertion fails.
		ImageServer back = new ImageServer(port, app.server.state).start();
		try {
			search(search, "doe");
			AppDriver.waitFor("the studies", () -> !patientNames(search).isEmpty());
			expand(search, "ACC1002");
			// Expanding the study named in the link must not open the viewer, because the link's
			// series request failed earlier.
			assertTrue(!AppDriver.started(ResMDActivity.class));
		} finally {
			back.stop();
		}
	}

	@Test
	public void leavingTheScreenOfALinkWithAReturnUrlGoesBackToItOnce() {
		openLink("/studylist?PatientID=PID3003&returnUrl=https%3A%2F%2Fportal.example%2Fback");
		ReturnURLActivity back = app.next(ReturnURLActivity.class);
		SearchActivity search = app.next(SearchActivity.class);
		// The return-URL screen is covered by search and uncovered again once search finishes, as
		// in a real back stack.
		app.cover(back);

		search.finish();
		app.uncover(search, back);
		List<String> started = new ArrayList<String>();
		// Drains every started intent, so the assertion shows that the return URL is opened
		// exactly once.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			started.add(next.getAction() + " " + next.getDataString());
		}
		assertEquals("[android.intent.action.VIEW https://portal.example/back]", started.toString());
		assertTrue(back.isFinishing());
	}

	/** Loads the stand-in's page as the web view does, with the cookies the app handed it. */
	private String loadWithCookies(String url) throws IOException {
		// Only pages under the server's base URI are fetched.
		assertTrue(url, url.startsWith(app.server.baseUri() + "/"));
		URLConnection page = new URL(url).openConnection();
		page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		try (InputStream in = page.getInputStream()) {
			// The whole page body is read and decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void helpShowsTheGesturesTheGuideTheAboutPageAndTheLightTest() throws IOException {
		SearchActivity search = app.launchAndConnect();
		shadowOf(search).clickMenuItem(R.id.item_help);
		HelpActivity help = app.next(HelpActivity.class);
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.help_view_flipper);
		assertTrue(((ImageView) help.findViewById(R.id.help_instructions_image)).getDrawable() != null);
		// Help opens on the gesture instructions image.
		assertEquals(R.id.help_instructions_image, pages.getCurrentView().getId());

		WebView web = (WebView) help.findViewById(R.id.help_about_layout);
		shadowOf(help).clickMenuItem(R.id.item_userguide);
		// The guide and the about page are fetched with the web view's cookies and checked by
		// their headings.
		assertTrue(loadWithCookies(shadowOf(web).getLastLoadedUrl()).contains("<h1>User documentation</h1>"));
		shadowOf(help).clickMenuItem(R.id.item_about);
		assertTrue(loadWithCookies(shadowOf(web).getLastLoadedUrl()).contains("<h1>Product information</h1>"));

		shadowOf(help).clickMenuItem(R.id.item_lighttest);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_lighttest_pager);
		assertEquals(pager, pages.getCurrentView());
		// Starting the light test loads the TG18CT image from the server.
		help.findViewById(R.id.lighttest_intro_perform).performClick();
		TG18ImageView ct = (TG18ImageView) help.findViewById(R.id.lighttest_tg18ct_view);
		AppDriver.waitFor("the TG18CT image", () -> ct.getDrawable() != null);
		// the stand-in's picture at the view's size
		Bitmap image = ((BitmapDrawable) ct.getDrawable()).getBitmap();
		assertEquals(ct.getWidth() + "x" + ct.getHeight(), image.getWidth() + "x" + image.getHeight());
		// Pressing right on the CT page and then on the MP page leads to the validation question.
		help.findViewById(R.id.lighttest_tg18ct_button_right).performClick();
		help.findViewById(R.id.lighttest_tg18mp_button_right).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(help.getString(R.string.ambient_lighttest_validate_question), shadowOf(question).getMessage().toString());
		// The positive button of that question reads No; choosing it, and then the positive button
		// of the next dialog, returns the pager to the intro page.
		assertEquals(help.getString(R.string.no), question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LightTestPagerAdapter.INTRO_PAGE_IDX, pager.getCurrentItem());
	}

	@Test
	public void anOlderServersRegionQuestionIsAnsweredAfterTheHelpScreenIsRecreated() {
		// a legacy server, with no plugin that gives a protocol, answers no regulatory queries, so the about page asks the server's region
		((org.w3c.dom.Element) app.server.state.data.server.getElementsByTagName("plugin").item(0)).setAttribute("name", "legacy");
		SearchActivity search = app.launchAndConnect();
		shadowOf(search).clickMenuItem(R.id.item_help);
		HelpActivity help = app.next(HelpActivity.class);
		shadowOf(help).clickMenuItem(R.id.item_about);
		// Idling lets the region question appear before the screen is recreated.
		shadowOf(Looper.getMainLooper()).idle();
		// re-created while it asks, as after a change of language
		HelpActivity again = (HelpActivity) app.controller(help).recreate().get();
		// The question survives recreation as a fragment under its tag; its positive answer
		// records the server's location as known and American.
		DialogFragment question = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("askUserIfAmericanDialog");
		((AlertDialog) question.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		assertTrue(connection.isLocationKnown() && connection.isServerAmerican());
	}
}
