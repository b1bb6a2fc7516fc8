/*
 * Three-way playback direction of a cine loop.
 */
package calrinor.client;

/**
 * The direction of cine playback, or paused.
 */
public enum CinematicPlaybackState {
	/**
	 * Frames stay put until playback resumes.
	 */
	Paused,
	PlayForward,
	PlayReverse
}
