package calrinor.client.collaboration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Controller for acetate tools.
 * The toolset manages a set of available (registered) tools and a set of active (activated) tools.
 */
public final class AcetateToolset {

  /**
   * Default interval between pending markup flushes, in milliseconds.
   */
  private static final long DefaultPendingMarkupDelayMillis = 100;
  /**
   * One tool per markup type; the markup type is the key.
   */
  private final Map<String, AcetateTool> registeredTools;
  /**
   * A registered tool is kept in exactly one of activatedTools and deactivatedTools.
   */
  private final Set<AcetateTool> activatedTools;
  private final Set<AcetateTool> deactivatedTools;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolRegisteredHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolUnregisteredHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolActivatingEventArgs>, AcetateToolActivatingEventArgs> toolActivatingHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolActivatedHandler;
  private final MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs> toolDeactivatedHandler;
  private final MultiCastEventHandler<EventHandler<ToolsetActiveViewEventArgs>, ToolsetActiveViewEventArgs> activeViewChangedHandler;
  private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> defaultToolChangedHandler;
  private ViewProxy activeView;
  private AcetateTool defaultTool;
  private long pendingMarkupDelayMillis;
  private PendingMarkupRunnable pendingMarkupRunnable;
  /**
   * Number of attached references; the periodic flush runs only while this is above zero.
   */
  private int refCount;

  /**
   * Initializes a new instance of the AcetateToolset class.
   */
  public AcetateToolset() {
    this.pendingMarkupDelayMillis = DefaultPendingMarkupDelayMillis;

    UiDispatcherUtil.verifyAccess();
    this.registeredTools = new HashMap<String, AcetateTool>();
    this.activatedTools = new HashSet<AcetateTool>();
    this.deactivatedTools = new HashSet<AcetateTool>();
    this.toolRegisteredHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolUnregisteredHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolActivatingHandler = new MultiCastEventHandler<EventHandler<AcetateToolActivatingEventArgs>, AcetateToolActivatingEventArgs>();
    this.toolActivatedHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.toolDeactivatedHandler = new MultiCastEventHandler<EventHandler<AcetateToolEventArgs>, AcetateToolEventArgs>();
    this.activeViewChangedHandler = new MultiCastEventHandler<EventHandler<ToolsetActiveViewEventArgs>, ToolsetActiveViewEventArgs>();
    this.defaultToolChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
  }

  /**
   * Returns the markup type so callers can use it as the registry key; a null or empty type is
   * rejected.
   */
  private static String validateTool(AcetateTool tool) {
    if (tool == null) {
      throw new IllegalArgumentException("tool cannot be null");
    }

    String markupType = tool.getMarkupType();
    if (StringUtil.isNullOrEmpty(markupType)) {
      throw new IllegalArgumentException("The specified tool has an invalid markup type");
    }
    return markupType;
  }

