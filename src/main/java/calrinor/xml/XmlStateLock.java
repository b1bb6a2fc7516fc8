package calrinor.xml;

import org.jdom.Element;

/** 
 Provides a lock on the XML state of an {@link XmlStateManager} which prevents other threads from accessing it
 until {@link #release()} is called.
 */
public class XmlStateLock
{
    /**
     * Initializes a new instance of the XmlStateLock class. 
     * @param stateManager XmlStateManager
     * @param state XmlState
     */
    XmlStateLock(XmlStateManager stateManager, XmlState state) 
    {
        // The manager's lock is already held when this runs, so a null argument leaves it held
        // with no lock object able to release it.
        initialize(stateManager, state);
    }
 
    ////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////
    
    private XmlState state;
    /**
     * Once false, stays false: release() clears the fields and never sets this back to true.
     */
    private boolean isLocked;
    private XmlStateManager stateManager;

    ////////////////////////////////////////////////////////////////////
    // Private Implementation
    ////////////////////////////////////////////////////////////////////

    private void verifyLocked()
    {
        // Called by every accessor, so using the lock after release() fails here rather than on
        // the nulled state field.
        if (!this.isLocked)
        {
            throw new IllegalStateException("The state lock is not acquired.");
        }
    }

    
    private void initialize(XmlStateManager stateManager, XmlState state)
    {
        if (stateManager == null)
            throw new IllegalArgumentException("stateManager cannot be null");
        
        if (state == null)
            throw new IllegalArgumentException("state cannot be null");
        
        this.stateManager = stateManager;
        this.state = state;
 
        // Set only after both arguments pass the null checks, so a constructed lock always has a
        // manager and a state.
        this.isLocked = true;
    }

    
    ////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////
    
    
    /**
     * Converts the state being managed to an XML string.
     * @return The XML string representing the state, or an empty string if the lock was released.
     */
    public String toString()
    {
        // Returns "" rather than throwing after release, so logging or debugging a released lock
        // stays harmless.
        return this.isLocked ? this.state.toString() : "";
    }

    /**
     Gets the current version of the XML state.

     @return Version of the Xml state.
     @throws IllegalStateException The state lock is not acquired.
     */
    public long getVersion()
    {
        this.verifyLocked();
        return this.state.getVersion();
    }
 
    /**
     Gets the text for the specified path.

     @param path Path at which to get text.
     @return Text at the specified point in the tree.
     @throws IllegalStateException The state lock is not acquired.
     */
    public String getValue(String path)
    {
        this.verifyLocked();
        return this.state.getValue(path);
    }
 
    /** 
     Sets the text for the specified path.

     *    @param path Path at which to set text.
     *    @param value Value to set.
     @throws IllegalStateException The state lock is not acquired.
     */
    public void setValue(String path, Object value)
    {
        this.verifyLocked();
        this.state.setValue(path, value);
    }
 
    /** 
     Gets the text for the specified path and type converts to the specified type.

     @param type The type to which the text is converted.
     @param  path Path at which to get text.
     *    @return Text at the specified point in the tree, converted to the specified type.
     @throws IllegalStateException The state lock is not acquired.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs(Class<T> type, String path)
    {
        this.verifyLocked();
        return this.state.getValueAs(type, path);
    }
 
    /** 
     Gets the text for the specified path and type converts to the specified type.

     *      @param type The type to which the text is converted.
     * @param path Path at which to get text.
     *      @param defaultValue Default value to return, in the event the requested 
     *      data is not found. 
     *    @return Text at the specified point in the tree, converted to the specified type, or defaultValue, if 
     *    the requested data is not found.
     @throws IllegalStateException The state lock is not acquired.
     */
    public <T> T getValueAs(Class<T> type, String path, T defaultValue)
    {
        this.verifyLocked();
        return this.state.getValueAs(type, path, defaultValue);
    }

    /** 
     Gets the root of the tree under the specified path.

     *    @param path Path at which to get the element.
     *     @return The requested element.
     @throws IllegalStateException The state lock is not acquired.
     */
    public Element getTree(String path)
    {
        this.verifyLocked();
        return this.state.getTree(path);
    }

    /** 
     Gets the tree under the specified path.

     *    @param path Path at which to get the element.
     *    @param includeMetaData Whether meta-data is included.
     *    @return The requested element.
     @throws IllegalStateException The state lock is not acquired.
     */
    public Element getTree(String path, boolean includeMetaData)
    {
        this.verifyLocked();
        return this.state.getTree(path, includeMetaData);
    }

    /**
     * Release the lock.
     */
    public void release()
    {
        // Guards against a second release(): the manager's lock is reentrant, so an extra unlock
        // would drop a hold this object never owned, or throw if the thread holds none.
        if (this.isLocked)
        {
            try
            {
                // Releases exactly one hold of the manager's ReentrantLock. This must run on the
                // thread that acquired the lock, or the unlock throws
                // IllegalMonitorStateException.
                this.stateManager.releaseLock();
            }
            finally
            {
                // Runs even if the unlock throws, so the object always ends up released and
                // further calls fail in verifyLocked().
                this.stateManager = null;
                this.state = null;
                this.isLocked = false;
            }
        }
    }

    /** 
     Sets a tree for the specified path.

     *    @param path Path at which to set the element.
     *    @param element The element to set.
     @throws IllegalStateException The state lock is not acquired.
     */
    public void setTree(String path, Element element)
    {
        this.verifyLocked();
        this.state.setTree(path, element);
    }
}
