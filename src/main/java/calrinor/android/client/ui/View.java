/*
 * Shows a remote view streamed by the framework's web client inside a LinearLayout, and sends
 * touches back as mouse commands. setFramework must run once, either from the two-argument
 * constructor or by the caller, before a name is set. setViewName then hooks a multipart callback
 * and a connection listener into the web client. Each incoming part is decoded by a renderer
 * chosen per MIME type under rendererMutex, and onDraw later paints it through the same renderer
 * and raises viewUpdated. A transparent child overlay draws collaboration markup. Per-view
 * profilers are registered while connected and removed on disconnect.
 */
package calrinor.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.action.Action;
import calrinor.client.CommandResponseEventArgs;
import calrinor.client.Framework;
import calrinor.client.MultipartHandlerCallback;
import calrinor.client.CalriNorPoint;
import calrinor.client.WebClient;
import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CollaborationLayer;
import calrinor.client.diagnostics.ProfilerManager;
import calrinor.client.ui.MouseFilterEventArgs;
import calrinor.diagnostics.EventProfiler;
import calrinor.diagnostics.FrequencyProfiler;
import calrinor.diagnostics.RateProfiler;
import calrinor.diagnostics.SimpleValueProfiler;
import calrinor.diagnostics.TimedEventProfiler;
import calrinor.encoder.EncoderConfiguration;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.ViewUpdatedEventArgs;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlUtility;

public class View extends LinearLayout {

	/**
	 * Full-size transparent child drawn after the parent's own content; it only paints markup once
	 * the collaboration manager reports it is initialized.
	 */
	private class AcetateLayer extends android.view.View {

		public AcetateLayer(Context context) {
			super(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);
			setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (framework.getCollaborationManager().isInitialized()) {
				collaborationLayer.drawMarkup(new GraphicsAdapterImpl(View.this, canvas, dpi));
			}
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger("View");
	
	/**
	 * 1024 * 1024 / 8, so a 262,144-byte part counts as 2.0 megabits for the rate profiler.
	 */
	private static final double BYTES_PER_MEGABIT = 131072.0;
	
	private AcetateLayer acetateLayer;
	
	private float dpi;

	/**
	 * Built once per instance and reused for every synthesized mouse event instead of being
	 * allocated on each touch.
	 */
	private EnumSet<MouseButtons> NO_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.None.toInt()); 
	
	private EnumSet<MouseButtons> LEFT_MOUSE_BUTTONS_ENUMSET = MouseButtons.enumSetFromInt(MouseButtons.Left.toInt()); 
	
	private EnumSet<Modifiers> NO_MODIFIERS_ENUMSET = Modifiers.enumSetFromInt(MouseButtons.None.toInt()); 
	
	/**
	 * -1 means no tracked touch: it is set on ACTION_DOWN and cleared on up or cancel, and
	 * ACTION_MOVE is ignored while it holds -1.
	 */
	private static final int INVALID_POINTER_ID = -1;
	private int activePointerId = INVALID_POINTER_ID;
	/**
	 * Last touch position in local pixels; ACTION_CANCEL reuses it because the cancel event's own
	 * position is not read.
	 */
	private CalriNorPoint lastMouseCoord;
	/**
	 * Receives each multipart body the web client routes to this view's name; loadBytes also feeds
	 * bytes straight into it.
	 */
	class MultipartCallback implements MultipartHandlerCallback
	{
		@Override
		public void invoke (String mimeType, byte[] bytes, Map<String, String> parameters) {
			try {
				
				// Holding the lock keeps a renderer swap or decode from interleaving with onDraw's
				// renderView and the coordinate conversions on the UI thread.
				synchronized(rendererMutex) {
					TimedEventProfiler t = decodingTimer.begin();
					
					try {
						
						// A renderer is only replaced when the type changes: for jpeg, jpeg, png
						// the first two parts share one renderer and the png part deactivates it
						// and creates another. On the first part lastMimeType is null, so a
						// renderer is always created.
						if (!mimeType.equals(lastMimeType)) {
							if (activeRenderer != null) {
								activeRenderer.deactivate();
							}
							// Looks up a factory registered with the framework, such as the three
							// setFramework adds, and casts the result to ViewRendererBase.
							activeRenderer = (ViewRendererBase)framework.createViewRenderer(mimeType);
							activeRenderer.setView(View.this);
							activeRenderer.activate();
						}
						// Volatile because getEncodingType reads it without taking the lock.
						lastMimeType = mimeType;
						activeRenderer.loadBytes(mimeType, bytes, parameters);
					}
					finally {
						// Ended in finally so decode time is still recorded when loadBytes throws.
						t.end();
					}
				}
				// postInvalidate rather than invalidate because this callback may run off the UI
				// thread; it schedules onDraw.
				postInvalidate();
				mbps.appendRelativeChange( bytes.length / BYTES_PER_MEGABIT);
				encodingType.setValue(lastMimeType);
			} catch (Throwable ex) {
				log.error("An exception occurred while loading image update bytes: ", ex);
				if (ex instanceof OutOfMemoryError) {
					System.gc();
				}
			}
		}
	}

