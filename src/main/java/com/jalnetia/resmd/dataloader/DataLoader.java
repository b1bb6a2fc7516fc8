/*
 * Turns study, series and non-DICOM selections into LoadData, SelectData and SelectClientData
 * commands sent through the framework. For a study, queueLoadData registers a completion handler
 * with the task manager and sends LoadData. When the load completes, the handler polls the
 * framework's XML state for the loaded series, records its first volume and its volume count in
 * shared fields, and calls queueSelectData. That method either hands the volume to the
 * subset-selector callback or registers a volume-selected handler and sends SelectData. UI
 * reactions go through optional callbacks, and each is used only when it is not null.
 */
package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.model.NonDicomData;
import com.jalnetia.resmd.model.ResmdSeries;
import com.jalnetia.resmd.model.ResmdStudy;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.task.ResmdTaskManager;
import com.jalnetia.resmd.task.StudyLoadedTaskCompleteHandler;
import com.jalnetia.resmd.task.VolumeSelectedTaskCompleteHandler;
import com.jalnetia.resmd.util.StudyContentUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.jdom.Element;

import calrinor.util.StringUtil;
import calrinor.xml.XmlStateLock;

public class DataLoader {
	private static final String TAG = "DataLoader";
	private ResMDFramework framework;
	private ResmdTaskManager resmdTaskManager;
	private ResmdCallBack<Map<String, Object>> noVolumesCallback;
	private ResmdCallBack<Map<String, Object>> volumeSelectedCallback;
	private ResmdCallBack<Object> showDialogCallback;
	private ResmdCallBack<Map<String, Object>> showDialogWithMessageCallback;
	private ResmdCallBack<Map<String, Object>> subsetSelectorCallback;
	/**
	 * Set by accessAppStateForVolumeName to the first volume of the matched series; the study-load
	 * handler passes it on to queueSelectData.
	 */
	private ResmdVolume volumeToLoad;
	/**
	 * Sent as ClientIdentifier with each SelectClientData command and stays empty until
	 * setClientIdentifier is called.
	 */
	private String clientIdentifier = "";
	/**
	 * Volume count of the last matched series; the volume-selected handlers fire
	 * volumeSelectedCallback only when it is above 1.
	 */
	private int numberOfVolumes = 0;
	/**
	 * When true and a subset-selector callback exists, queueSelectData(ResmdVolume) defers to that
	 * callback. The direct-send branch resets it to true, so setting it false skips the selector
	 * for one call only.
	 */
	public boolean showSubsetSelector = true;
	/**
	 * Set when a study load finds a volume and cleared by the next volume-selected handler of the
	 * ResmdVolume overload, so volumeSelectedCallback fires only for the selection that follows a
	 * fresh load.
	 */
	private boolean first_time_loaded = false;

	/**
	 * Leaves every callback null. Each use is null-checked, so with this constructor no dialogs
	 * appear and queueSelectData(ResmdVolume) always sends SelectData directly.
	 */
	public DataLoader(ResMDFramework framework,
			ResmdTaskManager resmdTaskmanager) {
		
		this.framework = framework;
		this.resmdTaskManager = resmdTaskmanager;
		noVolumesCallback = null;
		volumeSelectedCallback = null;
		showDialogCallback = null;
	}

	public DataLoader(ResMDFramework framework,
			ResmdTaskManager resmdTaskmanager,
			ResmdCallBack<Map<String, Object>> showDialogWithMessageCallback,
			ResmdCallBack<Map<String, Object>> noVolumesCallback,
			ResmdCallBack<Map<String, Object>> volumeSelectedCallback,
			ResmdCallBack<Map<String, Object>> subsetSelectorCallback,
			ResmdCallBack<Object> showDialogCallback) {
		this.framework = framework;
		this.resmdTaskManager = resmdTaskmanager;
		this.showDialogWithMessageCallback = showDialogWithMessageCallback;
		this.noVolumesCallback = noVolumesCallback;
		this.volumeSelectedCallback = volumeSelectedCallback;
		this.subsetSelectorCallback = subsetSelectorCallback;
		this.showDialogCallback = showDialogCallback;
	}

