/*
 * Displays a remote view streamed through the framework's web client and sends local input and
 * size changes back as queued commands. Setting a view name registers a multipart handler and a
 * client connected-changed listener; when the client is connected, connectView sends ConnectView,
 * and the reply triggers a resize and marks the view connected. Incoming payloads pass through
 * MultipartCallback, which picks or reuses a renderer by MIME type under rendererMutex and then
 * schedules a repaint and the viewUpdated event. AWT mouse and keyboard listeners translate
 * events, run them through the filter events, drop repeats and queue InputEvent commands while
 * connected. A transparent child panel draws collaboration markup over the image, and
 * disconnectAndDestroyView tears everything down for good.
 */
package calrinor.client.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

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
import calrinor.diagnostics.EventProfiler;
import calrinor.diagnostics.FrequencyProfiler;
import calrinor.diagnostics.RateProfiler;
import calrinor.diagnostics.SimpleValueProfiler;
import calrinor.diagnostics.TimedEventProfiler;
import calrinor.encoder.EncoderConfiguration;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.KeyCode;
import calrinor.ui.KeyboardEventType;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.ViewUpdatedEventArgs;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.XmlUtility;

/** Renders a view provided by the web client. **/
public class View extends JPanel
{
    /**
     * Bytes per megabit.
     */
    private static final double BytesPerMegabit = 128 * 1024;

    private final static Logger log = LoggerFactory.getLogger(View.class);

    /**
     * Transparent child panel that draws collaboration markup over the image; it is hidden at
     * construction and only made visible by repaintAcetate.
     */
    private final AcetateLayer acetateLayer = new AcetateLayer();

    /**
     * Active image renderer.
     */
    private ViewRendererBase activeRenderer;

    /**
     * View update callback.
     */
    private final MultipartCallback multipartCallback;

    /**
     * Encoder configuration for this view.
     */
    private EncoderConfiguration encoderConfiguration;

    /**
     * Renderer mutex.
     */
    private final Object rendererMutex;

    /**
     * Is view connected changed event.
     */
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isViewConnectedChanged;

    /**
     * View updated event.
     */
    private final MultiCastEventHandler<EventHandler<ViewUpdatedEventArgs>, ViewUpdatedEventArgs> viewUpdated;

    /**
     * Keyboard event firing event.
     */
    private final MultiCastEventHandler<EventHandler<KeyboardFilterEventArgs>, KeyboardFilterEventArgs> keyboardEventFiring;

    /**
     * Mouse event firing event.
     */
    private final MultiCastEventHandler<EventHandler<MouseFilterEventArgs>, MouseFilterEventArgs> mouseEventFiring;

    /**
     * Keyboard event queued event.
     */
    private final MultiCastEventHandler<EventHandler<CalriNorKeyboardEventArgs>, CalriNorKeyboardEventArgs> keyboardEventQueued;

    /**
     * Mouse event queued event.
     */
    private final MultiCastEventHandler<EventHandler<CalriNorMouseEventArgs>, CalriNorMouseEventArgs> mouseEventQueued;

    /**
     * View name changed event.
     */
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> viewNameChanged;

    /**
     * Remote framework.
     */
    private final Framework framework;

    /**
     * View name.
     */
    private String viewName;

    /**
     * Focus follows mouse behavior.
     */
    private boolean focusFollowsMouse;

    /**
     * Input transmission behavior.
     */
    private boolean inputTransmissionEnabled;

    /**
     * View proxy, used for collaboration.
     */
    private final ViewProxyImpl viewProxy;

    /**
     * Collaboration layer for this view.
     */
    private final CollaborationLayer collaborationLayer;

    /**
     * true if the current toolset has been referenced through attachRef.
     */
    private boolean toolsetIsReferenced;

    /**
     * true if view is connected to web client. This eliminates multiple firing of
     * {@link #isViewConnectedChanged}.
     */
    private boolean isViewConnected;
    /**
     * Kept as one instance so that the same object added to the web client in setViewName can be
     * removed again there and in disconnectAndDestroyView.
     */
    private final OnClientIsConnectedChanged onClientIsConnectedChanged;

    /**
     * Per-view profilers; connectView registers them under the "/View-" prefix built from the
     * encoded view name, disconnectView unregisters them, and disconnectAndDestroyView terminates
     * all except encodingType.
     */
    private final RateProfiler mbps;
    private final FrequencyProfiler fps;
    private final EventProfiler decodingTimer;
    private final EventProfiler renderingTimer;
    private final EventProfiler interactionTimer;
    private final SimpleValueProfiler<String> encodingType;
    /**
     * Written under rendererMutex by the multipart callback but read by getEncodingType without
     * the lock, so volatile makes the latest value visible to other threads; it is null until the
     * first payload arrives.
     */
    private volatile String lastMimeType;

    /**
     * Last transmitted keyboard and mouse events and their types, used to drop an event equal to
     * the previous one of the same type; they change only after filtering, so cancelled events
     * never count as the previous one.
     */
    private CalriNorKeyboardEventArgs lastKeyboardEvent;
    private KeyboardEventType lastKeyboardEventType;
    private CalriNorMouseEventArgs lastMouseEvent;
    private MouseEventType lastMouseEventType;
    /**
     * Set by resize() and cleared by the next paintComponent, which then repaints the acetate
     * layer if it is already visible; componentResized does not set it.
     */
    private boolean resized;

    /**
     * Set to true by {@link #disconnectAndDestroyView}.
     */
    private boolean isViewDestroyed;

