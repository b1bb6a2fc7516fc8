/*
 * Builds the LoadData command map, with its GUIDs as strings and an Identifier joining the study
 * UID, repository and study identifier as
 * StudyInstanceUID=…&DicomRepository=…&IdentifierForStudy=…. Position 0, LoadPresentationState 1
 * and ViewType 2D are fixed values.
 */
package com.jalnetia.resmd.dataloader;

import java.util.HashMap;
import java.util.UUID;

public class LoadCommandParameters {
	
	private HashMap<String, Object> loadCommandParams;
	
	public LoadCommandParameters(UUID cellGuid, UUID viewGuid, UUID taskGuid, String identifierForStudy, String studyInstanceUid, String repositoryName, String uriString){
		
		String requestIdentifier = "StudyInstanceUID=" + studyInstanceUid + "&DicomRepository=" + repositoryName + "&IdentifierForStudy=" + identifierForStudy;
		
		loadCommandParams = new HashMap<String, Object>();
		loadCommandParams.put("TaskGuid", taskGuid.toString());
		loadCommandParams.put("CellGuid", cellGuid.toString());
		loadCommandParams.put("ViewGuid", viewGuid.toString());
		loadCommandParams.put("Identifier", requestIdentifier);
		loadCommandParams.put("Position", "0");
		loadCommandParams.put("Uri", uriString);
		loadCommandParams.put("LoadPresentationState", "1");
		loadCommandParams.put("ViewType", "2D");
	}

	/**
	 * Returns the map held in the field, so DataLoader can add SessionCookie to it before sending.
	 */
	public HashMap<String, Object> getLoadCommandParams() {
		return loadCommandParams;
	}

}
