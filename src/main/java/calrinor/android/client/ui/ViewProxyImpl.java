/*
 * Adapts a View to the ViewProxy interface by forwarding calls to the wrapped view. Property
 * reads, content loading, coordinate conversions and event-handler registration all pass through
 * unchanged. The exceptions are repaint, which maps to the view's postInvalidate, and the keyboard
 * handler methods, which do nothing. The proxy keeps no state of its own beyond the view
 * reference.
 */
package calrinor.android.client.ui;

import java.util.Map;

import calrinor.client.Framework;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.ViewUpdatedEventArgs;

public class ViewProxyImpl implements ViewProxy {
	/**
	 * Single target for every forwarded call; it is set once in the constructor with no null
	 * check, so a null view makes each forwarding method throw NullPointerException.
	 */
	private final View view;

	public ViewProxyImpl(View view) {
		this.view = view;
	}

	@Override
	public Framework getFramework() {
		return view.getFramework();
	}

	@Override
	public String getViewName() {
		return view.getViewName();
	}

	@Override
	public void setViewName(String value) {
		view.setViewName(value);
	}

	@Override
	public void loadBytes(String frameName, byte[] buffer,
						  Map<String, String> headers) throws Exception {
		view.loadBytes(frameName, buffer, headers);
	}

	@Override
	public void repaint() {
		// Calls postInvalidate to request a redraw rather than drawing here.
		view.postInvalidate();
	}

	@Override
	public void repaintAcetate() {
		view.repaintAcetate();
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public CalriNorPoint localToSource(CalriNorPoint screenPoint) {
		return view.localToSource(screenPoint);
	}

	@Override
	public CalriNorPoint sourceToLocal(CalriNorPoint imagePoint) {
		return view.sourceToLocal(imagePoint);
	}

	@Override
	public CalriNorPoint localToNormalized(CalriNorPoint screenPoint) {
		return view.localToNormalized(screenPoint);
	}

	@Override
	public CalriNorPoint normalizedToLocal(CalriNorPoint normalizedPoint) {
		return view.normalizedToLocal(normalizedPoint);
	}

	@Override
	public boolean isViewConnected() {
		return view.isViewConnected();
	}

	/**
	 * Registration and removal both go to the same view, so a handler must be removed through this
	 * proxy or the view with the same instance it was added with.
	 */
	@Override
	public void addIsViewConnectedChangedHandler(
		EventHandler<EmptyArgs> handler) {
		view.addIsViewConnectedChangedHandler(handler);
	}

	@Override
	public void removeIsViewConnectedChangedHandler(
		EventHandler<EmptyArgs> handler) {
		view.removeIsViewConnectedChangedHandler(handler);
	}

	/**
	 * Since only these two methods drop their handler, keyboard subscribers are never called
	 * through this proxy, while mouse subscribers below are.
	 */
	@Override
	public void addKeyboardEventQueuedHandler(
		EventHandler<CalriNorKeyboardEventArgs> handler) {
		// Keyboard event handlers are not forwarded to the view.
	}

	@Override
	public void removeKeyboardEventQueuedHandler(
		EventHandler<CalriNorKeyboardEventArgs> handler) {
		// Keyboard event handlers are not forwarded to the view.
	}

	/**
	 * Mouse handlers go straight to the view, unlike keyboard handlers, so mouse input is the only
	 * input event subscribers receive through this proxy.
	 */
	@Override
	public void addMouseEventQueuedHandler(
		EventHandler<CalriNorMouseEventArgs> handler) {
		view.addMouseEventQueuedHandler(handler);
	}

	@Override
	public void removeMouseEventQueuedHandler(
		EventHandler<CalriNorMouseEventArgs> handler) {
		view.removeMouseEventQueuedHandler(handler);
	}

	@Override
	public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		view.addViewNameChangedHandler(handler);
	}

	@Override
	public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		view.removeViewNameChangedHandler(handler);
	}

	@Override
	public void addViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler) {
		view.addViewUpdatedHandler(handler);
	}

	@Override
	public void removeViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler) {
		view.removeViewUpdatedHandler(handler);
	}
}
