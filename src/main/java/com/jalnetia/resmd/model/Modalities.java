package com.jalnetia.resmd.model;

import android.content.Context;

import com.jalnetia.resmd.ModalityConfigurationHelper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * Modalities class to handle a users own modality view preferences.
 *
 */
@XStreamAlias("SupportedModalities")
public class Modalities {

	/**
	 * Repeated Modality elements map straight into this list; its order is the display order saved
	 * by save().
	 */
	@XStreamImplicit(itemFieldName="Modality")
	public List<ModalityConfig> list;
	
	public static final String MODALITY_CONFIGURATION_FILE = "saved_modality_configuration.xml";
	
	public Modalities(){
		list = new ArrayList<ModalityConfig>();
	}
	
	public Modalities(Modalities toCopy){
		copyModalityConfigList(toCopy);
	}
	
	/**
	 * Keeps the given list without copying, unlike the copy constructor.
	 */
	public Modalities(List<ModalityConfig> mModalities){
		this.list = mModalities;
	}
		
	/**
	 * Get the size of the modalities list
	 * @return size of list
	 */
	public int size() {
		return list.size();
	}

	/**
	 * Get a specific modality from the list
	 * @param position index postion of the modality
	 * @return modality	
	 */
	public ModalityConfig get(int position) {
		return list.get(position);
	}

	/**
	 * Get the modality list.
	 * @return list 	modality list
	 */
	public List<ModalityConfig> getList() {
		return list;
	}

	/**
	 * Move the order of the modalities.
	 * @param from  - index of the element being moved.
	 * @param to	- index of the new location of the element.
	 */
	public void move(int from, int to)
	{
		// After the removal, indices above from shift down by one, so to refers to a position in
		// the shortened list.
		ModalityConfig m = list.remove(from);
		list.add(to, m);
	}
	
	/**
	 * Save the modality configuration (ordering, naming and enabled states)
	 */
	public void save(Context context)
	{
		ModalityConfigurationHelper.saveModalityConfiguration(context, this);
	}
	
	
	/**
	 * Load the modality configuration
	 * @param context - application context
	 */
	public static Modalities load(Context context)
	{
		return ModalityConfigurationHelper.loadModalityConfiguration(context);
	}

	/**
	 * Reset to the default modality configuration by deleting
	 * the saved configuration file and loading again.
	 * 
	 */
	public void reset(Context context) {
		// Deleting the saved file makes load fall back to the default configuration, which is then
		// copied into this list.
		context.deleteFile(MODALITY_CONFIGURATION_FILE);
		Modalities temp = load(context);
		copyModalityConfigList(temp);
	}
	
	/**
	 * Perform a deep copy of the modality configuration list
	 */
	private void copyModalityConfigList(Modalities toCopy)
	{
		// Builds new ModalityConfig objects so edits to this copy do not affect the source.
		list = new ArrayList<ModalityConfig>();

		for(int i = 0; i < toCopy.list.size(); i++){
			ModalityConfig tempModality = toCopy.list.get(i);
			list.add(new ModalityConfig(tempModality.getName(),tempModality.isEnabled()));
		}		
	}
}
