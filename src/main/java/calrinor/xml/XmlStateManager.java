package calrinor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.jdom.Element;

import calrinor.diagnostics.EventProfiler;
import calrinor.diagnostics.Profiler;
import calrinor.diagnostics.TimedEventProfiler;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/** 
 Provides a thread-safe implementation of an XML tree with property change support.

 Note that methods that return value objects, return a copy of the object. Therefore,
 any changes to the return object are not persisted to the tree. Instead, you have to use the corresponding set 
 method that takes the path and the new value.
 */
public final class XmlStateManager
{
    ////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////

    private static final String ConditionOperators = "=";

    ////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////

    /** 
     Handles state change notifications.
     */
    private class StateChangedHandler implements EventHandler<XmlChangedEventArgs>
    {
        @Override
        public void invoke(Object sender, XmlChangedEventArgs args)
        {
            // activeTimedEvent is begun by the set, delete, clear and merge entry points. This
            // ends it once the first change notification arrives, so the timer covers the time
            // from the call up to the change.
            if (activeTimedEvent != null){
            	activeTimedEvent.end();
            	activeTimedEvent = null;
            }
        	
            // When updates are suppressed, save the change notifications.
            if (suppressEventsCount.get() > 0)
            {
                // Inside a startChanges()/finishChanges() batch, notifications are queued and
                // dispatched once when the outermost batch ends.
                isChanged = true;
                changeList.add(args);
                return;
            }
 
            // Invoke the appropriate callbacks.
            XmlChangeHandlerDispatcher dispatcher = new XmlChangeHandlerDispatcher(state, propertyChangedHandlers, childChangedHandlers);
            // Times only the path-specific callbacks. The general changed event below is not
            // included.
            TimedEventProfiler profiler = changeHandlersTimer.begin();
            // A null buffer means each single change is dispatched on its own. The batch path in
            // finishChanges shares one buffer across all queued changes.
            dispatcher.performCallbacks(args, null);
            profiler.end();
 
            // Invoke the state changed handlers.
            UiDispatcherUtil.invoke(changed, this, EmptyArgs.getInstance());
        }
    }

    ////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////

    
    
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * All access to state must hold lock. XmlStateLock hands the same instance out directly, so
     * callers read and write it under that lock.
     */
    private final XmlState state = new XmlState();

    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> changed = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

    /**
     * Counts nested startChanges() calls. Events are suppressed while it is above zero.
     */
    private final AtomicInteger suppressEventsCount = new AtomicInteger(0);
    /**
     * Only read and written while lock is held. It is reset when the outermost batch finishes.
     */
    private boolean isChanged;
    private final List<XmlChangedEventArgs> changeList = new ArrayList<XmlChangedEventArgs>();

    /**
     * Linked maps keep registration order, so handlers for different paths are invoked in the
     * order their paths were first added.
     */
    private final Map<String, ChangedHandlerInfo> propertyChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>();
    private final Map<String, ChangedHandlerInfo> childChangedHandlers;

    private final EventProfiler changeHandlersTimer;
    private final EventProfiler mergeTimer;
    private final EventProfiler diffTimer;
    private final EventProfiler getTimer;
    private final EventProfiler setTimer;
    private TimedEventProfiler activeTimedEvent;
    
    ////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////

    /** 
     Initializes a new instance of the XmlStateManager class.
     */
    public XmlStateManager()
    {
        this.state.addXMLChangedEventHandler(new StateChangedHandler());
        this.childChangedHandlers = new LinkedHashMap<String, ChangedHandlerInfo>();
        // Each profiler is built with the same argument, 1000, and terminated in dispose().
        this.changeHandlersTimer = new EventProfiler(1000);
        this.mergeTimer = new EventProfiler(1000);
        this.diffTimer = new EventProfiler(1000);
        this.getTimer = new EventProfiler(1000);
        this.setTimer = new EventProfiler(1000);
    }

    ////////////////////////////////////////////////////////////////////
    // Private Implementation
    ////////////////////////////////////////////////////////////////////

