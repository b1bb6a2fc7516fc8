/*
 * Builds the parameter map registered with a study-load task. It carries the cell and view GUIDs,
 * the study and series UIDs and a request identifier, such as
 * StudyInstanceUID=1.2&DicomRepository=R for study 1.2 in repository R. SelectedVolume and
 * maxSlice start empty.
 */
package com.jalnetia.resmd.dataloader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoadCallbackParameters {
	
	private Map<String, Object> loadCallbackParameters ;
			
	public LoadCallbackParameters(UUID cellGuid, UUID viewGuid, String studyInstanceUid,String seriesInstanceUid, String repositoryName){
		
		String requestIdentifier = "StudyInstanceUID=" + studyInstanceUid + "&DicomRepository=" + repositoryName;
		loadCallbackParameters = new HashMap<String, Object>();
		loadCallbackParameters.put("CellGuid", cellGuid);
		loadCallbackParameters.put("ViewGuid", viewGuid);
		loadCallbackParameters.put("StudyInstanceUID", studyInstanceUid);
		loadCallbackParameters.put("SeriesInstanceUID", seriesInstanceUid);
		loadCallbackParameters.put("SelectedVolume", "");
        loadCallbackParameters.put("RequestIdentifier",requestIdentifier);
		loadCallbackParameters.put("maxSlice","");
		
	}

	public Map<String, Object> getLoadCallbackParameters() {
		return loadCallbackParameters;
	}

}
