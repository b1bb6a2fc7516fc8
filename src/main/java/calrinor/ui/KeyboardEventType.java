/*
 * The kinds of keyboard event sent.
 */
package calrinor.ui;

/**
 * Kind of keyboard event; the name is sent to the server as the event type.
 */
public enum KeyboardEventType {
	KeyDown,
	KeyUp
}