	/**
	 * Pulls the study UID, series UID and repository from the series and delegates to the
	 * UID-based overload.
	 */
	public void queueLoadData(String identifierForStudy, Series series, final UUID viewGuid, final UUID cellGuid) {
		final String studyUID = series.getStudyInstanceUID();
		final String seriesUID = series.getSeriesInstanceUID();
		final String repository = series.getRepositoryName();
		queueLoadData(identifierForStudy, studyUID, seriesUID, repository, viewGuid, cellGuid);
	}

	/**
	 * Builds a SelectClientData command for the given cell; here CellGuid goes in as a UUID
	 * object, whereas LoadData carries its GUIDs as strings.
	 */
	public void queueSelectClientData(NonDicomData nonDicomData, UUID viewGuid, UUID cellGuid) {
		if (!StudyContentUtil.isSupportedNonDicomDataType(nonDicomData.getMimeType())) {
			// Unsupported MIME types show the unsupported-data dialog and send no command.
			if (showDialogCallback != null)
				showDialogCallback.execute(ResMDConstants.DIALOG_ID_UNSUPPORTED_DATA);
			return;
		}
		HashMap<String, Object> loadCommandParams = new HashMap<String, Object>();
		loadCommandParams.put("ViewType", "ClientView");

		loadCommandParams.put("CellGuid", cellGuid); 
		loadCommandParams.put("MimeType", nonDicomData.getMimeType());
		loadCommandParams.put("SourceUid", nonDicomData.getUid());
		loadCommandParams.put("Url", nonDicomData.getUrl());
		loadCommandParams.put("ClientIdentifier", clientIdentifier);

		framework.sendCommand("SelectClientData", loadCommandParams);
	}

	/**
	 * Registers a study-load task whose handlers react to full and partial completion. It then
	 * sends LoadData, tagged with the task GUID returned by registerTask and, when one is found,
	 * the session cookie.
	 */
	public void queueLoadData(String identifierKeyForStudy, final String studyUID,
			String seriesUID, final String repository, final UUID viewGuid, final UUID cellGuid) {
		String uriString = framework.getUriString(studyUID, seriesUID, repository);
		
		// Study Load Task Complete Handler:
		StudyLoadedTaskCompleteHandler studyLoadTaskCompleteHandler = new StudyLoadedTaskCompleteHandler();
		studyLoadTaskCompleteHandler
				.setOnStudyLoadComplete(new ResmdCallBack<Map<String, Object>>() {

					@Override
					public void execute(Map<String, Object> param) {

						UUID viewGuid = (UUID) param.get("ViewGuid");
						UUID cellGuid = (UUID) param.get("CellGuid");

						if (!StringUtil.isNullOrEmpty(viewGuid.toString())) {

							// Blocks while polling the state tree for up to about a second (200
							// tries, 5 ms apart) until the series shows a volume; as a side
							// effect, volumeToLoad and numberOfVolumes are set.
							String volumeName = getVolumeNameFromAppState(param
									.get("SeriesInstanceUID").toString());

							// A non-empty name means the series has at least one volume, and
							// volumeToLoad, set by the same lookup, is what gets selected. An
							// empty name after the timeout reports no volumes instead.
							if (volumeName.length() > 0) {
								first_time_loaded = true;
								queueSelectData(volumeToLoad, cellGuid, viewGuid,
										studyUID, repository);
							} else if (noVolumesCallback != null) {
								noVolumesCallback.execute(null);
							}
						}
					}
				});
		
		// Study Partial Load Task Complete Handler
		studyLoadTaskCompleteHandler
			.setOnStudyPartialLoadComplete(new ResmdCallBack<Map<String, Object>>() {

				@Override
				public void execute(Map<String, Object> param) {
					UUID viewGuid = (UUID) param.get("ViewGuid");
					UUID uuid = (UUID)param.get("CellGuid");

					// A partial load forwards its whole parameter map to the message-dialog
					// callback.
					if (!StringUtil.isNullOrEmpty(viewGuid.toString())
							&& showDialogWithMessageCallback != null) {
						showDialogWithMessageCallback.execute(param);
					}
				}
			});

		// Register Load Task
		LoadCallbackParameters loadCallBackParamsObj = new LoadCallbackParameters(cellGuid,
				viewGuid, studyUID, seriesUID, repository);
		// The callback parameter map is registered together with the handler, and the returned
		// GUID goes into LoadData as TaskGuid.
		UUID taskGuid = resmdTaskManager.registerTask(
				studyLoadTaskCompleteHandler,
				loadCallBackParamsObj.getLoadCallbackParameters());

		// Setup LoadData Command
		LoadCommandParameters loadCmdParamsObj = new LoadCommandParameters(cellGuid,
				viewGuid, taskGuid, identifierKeyForStudy, studyUID, repository,
				uriString);

		HashMap<String, Object> loadCommandParams = loadCmdParamsObj.getLoadCommandParams();
		// Must run after the command map is built, since it adds a SessionCookie entry to that
		// same map.
		addSessionCookieParameter(loadCommandParams);

		// Send LoadData Command
		framework.sendCommand("LoadData", loadCommandParams);
	}