	/**
	 * Registered with the web client by setViewName, and turns client connect and disconnect into
	 * ConnectView and DisconnectView commands for this view.
	 */
	private class OnClientIsConnectedChanged implements EventHandler<EmptyArgs>
	{
		@Override
		public void invoke (Object sender, EmptyArgs args) { 
			WebClient webClient = framework.getWebClient();
			if (webClient.isConnected()) {
				View.this.connectView();
			}
			else {
				View.this.disconnectView();
			}
		}
	}

	private static final String VIEW_PREFIX = "/View";
	protected Framework framework;
	private CollaborationLayer collaborationLayer;
	private boolean toolsetIsReferenced;
	private String viewName;
	private EncoderConfiguration encoderConfiguration;
	private boolean inputTransmissionEnabled;
	private MultipartHandlerCallback multipartCallback;
	private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isViewConnectedChanged;
	private MultiCastEventHandler<EventHandler<ViewUpdatedEventArgs>,ViewUpdatedEventArgs> viewUpdated;
	/**
	 * Filters run before a mouse event is sent; they can cancel it or replace it.
	 */
	private MultiCastEventHandler<EventHandler<MouseFilterEventArgs>,MouseFilterEventArgs> mouseEventFiring;
	private boolean isViewConnected;
	/**
	 * Raised after a mouse event has been processed, and only while the view is connected.
	 */
	private MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>,CalriNorMouseEventArgs> mouseEventQueued;
	private MultiCastEventHandler<EventHandler<EmptyArgs>,  EmptyArgs > viewNameChanged;
	private ViewProxyImpl viewProxy;
	private RateProfiler mbps;
	private FrequencyProfiler fps;
	private EventProfiler decodingTimer;
	private EventProfiler renderingTimer;
	private EventProfiler interactionTimer;
	private SimpleValueProfiler<String> encodingType;
	private ViewRendererBase activeRenderer;
	/**
	 * Guards activeRenderer and every call into it across the decoding thread and the UI thread.
	 */
	private Object rendererMutex = new Object();

	private OnClientIsConnectedChanged onClientIsConnectedChanged;
	private boolean isInitialized;
	private volatile String lastMimeType;
	/**
	 * Set by onSizeChanged and consumed by the next onDraw to decide on an overlay repaint.
	 */
	private boolean resized;
	/**
	 * Set each time a non-null name is applied, so the first draw afterward checks whether any
	 * session shows markup.
	 */
	private boolean isInitialRender;
	
	
	/**
	 * Constructor used for layout inflation; it does not call setFramework, so the caller must do
	 * so before setViewName or any command method, all of which use framework.
	 */
	public View(Context context, AttributeSet attrs) {
		super(context, attrs);
		createAcetateLayer(context);
	}