    /**
     * Wires all AWT listeners to inner handlers, creates the events and the collaboration layer,
     * and adds the hidden acetate layer. Default renderer factories are registered only for MIME
     * types the framework lacks, so a factory registered earlier for the same type is kept.
     */
    public View(Framework framework)
    {
        this.framework = framework;

        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
        // A Swing component only receives key events while it holds focus, so it must be focusable
        // for KeyboardHandler to run.
        setFocusable(true);
        addKeyListener(new KeyboardHandler());
        addFocusListener(new FocusHandler());
        addComponentListener(new ComponentChangeListener());
        // A border change alters the insets and therefore the drawable size, so the listener sends
        // a new size to the service.
        addPropertyChangeListener("border", new BorderChangeListener());

        multipartCallback = new MultipartCallback();

        rendererMutex = new Object();
        isViewConnectedChanged = new MultiCastEventHandler<>();
        viewUpdated = new MultiCastEventHandler<>();
        keyboardEventFiring = new MultiCastEventHandler<>();
        mouseEventFiring = new MultiCastEventHandler<>();
        keyboardEventQueued = new MultiCastEventHandler<>();
        mouseEventQueued = new MultiCastEventHandler<>();
        viewNameChanged = new MultiCastEventHandler<>();

        focusFollowsMouse = true;
        inputTransmissionEnabled = true;

        // The proxy is shared by the collaboration layer and by any toolset that makes this view
        // active.
        this.viewProxy = new ViewProxyImpl(this); 
        this.collaborationLayer = new CollaborationLayer(this.viewProxy);
        this.onClientIsConnectedChanged = new OnClientIsConnectedChanged();

        // Swing paints children after paintComponent, so the acetate layer always draws on top of
        // the rendered image.
        add(acetateLayer);
        acetateLayer.setBackground(Color.BLACK);
        acetateLayer.setOpaque(false);
        acetateLayer.setVisible(false);

        // Register the default view renderers with the framework if required.
        if (!framework.hasViewRenderer("image/jpeg"))
            framework.registerViewRenderer("image/jpeg", new ImageRendererFactory());
        if (!framework.hasViewRenderer("image/png"))
            framework.registerViewRenderer("image/png", new ImageRendererFactory());
        if (!framework.hasViewRenderer("image/x-tile"))
            framework.registerViewRenderer("image/x-tile", new TileRendererFactory());
        
        this.mbps = new RateProfiler(1000L);
        this.fps = new FrequencyProfiler(1000L);
        this.decodingTimer = new EventProfiler(1000L);
        this.renderingTimer = new EventProfiler(1000L);
        this.interactionTimer = new EventProfiler(1000L);
        this.encodingType = new SimpleValueProfiler<String>("");
        this.isViewDestroyed = false;
    } // ctor

    /**
     * Disconnects the view from the web client and cleans up its resources, including the toolset
     * reference, profilers and event handlers. A destroyed view cannot be connected again.
     */
    public void disconnectAndDestroyView() {
        // Set before any other step so that connectView, if it is reached later, logs an error and
        // returns instead of reconnecting.
        this.isViewDestroyed = true;
        AcetateToolset toolset = this.collaborationLayer.getToolset();
        // The toolset reference is released only if this view holds one, keeping attachRef and
        // detachRef balanced with setAcetateToolset, addNotify and removeNotify.
        if (toolset != null && this.toolsetIsReferenced) {
            toolset.detachRef();
            this.toolsetIsReferenced = false;
        }
        this.collaborationLayer.setToolset(null);  
        // Unregisters the profilers, queues DisconnectView and clears the connected flag; it does
        // nothing when no view name is set.
        this.disconnectView();
        
        if (this.activeRenderer != null) {
            this.activeRenderer = null;
        }

        // Profilers are terminated only after disconnectView has unregistered them from the
        // profiler manager.
        this.mbps.terminate();
        this.fps.terminate();
        this.decodingTimer.terminate();
        this.renderingTimer.terminate();
        this.interactionTimer.terminate();
        
        // The handlers exist only when a name was set, since setViewName registers them only for a
        // non-null name.
        if (this.viewName != null) {
            WebClient wc = this.framework.getWebClient();
            wc.removeConnectedChangedHandler(this.onClientIsConnectedChanged);
            wc.removeMultipartHandler(this.viewName);
        }
        
        // unhook any remaining listeners
        this.isViewConnectedChanged.removeAll();
        // Clears every listener list, so no handler receives an event after destruction.
        this.viewUpdated.removeAll();
        this.keyboardEventFiring.removeAll();
        this.mouseEventFiring.removeAll();
        this.keyboardEventQueued.removeAll();
        this.mouseEventQueued.removeAll();
        this.viewNameChanged.removeAll();
    }

    /** Resize the view. **/
    public final void resize()
    {
        // Queues ResizeView with the inner size and flags the next paint to refresh the acetate
        // layer. Example: an 800x600 panel with a 2-pixel border on every side sends 796x596.
        Dimension size = getSizeMinusInsets();
        queueResize((int)size.getWidth(), (int)size.getHeight());
        resized = true;
    } // resize

    /** Determine the size of the view with insets subtracted. **/
    public Dimension getSizeMinusInsets()
    {
        Dimension size = getSize();
        Insets insets = getInsets();
        // Each dimension is clamped at zero. Example: a width of 3 with left and right insets of 2
        // gives -1, which becomes 0.
        int width = (int)size.getWidth() - insets.left - insets.right;
        width = (width < 0) ? 0 : width;
        int height = (int)size.getHeight() - insets.top - insets.bottom;
        height = (height < 0) ? 0 : height;
        return new Dimension(width, height);
    } // getSizeMinusInsets