	/**
	 * Selects a volume by name. Its completion handler fires volumeSelectedCallback whenever the
	 * series had more than one volume, without the first-load check or subset selector used by the
	 * ResmdVolume overload.
	 */
	public void queueSelectData(String volumeName, UUID cellGuid, UUID viewGuid, String studyUID, String repositoryName) {
		
		Map<String, Object> volumeSelectCallbackParameters = new HashMap<String, Object>();
		// Volume Selected Task Complete Handler:
		VolumeSelectedTaskCompleteHandler volumeSelectedTaskCompleteHandler = new VolumeSelectedTaskCompleteHandler();
		volumeSelectedTaskCompleteHandler
				.setOnVolumeCompleteCallback(new ResmdCallBack<Object>() {

					@Override
					public void execute(Object param) {
						if (volumeSelectedCallback != null
								&& numberOfVolumes > 1) {
							volumeSelectedCallback.execute(null);
						}
					}
				});

		UUID taskGuid = resmdTaskManager.registerTask(
				volumeSelectedTaskCompleteHandler,
				volumeSelectCallbackParameters);
		
		SelectCommandParameters selectCmdParamsObject = new SelectCommandParameters(
				cellGuid, viewGuid, taskGuid, volumeName, studyUID,
				repositoryName);
		// This overload sends the parameters as an XML element rather than a map.
		Element params = selectCmdParamsObject.getSelectCommandParams();

		framework.sendCommand("SelectData", params);
	}

	/**
	 * Either hands the selection to subsetSelectorCallback, using the keys volume, cellGuid,
	 * viewGuid, studyUID and repository, or sends SelectData itself.
	 */
	public void queueSelectData(ResmdVolume resmdVolume, UUID cellGuid,
			UUID viewGuid, String studyUID, String repositoryName) {

		if (showSubsetSelector == true && subsetSelectorCallback != null) {

			Map<String, Object> subsetParamsMap = new HashMap<String, Object>();
			subsetParamsMap.put("volume", resmdVolume);
			subsetParamsMap.put("cellGuid", cellGuid);
			subsetParamsMap.put("viewGuid", viewGuid);
			subsetParamsMap.put("studyUID", studyUID);
			subsetParamsMap.put("repository", repositoryName);

			subsetSelectorCallback.execute(subsetParamsMap);
		} else {

			// Restores the default so the next selection shows the subset selector again.
			showSubsetSelector = true;
			Map<String, Object> volumeSelectCallbackParameters = new HashMap<String, Object>();

			// Volume Selected Task Complete Handler:
			VolumeSelectedTaskCompleteHandler volumeSelectedTaskCompleteHandler = new VolumeSelectedTaskCompleteHandler();
			volumeSelectedTaskCompleteHandler
					.setOnVolumeCompleteCallback(new ResmdCallBack<Object>() {

						@Override
						public void execute(Object param) {

							if (first_time_loaded == true
									&& volumeSelectedCallback != null
									&& numberOfVolumes > 1) {
								volumeSelectedCallback.execute(null);
							}

							// Cleared after every completion, so later selections in the same
							// study do not fire volumeSelectedCallback.
							first_time_loaded = false;
						}
					});

			UUID taskGuid = resmdTaskManager.registerTask(
					volumeSelectedTaskCompleteHandler,
					volumeSelectCallbackParameters);

			SelectCommandParameters selectCmdParamsObject = new SelectCommandParameters(
					cellGuid, viewGuid, taskGuid, resmdVolume, studyUID,
					repositoryName);

			framework.sendCommand("SelectData",
					selectCmdParamsObject.getSelectCommandParams());
		}
	}