    /**
     * Fires the given state changed handlers.
     * @param handler EventHandler
     * @param args ValueChangedEventArgs
     */
    private void fireStateChangedHandlers(EventHandler<ValueChangedEventArgs> handler, ValueChangedEventArgs args)
    {
        if (handler != null){
            UiDispatcherUtil.invoke(handler, this, args);
        }
    }

    /**
     Parses a string containing Xml query condition semantics.

     @param text String containing query condition semantics.
     @return Collection of QueryCondition objects, if items are serialized. Otherwise null.
     */
    private static List<QueryCondition> parseQueryCondition(String text)
    {
        // Splits on ';', so "Id=1;Name=x" gives two equality conditions. Empty segments, such as a
        // trailing ';', are skipped.
        assert text != null;

        List<QueryCondition> conditions = null;

        for (String conditionText : text.split(";")) 
        {
            if (!StringUtil.isNullOrEmpty(conditionText)) 
            {
                // Uses the first '=' only, so "a=b=c" gives left "a" and right "b=c".
                int index = conditionText.indexOf(ConditionOperators);
                if (index == -1)
                    throw new IllegalArgumentException("The specified query condition '" + conditionText + "' has invalid syntax.");

                char operatorChar = conditionText.charAt(index);
                assert operatorChar == '=';

                String leftText = conditionText.substring(0, index).trim();
                index++;
                String rightText = conditionText.substring(index).trim();

                if (conditions == null)
                    conditions = new ArrayList<QueryCondition>();

                conditions.add(new QueryCondition(leftText, rightText, ConditionOperator.Equality));
            }
        }

        // Returns null, not an empty list, when every segment is empty.
        return conditions;
    }

    /**
     Parses a string containing Xml query component semantics. For example, the following <em>Employee[Id=1]</em> is a
     single Xml query component, which specifies that the parsed Xml node must match all queries specified in the brackets
     to pass.

     @param componentText String containing an Xml query component and optional query conditions.
     @return QueryComponent containing the child node name, if no queries were specified, or else a collection of call
     queries.
     */
    private static QueryComponent parseQueryComponent(String componentText)
    {
        QueryComponent component = new QueryComponent();
        component.conditions = null;

        int startIndex = componentText.indexOf('[');
        // lastIndexOf keeps nested or repeated brackets inside the condition text. For
        // "Employee[Id=1]", start is 8 and end is 13, so the conditions text is "Id=1".
        int endIndex = componentText.lastIndexOf(']');
        if (startIndex >= 0 && endIndex >= 0) 
        {
            if (endIndex <= startIndex)
            {
                throw new IllegalArgumentException("The specified query component '" + componentText + "' has invalid syntax.");
            }

            // Only trailing whitespace is trimmed from the name before '['. Leading whitespace is
            // kept.
            component.childName = StringUtil.trimEnd(componentText.substring(0, startIndex));
            if (StringUtil.isNullOrEmpty(component.childName))
            {
                throw new IllegalArgumentException("The specified query component '" + componentText + "' does not have a valid child name.");
            }

            startIndex++;
            int count = endIndex - startIndex;
            // An empty bracket pair such as "Employee[]" is allowed and leaves conditions null.
            if (count > 0)
                component.conditions = parseQueryCondition(componentText.substring(startIndex, count + startIndex));
        } 
        else if (startIndex == -1 && endIndex == -1)
        {
            component.childName = componentText.trim();
            if (StringUtil.isNullOrEmpty(component.childName))
            {
                throw new IllegalArgumentException("The specified query component '" + componentText + "' does not have a valid child name.");
            } 
        } 
        else 
        {
            // Exactly one bracket present, as in "Employee[Id=1", is rejected.
            throw new IllegalArgumentException("The specified query component '" + componentText + "' has invalid syntax.");
        }

        return component;
    }

