package calrinor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.CalriNorColor;
import calrinor.CalriNorKnownColor;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

/**
 * This class provides collaboration information and management services.
 */
public class CollaborationManager {
	private final Logger log = LoggerFactory.getLogger(CollaborationManager.class);
	private static final String AppStateRoot = "/CalriNor/Collaboration";
	private static final String OwnerSessionPath = AppStateRoot + "/OwnerSession";
	private static final String SessionsRoot = AppStateRoot + "/Sessions";
	private static final String ViewsRoot = AppStateRoot + "/Views";
	private static final String UserInfoElementName = "UserInfo";
	private static final String UserInfoElementPath = "/" + UserInfoElementName;

	private CalriNorColor defaultColor;
	private String defaultColorRootName;
	private boolean isInitialized;
	private String localSessionRootName;
	private Element userInfo;
	private String userInfoRootName;
	private final Object syncRoot = new Object();
	private UUID sessionId = UUIDUtil.EmptyUUID;
	private final Framework framework;
	private final EventHandler<ValueChangedEventArgs> onSessionsChanged;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> sessionsChangedHandler;
	private final EventHandler<ValueChangedEventArgs> onOwnerSessionChanged;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> ownerSessionChangedHandler;
	private final EventHandler<ValueChangedEventArgs> onUserInfoChanged;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> userInfoChangedHandler;
	private final EventHandler<ValueChangedEventArgs> onDefaultColorValueChanged;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> defaultColorChangedHandler;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> isInitializedChangedHandler;

	CollaborationManager(Framework framework) {
		if (framework == null) {
			throw new IllegalArgumentException("framework cannot be null");
		}
		this.framework = framework;
		// Runs on every connect and disconnect. A connect only refreshes the cached session id; a
		// disconnect only clears isInitialized, and the state handlers stay attached until the
		// framework reports the state as uninitialized.
		framework.getWebClient().addConnectedChangedHandler(new EventHandler<EmptyArgs>() {
			public void invoke(Object sender, EmptyArgs eventArgs) {
				if (framework.getWebClient().isConnected()) {
					CollaborationManager.this.sessionId = framework.getWebClient().getSessionId();
				} else {
					CollaborationManager.this.isInitialized = false;
				}
			}
		});
		// The state-initialized handler is registered before the handler fields below are
		// assigned. It reads those fields only when it runs, so it must not fire during
		// construction.
		framework.addIsStateInitializedHandler(new IsStateInitializedHandler());
		this.onSessionsChanged = new OnSessionsChanged();
		this.sessionsChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.onOwnerSessionChanged = new OnOwnerSessionChanged();
		this.ownerSessionChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.onUserInfoChanged = new OnUserInfoChanged();
		this.userInfoChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.onDefaultColorValueChanged = new OnDefaultColorValueChanged();
		this.defaultColorChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
		this.isInitializedChangedHandler = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
	}

	private void updateUserInfoAppState() {
		if (framework.isStateInitialized()) {
			// Before the state is attached, the user info stays cached in the field only. The
			// state-initialized handler pushes the cached element later, so a value set early is
			// not lost.
			framework.getState().getStateManager().setTree(userInfoRootName, userInfo);
		}
	}

	private void updateDefaultColorAppState() {
		// Both checks are needed. The root name is only known after state initialization, and a
		// null color means none was ever set, so there is nothing to publish.
		if ((defaultColorRootName != null) && (defaultColor != null)) {
			if (framework.isStateInitialized()) {
				framework.getState().setValue(defaultColorRootName, defaultColor.toString());
			}
		}
	}

	/**
	 * Returns the session IDs associated with all active sessions listed in
	 * the collaboration state.
	 * 
	 * @return A list of active sessions.
	 */
	public List<UUID> getActiveSessions() {
		List<UUID> list = new ArrayList<UUID>();
		// The Sessions tree is read without the state lock. A child whose name does not map to a
		// session id gives the empty UUID and is skipped.
		Element sessionsTree = framework.getState().getStateManager().getTree(SessionsRoot);
		for (Element child : (List<Element>) sessionsTree.getChildren()) {
			UUID sessionId = XmlUtility.getSessionId(child.getName());
			if (!sessionId.equals(UUIDUtil.EmptyUUID)) {
				list.add(sessionId);
			}
		}
		return list;
	}

