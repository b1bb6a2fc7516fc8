/*
 * Describes one instance within a series. It extends Series with four string identifiers (SOP
 * class UID, SOP instance UID, URI and instance number), which XStream maps to the element names
 * in the aliases. It can cross an Android Parcel: the Series state comes first, and the four
 * strings follow in a fixed order that the reading constructor must match.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Data model class representing an instance.
 * <ul>
 * <li>SOPClassUID - the DICOM sop class UID of the instance.</li>
 * <li>SOPInstanceUID - the DICOM instance UID.</li>
 * <li>InstanceURI - the URI of the instance.</li>
 * <li>InstanceNumber - this sequence number is called the instance number in DICOM.</li>
 * </ul>
 * @see Series
 *
 */
@XStreamAlias("Instance")
public class Instance extends Series{

	@XStreamAlias("SopClassUID")
	private String sopClassUID;
	@XStreamAlias("SopInstanceUID")
	private String sopInstanceUID;
	@XStreamAlias("InstanceURI")
	private String instanceURI;
	@XStreamAlias("InstanceNumber")
	private String instanceNumber;

	/**
	 * Default constructor
	 */
	public Instance()
	{
	}

	public void setSopClassUID(String sopClassUID) {
		this.sopClassUID = sopClassUID;
	}

	public String getSopClassUID() {
		return sopClassUID;
	}

	public void setSopInstanceUID(String sopInstanceUID) {
		this.sopInstanceUID = sopInstanceUID;
	}

	public String getSopInstanceUID() {
		return sopInstanceUID;
	}

	public void setInstanceURI(String instanceURI) {
		this.instanceURI = instanceURI;
	}

	public String getInstanceURI() {
		return instanceURI;
	}

	public void setInstanceNumber(String instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public String getInstanceNumber() {
		return instanceNumber;
	}

	   /**
	    * Reads in exactly the order writeToParcel writes: the Series part via super(source), then
	    * sopClassUID, sopInstanceUID, instanceURI and instanceNumber. Reordering either side puts
	    * values into the wrong fields.
	    */
	   public Instance(Parcel source){
	        super(source);
	        sopClassUID = source.readString(); 
	        sopInstanceUID = source.readString(); 
	        instanceURI = source.readString();
	        instanceNumber = source.readString();
	     }

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	// Calling super first puts the Series fields at the front of the parcel, which is what
	    	// the Parcel constructor reads before the four strings.
	    	super.writeToParcel(dest, flags);
	    	 dest.writeString(sopClassUID);
	    	 dest.writeString(sopInstanceUID);
	    	 dest.writeString(instanceURI);
	    	 dest.writeString(instanceNumber);
	    }
	    /**
	     * Declared here so that unpacking a Parcel yields an Instance and not its parent type;
	     * newArray only allocates an array of nulls.
	     */
	    public static final Parcelable.Creator<Instance> CREATOR =
	            new Parcelable.Creator<Instance>(){
	                @Override
	                public Instance createFromParcel(Parcel source) {
	                    return new Instance(source);
	                }
	                @Override
	                public Instance[] newArray(int size) {
	                    return new Instance[size];
	                }
	            };
}
