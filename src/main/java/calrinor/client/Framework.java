package calrinor.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;

import calrinor.client.diagnostics.ProfilerManager;
import calrinor.client.ui.ViewRenderer;
import calrinor.client.ui.ViewRendererFactory;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.CommandFilter;
import calrinor.util.DefaultCommandFilter;
import calrinor.util.StringUtil;
import calrinor.util.SwingUiDispatcher;
import calrinor.util.UiDispatcher;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;

/**
 * Core CalriNor Client-side framework.  This class is responsible for
 * instantiating WebClient.  It also fronts many other framework-level services.
 *
 */
public class Framework {
    private final WebClient webClient;
    private final FlowControl flowControl;
    private final ClientStateManager stateManager;

    private CommandFilter commandFilter;
    private final CollaborationManager collaborationManager;
    private final Map<String, ViewRendererFactory> rendererFactories;
    private final ProfilerManager profilerManager;

    private boolean isStateInitialized;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
        stateInitializedHandler;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>
        isStateInitializedHandler;

    /**
     * Instantiates a Framework object with defaults.
     */
    public Framework() {
        // The no-argument form always dispatches UI callbacks through Swing; use the dispatcher
        // constructor for any other toolkit.
        this(new SwingUiDispatcher());
    }

    /**
     * Instantiates a framework object with a given UiDispatcher.
     * @param dispatcher a UiDispatcher
     */
    public Framework(UiDispatcher dispatcher) {
        // A null store makes the WebClient use its own default cookie store.
        this(dispatcher, null);
    }

    /**
     * Instantiates a framework object with a given UiDispatcher and cookie store.
     * @param dispatcher a UiDispatcher
     * @param store the cookie store for the WebClient, or null for the default
     */
    public Framework(UiDispatcher dispatcher, CookieStore store) {
        // this should be first, to ensure that we have the UI dispatch capability
        UiDispatcherUtil.initialize(dispatcher);

        // wire up event handlers
        this.stateInitializedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>,
            EmptyArgs>();
        // Two separate multicasts: the deprecated one fires only on initialization, while this one
        // also fires when a connect resets the flag.
        this.isStateInitializedHandler = new
            MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

        // create WebClient and Flow Control
        if (store == null) {
            this.webClient = new WebClient(this);
        } else {
            this.webClient = new WebClient(this, store);
        }
        // FlowControl is built on the WebClient, so the client must exist first.
        this.flowControl = new FlowControl(webClient);

        // create application-level state
        stateManager = new ClientStateManager(this);
        // Any local state change queues a server update, so edits reach the server without an
        // explicit send.
        stateManager.getState().getStateManager().addChangedHandler(new
            QueueServerStateUpdateHandler());

        // default command filter
        commandFilter = new DefaultCommandFilter();

        // reset the initialized flag on connect, and set it once the state manager reports initialization
        webClient.addConnectedChangedHandler(new EventHandler<EmptyArgs>() {
            @Override
            public void invoke(Object sender, EmptyArgs args) {
                // Only a transition to connected resets the flag, because a new session must
                // resend its state before it counts as initialized; a disconnect leaves it as it
                // was.
                if (webClient.isConnected()) {
                    isStateInitialized = false;
                    UiDispatcherUtil.invoke(
                            isStateInitializedHandler,
                            null,
                            EmptyArgs.getInstance());
                }
            }
        });
        stateManager.addStateInitializedHandler(new EventHandler<EmptyArgs>() {
            @Override
            public void invoke(Object sender, EmptyArgs args) {
                // The flag is set before either event is raised, so handlers that read
                // isStateInitialized() see true.
                isStateInitialized = true;
                UiDispatcherUtil.invoke(
                        stateInitializedHandler,
                        null,
                        EmptyArgs.getInstance());
                // invoke stateInitializedChanged
                UiDispatcherUtil.invoke(
                        isStateInitializedHandler,
                        null,
                        EmptyArgs.getInstance());
            }
        });

        // subscribe to state change
        XmlStateManager sm = this.stateManager.getState().getStateManager();
        // The server can switch client-side command filtering through this state path; see
        // ClientCommandFilteringChangedHandler.
        sm.addValueChangedHandler(
            "/CalriNor/ClientCommandFiltering", new
                ClientCommandFilteringChangedHandler());

        // collaboration manager
        this.collaborationManager = new CollaborationManager(this);

        // view renderers
        this.rendererFactories = new HashMap<String, ViewRendererFactory>();

        // initialize profilers
        profilerManager = new ProfilerManager(1000L, this);
        // Profilers are sampled every 1000 ms, as set by the ProfilerManager constructor above;
        // the keys are the names the profilers are reported under.
        profilerManager.registerProfiler("/WebClient/Mbps", webClient.getMbpsProfiler());
        profilerManager.registerProfiler("/WebClient/RequestBuilding", webClient.getRequestBuildingProfiler());
        profilerManager.registerProfiler("/WebClient/ResponseParsing", webClient.getResponseParsingProfiler());
        profilerManager.registerProfiler("/WebClient/ResponseHandlers", webClient.getResponseHandlersProfiler());
        profilerManager.registerProfiler("/XmlStateManager/ProcessingChangeHandlers", sm.getChangeHandlersTimer());
        profilerManager.registerProfiler("/XmlStateManager/Merging", sm.getMergeTimer());
        profilerManager.registerProfiler("/XmlStateManager/Diffing", sm.getDiffTimer());
        profilerManager.registerProfiler("/XmlStateManager/Getting", sm.getGetTimer());
        profilerManager.registerProfiler("/XmlStateManager/Setting", sm.getSetTimer());
    }

