/*
 * Coarse lifecycle state reported by a cinematic controller.
 */
package calrinor.client;

/**
 * The buffering state of a cinematic controller.
 */
public enum CinematicState {
	/**
	 * Nothing loaded or playing.
	 */
	Idle,
	Buffering,
	Playing
}
