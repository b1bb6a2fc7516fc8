/*
 * Checks WebClient's static URL classifiers against a share URL and a resume URL, and checks that
 * an app URL with extra path segments does not pass as a share URL.
 */
package calrinor.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** joinSession and resumeSession take the share and resume URLs that the app builds and joins. */
public class ShareUrlTest {
	private static final String Id = "0f8fad5b-d9cb-469f-a165-70867728950e";

	@Test
	public void acceptsTheAppsShareAndResumeUrls() {
		assertTrue(WebClient.isaShareURI("http://127.0.0.1:8080/calrinor/share/" + Id));
		assertTrue(WebClient.isaResumeURI("http://127.0.0.1:8080/calrinor/resume/" + Id));
		assertFalse(WebClient.isaShareURI("http://127.0.0.1:8080/calrinor/app/a/b/c/1"));
	}
}