	public View(Context context, Framework framework) {
		super(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
		setFramework(framework);
		createAcetateLayer(context);
	}
	

	/**
	 * The overlay starts invisible and unfocusable so focus goes to this view; repaintAcetate
	 * makes it visible when markup must be shown.
	 */
	private void createAcetateLayer(Context context) {
		acetateLayer = new AcetateLayer(context);
		acetateLayer.setFocusable(false);
		acetateLayer.setVisibility(INVISIBLE);
		this.addView(acetateLayer);
		
	}

	/**
	 * Throws on a second call. Default renderer factories are only registered when missing, so
	 * types the framework already handles keep their existing factories.
	 */
	public void setFramework(Framework framework) {		
		if (isInitialized) {
			throw new IllegalStateException("setFramework cannot be called more that once");
		}
		
		this.framework = framework;
		multipartCallback = new MultipartCallback();
		isViewConnectedChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		viewUpdated = new MultiCastEventHandler<EventHandler<ViewUpdatedEventArgs>, ViewUpdatedEventArgs>();
		mouseEventFiring = new MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs>();
		mouseEventQueued = new MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>,CalriNorMouseEventArgs>();
		viewNameChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		
		inputTransmissionEnabled = true;
		
		viewProxy = new ViewProxyImpl(this);
		collaborationLayer = new CollaborationLayer(viewProxy);

		this.onClientIsConnectedChanged = new OnClientIsConnectedChanged();
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// Horizontal density, later handed to each markup drawing pass.
		dpi = getContext().getResources().getDisplayMetrics().xdpi;
		
		if (!framework.hasViewRenderer("image/jpeg")) {
			framework.registerViewRenderer("image/jpeg", new ImageRendererFactory());			
		}
		if (!framework.hasViewRenderer("image/png")) {
			framework.registerViewRenderer("image/png", new ImageRendererFactory());			
		}
		if (!framework.hasViewRenderer("image/x-tile")) {
			framework.registerViewRenderer("image/x-tile", new TileRendererFactory());			
		}
		// ViewGroups skip onDraw by default; without this the renderer would never paint.
		setWillNotDraw(false);
		
		mbps = new RateProfiler(1000);
		fps = new FrequencyProfiler(1000);
		decodingTimer = new EventProfiler(1000);
		renderingTimer = new EventProfiler(1000);
		interactionTimer = new EventProfiler(1000);
		encodingType = new SimpleValueProfiler<String>("");
		
		// Set last, so an exception earlier in setup leaves it false and a later call is not
		// refused.
		isInitialized = true;
	}

	/**
	 * Clears the renderer's content and drops this view's toolset reference; toolsetIsReferenced
	 * keeps detach paired with the attach in onAttachedToWindow or setAcetateToolset.
	 */
	@Override
	protected void onDetachedFromWindow() {
		log.debug("onDetachedFromWindow");

		synchronized (rendererMutex) {
			if (activeRenderer != null) {
				activeRenderer.clear();
			}
		}
		
		super.onDetachedFromWindow();

		AcetateToolset acetateToolset = collaborationLayer.getToolset();
		if (acetateToolset != null) {
			acetateToolset.detachRef();
			toolsetIsReferenced = false;
		}
		
		System.gc();
	}

	@Override
	protected void onAttachedToWindow() {
		
		log.debug("onAttachedToWindow");

		super.onAttachedToWindow();
		
		// Only attaches when no reference is already held, since setAcetateToolset may already
		// have attached one.
		AcetateToolset acetateToolset = collaborationLayer.getToolset();
		if (acetateToolset != null) {
			if (!toolsetIsReferenced) {
				acetateToolset.attachRef();
				toolsetIsReferenced = true;
			}
		}
	}
	
	/**
	 * fps ticks on every draw, even when no renderer exists yet.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		TimedEventProfiler t = renderingTimer.begin();
		boolean hasSizeChanged = false;
		
		// save and restore keep the renderer's transforms and clips from reaching the children
		// drawn after onDraw, including the overlay.
		canvas.save();
		Map<String, String> dirtyRects = null;
		synchronized(rendererMutex) {
			if (activeRenderer != null) {
				hasSizeChanged = activeRenderer.sourceSizeChanged();
				dirtyRects = activeRenderer.renderView(canvas);
			}
		}
		canvas.restore();
		
		if (needToRenderAcetate(hasSizeChanged)) {
			repaintAcetate();
		}
		
		
		// Only raised when the renderer reports dirty regions; handlers run synchronously on the
		// UI thread inside the draw.
		if (dirtyRects != null) {
			viewUpdated.invoke(this, new ViewUpdatedEventArgs(dirtyRects));
		}
		t.end();  
		fps.tick();
	}
	
	/**
	 * Checks run in a fixed order and each flag is cleared only when its branch is reached.
	 * Example: the first draw after a name change that also resized clears resized and returns the
	 * overlay's visibility, while isInitialRender stays true for the next draw.
	 */
	private boolean needToRenderAcetate(boolean hasSizeChanged) {
		if (resized) {
			resized = false;
			return acetateLayer.getVisibility() == VISIBLE;
		}
		if (isInitialRender) {
			isInitialRender = false;
			return collaborationLayer.isMarkupVisibleForAnySession();
		}
		if (hasSizeChanged) {
			return acetateLayer.getVisibility() == VISIBLE;
		}
		return false;
	}
	
	public final Framework getFramework() {
		return framework;
	}

	/**
	 * The connection state is read once up front. The old name is disconnected and its handlers
	 * removed before the new ones are added; passing null only detaches.
	 */
	public void setViewName(String viewName) {
		WebClient webClient = framework.getWebClient();
		
		boolean isConnected = webClient.isConnected();
		
		if (this.viewName!= null) {
			if (isConnected) {
				disconnectView();
			}
			// Removed here and re-added below so a name switch never leaves the listener
			// registered twice.
			webClient.removeConnectedChangedHandler(onClientIsConnectedChanged);
			webClient.removeMultipartHandler(this.viewName);
		}

		this.viewName = viewName;
		
		if (this.viewName != null) {
			isInitialRender = true;
			
			webClient.addMultipartHandler(this.viewName, multipartCallback);
			webClient.addConnectedChangedHandler(onClientIsConnectedChanged);
			
			if (isConnected) {
				connectView();
			}
		}

		// Raised even when the name is unchanged or null.
		UiDispatcherUtil.invoke(viewNameChanged, this, EmptyArgs.getInstance()); 
	}
	
	public String getViewName() {
		return viewName;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
			
 		// Sends the new pixel size to the server and marks the overlay for a repaint on the next
 		// draw.
 		queueResize(w, h);
 		resized = true;
	}

	public void resize() {
		queueResize(getWidth(), getHeight());
	}

	/**
	 * Does nothing while no name is set, so a size change before setViewName sends nothing.
	 */
	private void queueResize(int width, int height) {
		if (viewName != null) {
			Map<String, Object> parameterNameValuePairs = new HashMap<String, Object>();
			parameterNameValuePairs.put("Path", viewName);
			parameterNameValuePairs.put("Width", (Integer)width);
			parameterNameValuePairs.put("Height", (Integer)height);
			
			framework.getWebClient().queueCommand("ResizeView", parameterNameValuePairs);
		}
	}

	public void refresh() {
		queueRefresh();
	}
	
	private void queueRefresh() {
		if (viewName != null) {
			Map<String, Object> parameterNameValuePairs = new HashMap<String, Object>();
			parameterNameValuePairs.put("Path", viewName);
			parameterNameValuePairs.put("Width", this.getWidth());
			parameterNameValuePairs.put("Height", this.getHeight());
			// Skips a view that is not laid out yet: a width or height of 0 sends no RefreshView.
			if (this.getWidth() > 0 && this.getHeight() > 0) 
				framework.getWebClient().queueCommand("RefreshView", parameterNameValuePairs);
		}
	}
	
	/**
	 * The encoder configuration is included only when one is set locally. The profiler keys take
	 * the form "/View-<encoded name>/Mbps", and disconnectView removes the same six.
	 */
	private void connectView() {
		Element element = new Element("Parameters");
		element.addContent(XmlUtility.createElement("Path", viewName));
		if (encoderConfiguration != null) {
			element.addContent(encoderConfiguration.toXml());
		}
			
		framework.getWebClient().queueCommand("ConnectView", element, new EventHandler<CommandResponseEventArgs>() {
			
			@Override
			public void invoke(Object sender, CommandResponseEventArgs args) {
				// Adopts the server's default configuration only when none is set locally; a set
				// one is kept.
				if (encoderConfiguration == null) {
					Element ecElement = args.getResponse().getChild("EncoderConfiguration");
					if (ecElement != null) {
						encoderConfiguration = EncoderConfiguration.fromXml(ecElement);
					}
					else {
						log.warn("Expected default encoder configuration from service app but none was receieved.");
					}
				}
				// Sends the current size before marking the view connected, so the size command is
				// queued ahead of anything listeners trigger.
				resize();
				setIsViewConnected(true);
			}
		});

		String encodedViewName = XmlUtility.encodeElementName(viewName);
		ProfilerManager profilerManager = framework.getProfilerManager();
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Mbps", mbps);
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/FPS", fps);
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Decode", decodingTimer);
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Render", renderingTimer);
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Interaction", interactionTimer);
		profilerManager.registerProfiler(VIEW_PREFIX + "-" + encodedViewName + "/EncodingType", encodingType);
	}
	
	/**
	 * Uses the current viewName, so setViewName calls it before replacing the name to unregister
	 * the same keys it registered.
	 */
	private void disconnectView() {
		Map<String, Object> parameterNameValuePairs = new HashMap<String, Object>();
		parameterNameValuePairs.put("Path", viewName);
		framework.getWebClient().queueCommand("DisconnectView", parameterNameValuePairs);
		
		String encodedViewName = XmlUtility.encodeElementName(viewName);
		ProfilerManager profilerManager = framework.getProfilerManager();
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Mbps");
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/FPS");
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Decode");
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Render");
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/Interaction");
		profilerManager.unregisterProfiler(VIEW_PREFIX + "-" + encodedViewName + "/EncodingType");
		
		
		setIsViewConnected(false);
	}

	/**
	 * Dereferences encoderConfiguration, so callers must first check it is non-null.
	 */
	private void updateEncoderConfiguration() {
		Element element = new Element("Parameters");
		element.addContent(XmlUtility.createElement("Path", viewName));
		element.addContent(encoderConfiguration.toXml());
		framework.getWebClient().queueCommand("UpdateEncoderConfiguration", element);
	}

	/**
	 * Always stored, and sent right away only when the client is connected; otherwise the next
	 * ConnectView carries it. A null value makes the next connect adopt the server default.
	 */
	public final void setEncoderConfiguration(EncoderConfiguration encoderConfiguration) {
		this.encoderConfiguration = encoderConfiguration;
		if (encoderConfiguration != null && framework.getWebClient().isConnected()) {
			updateEncoderConfiguration();
		}
	}

	public final EncoderConfiguration getEncoderConfiguration() {
		return this.encoderConfiguration;
	}
	
	public boolean isInputTransmissionEnabled() {
		return inputTransmissionEnabled;
	}
	
	public void setInputTransmissionEnabled(boolean inputTransmissionEnabled) {
		this.inputTransmissionEnabled = inputTransmissionEnabled;
	}
	
	public boolean isViewConnected() {
		return isViewConnected;
	}

	/**
	 * Fires only on an actual change, and through UiDispatcherUtil.
	 */
	private void setIsViewConnected(boolean isViewConnected) {
		if (isViewConnected != this.isViewConnected) {
			this.isViewConnected = isViewConnected;
			UiDispatcherUtil.invoke(this.isViewConnectedChanged, this, EmptyArgs.getInstance());

		}
	}
	
	public final void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
		isViewConnectedChanged.add(handler);
	}

