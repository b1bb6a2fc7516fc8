/*
 * Holds a modality's name and an enabled flag; XStream writes them as XML attributes named Name
 * and DefaultVisibility. setEnabled and isEnabled read and write that DefaultVisibility flag. It
 * can cross an Android Parcel as the name followed by the flag.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The modality class is intended to contain a modalities name, and enabled state.
 * <ul>
 * <li>Name - the modality's name.</li>
 * <li>Enabled - flag indicating if it enabled or not.</li>
 * </ul>
 * @see Modalities
 *
 */
public class ModalityConfig implements Parcelable {
	
	
	@XStreamAsAttribute
	private String Name;
	
	@XStreamAsAttribute
	private	boolean DefaultVisibility;
	
	public ModalityConfig(){}
	
	public ModalityConfig(String name, boolean defaultVisibility){
		this.Name = name;
		this.DefaultVisibility = defaultVisibility;
	}
	
	public void setName(String name)
	{
		this.Name = name;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.DefaultVisibility = enabled;
	}
	
	public boolean isEnabled()
	{
		return DefaultVisibility;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		// The flag travels as a one-element boolean array; createFromParcel reads it into an array
		// of the same length, because readBooleanArray rejects a length mismatch.
		dest.writeBooleanArray(new boolean[] {DefaultVisibility});
	}
	
	public static final Parcelable.Creator<ModalityConfig> CREATOR = new Creator<ModalityConfig>() {
		
		@Override
		public ModalityConfig[] newArray(int size) {
			return new ModalityConfig[size];
		}
		
		@Override
		public ModalityConfig createFromParcel(Parcel source) {
			String Name = source.readString();
			boolean[] vals = new boolean[1];
			source.readBooleanArray(vals);
			boolean defaultVisibility = vals[0];
			return new ModalityConfig(Name, defaultVisibility);
		}
	};
}
