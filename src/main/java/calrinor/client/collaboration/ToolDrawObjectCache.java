package calrinor.client.collaboration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;

/**
 * A draw object cache for a {@link CollaborationLayer} that provides access to server-managed rendered objects that
 * persist on the client, but are scoped to a {@link CollaborationLayer}.
 * <p>
 * Objects can be removed individually via this class.  Note that as each cache is keyed on the {@link CollaborationLayer}
 * weak references are used on the dictionary, allowing the GC to remove any caches belonging to dead weak references.
 * </p>
 */
public final class ToolDrawObjectCache {
  /**
   * Caches the last context and session looked up so repeated draws for the same pair skip the map
   * lookups.
   */
  private CollaborationLayer lastContext;
  private Map<UUID, Map<String, Object>> lastContextCache;
  private Map<String, Object> lastContextSessionCache;
  private UUID lastSessionId;
  /**
   * Weak keys let a collaboration layer's cache be dropped once nothing else refers to the layer.
   */
  private final Map<CollaborationLayer, Map<UUID, Map<String, Object>>> cache = new WeakHashMap<CollaborationLayer, Map<UUID, Map<String, Object>>>();

  private Map<UUID, Map<String, Object>> getContextCache(CollaborationLayer context) {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }

    Map<UUID, Map<String, Object>> contextCache;
    if (this.lastContext == context) {
      contextCache = this.lastContextCache;
    } else {
      contextCache = this.cache.get(context);
      if (contextCache == null) {
        // Session and name maps hold their keys strongly, so entries stay until removed or cleared.
        contextCache = new HashMap<UUID, Map<String, Object>>();
        this.cache.put(context, contextCache);
      }

      this.lastContextCache = contextCache;
      this.lastContext = context;
      // A change of context resets the session memo, so a session id is never matched against
      // another context's map.
      this.lastSessionId = UUIDUtil.EmptyUUID;
      this.lastContextSessionCache = null;
    }
    return contextCache;
  }

  private Map<String, Object> getContextSessionCache(CollaborationLayer context, UUID sessionId) {
    // The empty UUID is rejected because it is the memo's "no session" value and would match a
    // stale entry.
    if (sessionId.equals(UUIDUtil.EmptyUUID)) {
      throw new IllegalArgumentException("Session id may not be empty");
    }

    // Get the context cache
    Map<UUID, Map<String, Object>> contextCache = this.getContextCache(context);

    Map<String, Object> result;
    if (this.lastSessionId.equals(sessionId)) {
      result = this.lastContextSessionCache;
    } else {
      result = contextCache.get(sessionId);
      if (result == null) {
        result = new HashMap<String, Object>();
        contextCache.put(sessionId, result);
      }

      this.lastSessionId = sessionId;
      this.lastContextSessionCache = result;
    }
    
    return result;
  }

  /**
   * Adds an object to the cache.
   * @param context the context for the item; typically the {@link CollaborationLayer} of interest.
   * @param sessionId the session id of interest.
   * @param objectName the object name; objects are uniquely identified by there name and session.
   * @param obj the object to add.
   */
  public void add(CollaborationLayer context, UUID sessionId, String objectName, Object obj) {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    if (obj == null) {
      throw new IllegalArgumentException("item cannot be null");
    }

    this.getContextSessionCache(context, sessionId).put(objectName, obj);
  }

  /**
   * Gets a objectName from the cache.
   * @param context the context aka the {@link CollaborationLayer} of interest.
   * @param sessionId the session id of interest.
   * @param objectName the object name; objects are uniquely identified by there name and session.
   */
  public Object get(CollaborationLayer context, UUID sessionId, String objectName) {
    if (StringUtil.isNullOrEmpty(objectName)) {
      throw new IllegalArgumentException("Object name may not be null or empty");
    }

    return this.getContextSessionCache(context, sessionId).get(objectName);
  }

  /**
   * Gets a named draw object cast to the desired type.
   * @param context the context aka the {@link CollaborationLayer} of interest.
   * @param sessionId the session id of interest.
   * @param objectName the object name; objects are uniquely identified by there name and session.
   */
  public <T> T getAs(CollaborationLayer context, UUID sessionId, String objectName) {
    // The cast is unchecked; a wrong T fails only where the caller uses the result.
    return (T)get(context, sessionId, objectName);
  }

  /**
   * Removes an object from the cache.
   * @param context the context aka the {@link CollaborationLayer} of interest.
   * @param sessionId the session id of interest.
   * @param objectName the name of the object to remove.
   * @return `true` if the item was in the cached and since removed; otherwise, `false`.
   */
  public boolean remove(CollaborationLayer context, UUID sessionId, String objectName) {
    if (StringUtil.isNullOrEmpty(objectName)) {
      throw new IllegalArgumentException("objectName may not be null or empty");
    }
    return this.getContextSessionCache(context, sessionId).remove(objectName) != null;
  }

  /**
   * Clears all objects previously added for the session and context.
   * @param context the context aka the {@link CollaborationLayer} of interest.
   * @param sessionId the session id of interest.
   */
  public void clear(CollaborationLayer context, UUID sessionId) {
    this.getContextSessionCache(context, sessionId).clear();
  }

  /**
   * Clears all objects previously added for the context.
   * @param context the context aka the {@link CollaborationLayer} of interest.
   */
  public void clear(CollaborationLayer context) {
    this.getContextCache(context).clear();
    this.lastSessionId = UUIDUtil.EmptyUUID;
    this.lastContextSessionCache = null;
  }

  /**
   * Clears all objects for all contexts.
   */
  public void clear() {
    // The memo fields are reset too, so they never point at maps already dropped from the cache.
    this.cache.clear();
    this.lastContext = null;
    this.lastContextCache = null;
    this.lastSessionId = UUIDUtil.EmptyUUID;
    this.lastContextSessionCache = null;
  }
}