	/**
	 * Updates the user information for this client with the provided key value
	 * pair.
	 * 
	 * @param key
	 *            The key for the entry to set or update.
	 * @param value
	 *            The value for the entry to set or update.
	 */
	public void updateUserInfo(String key, String value) {
		// getUserInfo creates an empty UserInfo element if none exists, so the key is always
		// written into some element.
		Element userInfo = getUserInfo();
		XmlUtility.setText(userInfo, key, value);
		// Clearing the field first is required. setUserInfo ignores a value equal to the current
		// element, and the edited element is that same object, so without this step nothing would
		// be published or raised.
		this.userInfo = null;
		setUserInfo(userInfo);
	}

	/**
	 * Get the path to the app state node that provides update information for
	 * the specified view.
	 * 
	 * @param viewName
	 *            The name of the view, must not be null or empty.
	 * @param isEncoded
	 *            Whether the view name is encoded.
	 * @return The path to the app state node that will update whenever any
	 *         markup in the specified view gets added, removed, or updated.
	 */
	public static String getViewUpdateBroadcastPath(String viewName, boolean isEncoded) {
		return getViewRootName(viewName, isEncoded) + "/UpdateFlag";
	}

	private void broadcastViewUpdates(final String viewName, final boolean isEncoded) {
		// A fresh random UUID is written each time, so the flag's value always differs from the
		// last one. Every call therefore counts as a change for watchers of the view, even when
		// nothing else differs.
		framework.getState().setValue(getViewUpdateBroadcastPath(viewName, isEncoded), UUID.randomUUID().toString());
	}

	private static String getViewRootName(String viewName, boolean isEncoded) {
		// Pass isEncoded as true only for names taken from existing state elements. Encoding such
		// a name a second time would produce a different path.
		return ViewsRoot + "/" + (isEncoded ? viewName : XmlUtility.encodeElementName(viewName));
	}

	/**
	 * Adds an event handler that is called whenever Sessions collaboration
	 * state has changed. This is the app state under
	 * /CalriNor/Collaboration/Sessions/. This includes added or removed
	 * sessions.
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void addSessionsChangedHandler(EventHandler<EmptyArgs> changed) {
		this.sessionsChangedHandler.add(changed);
	}

	/**
	 * Removes the registration of an event handler previously registered using
	 * {@link #addSessionsChangedHandler(EventHandler)}
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void removeSessionsChangedHandler(EventHandler<EmptyArgs> changed) {
		this.sessionsChangedHandler.remove(changed);
	}

	/**
	 * Adds an event handler that is called whenever Owner Session collaboration
	 * state has changed. This includes changes to the
	 * /CalriNor/Collaboration/OwnerSession app state value.
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void addOwnerSessionChangedHandler(EventHandler<EmptyArgs> changed) {
		this.ownerSessionChangedHandler.add(changed);
	}

	/**
	 * Removes the registration of an event handler previously registered using
	 * {@link #addOwnerSessionChangedHandler(EventHandler)}
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void removeOwnerSessionChangedHandler(EventHandler<EmptyArgs> changed) {
		this.ownerSessionChangedHandler.remove(changed);
	}

	/**
	 * Adds an event handler that is called whenever user info collaboration
	 * state has changed. This includes changes under the
	 * /CalriNor/Collaboration/Sessions/?/UserInfo/ app state, and any changes to
	 * the user info element.
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void addUserInfoChangedHandler(EventHandler<EmptyArgs> changed) {
		this.userInfoChangedHandler.add(changed);
	}

	/**
	 * Removes the registration of an event handler previously registered using
	 * {@link #addUserInfoChangedHandler(EventHandler)}
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void removeUserInfoChangedHandler(EventHandler<EmptyArgs> changed) {
		this.userInfoChangedHandler.remove(changed);
	}

	/**
	 * Adds an event handler that is called whenever Default Color collaboration
	 * state has changed. This includes changes to
	 * /CalriNor/Collaboration/Sessions/?/DefaultColor
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void addDefaultColorChangedHandler(EventHandler<EmptyArgs> changed) {
		this.defaultColorChangedHandler.add(changed);
	}

	/**
	 * Removes the registration of an event handler previously registered using
	 * {@link #addDefaultColorChangedHandler(EventHandler)}
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void removeDefaultColorChangedHandler(EventHandler<EmptyArgs> changed) {
		this.defaultColorChangedHandler.remove(changed);
	}

	/**
	 * Adds an event handler that is called when the initialization state of
	 * the CollaborationManager changes. This happens when the state is
	 * initialized and all the tasks for initialization have been performed, or
	 * when the state is no longer initialized.
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void addIsInitializedChangedHandler(EventHandler<EmptyArgs> changed) {
		this.isInitializedChangedHandler.add(changed);
	}

	/**
	 * Removes the registration of an event handler previously registered using
	 * {@link #addIsInitializedChangedHandler(EventHandler)}
	 * 
	 * @param changed
	 *            The handler that will be called on change.
	 */
	public void removeIsInitializedChangedHandler(EventHandler<EmptyArgs> changed) {
		this.isInitializedChangedHandler.remove(changed);
	}