	/**
	 * Scans the framework's cookie store for a JSESSIONID cookie whose domain is a substring of
	 * the session host. With several matches the last one wins, and with none the map is left
	 * unchanged. For example, host a.b.c and cookie domain b.c match, which adds
	 * SessionCookie=JSESSIONID=<value>.
	 */
	public void addSessionCookieParameter(HashMap<String, Object> params) {
		Cookie foundCookie = null;

		// grab the cookies from the framework
		CookieStore cookies = framework.getCookieStore();
		// grab the server URI from the framework
		URI sessionURI = framework.getSessionURI();

		if (cookies != null) {
			// try to find "JSESSIONID" in the domain where we know the server to be.
			for (Cookie cookie : cookies.getCookies()) {
				if (cookie.getName().equals("JSESSIONID") && sessionURI.getHost().contains(cookie.getDomain()))
					foundCookie = cookie;
			}
		}
		if (foundCookie != null) {
			// assuming we've found the cookie, format it as a string with name/value in key/value format
			// and put it into the commands parameters
			params.put("SessionCookie", ("JSESSIONID="+foundCookie.getValue()));
		}
	}

	/**
	 * Gives up after 200 empty polls and returns an empty string.
	 */
	public String getVolumeNameFromAppState(String seriesInstanceUID) {
		String volumeName = "";
		long waitTimeCounter = 0;

		volumeName = accessAppStateForVolumeName(seriesInstanceUID, volumeName);

		while (volumeName.equals("") && waitTimeCounter < 200) {
			try {
				Thread.sleep(5);
				waitTimeCounter++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			volumeName = accessAppStateForVolumeName(seriesInstanceUID, volumeName);
		}
		return volumeName;
	}

	private String accessAppStateForVolumeName(String seriesInstanceUID,
			String volumeName) {
		
		// The lock is held only while fetching the PatientList subtree and is released in finally
		// even if that throws; the walk below reads the returned element without the lock.
		XmlStateLock lock = framework.getState()
				.acquireLock();

		Element patientListTree;
		try {
			patientListTree = lock.getTree(
					"/StudyManager/PatientList", false);
		} finally {
			lock.release();
		}

		// Walks Patient, StudyList, Study and series in order, and stops at the first series whose
		// UID matches ignoring case and has at least one volume.
		if (patientListTree != null
				&& patientListTree.getChildren("Patient").size() >= 1) {
			for (Object patientObj : patientListTree.getChildren("Patient")) {

				Element studyList = ((Element) patientObj)
						.getChild("StudyList");

				if (studyList.getChildren("Study").size() >= 1) {
					for (Object studyObj : studyList.getChildren("Study")) {
						Element selectedStudyEle = (Element) studyObj;

						ResmdStudy selectedStudy = new ResmdStudy(
								selectedStudyEle);
						
						ArrayList<ResmdSeries> seriesArrayList = selectedStudy.getResmdSeriesArrayList();

						for (int i = 0; i < seriesArrayList.size(); i++) {

							ResmdSeries resmdSeries = seriesArrayList.get(i);

							if (resmdSeries.getSeriesInstanceUid()
									.equalsIgnoreCase(seriesInstanceUID)) {
								ArrayList<ResmdVolume> volumeArrayList = resmdSeries
										.getResmdVolumeArrayList();

								// For a series with volumes A, B and C, this returns A, stores A
								// in volumeToLoad and sets numberOfVolumes to 3.
								if (volumeArrayList != null && volumeArrayList.size() > 0) {
									volumeName = volumeArrayList.get(0).getName();
									volumeToLoad = volumeArrayList.get(0);
									numberOfVolumes = volumeArrayList.size();
									return volumeName;
								}
							}
						}
					}
				}
			}
		}
		// With no match, returns the volumeName passed in unchanged, which
		// getVolumeNameFromAppState passes as the empty string while polling.
		return volumeName;
	}
	
	public void setClientIdentifier(String clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

}
