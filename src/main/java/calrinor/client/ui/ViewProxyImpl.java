/*
 * Implements ViewProxy by forwarding every method to one wrapped View and returning its result
 * unchanged. It holds no state beyond that reference, so anything done through the proxy, such as
 * renaming or handler changes, acts directly on the view. GraphicsAdapterImpl builds one to pass
 * to its GraphicsAdapter base.
 */
package calrinor.client.ui;

import java.util.Map;

import calrinor.client.Framework;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.ViewUpdatedEventArgs;

/**
 * A {@link ViewProxy} that forwards every call to a wrapped {@link View}.
 */
public class ViewProxyImpl implements ViewProxy {

	/**
	 * Set once in the constructor and never null-checked, so a null view fails on the first
	 * forwarded call rather than at construction.
	 */
	private final View view;

	/**
	 * Creates a proxy for the given view.
	 *
	 * @param view
	 *            A {@link View} instance that is wrapped by this proxy instance.
	 */
	public ViewProxyImpl(final View view) {
		this.view = view;
	}

	/** {@inheritDoc} */
	@Override
	public Framework getFramework() {
		return view.getFramework();
	}

	/** {@inheritDoc} */
	@Override
	public String getViewName() {
		return view.getViewName();
	}

	/** {@inheritDoc} */
	@Override
	public void setViewName(final String viewName) {
		// The name is stored on the view itself, so callers that hold the view directly see the
		// new value.
		view.setViewName(viewName);
	}

	/** {@inheritDoc} */
	@Override
	public void loadBytes(final String mimeType, final byte[] bytes, final Map<String, String> parameters) throws Exception {
		// Exceptions from the view's loadBytes propagate unchanged to the caller.
		view.loadBytes(mimeType, bytes, parameters);
	}

	/** {@inheritDoc} */
	@Override
	public void repaint() {
		view.repaint();
	}

	/** {@inheritDoc} */
	@Override
	public void repaintAcetate() {
		view.repaintAcetate();
	}

	/** {@inheritDoc} */
	@Override
	public int getWidth() {
		// These forward the view's own getWidth and getHeight, not the getSizeMinusInsets size
		// that the renderers fit to.
		return view.getWidth();
	}

	/** {@inheritDoc} */
	@Override
	public int getHeight() {
		return view.getHeight();
	}

	/** {@inheritDoc} */
	@Override
	public CalriNorPoint localToSource(final CalriNorPoint point) {
		// All four coordinate conversions return whatever the view computes; the proxy adds no
		// scaling or offset.
		return view.localToSource(point);
	}

	/** {@inheritDoc} */
	@Override
	public CalriNorPoint sourceToLocal(final CalriNorPoint point) {
		return view.sourceToLocal(point);
	}

	/** {@inheritDoc} */
	@Override
	public CalriNorPoint localToNormalized(final CalriNorPoint point) {
		return view.localToNormalized(point);
	}

	/** {@inheritDoc} */
	@Override
	public CalriNorPoint normalizedToLocal(final CalriNorPoint point) {
		return view.normalizedToLocal(point);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isViewConnected() {
		return view.isViewConnected();
	}

	/** {@inheritDoc} */
	@Override
	public void addIsViewConnectedChangedHandler(final EventHandler<EmptyArgs> handler) {
		// Handlers are passed through without wrapping, so the same handler object given to an add
		// method must be given to the matching remove method to undo it.
		view.addIsViewConnectedChangedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void removeIsViewConnectedChangedHandler(final EventHandler<EmptyArgs> handler) {
		view.removeIsViewConnectedChangedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void addKeyboardEventQueuedHandler(final EventHandler<CalriNorKeyboardEventArgs> handler) {
		// The keyboard and mouse registrations follow the same pass-through rule and work on the
		// view's own handler lists.
		view.addKeyboardEventQueuedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void removeKeyboardEventQueuedHandler(final EventHandler<CalriNorKeyboardEventArgs> handler) {
		view.removeKeyboardEventQueuedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void addMouseEventQueuedHandler(final EventHandler<CalriNorMouseEventArgs> handler) {
		view.addMouseEventQueuedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void removeMouseEventQueuedHandler(final EventHandler<CalriNorMouseEventArgs> handler) {
		view.removeMouseEventQueuedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void addViewNameChangedHandler(final EventHandler<EmptyArgs> handler) {
		view.addViewNameChangedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void removeViewNameChangedHandler(final EventHandler<EmptyArgs> handler) {
		view.removeViewNameChangedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void addViewUpdatedHandler(final EventHandler<ViewUpdatedEventArgs> handler) {
		// View-updated handlers are registered on the view directly, so they fire for updates
		// however the view was reached.
		view.addViewUpdatedHandler(handler);
	}

	/** {@inheritDoc} */
	@Override
	public void removeViewUpdatedHandler(final EventHandler<ViewUpdatedEventArgs> handler) {
		view.removeViewUpdatedHandler(handler);
	}

}