	/**
	 * Gets the {@link Framework} instance associated with this instance of
	 * {@link CollaborationManager}.
	 * 
	 * @return The {@link Framework} instance associated with this instance of
	 *         {@link CollaborationManager}.
	 */
	public Framework getFramework() {
		return this.framework;
	}

	/**
	 * Gets the Session ID of the current session.
	 * 
	 * @return The Session ID of the current session.
	 */
	public UUID getSessionId() {
		return this.sessionId;
	}

	/**
	 * Gets a value indicating whether the collaboration manager is fully
	 * initialized. This happens once the framework state is initialized and the
	 * collaboration state handlers are attached. This property should be
	 * watched in order to know when the {@link CollaborationManager} instance
	 * is fully setup for use.
	 * 
	 * @return A value indicating whether the collaboration manager is fully
	 *         initialized.
	 */
	public boolean isInitialized() {
		return this.isInitialized;
	}

	/**
	 * Gets the UserInfo document associated with this session.
	 * 
	 * @return The UserInfo document associated with this session.
	 */
	public Element getUserInfo() {
		// The element is created lazily and kept, so repeated calls return the same instance.
		// Changes made to that instance are not published until setUserInfo or updateUserInfo
		// runs.
		if (this.userInfo == null) {
			this.userInfo = new Element(UserInfoElementName);
		}
		return this.userInfo;
	}

