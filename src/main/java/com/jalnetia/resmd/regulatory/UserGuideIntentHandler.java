package com.jalnetia.resmd.regulatory;

import java.io.File;

/**
 * Lets a user guide helper hand back a downloaded PDF for display.
 */
public interface UserGuideIntentHandler {
	/**
	 * Callback for when a user guide file is ready to be viewed.
	 *
	 * @param userGuideFile PDF file of the user guide.
	 */
	public void executeUserGuideIntent(File userGuideFile);
}