    /** Refresh the view. **/
    public final void refresh()
    {
        // Sends the current inner size along with the refresh request, the same size resize()
        // would send.
        queueRefresh();
    } // refresh

    /** Clear the view image. **/
    public final void clear()
    {
        // Locked because the multipart callback may replace activeRenderer on another thread;
        // repaint is requested after the lock is released.
        synchronized (rendererMutex)
        {
            if (activeRenderer != null)
                activeRenderer.clear();
        } // synchronized
        repaint();
    } // clear

    /** The remote framework. **/
    public final Framework getFramework()
    {
        return framework;
    } // getFramework

    /** View name. **/
    public final String getViewName()
    {
        return viewName;
    } // getViewName

    public final void setViewName(String value)
    {
        // The connected state is read once, so the old name is disconnected and the new one
        // connected under the same condition. Nothing compares the new value with the old one, so
        // setting the same name again sends DisconnectView and then ConnectView.
        WebClient webClient = framework.getWebClient();
        boolean connected = webClient.isConnected();
        if (viewName != null)
        {
            if (connected)
                disconnectView();
            // Old handlers are removed by the old name before it is overwritten, because
            // removeMultipartHandler is keyed by that name.
            webClient.removeConnectedChangedHandler(onClientIsConnectedChanged);
            webClient.removeMultipartHandler(viewName);
        } // if
        
        viewName = value;
        
        if (viewName != null)
        {
            // Both handlers are added for any non-null name, even while disconnected, so a later
            // client connection calls connectView through onClientIsConnectedChanged.
            webClient.addMultipartHandler(viewName, multipartCallback);
            webClient.addConnectedChangedHandler(onClientIsConnectedChanged);
            if (connected)
                connectView();
        } // if
        
        // Fired on every call, including when the name did not change or was set to null.
        UiDispatcherUtil.invoke(viewNameChanged, this, EmptyArgs.getInstance());
    } // setViewName

    private void connectView()
    {
        // Without a view name there is nothing to connect, so the call returns silently.
        if (viewName != null)
        {

            if (this.isViewDestroyed) {
                log.error("You are trying to connect a previously destroyed view.  You must construct a new object instead.");
                return;
            }
            
            // The encoded name builds the profiler path; disconnectView builds the same prefix in
            // the same way, so the unregister keys match the register keys.
            String encodedViewName = XmlUtility.encodeElementName(viewName);
            ProfilerManager manager = framework.getProfilerManager();
            String prefix = "/View-" + encodedViewName;
            manager.registerProfiler(prefix + "/Mbps", mbps);
            manager.registerProfiler(prefix + "/FPS", fps);
            manager.registerProfiler(prefix + "/Decode", decodingTimer);
            manager.registerProfiler(prefix + "/Render", renderingTimer);
            manager.registerProfiler(prefix + "/Interaction", interactionTimer);
            manager.registerProfiler(prefix + "/EncodingType", encodingType);
            
            // The request carries the view path and, when set, the local encoder configuration;
            // without one, the reply is expected to carry the service's default.
            Element parameters = new Element("Parameters");
            parameters.addContent(XmlUtility.createElement("Path", viewName));
            if (encoderConfiguration != null)
                parameters.addContent(encoderConfiguration.toXml());

            framework.getWebClient().queueCommand("ConnectView", parameters,
                    new EventHandler<CommandResponseEventArgs>()
                    {
                        @Override
                        public void invoke(Object sender, CommandResponseEventArgs e)
                        {
                            // A server default is adopted only when no local configuration exists,
                            // so one set through setEncoderConfiguration is never overwritten. The
                            // local variable hides the field, hence the View.this qualifier on the
                            // assignment.
                            if (encoderConfiguration == null)
                            {
                                Element response = e.getResponse();
                                Element encoderConfiguration = response.getChild("EncoderConfiguration");
                                if (encoderConfiguration != null)
                                    View.this.encoderConfiguration = EncoderConfiguration.fromXml(encoderConfiguration);
                                else
                                    log.warn("Expected default encoder configuration from service app but none was receieved.");
                            } // if
                            
                            // The size is sent before the view is marked connected, and the
                            // connected flag is what lets queueKeyEvent and queueMouseEvent
                            // transmit input.
                            resize();
                            setIsViewConnected(true);
                        } // invoke
                    });
        } // if
    } // connectView

    private void disconnectView()
    {
        if (viewName != null)
        {
            // Builds the same profiler paths as connectView, so every profiler registered there is
            // removed here.
            String encodedViewName = XmlUtility.encodeElementName(viewName);
            ProfilerManager manager = framework.getProfilerManager();
            String prefix = "/View-" + encodedViewName;
            manager.unregisterProfiler(prefix + "/Mbps");
            manager.unregisterProfiler(prefix + "/FPS");
            manager.unregisterProfiler(prefix + "/Decode");
            manager.unregisterProfiler(prefix + "/Render");
            manager.unregisterProfiler(prefix + "/Interaction");
            manager.unregisterProfiler(prefix + "/EncodingType");

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("Path", viewName);
            // Queued without a response handler; the connected flag is cleared at once rather than
            // on a reply.
            framework.getWebClient().queueCommand("DisconnectView", parameters);
            setIsViewConnected(false);
        } // if
    } // disconnectView

    /**
     * Requires a non-null encoderConfiguration; setEncoderConfiguration calls this only after
     * checking that.
     */
    private void updateEncoderConfiguration()
    {
        Element parameters = new Element("Parameters");
        parameters.addContent(XmlUtility.createElement("Path", viewName));
        parameters.addContent(encoderConfiguration.toXml());

        framework.getWebClient().queueCommand("UpdateEncoderConfiguration", parameters);
    } // updateEncoderConfiguration

