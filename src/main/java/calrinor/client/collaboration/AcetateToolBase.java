package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.client.CollaborationManager;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Provides a base implementation for an acetate tool.
 * 
 */
public abstract class AcetateToolBase implements AcetateTool, PendingMarkupProvider {
    /**
     * Null while the tool is not activated on a view; activate sets it and deactivate clears it.
     */
    private CollaborationManager collaborationManager;
    /**
     * Markup waiting to be sent; updatePendingMarkup sends it and clears it, and start, finish and
     * remove also clear it.
     */
    private Element pendingMarkup;
    private ViewProxy view;

    /**
     * Gets the cache of draw object instances associated with the tool.
     */
    protected ToolDrawObjectCache getDrawObjectCache() {
        return this.drawObjectCache;
    }

    private final ToolDrawObjectCache drawObjectCache = new ToolDrawObjectCache();

    /**
     * Gets the associated CollaborationManager.
     */
    protected CollaborationManager getCollaborationManager() {
        return this.collaborationManager;
    }

    /**
     * Activation status is worked out again each time collaboration initialization changes.
     */
    private final EventHandler<EmptyArgs> onCollaborationIsInitializedChanged = new EventHandler<EmptyArgs>() {
        public void invoke(Object sender, EmptyArgs args) {
            updateActivationStatus();
        }
    };

    private final EventHandler<EmptyArgs> onIsViewConnectedChanged = new EventHandler<EmptyArgs>() {
        public void invoke(Object sender, EmptyArgs args) {
            updateActivationStatus();
        }
    };

    /**
     * Input events are passed on to subclasses only while collaboration is initialized.
     */
    private final EventHandler<CalriNorKeyboardEventArgs> onViewKeyboardEventQueued = new EventHandler<CalriNorKeyboardEventArgs>() {
        public void invoke(Object sender, CalriNorKeyboardEventArgs args) {
            if (canGenerateMarkup()) {
                onViewKeyboardEvent(args);
            }
        }
    };

    private final EventHandler<CalriNorMouseEventArgs> onViewMouseEventQueued = new EventHandler<CalriNorMouseEventArgs>() {
        public void invoke(Object sender, CalriNorMouseEventArgs args) {
            if (canGenerateMarkup()) {
                onViewMouseEvent(args);
            }
        }
    };

    /**
     * The empty UUID means no markup instance is in progress; any other value is the instance
     * being drawn.
     */
    private UUID markupInstanceId = UUIDUtil.EmptyUUID;

    /**
     * Gets a value indicating whether an instance of markup is currently being generated.
     */
    protected boolean isMarkupInstanceStarted() {
        return !markupInstanceId.equals(UUIDUtil.EmptyUUID);
    }

    /**
     * Initializes a new instance of AcetateToolBase.
     */
    protected AcetateToolBase() {
    }

    /**
     * Gets a value indicating whether the tool can generate markup.
     */
    protected boolean canGenerateMarkup() {
        // False while the tool is not activated, because the manager is then null.
        return this.collaborationManager == null ? false : this.collaborationManager.isInitialized();
    }

    /**
     * Intended to be the equivalent of the constructor for this class, where expensive resource
     * allocation should be done only if this tool might be used. Subclasses of AcetateToolBase can
     * optionally override this to do allocation upon activation, and then need to override
     * OnDeactivated to deallocate resources when the tool is deactivated.
     */
    protected void onActivated() {
    }

    /**
     * Intended to deallocate resources that were allocated in OnActivated when the tool is
     * deactivated. Subclasses of AcetateToolBase can optionally override this to do deallocation
     * upon deactivation that may have been performed in OnActivated.
     */
    protected void onDeactivated() {
    }

    /**
     * Initiates the collection of markup information based on view mouse events.
     */
    protected void onViewMouseEvent(CalriNorMouseEventArgs args) {
    }

    /**
     * Initiates the collection of markup information based on view keyboard events.
     */
    protected void onViewKeyboardEvent(CalriNorKeyboardEventArgs args) {
    }

    /**
     * Starts the collection of markup information.
     */
    protected void startMarkup(Element markup, boolean acknowledgedByUi) {
        // Starting markup must happen on the UI thread; the returned id marks the instance as
        // started.
        UiDispatcherUtil.verifyAccess();
        this.markupInstanceId = this.collaborationManager.startAcetateMarkup(this.view.getViewName(), getMarkupType(), markup, acknowledgedByUi);
        this.pendingMarkup = null;
    }

    /**
     * Completes the collection of markup information
     */
    protected void finishMarkup(Element markup) {
        // Finishing needs a started instance; afterwards the id returns to empty so the next
        // stroke starts afresh.
        if (this.markupInstanceId.equals(UUIDUtil.EmptyUUID)) {
            throw new IllegalStateException("A markup instance has not been started");
        }

        UiDispatcherUtil.verifyAccess();

        this.collaborationManager.updateAcetateMarkup(getViewName(), getMarkupType(), this.markupInstanceId, markup);
        this.markupInstanceId = UUIDUtil.EmptyUUID;
        this.pendingMarkup = null;
    }