	public final void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler) {
		isViewConnectedChanged.remove(handler);
	}

	public final void addViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler) {
		viewUpdated.add(handler);
	}

	public final void removeViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler) {
		viewUpdated.remove(handler);
	}


	public final void addMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler) {
		mouseEventFiring.add(handler);
	}

	public final void removeMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler) {
		mouseEventFiring.remove(handler);
	}

	public final void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
		this.mouseEventQueued.add(handler);
	}

	public final void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler) {
		this.mouseEventQueued.remove(handler);
	}


	public final void addViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		viewNameChanged.add(handler);
	}

	public final void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler) {
		viewNameChanged.remove(handler);
	}
	
	/**
	 * Maps one finger to a left-button mouse: down sends MouseEnter then MouseDown, move sends
	 * MouseMove with left held, and up or cancel sends MouseUp then MouseLeave.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TimedEventProfiler t = interactionTimer.begin();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = event.getPointerId(0);
			lastMouseCoord = new CalriNorPoint(event.getX(), event.getY());
			// One args object is queued as MouseEnter, then changed to MouseDown with left as the
			// changed and held button and queued again.
			CalriNorMouseEventArgs e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseEnter, lastMouseCoord.getX(), lastMouseCoord.getY(), 0, MouseButtons.None, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
			queueMouseEvent(e);
			e.setEventType(MouseEventType.MouseDown);
			e.setChangedButton(MouseButtons.Left);
			e.setButtons(LEFT_MOUSE_BUTTONS_ENUMSET);
			queueMouseEvent(e);
			break;
		case MotionEvent.ACTION_MOVE:
			if (activePointerId != INVALID_POINTER_ID) {
				// Turns the tracked id into the pointer's current index, since indices shift as
				// other fingers lift.
				final int pointerIndex = event.findPointerIndex(activePointerId);
				lastMouseCoord = new CalriNorPoint(event.getX(pointerIndex), event.getY(pointerIndex));
				queueMouseEvent(new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseMove, lastMouseCoord.getX(), lastMouseCoord.getY(), 0, MouseButtons.None, LEFT_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET));
			}
		   break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case 262: // second pointer up
		case 518: // third pointer up
			// Reads the index bits of the action. For a plain ACTION_UP they are zero, so a single
			// touch with id 0 matches: it sends MouseUp then MouseLeave and resets the id.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			if (activePointerId == pointerIndex) {
				lastMouseCoord = new CalriNorPoint(event.getX(), event.getY());
				e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.getX(), lastMouseCoord.getY(), 0, MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
				queueMouseEvent(e);
				e.setEventType(MouseEventType.MouseLeave);
				queueMouseEvent(e);
				activePointerId = INVALID_POINTER_ID;
			}
			break;
		// Uses the last known position and always resets the tracked id, even when nothing was
		// being tracked.
		case MotionEvent.ACTION_CANCEL:
			if (activePointerId != INVALID_POINTER_ID) {
				e = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseCoord.getX(), lastMouseCoord.getY(), 0, MouseButtons.Left, NO_MOUSE_BUTTONS_ENUMSET, NO_MODIFIERS_ENUMSET);
				queueMouseEvent(e);
				e.setEventType(MouseEventType.MouseLeave);
				queueMouseEvent(e);
			}
			activePointerId = INVALID_POINTER_ID;
			break;		
		}
		t.end();
		return super.onTouchEvent(event);
	}
	
	/**
	 * The four conversions return (0, 0) while no renderer exists, such as before the first part
	 * arrives; queueMouseEvent would then send X=0, Y=0.
	 */
	public CalriNorPoint localToSource(CalriNorPoint point) {
		synchronized(rendererMutex) {
			if (activeRenderer != null) {
				return activeRenderer.localToSource(point);
			}			
		}
		return new CalriNorPoint(0, 0);
	}

	public CalriNorPoint sourceToLocal(CalriNorPoint point) {
		synchronized(rendererMutex) {
			if (activeRenderer != null) {
				return activeRenderer.sourceToLocal(point);
			}
		}
		return new CalriNorPoint(0, 0);
	}
	
	public CalriNorPoint localToNormalized(CalriNorPoint point) {
		synchronized(rendererMutex) {
			if (activeRenderer != null) {
				return activeRenderer.localToNormalized(point);
			}
		}
		return new CalriNorPoint(0, 0);
	}

	public CalriNorPoint normalizedToLocal(CalriNorPoint point) {
		synchronized(rendererMutex) {
			if (activeRenderer != null) {
				return activeRenderer.normalizedToLocal(point);
			}
		}
		return new CalriNorPoint(0, 0);
	}

	public AcetateToolset getAcetateToolset() {
		return collaborationLayer.getToolset();
	}

	/**
	 * Detaches the old toolset only if this view holds its reference, and attaches the new one at
	 * once, even when the view is not attached to a window. A focused view makes itself the new
	 * toolset's active view.
	 */
	public void setAcetateToolset(AcetateToolset toolset) {
		AcetateToolset acetateToolset = collaborationLayer.getToolset();
		if (acetateToolset != toolset) {
			if (acetateToolset != null && toolsetIsReferenced) {
				acetateToolset.detachRef();
				toolsetIsReferenced = false;
			}
			if (toolset != null) {
				toolset.attachRef();
				toolsetIsReferenced = true;
			}
			
			collaborationLayer.setToolset(toolset);
			if (hasFocus() && collaborationLayer.getToolset() != null) {
				collaborationLayer.getToolset().setActiveView(viewProxy);
			}
		}
	}
	
	/**
	 * isConnected is read before the filters run. A cancelled event returns before the listener
	 * notification. With transmission off, nothing is sent, but connected listeners are still
	 * told.
	 */
	protected void queueMouseEvent(CalriNorMouseEventArgs e) {
		boolean isConnected = isViewConnected();
		
		if (inputTransmissionEnabled) {
			// MouseFilterEventArgs is only built when at least one filter handler exists.
			if (mouseEventFiring.size() > 0) {
				MouseFilterEventArgs eventArgs = new MouseFilterEventArgs(e, false);
				mouseEventFiring.invoke(this, eventArgs);
				if (eventArgs.isCancelled()) {
					return;
				}
				e = eventArgs.getEvent();
			}
		
			// Coordinates go from local pixels to source space and are rounded before sending.
			CalriNorPoint point = localToSource(new CalriNorPoint(e.getX(), e.getY()));
			Map<String, Object> params = new HashMap<String, Object>();
			MouseEventType eventType = e.getEventType();
			params.put("EventType", eventType);
			params.put("Path", e.getViewName());
			params.put("X", Math.round(point.getX()));
			params.put("Y", Math.round(point.getY()));
			params.put("Buttons", MouseButtons.intFromEnumSet(e.getButtons()));
			if (eventType == MouseEventType.MouseWheel) {
				params.put("Delta", e.getDelta());
			} else if (eventType == MouseEventType.MouseDown || eventType == MouseEventType.MouseUp || eventType == MouseEventType.MouseDoubleClick) { 
				params.put("Changed",e.getChangedButton().toInt());
			}

			if (log.isTraceEnabled()) {
				log.trace("MouseEvent: " + params);
			}
			
			framework.getWebClient().queueCommand("InputEvent", params);
		}
		
		if (isConnected) {
			notifyMouseEventQueued(e);
		}
	
	}
	
	/**
	 * requestFocus makes onFocusChanged set this view as the toolset's active view before
	 * listeners run.
	 */
	protected void notifyMouseEventQueued(CalriNorMouseEventArgs e) {
		requestFocus();	
		UiDispatcherUtil.invoke(this.mouseEventQueued, this, e);
	}

	
	/**
	 * Goes through the same path as network parts; the callback catches and logs every Throwable,
	 * so nothing reaches the caller.
	 */
	public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception {
		multipartCallback.invoke(mimeType, bytes, parameters);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus && getAcetateToolset() != null) {
			getAcetateToolset().setActiveView(viewProxy);
		}
	}
	
	/**
	 * Returns null until the first part has arrived.
	 */
	public String getEncodingType() {
		return lastMimeType;
	}
	
	/**
	 * On the first call the overlay is made visible asynchronously on the UI thread; later calls
	 * only post an invalidate. Nothing in this class sets the overlay back to INVISIBLE.
	 */
	public void repaintAcetate() {
		if (acetateLayer.getVisibility() == INVISIBLE) {
			UiDispatcherUtil.beginInvoke(new Action() {
				@Override
				public void invoke() {
					acetateLayer.setVisibility(VISIBLE);	
					acetateLayer.postInvalidate();
				}
			});
		} else {
			acetateLayer.postInvalidate();
		}
	}
}