    /**
     Converts an Xml query string into a collection of QueryComponent objects.

     @param path Xml query path to parse.
     @return Collection of QueryComponent objects representing each path part.
     */
    private List<QueryComponent> parseQueryComponents(String path)
    {
        List<String> componentTexts = XmlUtility.getPathComponents(path);
        List<QueryComponent> components = new ArrayList<QueryComponent>();
        for (String componentText : componentTexts) 
        {
            components.add(parseQueryComponent(componentText));
        }

        return components;
    }

 
    ////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////
    
    
    /**
     * Returns the XML string representing the state.
     * @return The XML string representing the state, or "&lt;Locked/&gt;" if the lock is held elsewhere.
     */
    public String toString()
    {
        String result;
        // Uses tryLock so toString never blocks, for example in a debugger or log line, while
        // another thread holds the state.
        if (!lock.tryLock())
        {
            result = "<Locked/>";
        } 
        else 
        {
            try {
            	result = this.state.toString();
            }
            finally{
            	lock.unlock();
            }
        }

        return result;
    }
 
 
    /**
     * Releases the lock held by an XmlStateLock.
     */
    void releaseLock()
    {
        // Must be called on the owning thread, once for each acquireLock or successful
        // tryAcquireLock.
        lock.unlock();
    }

    /**
     * Called to suppress events and temporarily store them to be raised when updates are allowed.
     */
    public void startChanges()
    {
        // Both the counter and the change list assume the caller holds lock throughout the batch.
        if (!this.lock.isHeldByCurrentThread())
            throw new IllegalStateException("The lock must be held to call startChanges");
        this.suppressEventsCount.incrementAndGet();
    }

    /**
     Ends a batch of changes started with startChanges. When the outermost batch ends, the stored
     change notifications are dispatched.
     @param performCallbacks Determines whether type-specific change notifications should be invoked.
     */
    public void finishChanges(boolean performCallbacks)
    {
        if (!this.lock.isHeldByCurrentThread())
            throw new IllegalStateException("The lock must be held to call finishChanges");

        // Each startChanges() needs exactly one matching finishChanges(). Unbalanced calls drive
        // the count negative, which only the assert catches.
        int count = this.suppressEventsCount.decrementAndGet();
        assert count >= 0;

        if (count == 0) 
        {
            // We need to ensure that the change list is clear, even if
            // we get an exception during queuing up the change handlers.
            // If we leave items in the change list, we might get some
            // change callbacks a second time.
            try
            {
                if (performCallbacks) {
                	// The shared buffer lets the dispatcher coalesce callbacks across every change
                	// in the batch.
                	HashMap<String, Boolean> buffer = new HashMap<String, Boolean>();
                	XmlChangeHandlerDispatcher dispatcher = new XmlChangeHandlerDispatcher( this.state, this.propertyChangedHandlers, this.childChangedHandlers); 
                	
                    for (XmlChangedEventArgs args : this.changeList) {
                    	dispatcher.performCallbacks(args, buffer);                    	
                    }
                }
            }
            finally
            {
                this.changeList.clear();
            }

            // If there have been any updates since changes were started,
            // raise the changed event now.
            if (this.isChanged) 
            {
                // Reset before invoking, so a handler that starts a new batch begins from a clean
                // flag.
                this.isChanged = false;
                UiDispatcherUtil.invoke(this.changed, this, EmptyArgs.getInstance());
            }
        }
    }

    /**
     * Gets the synchronization root for this object.
     * @return
     */
    public ReentrantLock getSyncRoot()
    {
        // Exposes the lock itself. External holders block every getter and setter, as well as
        // toString's attempt.
        return this.lock;
    }

    /**
     * Adds a changed handler.
     * @param handler
     */
    public void addChangedHandler(EventHandler<EmptyArgs> handler)
    {
        this.changed.add(handler);
    }

    /**
     * Removes a changed handler.
     * @param handler
     */
    public void removeChangedHandler(EventHandler<EmptyArgs> handler)
    {
        this.changed.remove(handler);
    }
 
    /**
     * Returns the text associated with the tree node at the given path.
     * @param path
     * @return
     */
    public String getValue(String path)
    {
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
        	return this.state.getValue(path);
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }
    