	/**
	 * Sets the UserInfo document associated with this session.
	 * 
	 * @param value
	 *            The UserInfo document associated with this session.
	 */
	public void setUserInfo(Element value) {
		// Throws on a null value. Setting an element equal to the current one does nothing and
		// raises no event.
		if (!value.equals(this.userInfo)) {
			this.userInfo = value;
			updateUserInfoAppState();
			// The event is raised through the dispatcher, and it is raised even when the state is
			// not initialized and nothing was published.
			UiDispatcherUtil.invoke(userInfoChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	/**
	 * Gets the session owner Session Id.
	 * 
	 * @return The session owner Session Id.
	 */
	public UUID getOwnerSession() {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		return this.framework.getState().getStateManager()
				.getValueAs(UUID.class, OwnerSessionPath, UUIDUtil.EmptyUUID);
	}

	private String getMarkupVisiblePath(UUID sessionId) {
		// The session element name is appended straight after AppStateRoot, with no separator
		// added here. The same form is used for the DefaultColor and UserInfo paths, so the name
		// must carry its own separator.
		return AppStateRoot + XmlUtility.getSessionElementName(sessionId) + "/MarkupVisible";
	}

	/**
	 * Gets whether markup is visible or not.
	 * 
	 * @param sessionId
	 *            The session Id.
	 * @return whether markup for a known sessionId is visible or not.
	 */
	public boolean getMarkupVisible(UUID sessionId) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		return this.framework.getState().getStateManager()
				.getValueAs(Boolean.class, getMarkupVisiblePath(sessionId), false);
	}

	/**
	 * Updates the visibility of the markup for the specified session. Setting
	 * the the markup visibility false causes all markup to be hidden.
	 * 
	 * @param sessionId
	 *            The Session ID.
	 * @param markupVisible
	 *            The visibility of markup that is going to be updated.
	 */
	public void setMarkupVisible(UUID sessionId, boolean markupVisible) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		// The value is written before the lock is taken. The lock covers only the walk over the
		// views.
		framework.getState().getStateManager().setValue(getMarkupVisiblePath(sessionId), markupVisible);
		XmlStateLock lock = framework.getState().acquireLock();
		try {
			Element viewsTree = lock.getTree(ViewsRoot);
			for (Element viewRoot : (List<Element>) viewsTree.getChildren()) {
				// Every view is flagged, not only those holding this session's markup. Viewers
				// must redraw after visibility changes, and the view names come already encoded.
				broadcastViewUpdates(viewRoot.getName(), true);
			}
		} finally {
			lock.release();
		}
	}

	/**
	 * Gets the default color.
	 * 
	 * @return The default color.
	 */
	public CalriNorColor getDefaultColor() {
		// Black is only a display fallback. The field stays null, and nothing is published until a
		// color is set.
		return this.defaultColor != null ? this.defaultColor : CalriNorColor.fromKnownColor(CalriNorKnownColor.Black);
	}

	/**
	 * Sets the default color.
	 * 
	 * @param value
	 *            The default color.
	 */
	public void setDefaultColor(CalriNorColor value) {
		// Throws on a null value. The equality check runs outside syncRoot, and only the
		// assignment is synchronized with the state-change handler.
		if (!value.equals(this.defaultColor)) {
			synchronized (this.syncRoot) {
				this.defaultColor = value;
			}
			this.updateDefaultColorAppState();
			// This setter raises its event with beginInvoke. The handler below uses invoke.
			UiDispatcherUtil.beginInvoke(this.defaultColorChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	/**
	 * Gets the collaboration information for the specified session.
	 * 
	 * @param sessionId
	 *            The session ID.
	 * @return The Collaboration Information.
	 */
	public Element getSessionCollaborationInfo(UUID sessionId) {
		if (sessionId.equals(UUIDUtil.EmptyUUID)) {
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		String path = AppStateRoot + XmlUtility.getSessionElementName(sessionId);
		return this.framework.getState().getStateManager().getElement(path, false);
	}

	/**
	 * Gets the default color of the specified session.
	 * 
	 * @param sessionId
	 *            The session ID.
	 * @return The default color of the specified session.
	 */
	public CalriNorColor getSessionDefaultColor(UUID sessionId) {
		if (sessionId.equals(UUIDUtil.EmptyUUID)) {
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		CalriNorColor color;
		Element element = getSessionCollaborationInfo(sessionId);
		if (element == null) {
			// A missing session gives Transparent, while an unparsable or absent stored color
			// gives Red. Callers can tell the two cases apart by the color.
			color = CalriNorColor.fromKnownColor(CalriNorKnownColor.Transparent);
		} else {
			String colorText = XmlUtility.getText(element, "DefaultColor");
			try {
				color = CalriNorColor.parseColor(colorText);
			} catch (Exception t) {
				// Fall back to red if the stored color can't be parsed.
				color = CalriNorColor.fromKnownColor(CalriNorKnownColor.Red);
			}
		}
		return color;
	}

	/**
	 * Gets the user information of the specified session. Throws if the current
	 * instance of {@link CollaborationManager} has not been initialized.
	 * 
	 * @param sessionId
	 *            The sessionId.
	 * @return The user information of the specified session.
	 */
	public Element getSessionUserInfo(UUID sessionId) {
		if (sessionId.equals(UUIDUtil.EmptyUUID)) {
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		Element element = this.getSessionCollaborationInfo(sessionId);
		return element == null ? null : element.getChild(UserInfoElementName);
	}

	/**
	 * Sets the user information of the specified session.
	 * 
	 * @param sessionId
	 *            The session ID.
	 * @param userInfo
	 *            The user information.
	 */
	public void setSessionUserInfo(UUID sessionId, Element userInfo) {
		if (sessionId.equals(UUIDUtil.EmptyUUID)) {
			throw new IllegalArgumentException("Invalid sessionId " + sessionId.toString());
		}
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		final String path = AppStateRoot + XmlUtility.getSessionElementName(sessionId) + "/" + UserInfoElementName;
		this.framework.getState().getStateManager().setTree(path, userInfo);
	}

	/**
	 * Gets the collaboration information of the specified view.
	 * 
	 * @return The collaboration information of the specified view.
	 */
	public Element getViewCollaborationInfo(final String viewName) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		return this.framework.getState().getStateManager().getTree(getViewRootName(viewName, false));
	}

	/**
	 * Sets the collaboration information of the specified view.
	 */
	public void setViewCollaborationInfo(final String viewName, final Element value) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		this.framework.getState().getStateManager().setTree(getViewRootName(viewName, false), value);
	}

	private static String getMarkupViewPath(String viewName, UUID sessionId) {
		if (StringUtil.isNullOrEmpty(viewName)) {
			throw new IllegalArgumentException("viewName may not be null or empty");
		}
		return String.format("%s%s", getViewRootName(viewName, false), XmlUtility.getSessionElementName(sessionId));
	}

	private static String getMarkupTypePath(String viewName, UUID sessionId, String markupType) {
		if (StringUtil.isNullOrEmpty(viewName)) {
			throw new IllegalArgumentException("viewName may not be null or empty");
		}
		if (StringUtil.isNullOrEmpty(markupType)) {
			throw new IllegalArgumentException("markupType may not be null or empty");
		}
		return String.format("%s%s/%s", getViewRootName(viewName, false), XmlUtility.getSessionElementName(sessionId),
				markupType);
	}

	private static String getMarkupInstancePath(String viewName, UUID sessionId, String markupType, UUID instanceId) {
		if (StringUtil.isNullOrEmpty(viewName)) {
			throw new IllegalArgumentException("viewName may not be null or empty");
		}
		if (StringUtil.isNullOrEmpty(markupType)) {
			throw new IllegalArgumentException("markupType may not be null or empty");
		}
		return String.format("%s%s/%s/_%s", getViewRootName(viewName, false),
				XmlUtility.getSessionElementName(sessionId), markupType, instanceId);
	}

	/**
	 * @param element
	 *            Element
	 * @return instanceIdToReturn UUID
	 **/
	public static UUID getInstanceIdFromElement(Element element) {
		if (element == null) {
			throw new IllegalArgumentException("element cannot be null");
		}
		String markupName = element.getName();
		UUID instanceIdToReturn = UUIDUtil.EmptyUUID;
		// Throws if the element name is empty. Names without a leading underscore, or with an
		// unparsable id after it, give the empty UUID.
		if (markupName.charAt(0) == '_') {
			try {
				instanceIdToReturn = UUID.fromString(markupName.substring(1));
			} catch (Throwable t) {
			}
		}
		return instanceIdToReturn;
	}

	/**
	 * Starts publishing markup (or updating existing markup) of the specified
	 * session and views to the endpoint. This is a convenience method that
	 * determines if the markup should be created, then initializes it if it
	 * does not exist.
	 * 
	 * @param viewName
	 *            The name of the view where the markup is rendered. There can
	 *            only be one view with a given name.
	 * @param markupType
	 *            The name of the markup type. A single view may have many
	 *            markup types with each markup type having many markup
	 *            instances.
	 * @param element
	 *            The markup XML, if any. If null or empty the markup is assumed
	 *            to be a new markup instance and cannot be merged.
	 * @param createNew
	 *            If true, a new markup instance is created. If false, the last
	 *            markup instance is re-used.
	 * @return Returns an empty UUID if markup visibility is false. Otherwise a
	 *         new instance id for createNew == true or the id of the current
	 *         instance for createNew == false.
	 */
	public UUID startAcetateMarkup(final String viewName, final String markupType, final Element element,
			boolean createNew) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		// When markup is hidden, nothing is written, and callers receive the empty UUID instead of
		// an instance id.
		if (!getMarkupVisible(this.sessionId)) {
			return UUIDUtil.EmptyUUID;
		}
		UUID instanceId = null;

		final XmlStateManager manager = this.framework.getState().getStateManager();
		if (!createNew) {
			// attempt to reuse same markup id
			final String path = getMarkupTypePath(viewName, this.sessionId, markupType);
			final Element typeElement = manager.getTree(path);
			final List<Element> markupChildren = typeElement.getChildren();
			int count = markupChildren.size();
			Element instanceElement = null;
			if (count > 0) {
				// Reuses the last child of the markup type. If that child's name holds no id, the
				// empty UUID is used as the instance id rather than a new random one.
				instanceElement = markupChildren.get(--count);
			}
			if (instanceElement != null) {
				instanceId = getInstanceIdFromElement(instanceElement);
			}
		}
		// create new markup instance id if needed
		if (instanceId == null) {
			instanceId = UUID.randomUUID();
		}
		String instancePath = getMarkupInstancePath(viewName, sessionId, markupType, instanceId);
		// replace the instance content with a clone of the supplied markup
		final Element instanceElement = manager.getTree(instancePath);
		// Any previous content of the instance is replaced, so a start on an existing instance
		// overwrites its markup.
		instanceElement.removeContent();
		if (element != null) {
			// A clone is stored so that later changes to the caller's element do not alter the
			// state tree.
			instanceElement.addContent((Element) element.clone());
		}
		manager.setTree(instancePath, instanceElement);
		broadcastViewUpdates(viewName, false);
		return instanceId;
	}

	/**
	 * Updates the XML Markup XML of the given markup instance id to the
	 * specified new markup XML. The XML markup element must be a deep clone of
	 * the original element, and cannot be merged. The markup instance must
	 * exist. Not the same as Start().
	 * 
	 * @param viewName
	 *            viewName
	 * @param markupType
	 *            markupType
	 * @param instanceId
	 *            instanceId
	 * @param element
	 *            element
	 */
	public void updateAcetateMarkup(String viewName, String markupType, UUID instanceId, Element element) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		if (instanceId.equals(UUIDUtil.EmptyUUID)) {
			throw new IllegalArgumentException("instanceId is invalid");
		}
		final String path = getMarkupInstancePath(viewName, this.sessionId, markupType, instanceId);
		final XmlStateManager manager = this.framework.getState().getStateManager();
		// The false argument looks the instance up without creating it, so a missing instance can
		// be reported instead of created empty.
		final Element instanceElement = manager.getTree(path, false);
		if (instanceElement == null) {
			throw new IllegalArgumentException("The specified markup instance does not exist");
		}
		instanceElement.removeContent();
		if (element != null) {
			instanceElement.addContent((Element) element.clone());
		}
		manager.setTree(path, instanceElement);
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the specified markup instance from the framework.
	 * 
	 * @param viewName
	 *            viewName
	 * @param markupType
	 *            markupType
	 * @param instanceId
	 *            instanceId
	 */
	public void removeAcetateMarkup(String viewName, String markupType, UUID instanceId) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized.");
		}
		final String path = getMarkupInstancePath(viewName, this.sessionId, markupType, instanceId);
		this.framework.getState().getStateManager().deleteTree(path);
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the specified markup type from the framework.
	 * 
	 * @param viewName
	 *            viewName
	 * @param markupType
	 *            markupType
	 */
	public void removeAcetateMarkup(String viewName, String markupType) {
		// Unlike the other overloads, there is no initialization check here.
		final String path = getMarkupTypePath(viewName, this.sessionId, markupType);
		this.framework.getState().getStateManager().deleteTree(path);
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the specified view from the framework.
	 * 
	 * @param viewName
	 *            viewName
	 */
	public void removeAcetateMarkup(String viewName) {
		this.removeAcetateMarkup(viewName, this.sessionId);
		// The view is broadcast twice, once inside the delegated overload and once here.
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the markup of the specified session ID from the previously
	 * rendered specified view.
	 * 
	 * @param viewName
	 *            viewName
	 * @param sessionId
	 *            sessionId
	 */
	public void removeAcetateMarkup(String viewName, UUID sessionId) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		String path = getMarkupViewPath(viewName, sessionId);
		framework.getState().getStateManager().deleteTree(path);
		broadcastViewUpdates(viewName, false);
	}

	/**
	 * Deletes the markup of the specified session ID from all rendered views.
	 * 
	 * @param sessionId
	 *            sessionId
	 */
	public void removeAcetateMarkup(UUID sessionId) {
		if (!isInitialized()) {
			throw new IllegalStateException("The CollaborationManager instance is not initialized");
		}
		XmlStateLock lock = framework.getState().acquireLock();
		try {
			XmlStateManager manager = framework.getState().getStateManager();
			Element viewRoot = manager.getTree(ViewsRoot);
			for (final Element view : (List<Element>) viewRoot.getChildren()) {
				String viewName = view.getName();
				// The session element name is the same on every pass through the loop. Only the
				// view name changes, and it is already encoded.
				String sessionElementName = XmlUtility.getSessionElementName(sessionId);
				String path = String.format("%s%s", getViewRootName(viewName, true), sessionElementName);
				manager.deleteTree(path);
				broadcastViewUpdates(viewName, true);
			}
		} finally {
			lock.release();
		}
	}

	private class OnDefaultColorValueChanged implements EventHandler<ValueChangedEventArgs> {
		public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
			// A null new value is ignored, so removing the value keeps the last known color.
			if (eventArgs.getNewValue() != null) {
				try {
					CalriNorColor newColor = CalriNorColor.parseColor(eventArgs.getNewValue());
					boolean defaultColorChanged = false;
					synchronized (syncRoot) {
						if (!newColor.equals(defaultColor)) {
							defaultColor = newColor;
							defaultColorChanged = true;
						}
					}
					// The event is raised outside the lock, so listeners never run while syncRoot
					// is held.
					if (defaultColorChanged) {
						UiDispatcherUtil.invoke(defaultColorChangedHandler, this, EmptyArgs.getInstance());
					}
				} catch (Exception e) {
					log.error("Unable to parse default color " + eventArgs.getNewValue());
				}
			}
		}
	}

	private class OnUserInfoChanged implements EventHandler<ValueChangedEventArgs> {
		public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
			UiDispatcherUtil.invoke(userInfoChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class OnOwnerSessionChanged implements EventHandler<ValueChangedEventArgs> {
		public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
			UiDispatcherUtil.invoke(ownerSessionChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class OnSessionsChanged implements EventHandler<ValueChangedEventArgs> {
		public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
			UiDispatcherUtil.invoke(sessionsChangedHandler, this, EmptyArgs.getInstance());
		}
	}

	private class IsStateInitializedHandler implements EventHandler<EmptyArgs> {
		public void invoke(Object sender, EmptyArgs eventArgs) {
			if (framework.isStateInitialized()) {
				// Uses the sessionId captured at connect time. If state initializes before
				// connect, the path is built from the empty UUID.
				localSessionRootName = AppStateRoot + XmlUtility.getSessionElementName(sessionId);
				XmlStateManager manager = framework.getState().getStateManager();
				// Is UserInfo state attached? The client may have already set
				// state
				// before the state was attached. If so we preserve the state
				// and then update
				// attached state with cached client userinfo. Otherwise we
				// retrieve
				// app state values and do not preserve the client cached value.
				userInfoRootName = localSessionRootName + UserInfoElementPath;
				// If no user info was cached, the state value is adopted, which raises the change
				// event. A cached value wins and is pushed into state instead.
				if (userInfo == null) {
					setUserInfo(manager.getTree(userInfoRootName));
				} else {
					updateUserInfoAppState();
				}
				// Is the DefaultColor state attached? The client may have
				// already set
				// DefaultColor before the state was attached. If so we preserve
				// the state
				// and then update attached state with cached value.
				defaultColorRootName = localSessionRootName + "/DefaultColor";
				try {
					final String colorString = framework.getState().getStateManager().getValue(defaultColorRootName);
					if (!StringUtil.isNullOrEmpty(colorString)) {
						// A color stored in state replaces any color set before attachment. The
						// later update then writes back the value that was just read.
						defaultColor = CalriNorColor.parseColor(colorString);
					}
				} catch (Throwable t) {
					log.error("Unable to parse default color", t);
				}
				// The value handler is attached before the publish, so the write of this session's
				// color is seen by it. Because the colors match, the write raises no event.
				manager.addValueChangedHandler(defaultColorRootName, onDefaultColorValueChanged);
				updateDefaultColorAppState();
				// Attach events
				manager.addChildChangedHandler(SessionsRoot, onSessionsChanged);
				manager.addValueChangedHandler(OwnerSessionPath, onOwnerSessionChanged);
				manager.addChildChangedHandler(userInfoRootName, onUserInfoChanged);

				// Set only after every handler is attached, so a listener reacting to the event
				// sees a fully wired manager.
				isInitialized = true;
				// Given that the CollaborationManager instance is now
				// initialized, let's raise
				// the IsInitializedChanged event...
				UiDispatcherUtil.invoke(isInitializedChangedHandler, this, EmptyArgs.getInstance());
			} else {
				isInitialized = false;
				XmlStateManager manager = framework.getState().getStateManager();
				// The root name is null until the first initialization, so a teardown before that
				// skips this removal.
				if (defaultColorRootName != null) {
					manager.removeValueChangedHandler(defaultColorRootName, onDefaultColorValueChanged);
				}
				manager.removeChildChangedHandler(SessionsRoot, onSessionsChanged);
				// The user info child handler is not removed here. A later initialization attaches
				// it again.
				manager.removeValueChangedHandler(OwnerSessionPath, onOwnerSessionChanged);
				// Having detached the events, raise IsInitializedChanged to
				// signal listeners that the instance is no longer initialized
				UiDispatcherUtil.invoke(isInitializedChangedHandler, this, EmptyArgs.getInstance());
			}
		}
	}
}
