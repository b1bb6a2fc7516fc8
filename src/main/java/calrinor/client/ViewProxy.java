package calrinor.client;

import java.util.Map;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.ViewUpdatedEventArgs;

/**
 * ViewProxy represents a view component exposed by the remote host topology.
 */
public interface ViewProxy {

  /**
   * Add a new handler to receive notifications of name changes. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addViewNameChangedHandler(EventHandler<EmptyArgs> handler);

  /**
   * Remove an existing handler that is receiving notifications of name changes. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeViewNameChangedHandler(EventHandler<EmptyArgs> handler);

  /**
   * Add a new handler to receive notifications of view updates. This event is raised on the UI
   * thread.
   * 
   * @param handler The handler to add
   */
  public void addViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler);

  /**
   * Remove an existing handler that is receiving notifications of view updates. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeViewUpdatedHandler(EventHandler<ViewUpdatedEventArgs> handler);

  /**
   * Add a new handler to receive notifications when a keyboard event is queued. This event is
   * raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler);

  /**
   * Remove an existing handler that is receiving notifications when a keyboard event is queued.
   * This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeKeyboardEventQueuedHandler(EventHandler<CalriNorKeyboardEventArgs> handler);

  /**
   * Add a new handler to receive notifications when a mouse event is queued. This event is raised
   * on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler);

  /**
   * Remove an existing handler that is receiving notifications when a mouse event is queued. This
   * event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeMouseEventQueuedHandler(EventHandler<CalriNorMouseEventArgs> handler);

  /**
   * Add a new handler to receive notifications of changes to the view's connection status. This
   * event is raised on the UI thread.
   * 
   * @param handler The handler to add
   */
  public void addIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler);

  /**
   * Remove an existing handler that is receiving notifications of changes to the view's connection
   * status. This event is raised on the UI thread.
   * 
   * @param handler The handler to remove
   */
  public void removeIsViewConnectedChangedHandler(EventHandler<EmptyArgs> handler);

  /**
   * Get the height in pixels of the view in the host topology.
   */
  public int getHeight();

  /**
   * Get the width in pixels of the view in the host topology.
   */
  public int getWidth();

  /**
   * Get the name of the view in the host topology.
   */
  public String getViewName();

  /**
   * Set the name of the view in the host topology.
   */
  public void setViewName(String viewName);

  /**
   * Determine whether the view is connected to the host topology.
   */
  public boolean isViewConnected();

  /**
   * Loads an image into the view from an array of bytes. Be sure to call {@link #repaint()}
   * afterwards.
   * 
   * @param data The bytes representing an encoded image
   */
  public void loadBytes(String codec, byte[] data, Map<String, String> options) throws Exception;

  /**
   * Repaint the view in the host topology.
   */
  public void repaint();

  /**
   * Repaint the acetate layer in the host topology.
   */
  public void repaintAcetate();

  /**
   * Converts a point in the view's local coordinates to normalized coordinates.
   */
  public CalriNorPoint localToNormalized(CalriNorPoint point);

  /**
   * Converts a point in normalized coordinates back to the view's local coordinates.
   */
  public CalriNorPoint normalizedToLocal(CalriNorPoint point);

  /**
   * Converts a point in the view's local coordinates to source coordinates.
   */
  public CalriNorPoint localToSource(CalriNorPoint point);

  /**
   * Converts a point in source coordinates back to the view's local coordinates.
   */
  public CalriNorPoint sourceToLocal(CalriNorPoint point);

  /**
   * Get the framework associated with the view in the host topology.
   */
  public Framework getFramework();
}