    /**
     * Removes the markup that was initiated.
     */
    protected void removeMarkup() {
        UiDispatcherUtil.verifyAccess();

        // Does nothing when no instance is in progress, so calling it twice is harmless.
        if (!this.markupInstanceId.equals(UUIDUtil.EmptyUUID)) {
            this.collaborationManager.removeAcetateMarkup(getViewName(), getMarkupType(), this.markupInstanceId);
            this.markupInstanceId = UUIDUtil.EmptyUUID;
            this.pendingMarkup = null;
        }
    }

    /**
     * Updates pending markup.
     */
    protected void updateMarkup(Element pendingMarkup) {
        // Pending markup is only kept for a started instance; it is sent later by
        // updatePendingMarkup.
        if (this.markupInstanceId.equals(UUIDUtil.EmptyUUID)) {
            throw new IllegalStateException("A markup instance has not been started.");
        }

        UiDispatcherUtil.verifyAccess();
        this.pendingMarkup = pendingMarkup;
    }

    /**
     * Gets the view this tool is currently active on.
     */
    protected ViewProxy getView() {
        return this.view;
    }

    /**
     * Gets the name of the view this tool's acetate is active on
     */
    protected String getViewName() {
        return this.view == null ? null : this.view.getViewName();
    }

    /**
     * See {@link AcetateTool#cancelMode()}.
     */
    public void cancelMode() {
    }

    /**
     * Gets the type of markup generated by the tool.
     */
    public abstract String getMarkupType();

    /**
     * See {@link AcetateTool#activate(ViewProxy)}.
     */
    public void activate(ViewProxy view) {
        // A tool can be bound to only one view at a time; deactivate must run first.
        if (this.view != null || this.collaborationManager != null) {
            throw new IllegalStateException("This tool was not deactivated prior to activation");
        }

        // A null view leaves the tool unbound, which the toolset passes when there is no active
        // view.
        if (view != null) {
            this.view = view;
            this.collaborationManager = view.getFramework().getCollaborationManager();
            this.collaborationManager.addIsInitializedChangedHandler(this.onCollaborationIsInitializedChanged);
            view.addIsViewConnectedChangedHandler(this.onIsViewConnectedChanged);
            view.addMouseEventQueuedHandler(this.onViewMouseEventQueued);
            view.addKeyboardEventQueuedHandler(this.onViewKeyboardEventQueued);

            // onActivated runs now only if both conditions already hold; otherwise the handlers
            // above call it later.
            if (this.collaborationManager.isInitialized() && view.isViewConnected()) {
                onActivated();
            }
        }
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.AcetateTool#deactivate(calrinor.client.ViewProxy)
     */
    public void deactivate(ViewProxy view) {
        // The view passed must be the view this tool is bound to; passing null is allowed when
        // both are null.
        if (this.view != view) {
            throw new IllegalStateException("This view is not active");
        }

        if (this.view != null) {
            // Flush any pending markup before detaching from the view
            updatePendingMarkup();

            view.removeMouseEventQueuedHandler(this.onViewMouseEventQueued);
            view.removeKeyboardEventQueuedHandler(this.onViewKeyboardEventQueued);
            view.removeIsViewConnectedChangedHandler(this.onIsViewConnectedChanged);
            onDeactivated();
        }

        // The manager handler is removed even if view is null, so no handler stays attached.
        if (this.collaborationManager != null) {
            this.collaborationManager.removeIsInitializedChangedHandler(this.onCollaborationIsInitializedChanged);
        }

        // Both fields are cleared so a later activate passes its check.
        this.view = null;
        this.collaborationManager = null;
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.AcetateTool#isMutuallyExclusive()
     */
    public boolean isMutuallyExclusive() {
        return false;
    }

    /* (non-Javadoc)
     * @see calrinor.client.collaboration.AcetateTool#isOneShot()
     */
    public boolean isOneShot() {
        return false;
    }

    /**
     * See {@link PendingMarkupProvider#updatePendingMarkup()}.
     */
    public void updatePendingMarkup() {
        // Sends the latest pending markup at most once; later calls send nothing until
        // updateMarkup stores more.
        if (this.pendingMarkup != null) {
            this.collaborationManager.updateAcetateMarkup(this.view.getViewName(), getMarkupType(), this.markupInstanceId, this.pendingMarkup);
            this.pendingMarkup = null;
        }
    }

    /**
     * Uses both fields without a null check, so it should only be reached while the tool is
     * activated.
     */
    private void updateActivationStatus() {
        if (this.collaborationManager.isInitialized() && this.view.isViewConnected()) {
            onActivated();
        } else {
            onDeactivated();
        }
    }
}
