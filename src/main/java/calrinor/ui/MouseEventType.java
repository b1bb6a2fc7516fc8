/*
 * The kinds of mouse event sent.
 */
package calrinor.ui;

/**
 * Kind of mouse event; the name is sent to the server as the event type.
 */
public enum MouseEventType {
	MouseMove,
	MouseDown,
	MouseUp,
	MouseWheel,
	MouseDoubleClick,
	MouseEnter,
	MouseLeave
}