  /**
   * Incoming markup is drawn by the tool registered for its type; markup of an unregistered type
   * is skipped.
   */
  void draw(CollaborationLayer resources, UUID markupId, String markupType,
      UUID instanceId, Element markup, CalriNorColor markupColor) {
    UiDispatcherUtil.verifyAccess();

    AcetateTool tool = this.registeredTools.get(markupType);
    if (tool != null) {
      tool.draw(resources, markupId, instanceId, markup, markupColor);
    }
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ToolRegistered event. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addToolRegisteredHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolRegisteredHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the AcetateToolset.ToolRegistered
   * event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeToolRegisteredHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolRegisteredHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ToolUnregistered event. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addToolUnregisteredHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolUnregisteredHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.ToolUnregistered event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeToolUnregisteredHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolUnregisteredHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ToolActivating event. This event is raised
   * on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addToolActivatingHandler(EventHandler<AcetateToolActivatingEventArgs> handler) {
    this.toolActivatingHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.ToolActivating event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeToolActivatingHandler(EventHandler<AcetateToolActivatingEventArgs> handler) {
    this.toolActivatingHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ToolActivated event. This event is raised
   * on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addToolActivatedHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolActivatedHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.ToolActivated event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeToolActivatedHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolActivatedHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ToolDeactivated event. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addToolDeactivatedHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolDeactivatedHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.ToolDeactivated event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeToolDeactivatedHandler(EventHandler<AcetateToolEventArgs> handler) {
    this.toolDeactivatedHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.ActiveViewChanged event. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addActiveViewChangedHandler(EventHandler<ToolsetActiveViewEventArgs> handler) {
    this.activeViewChangedHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.ActiveViewChanged event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeActiveViewChangedHandler(EventHandler<ToolsetActiveViewEventArgs> handler) {
    this.activeViewChangedHandler.remove(handler);
  }

  /**
   * Adds a new handler to be notified the AcetateToolset.DefaultToolChanged event. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addDefaultToolChangedHandler(EventHandler<EmptyArgs> handler) {
    this.defaultToolChangedHandler.add(handler);
  }

  /**
   * Removes an existing handler that is receiving notifications of the
   * AcetateToolset.DefaultToolChanged event. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeDefaultToolChangedHandler(EventHandler<EmptyArgs> handler) {
    this.defaultToolChangedHandler.remove(handler);
  }

  /**
   * Gets the tools that have been registered.
   */
  public Iterable<AcetateTool> getTools() {
    UiDispatcherUtil.verifyAccess();
    // Returns the live map view, not a copy; register or unregister during iteration would break
    // iteration.
    return this.registeredTools.values();
  }

  /**
   * Gets the activated tools.
   */
  public Iterable<AcetateTool> getActivatedTools() {
    UiDispatcherUtil.verifyAccess();
    return this.activatedTools;
  }

  /**
   * Gets the deactivated tools.
   */
  public Iterable<AcetateTool> getDeactivatedTools() {
    UiDispatcherUtil.verifyAccess();
    return this.deactivatedTools;
  }

  /**
   * Gets the default tool.
   */
  public AcetateTool getDefaultTool() {
    UiDispatcherUtil.verifyAccess();
    return this.defaultTool;
  }

  /**
   * Sets the default tool. The tool must have already been registered.
   */
  public void setDefaultTool(AcetateTool value) {
    // The new default must be the same instance that is registered under its markup type, and not
    // one-shot.
    UiDispatcherUtil.verifyAccess();

    if (value != this.defaultTool) {
      if (value != null) {
        if (value.isOneShot()) {
          throw new IllegalArgumentException("A one-shot tool cannot be set as the default tool.");
        }

        String markupType = validateTool(value);

        if (!this.registeredTools.containsKey(markupType)) {
          throw new IllegalArgumentException("The specified default tool is not registered");
        } else if (this.registeredTools.get(markupType) != value) {
          throw new IllegalArgumentException("The specified default tool is not registered for its markup type");
        }
      }

      this.defaultTool = value;
      UiDispatcherUtil.invoke(this.defaultToolChangedHandler, this, EmptyArgs.getInstance());

      // With nothing active and a view present, the new default is activated at once.
      if (this.activatedTools.size() == 0 && this.defaultTool != null && this.activeView != null) {
        activateTool(this.defaultTool);
      }
    }
  }

  /**
   * Gets the active view.
   */
  public ViewProxy getActiveView() {
    UiDispatcherUtil.verifyAccess();
    return this.activeView;
  }

  /**
   * Sets the active view.
   */
  public void setActiveView(ViewProxy value) {
    UiDispatcherUtil.verifyAccess();

    if (value != this.activeView) {
      ViewProxy previousView = this.activeView;
      this.activeView = value;

      // Deactivate and reactivate the tools so they will operate on the new view
      for (AcetateTool tool : new HashSet<AcetateTool>(this.activatedTools)) {
        // The tool is deactivated from the old view first, since deactivate checks that the view
        // matches.
        tool.deactivate(previousView);

        if (this.activeView != null) {
          tool.activate(this.activeView);
        }
      }

      UiDispatcherUtil.invoke(this.activeViewChangedHandler, this, new ToolsetActiveViewEventArgs(previousView, this.activeView));

      // If switching views left nothing active, the default tool takes over.
      if (this.activatedTools.size() == 0 && this.defaultTool != null && this.activeView != null) {
        activateTool(this.defaultTool);
      }

      // A new view restarts the flush cycle; the old runnable is cancelled so two loops never run
      // together.
      if (this.activeView != null && this.pendingMarkupDelayMillis > 0) {
        if (this.pendingMarkupRunnable != null) {
          this.pendingMarkupRunnable.isCancelled = true;
        }

        this.pendingMarkupRunnable = new PendingMarkupRunnable();
        UiDispatcherUtil.beginInvokeDelayed(this.pendingMarkupRunnable, this.pendingMarkupDelayMillis);
      }
    }
  }

  /**
   * Gets the number of milliseconds between attempts to share tools' pending markup with their
   * associated collaboration layer. By default, this is 100 milliseconds.
   */
  public long getPendingMarkupDelayMillis() {
    return this.pendingMarkupDelayMillis;
  }

  /**
   * Sets the number of milliseconds between attempts to share tools' pending markup with their
   * associated collaboration layer. By default, this is 100 milliseconds.
   * If the specified value is negative, an IllegalArgumentException is thrown. To disable pending
   * markup updates, set this to 0.
   */
  public void setPendingMarkupDelayMillis(long value) {
    if (value < 0) {
      throw new IllegalArgumentException("Pending markup delay must be greater than or equal to 0.");
    }

    if (this.pendingMarkupDelayMillis != value) {
      // A zero delay had stopped the loop, so moving away from zero must start it again.
      boolean shouldStart = this.pendingMarkupDelayMillis == 0;
      this.pendingMarkupDelayMillis = value;

      // Reuses the existing runnable; if none was created yet, this passes null to the dispatcher.
      if (shouldStart && this.refCount > 0) {
        UiDispatcherUtil.beginInvokeDelayed(this.pendingMarkupRunnable, this.pendingMarkupDelayMillis);
      }
    }
  }

  /**
   * Registers the specified tool.
   */
  public void registerTool(AcetateTool tool) {
    UiDispatcherUtil.verifyAccess();

    String markupType = validateTool(tool);

    // Registering the same tool again does nothing; a different tool for a taken type is rejected.
    if (this.registeredTools.containsKey(markupType)) {
      if (this.registeredTools.get(markupType) != tool) {
        throw new IllegalArgumentException("A tool for the markup type " + markupType + " is aready registered already");
      }
    } else {
      this.registeredTools.put(markupType, tool);
      this.deactivatedTools.add(tool);
      UiDispatcherUtil.invoke(this.toolRegisteredHandler, this, new AcetateToolEventArgs(tool));
    }
  }

  /**
   * Unregisters the specified tool.
   */
  public void unregisterTool(final AcetateTool tool) {
    UiDispatcherUtil.verifyAccess();

    String markupType = validateTool(tool);
    AcetateToolEventArgs deactivated = null;

    // Removed by markup type, so the tool currently under that type is dropped.
    this.registeredTools.remove(markupType);

    // An active tool is cancelled and unbound before the events fire; the deactivated event is
    // raised only in that case.
    if (this.activatedTools.contains(tool)) {
      this.activatedTools.remove(tool);
      tool.cancelMode();
      tool.deactivate(this.activeView);
      deactivated = new AcetateToolEventArgs(tool);
      UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, deactivated);
    } else {
      this.deactivatedTools.remove(tool);
    }

    // Clearing the default does not raise the default tool changed event.
    if (this.defaultTool != null && this.defaultTool == tool) {
      this.defaultTool = null;
    }

    // The unregistered event reuses the deactivated args object when one was made.
    UiDispatcherUtil.invoke(this.toolUnregisteredHandler, this, deactivated != null ? deactivated : new AcetateToolEventArgs(tool));
  }

  /**
   * Retrieves the registered tool associated with the specified markup type.
   */
  public AcetateTool lookupTool(String markupType) {
    return this.registeredTools.get(markupType);
  }

  /**
   * Activates the specified tool. The tool must have already been registered.
   * <p>
   * If the tool's IsOneShot property is true, then the tool will be deactivated immediately after it is activated.
   */
  public void activateTool(AcetateTool tool) {
    UiDispatcherUtil.verifyAccess();
    validateTool(tool);

    // Activating a tool that is already active does nothing, and no events are raised.
    if (!this.activatedTools.contains(tool)) {
      AcetateToolActivatingEventArgs toolActivatingArgs = new AcetateToolActivatingEventArgs(tool);
      UiDispatcherUtil.invoke(this.toolActivatingHandler, this, toolActivatingArgs);

      if (toolActivatingArgs.getAllowActivation()) {
        // Activating an exclusive tool first deactivates every other exclusive tool; non-exclusive
        // tools stay active.
        if (tool.isMutuallyExclusive()) {
          for (AcetateTool activeTool : new HashSet<AcetateTool>(this.activatedTools)) {
            if (activeTool.isMutuallyExclusive()) {
              this.activatedTools.remove(activeTool);
              this.deactivatedTools.add(activeTool);
              activeTool.cancelMode();
              activeTool.deactivate(this.activeView);
              UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, new AcetateToolEventArgs(activeTool));
            }
          }
        }

        this.activatedTools.add(tool);
        this.deactivatedTools.remove(tool);
        tool.activate(this.activeView);
        UiDispatcherUtil.invoke(this.toolActivatedHandler, this, new AcetateToolEventArgs(tool));

        // A one-shot tool goes straight back to deactivated, which may bring the default tool
        // back.
        if (tool.isOneShot()) {
          deactivateTool(tool);
        }
      }
    }
  }

  /**
   * Deactivates the specified tool. The tool must have already been registered.
   */
  public void deactivateTool(AcetateTool tool) {
    UiDispatcherUtil.verifyAccess();
    validateTool(tool);

    // Deactivating a tool that is already deactivated does nothing.
    if (!this.deactivatedTools.contains(tool)) {
      this.activatedTools.remove(tool);
      this.deactivatedTools.add(tool);
      tool.cancelMode();
      tool.deactivate(this.activeView);
      UiDispatcherUtil.invoke(this.toolDeactivatedHandler, this, new AcetateToolEventArgs(tool));

      // If all tools are deactivated then activate the default tool
      if (this.activatedTools.size() == 0 && this.defaultTool != null) {
        // If the default tool is one-shot-free but refused by an activating handler, nothing stays
        // active.
        this.activateTool(this.defaultTool);
      }
    }
  }

  /**
   * Attaches a reference to the AcetateToolset. The first reference starts the periodic updates of
   * pending markup.
   */
  public void attachRef() {
    this.refCount++;

    // Only the first reference starts the loop; any older runnable is cancelled so one loop runs.
    if (this.refCount == 1) {
      if (this.pendingMarkupRunnable != null) {
        this.pendingMarkupRunnable.isCancelled = true;
      }

      this.pendingMarkupRunnable = new PendingMarkupRunnable();
      UiDispatcherUtil.beginInvokeDelayed(this.pendingMarkupRunnable, this.pendingMarkupDelayMillis);
    }
  }

  /**
   * Detaches a reference from the AcetateToolset. Detaching the last reference stops the periodic
   * updates of pending markup.
   */
  public void detachRef() {
    // Calls must pair with attachRef; detaching below zero throws.
    if (this.refCount == 0) {
      throw new IllegalStateException("No references to detach");
    }

    this.refCount--;

    // The last detach cancels the runnable; the next scheduled run sees the flag and stops.
    if (this.refCount == 0) {
      this.pendingMarkupRunnable.isCancelled = true;
    }
  }

  /**
   * Flushes every tool's pending markup, then schedules itself again after the current delay.
   */
  private class PendingMarkupRunnable implements Runnable {

    /**
     * Set from the UI thread; once true, the runnable stops rescheduling itself.
     */
    boolean isCancelled;

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
      UiDispatcherUtil.verifyAccess();

      if (!this.isCancelled) {
        for (AcetateTool tool : getTools()) {
          if (tool instanceof PendingMarkupProvider) {
            ((PendingMarkupProvider) tool).updatePendingMarkup();
          }
        }

        // Checked again after flushing, since a flush can lead to cancellation or a zero delay.
        if (AcetateToolset.this.pendingMarkupDelayMillis > 0 && !this.isCancelled) {
          UiDispatcherUtil.beginInvokeDelayed(this, AcetateToolset.this.pendingMarkupDelayMillis);
        }
      }
    }
  }
}
