package calrinor.util;

/**
 * This class represents a single binary object.
 */
public class BinaryObject
{
    
    //
    // Public Constructors
    //
    
    /**
     * Creates a BinaryObject instance.
     * 
     * @param mimeType An InternetMedia type.
     * @param object The actual binary object.
     */
    public BinaryObject(String mimeType, byte[] object)
    {
        // The array is stored by reference, so later changes by the caller show through getObject.
        this.mimeType = mimeType;
        this.object = object;
    }
    
    
    //
    // Public Properties
    //
    
    /**
     * Gets the object type.
     * @return The object type
     */
    public final String getMimeType()
    {
        return this.mimeType;
    }
    private String mimeType;
    
    /**
     * Gets the actual object.
     * @return The object.
     */
    public final byte[] getObject()
    {
        // Returns the stored array itself, so callers can change the object's contents.
        return this.object;
    }
    private byte[] object;
}
