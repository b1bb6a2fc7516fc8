package calrinor.client;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

public class StateBinding {
    private final XmlStateManager stateManager;
    private volatile String path;
    private volatile String cachedValue;

    private final MultiCastEventHandler<EventHandler<PropertyChangedEventArgs>,
        PropertyChangedEventArgs>
        propertyChangedHandler;
    private final StateChangedHandler stateChangedHandler;

    @Deprecated
    public StateBinding(String path, Framework framework) {
        this(path, framework.getState().getStateManager());
    }

    public StateBinding(String path, XmlStateManager stateManager) {
        this.stateManager = stateManager;
        this.path = path;
        // The initial value is read, and change notifications start once the handler is
        // registered below.
        this.cachedValue = getApplicationValue();
        this.propertyChangedHandler = new MultiCastEventHandler<EventHandler<PropertyChangedEventArgs>,
                PropertyChangedEventArgs>();
        this.stateChangedHandler = new StateChangedHandler();
        if (path != null) {
            this.stateManager.addValueChangedHandler(path, this.stateChangedHandler);
        }
    }

    /**
     * Gets the current application state value.
     * @return the current application state value
     */
    private String getApplicationValue() {
        return stateManager.getValue(path);
    }

    /**
     * Invokes the <code>PropertyChanged</code> event.
     * @param name the name of the changed property
     */
    protected void onPropertyChanged(String name) {
        UiDispatcherUtil.invoke(propertyChangedHandler,
            this,
            new PropertyChangedEventArgs(name));
    }

    /**
     * Gets the path.
     * @return the path
     */
    public final String getPath() {
        return path;
    }

    /**
     * Sets the path.
     * @param newPath the path
     */
    public final void setPath(String newPath) {
        if (!StringUtil.equal(newPath, this.path)) {
            // normalize the path
            String normalizedPath = XmlUtility.normalizePath(newPath);
            // The path is compared again after normalization, so paths that normalize to the same
            // value cause no resubscription or event.
            if (!normalizedPath.equals(this.path)) {
                if (!StringUtil.equal(normalizedPath, this.path) && this.path != null) {
                    this.stateManager.removeValueChangedHandler(this.path, this.stateChangedHandler);
                }
                this.path = normalizedPath;
                String applicationValue = null;
                if (this.path != null) {
                    applicationValue = getApplicationValue();
                }
                // The cache is refreshed, and a Value event fires when the value differs.
                if (!StringUtil.equal(this.cachedValue, applicationValue)) {
                    this.cachedValue = applicationValue;
                    onPropertyChanged("Value");
                }
                if (this.path != null) {
                    this.stateManager.addValueChangedHandler(this.path, this.stateChangedHandler);
                }
                onPropertyChanged("Path");
            }
        }
    }

    /**
     * Gets the value.
     * @return the value
     */
    public final String getValue() {
        return this.cachedValue;
    }

    /**
     * Sets the value.
     * @param value the value
     */
    public final void setValue(String value) {
        if (path == null)
            throw new IllegalStateException("The path property for the binding has not been set.");
        if (!StringUtil.equal(value, this.cachedValue)) {
            this.cachedValue = value;
            // The cache is updated before writing to the state, so the StateChangedHandler echo
            // sees equal values and raises no second Value event.
            stateManager.setValue(path, this.cachedValue);
            onPropertyChanged("Value");
        }
    }

    /**
     * Occurs when a property of the <code>StateBinding</code> has changed.
     * @param handler the event handler
     */
    public final void addPropertyChangedEventHandler(EventHandler<PropertyChangedEventArgs> handler) {
        this.propertyChangedHandler.add(handler);
    }

    /**
     * Removes an event handler for when a property of the <code>StateBinding</code> has changed.
     * @param handler the event handler
     */
    public final void removePropertyChangedEventHandler(EventHandler<PropertyChangedEventArgs> handler) {
        this.propertyChangedHandler.remove(handler);
    }

    // *********************************************************************************
    // nested classes
    // *********************************************************************************

    private class StateChangedHandler implements EventHandler<ValueChangedEventArgs> {
        @Override
        public void invoke(Object sender, ValueChangedEventArgs args) {
            // Changes to the value already cached, including echoes of this binding's own
            // setValue, are ignored.
            if (!StringUtil.equal(args.getNewValue(), StateBinding.this.cachedValue)) {
                StateBinding.this.cachedValue = args.getNewValue();
                StateBinding.this.onPropertyChanged("Value");
            }
        }
    }
}