    /**
     * Handles when the application's state is initialized or uninitialized.
     */
    @Deprecated
    public final void addStateInitializedHandler(EventHandler<EmptyArgs> handler) {
        // Handlers added here fire only when state becomes initialized, never when a connect
        // resets it.
        stateInitializedHandler.add(handler);
    }

    @Deprecated
    public final void removeStateInitializedHandler(EventHandler<EmptyArgs> handler) {
        stateInitializedHandler.remove(handler);
    }

    /**
     * Handlers fire on every change of isStateInitialized(), both the reset on connect and the set
     * on initialization; read the flag inside the handler to tell which.
     */
    public final void addIsStateInitializedHandler(EventHandler<EmptyArgs> handler) {
        isStateInitializedHandler.add(handler);
    }

    public final void removeIsStateInitializedHandler(EventHandler<EmptyArgs> handler) {
        isStateInitializedHandler.remove(handler);
    }

    /**
     * This is false until the state manager reports initialization, and false again after each new
     * connection until it reports again.
     */
    public boolean isStateInitialized() {
        return this.isStateInitialized;
    }

    /**
     * Gets the WebClient instance.
     * @return the WebClient instance
     */
    public final WebClient getWebClient() {
        return webClient;
    }

    /**
     * Gets the collaboration manager instance.
     * @return the collaboration manager instance
     */
    public final CollaborationManager getCollaborationManager() {
        return collaborationManager;
    }

    /**
     * Gets the application state manager.
     * @return the application state manager
     */
    public final ApplicationState getState() {
        return stateManager.getState();
    }

    /**
     * Gets the command filter.
     * @return the command filter
     */
    public final CommandFilter getCommandFilter() {
        return commandFilter;
    }

    /**
     * Sets the command filter.
     * @param commandFilter the command filter
     */
    public final void setCommandFilter(CommandFilter commandFilter) {
        // No null check is made here; a null filter is stored as given.
        this.commandFilter = commandFilter;
    }

    /**
     * Registers a view renderer for the specified MIME type.
     * @param mimeType the MIME type
     * @param factory the view renderer factory
     */
    public void registerViewRenderer(String mimeType, ViewRendererFactory factory) {
        if (StringUtil.isNullOrEmpty(mimeType))
            throw new IllegalArgumentException("mimeType must be a valid string");
        if (factory == null)
            throw new IllegalArgumentException("factory must be a valid object");
        // Registering the same MIME type again replaces the earlier factory.
        rendererFactories.put(mimeType, factory);
    }

    /**
     * Checks for the existence of a view renderer of the specified mime type.
     * @param mimeType the MIME type
     * @return true if view renderer exists
     */
    public boolean hasViewRenderer(String mimeType) {
        if (StringUtil.isNullOrEmpty(mimeType))
            throw new IllegalArgumentException("mimeType must be a valid string");
        return rendererFactories.get(mimeType) != null;
    }

    /**
     * Creates a view renderer for the specified mime type.
     * @param mimeType the MIME type
     * @return the view renderer
     */
    public ViewRenderer createViewRenderer(String mimeType) {
        if (StringUtil.isNullOrEmpty(mimeType))
            throw new IllegalArgumentException("mimeType must be a valid string");
        ViewRendererFactory factory = rendererFactories.get(mimeType);
        // This returns null when no factory is registered for the type.
        ViewRenderer renderer = (factory != null) ? factory.createViewRenderer() : null;
        return renderer;
    }

    /**
     * Gets the <code>ProfilerManager</code> instance.
     * @return the <code>ProfilerManager</code> instance
     */
    public ProfilerManager getProfilerManager() {
        return profilerManager;
    }

    /**
     * Handlers are cleared first so that disposing the state manager and WebClient raises no
     * events to outside listeners.
     */
    public void dispose() {
        stateInitializedHandler.removeAll();
        isStateInitializedHandler.removeAll();
        // Dispose of the Application State Manager
        stateManager.dispose();
        // Dispose our WebClient Instance
        getWebClient().dispose();
        profilerManager.terminateRegisteredProfilers();
    }

    // *********************************************************************************
    // event handlers
    // *********************************************************************************

    /**
     * Handles state-changing events by ensuring that the state manager will
     * contact the server when needed.
     */
    private class QueueServerStateUpdateHandler implements EventHandler<EmptyArgs> {
        @Override
        public void invoke(Object sender, EmptyArgs args) {
            webClient.queueServerStateUpdate();
        }
    }

    /**
     * Handles notification that the client command filtering status changed.
     */
    private class ClientCommandFilteringChangedHandler implements
        EventHandler<ValueChangedEventArgs> {
        @Override
        public void invoke(Object sender, ValueChangedEventArgs args) {
            // if the value is a boolean, change the parameter
            // parse the boolean
            try {
                // A value that cannot be read as a boolean gives null, which leaves filtering
                // unchanged; any exception is also ignored, so a bad state value never breaks
                // state processing.
                Boolean value = StringUtil.parseBoolean(args.getNewValue());
                if (value != null)
                    webClient.setCommandFilteringEnabled(value.booleanValue());
            }
            catch (Throwable e) {
                // swallow exceptions
            }
        }
    }
}