    /** View encoder configuration; null if none exists. **/
    public final void setEncoderConfiguration(EncoderConfiguration value)
    {
        // The value is always stored, so it also goes out with the next ConnectView. A null value
        // is never sent; after that, the next ConnectView reply installs the service default.
        encoderConfiguration = value;

        // Update the encoder configuration if one is set and currently connected.
        if (value != null && framework.getWebClient().isConnected())
            updateEncoderConfiguration();
    } // setEncoderConfiguration

    /** View encoder configuration; null if none exists. **/
    public final EncoderConfiguration getEncoderConfiguration()
    {
        return encoderConfiguration;
    } // getEncoderConfiguration

    /** Focus follows mouse. **/
    public final boolean getFocusFollowsMouse()
    {
        return focusFollowsMouse;
    } // getFocusFollowsMouse

    /** Focus follows mouse. **/
    public final void setFocusFollowsMouse(boolean value)
    {
        focusFollowsMouse = value;
    } // setFocusFollowsMouse

    /** Input transmission enabled. **/
    public boolean isInputTransmissionEnabled()
    {
        return inputTransmissionEnabled;
    } // isInputTransmissionEnabled

    /** Input transmission enabled. **/
    public void setInputTransmissionEnabled(boolean value)
    {
        inputTransmissionEnabled = value;
    } // setInputTransmissionEnabled

    /**
     * True if view is connected to client; false until the connect command has been answered.
     */
    public boolean isViewConnected() {
        return this.isViewConnected;
    } // isViewConnected

    private void setIsViewConnected(boolean value) {
        // Fires only on a real change, so repeated connect replies or disconnects do not raise
        // duplicate notifications.
        if (value != this.isViewConnected) {
            this.isViewConnected = value;
            UiDispatcherUtil.invoke(isViewConnectedChanged, this, EmptyArgs.getInstance());
        }
    } // setIsViewConnected
    
    /** Add a is view connected changed handler. **/
    public final void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
    {
        isViewConnectedChanged.add(handler);
    } // addIsViewConnectedChangedHandler