    /**
     * Sets the value for a single element in the tree.
     * @param path  The query path to the node from the root
     * @param value The value to set
     */
    public void setValue(String path, Object value)
    {
    	// Begun before taking the lock, so the timing includes lock wait. StateChangedHandler ends
    	// it; if nothing changes, it stays open until the next setter replaces it.
    	this.activeTimedEvent = this.setTimer.begin();
        this.lock.lock();
        try 
        {
            this.state.setValue(path, value);
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
    /**
     * Sets the subtree at the given position in the tree.
     * @param path
     * @param element
     */
    public void setTree(String path, Element element)
    {
    	this.activeTimedEvent = this.setTimer.begin();
        this.lock.lock();
        try 
        {
            this.state.setTree(path, element);
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
  
 
    /**
     * Gets the text for the specified path and type converts to the specified type.
     * @param type
     * @param path
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs(Class<T> type, String path)
    {
    	TimedEventProfiler profiler = this.getTimer.begin(); 
        this.lock.lock();
        try {
            return this.state.getValueAs(type,path);
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }
 
    /**
     * Gets the text for the specified path and type converts to the specified type.
     * @param type
     * @param path
     * @param defaultValue Default value to return, in the event the requested 
     * data is not found. 
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs(Class<T> type, String path, T defaultValue)
    {
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
            return this.state.getValueAs(type,path, defaultValue);
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }

    /**
     * Returns a tree for the purpose of locking it. You must call release when done.
     * @return
     */
    public XmlStateLock acquireLock() 
    {
        this.lock.lock();
        // The lock is held on return. XmlStateLock.release() must be called on this thread, or the
        // state stays locked.
        return new XmlStateLock(this, this.state);
    }
    
    /**
     * Convenience method to attempt to acquire the lock.
     * @param timeoutMS The timeout in milliseconds to wait for the lock
     * @return Null if a lock was not acquired.
     */
    public XmlStateLock tryAcquireLock(long timeoutMS) 
    {
    	// A negative timeout is clamped to 0, giving an immediate, non-waiting attempt.
    	timeoutMS = timeoutMS < 0 ? 0 : timeoutMS;
        XmlStateLock result = null;
        try 
        {
            if (this.lock.tryLock(timeoutMS, TimeUnit.MILLISECONDS) ) 
            {
                result = new XmlStateLock(this, this.state);
            }
        } 
        catch(InterruptedException ignore)     {
        	
        }
       
        return result;
    }

    /**
     * Returns an Element duplicate of the current state.
     * @return
     */
    public Element copyState()
    {
        this.lock.lock();
        try {
            // Relies on getTree("/") returning a copy, since it is used as a duplicate after the
            // lock is released.
            return this.state.getTree("/");
        }
        finally{
        	this.lock.unlock();
        }
    }

    /**
     * Gets the root of the tree under the specified path.
     * @param path
     * @return
     */
    public Element getTree(String path)
    {
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
            return this.state.getTree(path);
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }
    
    /**
     * Gets the tree under the specified path.
     * @param path
     * @param includeMetaData
     * @return
     */
    public Element getTree(String path, boolean includeMetaData)
    {
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
        	return this.state.getTree(path,includeMetaData); 
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }


    /**
     * Deletes the subtree starting at the given path.
     * @param path Path at which to delete.
     */
    public void deleteTree(String path)
    {
    	this.activeTimedEvent = this.setTimer.begin();
        this.lock.lock();
        try 
        {
            this.state.deleteTree(path);
        }
        finally
        {
            this.lock.unlock();
        }
    }
 
    /**
     * Returns a copy of the subtree at the given path.
     * @param path The node xpath relative to the root of the tree
     * @return A copy of the Element.
     */
    Element getElement(String path)
    {
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
            // Cloned under the lock so the caller's copy does not change with later updates.
            return (Element)this.state.getElement(path).clone();
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        }
    }
    
    /**
    * Returns a copy of the subtree, or else, 'null' is returned.
    * @param path The node xpath relative to the root of the tree
    * @param forDownloadedTree Passed through to the state lookup
    * @return null or an Element.
    */
    public Element getElement(String path, boolean forDownloadedTree)
    { 
    	TimedEventProfiler profiler = this.getTimer.begin();
        this.lock.lock();
        try {
        	 Element result = this.state.getElement(path, forDownloadedTree);
             // A missing element gives null here, whereas the one-argument overload clones without
             // a null check.
             return (result != null) ? (Element)result.clone() : null;
        }
        finally{
        	this.lock.unlock();
        	profiler.end();
        } 
    }
    
    /**
     * Removes the tree.
     */
    public void clear()
    {
    	this.activeTimedEvent = this.setTimer.begin();
        this.lock.lock();
        try 
        {
            // Batching suppresses the notifications the state raises during clear().
            // finishChanges(false) then drops them instead of dispatching them, and the handlers
            // below are fired by hand.
            this.startChanges();

            this.state.clear();

            ValueChangedEventArgs args = new ValueChangedEventArgs(null, null, XmlChangeType.Deletion);
            for ( Map.Entry<String, ChangedHandlerInfo> tuple : this.propertyChangedHandlers.entrySet()) 
            {
                MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> handlers = tuple.getValue().handlers;
                // The root handler receives "/" as its path. Every other property handler and all
                // child handlers share args with a null path.
                if(tuple.getKey().equals("/")){
                    fireStateChangedHandlers(handlers, new ValueChangedEventArgs("/", null, XmlChangeType.Deletion));
                }
                else{
                      this.fireStateChangedHandlers(handlers, args);
                }
            }

            for (Map.Entry<String, ChangedHandlerInfo> tuple : this.childChangedHandlers.entrySet()) 
            {
                this.fireStateChangedHandlers(tuple.getValue().handlers, args);
            }
        }
        finally
        {
            try
            {
                // Nested finally blocks ensure the batch count is restored and the lock released
                // even if a handler throws.
                this.finishChanges(false);
            }
            finally
            {
                this.lock.unlock();
            }
        }
    }

    /**
     * Merges the diff script into the state.
     * @param diffScript Diff instructions
     */
    public void merge(Element diffScript)
    {
        if (diffScript == null)
            throw new IllegalArgumentException("diffScript cannot be null");

        this.lock.lock();
        try 
        {
        	// Started after the lock is taken, so unlike the setters, merge timing excludes lock
        	// wait.
        	this.activeTimedEvent = this.mergeTimer.begin();
            this.startChanges();
            
            this.state.merge(diffScript);
        }
        finally
        {
            try
            {
                // True here, unlike clear(), so the changes queued during the merge are dispatched
                // as path-specific callbacks.
                this.finishChanges(true);
            }
            finally
            {
                this.lock.unlock();
            }
        }
    }

    /**
     * Computes a difference between the given state and the current state.
     * @param xml Tree to compare to
     * @return The diff script.
     */
    public Element difference(Element xml, long portVersion)
    {
        if (xml == null)
            throw new IllegalArgumentException("state cannot be null");

        this.lock.lock();
        Element result;
        // Ended before unlocking, so the diff timing excludes other threads' waits.
        TimedEventProfiler profiler = diffTimer.begin();
        try {   result = this.state.difference(xml, portVersion);  }
        finally{
        	profiler.end();
        	this.lock.unlock();
        }
        return result;
    }

    /**
     * Initializes the raw state that the state manager is managing.
     * @param xml The state
     */
    public void initialize(Element xml)
    { 
        if (xml == null)
            throw new IllegalArgumentException("state cannot be null");

        this.activeTimedEvent = this.setTimer.begin();
        this.lock.lock();
        try {
            this.state.initialize(xml);
        }
        finally{
        	this.lock.unlock();
        }
    }
    
    /**
     * Adds a handler for value change notifications at the given path.
     * @param path
     * @param handler
     */
    public void addValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");
        if (handler == null)
            throw new IllegalArgumentException("handler cannot be null");

        // Pre-parse the queries.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try {
            ChangedHandlerInfo handlers = this.propertyChangedHandlers.get(queryText);
            if (handlers == null) 
            {
                handlers = new ChangedHandlerInfo();
                // Parsed only when the path's entry is first created. A malformed query throws
                // here, before anything is stored.
                handlers.queryComponents = parseQueryComponents(queryText);
                this.propertyChangedHandlers.put(queryText, handlers);
            }

            handlers.handlers.add(handler);
        }
        finally{
        	this.lock.unlock();
        }  
    }

    /**
     * Removes a handler for value change notifications.
     * @param path
     * @param handler
     */
    public void removeValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");
        if (handler == null)
            throw new IllegalArgumentException("handler cannot be null");

        // Normalize the path.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try {
            ChangedHandlerInfo handlers = this.propertyChangedHandlers.get(queryText);
            if (handlers != null)
            {
                handlers.handlers.remove(handler);

                // The path entry is dropped once its last handler is gone, so no empty entries
                // remain to be matched by dispatch.
                if (handlers.handlers.size() == 0)
                    this.propertyChangedHandlers.remove(queryText);
            }
        }
        finally{
        	this.lock.unlock();
        }
    }

    /**
     * Removes all handlers for value change notifications at the given path.
     * @param path
     */
    public void removeAllValueChangedHandlers(String path)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");

        // Normalize the path.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try 
        {
            this.propertyChangedHandlers.remove(queryText);
        }
        finally
        {
            this.lock.unlock();
        }
    }

    /**
     * Adds a handler for child node change notifications.
     * @param path
     * @param handler
     */
    public void addChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");
        if (handler == null)
            throw new IllegalArgumentException("handler cannot be null");

        // Pre-parse the queries.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try 
        {
            ChangedHandlerInfo handlers = this.childChangedHandlers.get(queryText);
            if (handlers == null) 
            {
                handlers = new ChangedHandlerInfo();
                handlers.queryComponents = parseQueryComponents(queryText);
                this.childChangedHandlers.put(queryText, handlers);
            }

            handlers.handlers.add(handler);
        }
        finally
        {
           this.lock.unlock();
        }
    }

    /**
     * Removes a handler for child node change notifications.
     * @param path
     * @param handler
     */
    public void removeChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");
        if (handler == null)
            throw new IllegalArgumentException("handler cannot be null");

        // Normalize the path.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try {
            ChangedHandlerInfo handlers = this.childChangedHandlers.get(queryText);
            if (handlers != null) 
            {
                handlers.handlers.remove(handler);

                if (handlers.handlers.size() == 0)
                    this.childChangedHandlers.remove(queryText);
            }
        }
        finally{
        	this.lock.unlock();
        }
    }

    /**
     * Removes all child changed handlers for the given path.
     * @param path Path whose child handlers are to be removed.
     */
    public void removeAllChildChangedHandlers(String path)
    {
        if (path == null)
            throw new IllegalArgumentException("path cannot be null");

        // Normalize the path.
        String queryText = XmlUtility.normalizePath(path);

        this.lock.lock();
        try 
        { 
            this.childChangedHandlers.remove(queryText); 
        }
        finally
        {
            this.lock.unlock();
        }
    }
    
    public Profiler getChangeHandlersTimer(){
    	return this.changeHandlersTimer;
    }

    public Profiler getMergeTimer(){
    	return this.mergeTimer;
    }
    
    public Profiler getDiffTimer(){
    	return this.diffTimer;
    }
    
    public Profiler getGetTimer(){
    	return this.getTimer;
    }
    
    public Profiler getSetTimer(){
    	return this.setTimer;
    }
    
    /**
     * Takes no lock, so it must not run alongside other calls. Handlers, queued changes and state
     * are discarded without any notification.
     */
    public void dispose(){
    	this.changed.removeAll();
         
        this.propertyChangedHandlers.clear();
        this.childChangedHandlers.clear();
        this.changeList.clear();
        this.state.clear();
        
        // Clear down timers
        changeHandlersTimer.terminate();
        mergeTimer.terminate();
        diffTimer.terminate();
        getTimer.terminate();
        setTimer.terminate();
        if (this.activeTimedEvent != null){
        	this.activeTimedEvent.terminate();
        }
    }
}