    /** Remove a is view connected changed handler. **/
    public final void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler)
    {
        isViewConnectedChanged.remove(handler);
    } // removeIsViewConnectedChangedHandler

    /** Add a view updated handler. **/
    public final void addViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler)
    {
        viewUpdated.add(handler);
    } // addViewUpdatedHandler

    /** Remove a view updated handler. **/
    public final void removeViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler)
    {
        viewUpdated.remove(handler);
    } // removeViewUpdatedHandler

    /** Add a keyboard event firing handler. **/
    public final void addKeyboardEventFiringHandler(EventHandler<KeyboardFilterEventArgs> handler)
    {
        keyboardEventFiring.add(handler);
    } // addKeyboardEventFiringHandler

    /** Remove a keyboard event firing handler. **/
    public final void removeKeyboardEventFiringHandler(EventHandler<KeyboardFilterEventArgs> handler)
    {
        keyboardEventFiring.remove(handler);
    } // removeKeyboardEventFiringHandler

    /** Add a mouse event firing handler. **/
    public final void addMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
    {
        mouseEventFiring.add(handler);
    } // addMouseEventFiringHandler

    /** Remove a mouse event firing handler. **/
    public final void removeMouseEventFiringHandler(EventHandler<MouseFilterEventArgs> handler)
    {
        mouseEventFiring.remove(handler);
    } // removeMouseEventFiringHandler

    /** Add a keyboard event queued handler. **/
    public final void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler)
    {
        keyboardEventQueued.add(handler);
    } // addKeyboardEventQueuedHandler

    /** Remove a keyboard event queued handler. **/
    public final void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler)
    {
        keyboardEventQueued.remove(handler);
    } // removeKeyboardEventQueuedHandler

    /** Add a mouse event queued handler. **/
    public final void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
    {
        mouseEventQueued.add(handler);
    } // addMouseEventQueuedHandler

    /** Remove a mouse event queued handler. **/
    public final void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler)
    {
        mouseEventQueued.remove(handler);
    } // removeMouseEventQueuedHandler

    /** Add a view name changed handler. **/
    public final void addViewNameChangedHandler(EventHandler<EmptyArgs> handler)
    {
        viewNameChanged.add(handler);
    } // addViewNameChangedHandler

    /** Remove a view name changed handler. **/
    public final void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler)
    {
        viewNameChanged.remove(handler);
    } // removeViewNameChangedHandler

    /** Load view bytes. **/
    public void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters)
    throws Exception
    {
        // Feeds caller-supplied bytes through the same path as a web client payload. In the shown
        // callback, any Exception thrown while loading is logged there rather than thrown back to
        // this caller.
        multipartCallback.invoke(mimeType, bytes, parameters);
    } // loadBytes

    /** Transforms the local point into the coordinate system of the source. */
    public CalriNorPoint localToSource(CalriNorPoint local)
    {
        // Delegates to the renderer under rendererMutex. With no renderer, that is before the
        // first payload, the result is (0, 0); the three conversions below follow the same rule.
        synchronized (rendererMutex)
        {
            if (activeRenderer != null)
                return activeRenderer.localToSource(local);
        } // synchronized
        
        return new CalriNorPoint(0.0, 0.0);
    } // localToSource

    /** Transforms the source point into the coordinates of the view. */
    public CalriNorPoint sourceToLocal(CalriNorPoint source)
    {
        synchronized (rendererMutex)
        {
            if (activeRenderer != null)
                return activeRenderer.sourceToLocal(source);
        } // synchronized
        
        return new CalriNorPoint(0.0, 0.0);
    } // sourceToLocal

    /** Transforms the local point into the normalized coordinates of the view. */
    public CalriNorPoint localToNormalized(CalriNorPoint local)
    {
        synchronized (rendererMutex)
        {
            if (activeRenderer != null)
                return activeRenderer.localToNormalized(local);
        } // synchronized
        
        return new CalriNorPoint(0.0, 0.0);
    } // localToNormalized

    /** Transforms the normalized point into the coordinates of the view. */
    public CalriNorPoint normalizedToLocal(CalriNorPoint normalized)
    {
        synchronized (rendererMutex)
        {
            if (activeRenderer != null)
                return activeRenderer.normalizedToLocal(normalized);
        } // synchronized
        
        return new CalriNorPoint(0.0, 0.0);
    } // normalizedToLocal

    /** Get the acetate toolset for this viewer. **/
    public AcetateToolset getAcetateToolset()
    {
        return collaborationLayer.getToolset();
    } // getAcetateToolset

    /** Set the acetate toolset for this viewer. **/
    public void setAcetateToolset(AcetateToolset value)
    {
        // Returns early for the same instance, so reassigning the current toolset does not attach
        // a second reference.
        AcetateToolset toolset = collaborationLayer.getToolset();
        if (toolset == value)
            return;
        
        // Detach the reference to the old toolset.
        if (toolset != null && toolsetIsReferenced)
        {
            toolset.detachRef();
            toolsetIsReferenced = false;
        } // if
        
        // Attach the reference to the new toolset.
        if (value != null)
        {
            // The new toolset is referenced immediately, even if the view is not yet in a
            // displayed hierarchy; addNotify then sees the flag and does not attach again.
            value.attachRef();
            toolsetIsReferenced = true;
        } // if
        
        collaborationLayer.setToolset(value);
        
        // If the view already has focus, focusGained will not fire again, so the new toolset is
        // told about this view here.
        if (hasFocus() && (value != null))
            value.setActiveView(viewProxy);
    } // setAcetateToolset

    @Override
    public void addNotify()
    {
        // When the view joins a displayable hierarchy, it takes back the toolset reference that
        // removeNotify released; the flag prevents a second attach.
        super.addNotify();
        
        AcetateToolset toolset = collaborationLayer.getToolset();
        if (toolset != null)
        {
            if (!toolsetIsReferenced)
            {
                toolset.attachRef();
                toolsetIsReferenced = true;
            } // if
        } // if
    } // addNotify

    @Override
    public void removeNotify()
    {
        // Leaving the hierarchy releases the toolset reference, and a later addNotify takes it
        // again.
        super.removeNotify();
        
        AcetateToolset toolset = collaborationLayer.getToolset();
        if (toolset != null)
        {
            if (toolsetIsReferenced)
            {
                toolset.detachRef();
                toolsetIsReferenced = false;
            } // if
        } // if
    } // removeNotify

    /*
     * @see java.awt.Component#requestFocus()
     */
    @Override
    public void requestFocus()
    {
        // Marks this view active on the toolset even if the focus request is not granted at once;
        // focusGained does the same when focus arrives.
        super.requestFocus();
        setToolsetActiveView();
    } // requestFocus

    private void setToolsetActiveView()
    {
        AcetateToolset toolset = getAcetateToolset();
        if (toolset != null)
            toolset.setActiveView(viewProxy);
    } // setToolsetActiveView

    protected void queueKeyEvent(CalriNorKeyboardEventArgs event)
    {
        // The connected state is read once, so transmission and the queued notification agree even
        // if the state changes during the call.
        boolean isViewConnected = isViewConnected();
        
        if (isViewConnected && inputTransmissionEnabled)
        {
            // Filter arguments are built only when there are listeners. A listener can cancel,
            // which drops both the command and the queued notification, or it can substitute
            // another event.
            if (keyboardEventFiring.size() > 0)
            {
                KeyboardFilterEventArgs filterEventArgs = new KeyboardFilterEventArgs(event, false);
                keyboardEventFiring.invoke(this, filterEventArgs);
                
                if (filterEventArgs.isCancelled())
                    return;
                
                event = filterEventArgs.getEvent();
            } // if

            KeyboardEventType eventType = event.getEventType();
            
            // An event equal to the last sent one of the same type is dropped without any
            // notification. Example: a held key that repeats KeyDown with equal arguments is sent
            // only once until a different event is sent.
            if (eventType.equals(lastKeyboardEventType))
            {
                if (event.equals(this.lastKeyboardEvent))
                {
                    // ignore duplicates
                    return;
                } // if
            } // if
            
            this.lastKeyboardEventType = eventType;
            this.lastKeyboardEvent = event;
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("EventType", eventType);
            parameters.put("Path", event.getViewName());
            parameters.put("KeyCode", event.getKeyCode().getKeyCode());
            // The char from KeyEvent.getKeyChar is widened to int here, so KeyEvent.CHAR_UNDEFINED
            // arrives as this value.
            int characterCode = event.getCharacterCode();
            // 65535 marks a key without a character
            if (characterCode != 65535)
                parameters.put("CharacterCode", characterCode);
            // The modifier set is packed into one integer for the command.
            parameters.put("Modifiers", Modifiers.intFromEnumSet(event.getModifiers()));
            framework.getWebClient().queueCommand("InputEvent", parameters);
        } // if
        
        // Raised while connected even when transmission is disabled, in which case the filters
        // were not run and the raw event is reported.
        if (isViewConnected)
            UiDispatcherUtil.invoke(keyboardEventQueued, this, event);
    } // queueKeyEvent

    protected void queueMouseEvent(CalriNorMouseEventArgs event)
    {
        boolean isViewConnected = isViewConnected();
        
        if (isViewConnected && inputTransmissionEnabled)
        {
            if (mouseEventFiring.size() > 0)
            {
                MouseFilterEventArgs filterEventArgs = new MouseFilterEventArgs(event, false);
                mouseEventFiring.invoke(this, filterEventArgs);
                
                if (filterEventArgs.isCancelled())
                    return;
                
                event = filterEventArgs.getEvent();
            } // if

            MouseEventType eventType = event.getEventType();
            
            // Wheel events skip the duplicate check, so consecutive identical notches are each
            // sent.
            if ((eventType != MouseEventType.MouseWheel) && eventType.equals(lastMouseEventType))
            {
                if (event.equals(this.lastMouseEvent))
                {
                    // ignore duplicates
                    return;
                } // if
            } // if
            
            this.lastMouseEventType = eventType;
            this.lastMouseEvent = event;
            
            // Local pixel coordinates become source coordinates through the active renderer; with
            // no renderer they collapse to (0, 0).
            CalriNorPoint position = localToSource(new CalriNorPoint(event.getX(), event.getY()));

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("EventType", eventType.toString());
            parameters.put("Path", event.getViewName());
            parameters.put("X", position.getX());
            parameters.put("Y", position.getY());
            parameters.put("Buttons", MouseButtons.intFromEnumSet(event.getButtons()));
            parameters.put("Modifiers", Modifiers.intFromEnumSet(event.getModifiers()));
            // The sign of the AWT wheel rotation is reversed. Example: a rotation of 1 is sent as
            // Delta -1.0.
            if (eventType == MouseEventType.MouseWheel)
                parameters.put("Delta", -event.getDelta());
            else if (eventType == MouseEventType.MouseDown ||
                     eventType == MouseEventType.MouseUp ||
                     eventType == MouseEventType.MouseDoubleClick)
                parameters.put("Changed", event.getChangedButton().toInt());
            framework.getWebClient().queueCommand("InputEvent", parameters);
        } // if
        
        if (isViewConnected)
            UiDispatcherUtil.invoke(mouseEventQueued, this, event);
    } // queueMouseEvent

    private MouseButtons translateChangedMouseButton(MouseEvent event)
    {
        // AWT buttons 1, 2 and 3 map to Left, Middle and Right; NOBUTTON and any extra buttons
        // become None.
        int button = event.getButton();
        if (button == MouseEvent.BUTTON1)
            return MouseButtons.Left;
        else if (button == MouseEvent.BUTTON2)
            return MouseButtons.Middle;
        else if (button == MouseEvent.BUTTON3)
            return MouseButtons.Right;
        return MouseButtons.None;
    } // translateChangedMouseButton

    private EnumSet<MouseButtons> translateMouseButtons(MouseEvent event)
    {
        // Reads the extended masks, which list the buttons held when the event occurred.
        ArrayList<MouseButtons> buttons = new ArrayList<MouseButtons>();
        
        int modifiers = event.getModifiersEx();
        if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK)
            buttons.add(MouseButtons.Left);
        if ((modifiers & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK)
            buttons.add(MouseButtons.Middle);
        if ((modifiers & MouseEvent.BUTTON3_DOWN_MASK) == MouseEvent.BUTTON3_DOWN_MASK)
            buttons.add(MouseButtons.Right);
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so None is added
        // when no button is down.
        if (buttons.isEmpty())
            buttons.add(MouseButtons.None);
        
        return EnumSet.copyOf(buttons);
    } // translateMouseButtons

    /**
     * Works for both mouse and key events because the masks are InputEvent constants. Example:
     * Ctrl and Shift held gives {Shift, Control}; no modifier held gives {None}.
     */
    private EnumSet<Modifiers> translateModifiers(InputEvent event)
    {
        ArrayList<Modifiers> modifiers = new ArrayList<Modifiers>();
        
        int eventModifiers = event.getModifiersEx();
        if ((eventModifiers & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK)
            modifiers.add(Modifiers.Shift);
        if ((eventModifiers & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
            modifiers.add(Modifiers.Control);
        if ((eventModifiers & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK)
            modifiers.add(Modifiers.Alternate);
        if (modifiers.isEmpty())
            modifiers.add(Modifiers.None);

        return EnumSet.copyOf(modifiers);
    } // translateModifiers

    private void queueResize(int width, int height)
    {
        // Path, Width and Height go out as one ResizeView command; resize() and componentResized
        // both call this with the inner size.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("Path", viewName);
        parameters.put("Width", width);
        parameters.put("Height", height);
        framework.getWebClient().queueCommand("ResizeView", parameters);
    } // queueResize

    private void queueRefresh()
    {
        // Same payload as a resize, but it asks for RefreshView.
        Dimension size = getSizeMinusInsets();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("Path", viewName);
        parameters.put("Width", (int)size.getWidth());
        parameters.put("Height", (int)size.getHeight());
        framework.getWebClient().queueCommand("RefreshView", parameters);
    } // queueRefresh

    @Override
    protected void paintComponent(Graphics g)
    {
        // Timing covers the background clear, the renderer draw and any acetate refresh.
        TimedEventProfiler profiler = renderingTimer.begin();
        super.paintComponent(g);
        
        synchronized (rendererMutex)
        {
            // Locked so a renderer swap in the multipart callback cannot happen halfway through
            // drawing.
            if (activeRenderer != null)
                activeRenderer.renderView((Graphics2D)g);
        } //synchronized
      
        // The flag is cleared before any acetate repaint; a hidden layer is left hidden, because
        // only repaintAcetate makes it visible.
        if (resized) {
            resized = false;
            if (this.acetateLayer.isVisible())
                repaintAcetate();
        }
        
        profiler.end();
    } // paintComponent

   /**
    * Force drawing call to occur in the UI thread.
    */
    public void repaintAcetate()
    {
        // Runs through UiDispatcherUtil.beginInvoke; the first call makes the layer visible, and
        // every call repaints it.
        UiDispatcherUtil.beginInvoke(new Action() {
            @Override
            public void invoke() {
                if (!acetateLayer.isVisible())
                    acetateLayer.setVisible(true);
                acetateLayer.repaint();
            }
        });
    }
    
    /**
     * Returns the MIME Type of the encoding most recently used to encode the image in this view.
     */
    public String getEncodingType() {
        // Null until the first payload has been loaded.
        return this.lastMimeType;
    }

    /** Mouse event handler. **/
    private class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener
    {
        @Override
        public void mouseClicked(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            
            // ignore odd clicks
            int clicks = event.getClickCount();
            // Example: a click count of 2 sends a double click, 3 is ignored and 4 sends another.
            if (clicks % 2 == 0)
                queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseDoubleClick));
            
            profiler.end();
        } // mouseClicked

        @Override
        public void mouseEntered(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();

            // Focus on entry is optional, controlled by setFocusFollowsMouse.
            if (focusFollowsMouse)
                requestFocus();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseEnter));
            
            profiler.end();
        } // mouseEntered

        @Override
        public void mouseExited(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseLeave));
            profiler.end();
        } // mouseExited

        @Override
        public void mousePressed(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            // A press always takes focus, whatever focusFollowsMouse says, so keyboard input
            // follows the clicked view.
            requestFocus();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseDown));
            profiler.end();
        } // mousePressed

        @Override
        public void mouseReleased(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseUp));
            // The release is consumed once it has been queued.
            event.consume();
            profiler.end();
        } // mouseReleased

        @Override
        public void mouseDragged(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            // A drag is sent as an ordinary move; the held buttons travel in Buttons.
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseMove));
            profiler.end();
        } // mouseDragged

        @Override
        public void mouseMoved(MouseEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseMove));
            profiler.end();
        } // mouseMoved

        @Override
        public void mouseWheelMoved(MouseWheelEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            queueMouseEvent(getTranslatedMouseEvent(event, MouseEventType.MouseWheel));
            profiler.end();
        } // mouseWheelMoved

        private CalriNorMouseEventArgs getTranslatedMouseEvent(MouseEvent event, MouseEventType mouseEventType)
        {
            // Only wheel events carry a delta, the wheel rotation in notches; all other types use
            // 0.
            double delta = (mouseEventType == MouseEventType.MouseWheel)
                    ? ((MouseWheelEvent)event).getWheelRotation()
                    : 0.0;
            MouseButtons changedButton = translateChangedMouseButton(event);
            EnumSet<MouseButtons> buttons = translateMouseButtons(event);
            // mouseClicked arrives after the release, so the button is no longer in the down mask;
            // it is added so the double click names it.
            if (mouseEventType == MouseEventType.MouseDoubleClick)
                buttons.add(changedButton);
            EnumSet<Modifiers> modifiers = translateModifiers(event);
            return new CalriNorMouseEventArgs(viewName, mouseEventType, event.getX(), event.getY(), delta,
                    changedButton, buttons, modifiers);
        } // getTranslatedMouseEvent

    } // MouseHandler

    /** Keyboard event handler. **/
    private class KeyboardHandler implements KeyListener
    {
        @Override
        public void keyPressed(KeyEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            // Only presses and releases are sent; typed characters are not sent on their own, and
            // the character rides along on these events.
            queueKeyEvent(getTranslatedKeyboardEvent(event, KeyboardEventType.KeyDown));
            profiler.end();
        } // keyPressed

        @Override
        public void keyReleased(KeyEvent event)
        {
            TimedEventProfiler profiler = interactionTimer.begin();
            queueKeyEvent(getTranslatedKeyboardEvent(event, KeyboardEventType.KeyUp));
            profiler.end();
        } // keyReleased

        @Override
        public void keyTyped(KeyEvent event)
        {
        } // keyTyped

        private CalriNorKeyboardEventArgs getTranslatedKeyboardEvent(KeyEvent event, KeyboardEventType keyboardEventType)
        {
            // The AWT key code is mapped to KeyCode, and getKeyChar supplies the character, which
            // queueKeyEvent omits when undefined.
            KeyCode keyCode = KeyCode.keyCodeFromInt(event.getKeyCode());
            char characterCode = event.getKeyChar();
            EnumSet<Modifiers> modifiers = translateModifiers(event);
            return new CalriNorKeyboardEventArgs(viewName, keyboardEventType, keyCode, characterCode, modifiers);
        } // getTranslatedKeyboardEvent

    } // KeyboardHandler

    /** Focus lost/gain handler. **/
    private class FocusHandler implements FocusListener
    {
        @Override
        public void focusGained(FocusEvent event)
        {
            // Gaining focus makes this view the toolset's active view.
            setToolsetActiveView();
        } // focusGained

        @Override
        public void focusLost(FocusEvent event)
        {
        } // focusLost

    } // FocusHandler

    /** Multipart update callback. **/
    private class MultipartCallback implements MultipartHandlerCallback
    {
        @Override
        public void invoke(final String mimeType, final byte[] bytes, final Map<String, String> properties)
        {
            try
            {
                // The whole decode runs under rendererMutex, so paint and the coordinate
                // conversions never see a renderer halfway through being swapped.
                synchronized (rendererMutex)
                {
                    TimedEventProfiler profiler = decodingTimer.begin();
                    try
                    {
                        // A renderer is created only when the MIME type differs from the last one.
                        // Example: jpeg, jpeg, png creates a renderer at the first payload, reuses
                        // it for the second, and deactivates it and creates a new one at the
                        // third. The first payload always differs because lastMimeType starts out
                        // null.
                        if (!mimeType.equals(lastMimeType))
                        {
                            if (activeRenderer != null)
                                activeRenderer.deactivate();

                            activeRenderer = (ViewRendererBase)framework.createViewRenderer(mimeType);
                            activeRenderer.setView(View.this);
                            activeRenderer.activate();
                        } // if
                        
                        // Recorded before loading, so the next payload of the same type reuses
                        // this renderer even if the load below throws.
                        lastMimeType = mimeType;
                        activeRenderer.loadBytes(mimeType, bytes, properties);
                    }
                    finally
                    {
                        // In a finally block, so the decode timing ends even when renderer
                        // creation or loading throws.
                        profiler.end();
                    }
                    // The payload size in bytes is divided by 131072. Example: 65536 bytes adds
                    // 0.5.
                    mbps.appendRelativeChange(bytes.length / BytesPerMegabit);
                    encodingType.setValue(lastMimeType);
                } // synchronized
            }
            catch (Exception e)
            {
                // Load errors are logged and not thrown, and the repaint below is still scheduled.
                log.error("An exception occurred while loading image update bytes: ", e);
            } // try

            // Queued with beginInvoke; paintImmediately draws at once instead of waiting for a
            // coalesced repaint. viewUpdated then receives the payload properties, and fps counts
            // one frame.
            UiDispatcherUtil.beginInvoke(new Action()
            {
                @Override
                public void invoke()
                {
                    paintImmediately(0, 0, getWidth(), getHeight());
                    viewUpdated.invoke(this, new ViewUpdatedEventArgs(properties));
                    fps.tick();
                } // invoke
            });
        } // invoke

    } // MultipartCallback

    /** Component change listener. **/
    private class ComponentChangeListener implements ComponentListener
    {
        @Override
        public void componentHidden(ComponentEvent event)
        {
        } // componentHidden

        @Override
        public void componentMoved(ComponentEvent event)
        {
        } // componentMoved

        @Override
        public void componentResized(ComponentEvent event)
        {
            // Sends the new inner size; unlike resize(), it does not set the resized flag.
            Dimension size = getSizeMinusInsets();
            queueResize((int)size.getWidth(), (int)size.getHeight());
        } // componentResized

        @Override
        public void componentShown(ComponentEvent event)
        {
        } // componentShown

    } // ComponentChangeListener

    /** Border property change listener. **/
    private class BorderChangeListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // New insets change the inner size, so the full resize path runs and the acetate layer
            // is refreshed on the next paint.
            resize();
        } // propertyChange

    } // BorderChangeListener

    /** Controls the acetate or collaborative markup layer **/
    private class AcetateLayer extends JPanel
    {

        /**
         * Translation that undoes the layer's inset offset, so markup is drawn in the View's own
         * coordinates.
         */
        private AffineTransform transform = new AffineTransform();

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D graphics = (Graphics2D)g;
            // The incoming transform is saved and restored at the end, so the offset does not leak
            // into other painting on the same Graphics.
            AffineTransform savedTransform = graphics.getTransform();
            
            AffineTransform newTransform = (AffineTransform)savedTransform.clone();
            newTransform.concatenate(transform);
            graphics.setTransform(newTransform);

            // Antialiasing is switched on only for the markup, and the previous hint is put back
            // afterwards.
            Object saveAntiAlias = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            if (saveAntiAlias != RenderingHints.VALUE_ANTIALIAS_ON)
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Markup is drawn only after the collaboration manager is initialized.
            if (framework.getCollaborationManager().isInitialized())
                collaborationLayer.drawMarkup(new GraphicsAdapterImpl(View.this, graphics));
            
            if (saveAntiAlias != RenderingHints.VALUE_ANTIALIAS_ON)
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveAntiAlias);

            graphics.setTransform(savedTransform);
        } // paintComponent
        
        @Override
        public void setBounds(int x, int y, int width, int height)
        {
            // The requested bounds are ignored; the layer always covers the View's inner area.
            // Example: insets left 5 and top 3 place the layer at (5,3) with a (-5,-3)
            // translation, so the View point (10,10) lands on the same screen pixel.
            Insets insets = View.this.getInsets();
            Dimension size = View.this.getSizeMinusInsets();
            super.setBounds(insets.left, insets.top, size.width, size.height);
            transform = AffineTransform.getTranslateInstance(-insets.left, -insets.top);
        } // setBounds

    } // AcetateLayer

    /** Listens for the connected changed event. **/
    private class OnClientIsConnectedChanged implements EventHandler<EmptyArgs>
    {
        /** Invoked when the connected state of the client has changed. **/
        @Override
        public void invoke(Object sender, EmptyArgs e)
        {
            // Follows every client connection change: connected runs connectView, otherwise
            // disconnectView; each does nothing without a view name.
            WebClient webClient = framework.getWebClient();
            if (webClient.isConnected())
                connectView();
            else
                disconnectView();
        } // invoke
        
    } // OnClientIsConnectedChanged
} // View
