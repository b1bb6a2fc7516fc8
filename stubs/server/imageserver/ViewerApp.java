/*
 * Stand-in for the image server: the viewer application behind a session (AppSessions), doing
 * plainly what the app asks of it through commands and its state. It loads studies of the data set
 * into /StudyManager/PatientList (each image series with its image stacks as volumes, as the data set
 * splits it; each key-object series with the images it references; the study's images as the series
 * <study UID>.studystack, the app's "All Images"), finishes each task under /TaskData,
 * shows a volume in a view (/ViewList/GUID-...), lays views out (/Layout), and renders each view as
 * a grey ramp for its current slice, brightened and contrasted by window/level, shifted by pan,
 * scaled by zoom, with the slice number drawn (a MIP slab shows the brightest slice of the slab; GSPS
 * adds a drawn rectangle). A cine is the view's slices as frames (/ImageLists).
 */
package imageserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

final class ViewerApp {
	/** The views of a session: name (the client's view name) and type. */
	private static final String[][] VIEWS = { { "/Single2DView/SlicePane", "2d" }, { "/Single2DView/SlicePane2", "2d" },
			{ "/Single2DView/SlicePane3", "2d" }, { "/Single2DView/SlicePane4", "2d" }, { "/Single3DView/ThreeDPane", "3d" },
			{ "/MipMprView/ThickSlabPane", "MipMprThickSlab" }, { "/MipMprView/AcquisitionPane", "MipMpr" },
			{ "/MipMprView/Ortho1Pane", "MipMpr" }, { "/MipMprView/Ortho2Pane", "MipMpr" } };
	/** Each layout's cells: view index, x0, x1, y0, y1. */
	private static final Map<String, double[][]> LAYOUTS = Map.of(
			"1x1", new double[][] { { 0, 0, 1, 0, 1 } },
			"Full Screen", new double[][] { { 0, 0, 1, 0, 1 } },
			"1x2", new double[][] { { 0, 0, .5, 0, 1 }, { 1, .5, 1, 0, 1 } },
			"2x1", new double[][] { { 0, 0, 1, 0, .5 }, { 1, 0, 1, .5, 1 } },
			"2x2", new double[][] { { 0, 0, .5, 0, .5 }, { 1, .5, 1, 0, .5 }, { 2, 0, .5, .5, 1 }, { 3, .5, 1, .5, 1 } },
			"3d 1x1", new double[][] { { 4, 0, 1, 0, 1 } },
			"MipMpr Thick Slab 1x1", new double[][] { { 5, 0, 1, 0, 1 } },
			"MipMpr", new double[][] { { 6, 0, .5, 0, .5 }, { 7, .5, 1, 0, .5 }, { 8, 0, .5, .5, 1 }, { 5, .5, 1, .5, 1 } });
	/** Window/level presets: name, width, center (the pixel values run from -1024 to 3071). */
	private static final String[][] PRESETS = { { "Full range", "4096", "1024" }, { "Soft tissue", "400", "40" },
			{ "Lung", "1500", "-600" }, { "Bone", "2000", "400" } };
	private static final int SOURCE = 256;
	private static final String[] GLYPHS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111", "001001010100100" };

	/** Names of the views whose frame changed since the session last sent frames. */
	final Set<String> dirty = ConcurrentHashMap.newKeySet();
	private final AppSessions.Session session;
	private final AppState state;
	private final String[] viewGuids = new String[VIEWS.length];
	private final String[] cellGuids = new String[4];
	/** The Identifier each loaded study was asked for with, handed back as its RequestIdentifier. */
	private final Map<DataSet.Study, String> requestIdentifiers = new HashMap<>();
	private final List<String> tasks = new ArrayList<>();
	private final Map<String, double[]> mouse = new HashMap<>();
	private final Map<String, int[]> cines = new HashMap<>();
	private final Set<String> interactive = ConcurrentHashMap.newKeySet();
	private int current;
	private int layoutChanges;
	private String metadataLevel = "Off";

	ViewerApp(AppSessions.Session session) {
		this.session = session;
		this.state = session.state;
		state.set("/AppStatus", "Ready");
		state.set("/ApplicationTitle", session.name);
		state.set("/SubsetSelector/Max", 32);
		state.set("/MinJpegQuality", 10);
		state.set("/CalriNor/InteractiveQuality", 50);
		state.set("/CalriNor/FullQuality", 90);
		state.set("/MetadataFontSize", 12);
		state.insert("/Metadata", ordered("Item", ""));
		StringBuilder presets = new StringBuilder();
		for (String[] preset : PRESETS) {
			presets.append(new Xml("Preset").el("Name", preset[0]));
		}
		for (String kind : new String[] { "/Presets2D", "/Presets3D" }) {
			state.insert(kind + "/Presets", ordered("Preset", presets.toString()));
			state.set(kind + "/SelectedIndex", 0);
		}
		for (String view : new String[] { "/Single2DView", "/Single3DView", "/MipMprView" }) {
			state.set(view + "/Available", 1);
			state.set(view + "/InteractionMode", "Navigate");
		}
		state.set("/Single2DView/ShowGspsData", 0);
		state.set("/MipMprView/Slab/Enabled", 0);
		state.set("/MipMprView/Slab/Thickness", 0);
		state.insert("/StudyManager/PatientList", ordered("Patient", ""));
		state.insert("/TaskList", ordered("Task", ""));
		state.set("/Collaboration/Started", false);
		state.set("/Collaboration/DataAccessToken", session.owner == null ? "" : serverState().newDataAccessToken(session.owner));
		for (int i = 0; i < VIEWS.length; i++) {
			viewGuids[i] = UUID.randomUUID().toString();
			state.insert(base(i), new Xml("Value").el("ViewName", VIEWS[i][0]).el("Type", VIEWS[i][1]).el("Visible", 1)
					.el("SliceCount", 0).toString());
			reset(i);
		}
		for (int i = 0; i < cellGuids.length; i++) {
			cellGuids[i] = UUID.randomUUID().toString();
		}
		layout("1x1");
		state.takeDiffs();
	}

	void command(AppSessions.Connection from, String type, Map<String, String> p, Element command) {
		switch (type) {
		case "LoadData" -> load(p);
		case "SelectData" -> select(view(p.get("ViewGuid")), p);
		case "SelectClientData" -> {
			// the cell gets a client view of its own (named by its GUID), which the client makes
			// when the layout changes
			String guid = UUID.randomUUID().toString();
			int c = Math.max(state.indexOf("/Layout/ImageCellList", "CellGuid", p.get("CellGuid")), 0);
			state.insert("/ViewList/GUID-" + guid, new Xml("Value").el("ViewName", guid).el("Type", "ClientView")
					.el("Visible", 1).el("MimeType", p.get("MimeType")).el("Url", p.get("Url")).toString());
			state.set("/Layout/ImageCellList/#" + c + "/ViewGuid", guid);
			state.set("/Layout/Changed", ++layoutChanges);
		}
		case "SelectNextImageCollection" -> next(view(p.get("ViewGuid")), 1);
		case "SelectPreviousImageCollection" -> next(view(p.get("ViewGuid")), -1);
		case "ChangeLayout" -> changeLayout(p.get("RequestedLayoutName"), view(p.get("ViewGuid")));
		case "InputEvent" -> input(named(p.get("Path")), p);
		case "TranslateImage" -> {
			int i = named(p.get("Path"));
			// a delta is in screen pixels with y up; else the move from the initial to the final point
			if (p.containsKey("DeltaX")) {
				move(i, num(p, "DeltaX"), -num(p, "DeltaY"));
			} else {
				move(i, num(p, "FinalX") - num(p, "InitialX"), num(p, "FinalY") - num(p, "InitialY"));
			}
			quality(i, p);
		}
		case "ZoomImage" -> {
			int i = named(p.get("Path"));
			// Zoom is the pinch's change (0 when it ends): each unit one percent more or less
			state.set(base(i) + "/Zoom", Math.max(0.1, Math.min(20, num(base(i) + "/Zoom") * Math.exp(num(p, "Zoom") / 100))));
			quality(i, p);
		}
		case "ShowGspsData" -> {
			state.set("/Single2DView/ShowGspsData", Boolean.parseBoolean(p.get("Enable")) ? 1 : 0);
			dirtyAll();
		}
		case "SetMetadataLevel" -> {
			metadataLevel = p.get("MetadataLevel");
			metadata();
		}
		case "GenerateCine" -> cine(p.get("CinematicId"), (int) num(p, "MaxFrameCount"), (int) num(p, "EncodingQuality"));
		case "ImageListFrameRequest", "CinematicFrameRequest" -> frames(from, command);
		case "DestroyCine" -> {
			cines.remove(p.get("CinematicId"));
			state.remove("/ImageLists/ImageList-" + p.get("CinematicId"));
		}
		case "StartCollaboration" -> {
			if (!serverState().isLicensed("Collaboration")) {
				throw new IllegalStateException("Collaboration is not licensed");
			}
			if (p.containsKey("connectionUrl")) {
				URI url = URI.create(p.get("connectionUrl"));
				String id = session.share(p.get("password"));
				state.set("/Collaboration/ShareURL", AppSessions.shareUrl(url.getScheme() + "://" + url.getAuthority(), id));
			} else {
				state.set("/Collaboration/Started", true);
			}
		}
		case "StopCollaboration" -> state.set("/Collaboration/Started", false);
		case "EndCollaboration" -> {
			state.set("/Collaboration/Started", false);
			state.set("/Collaboration/ShareURL", "");
			for (String id : new ArrayList<>(session.sharePasswords.keySet())) {
				session.unshare(id);
			}
		}
		case "AcknowledgeTask" -> {
			tasks.remove(p.get("TaskGuid"));
			taskList();
			state.remove("/TaskData/GUID-" + p.get("TaskGuid"));
		}
		default -> throw new IllegalArgumentException("Unknown command " + type);
		}
	}

	/** Reacts to state the clients changed: presets, MIP slab, quality and view entries. */
	void stateChanged(List<String> paths) {
		for (String path : paths) {
			if (path.equals("/MipMprView/Slab/Enabled")) {
				// a slab turned on starts 10 mm thick (the client then sets its own thickness)
				state.set("/MipMprView/Slab/Thickness", state.getInt(path, 0) != 0 ? 10 : 0);
			}
			for (int i = 0; i < VIEWS.length; i++) {
				boolean is3d = VIEWS[i][1].equals("3d");
				if ((path.startsWith("/Presets2D/SelectedIndex") && !is3d) || (path.startsWith("/Presets3D/SelectedIndex") && is3d)) {
					window(i);
				}
				if (path.startsWith("/MipMprView/Slab") || path.startsWith("/CalriNor/FullQuality") || path.startsWith(base(i))) {
					dirty.add(VIEWS[i][0]);
				}
			}
		}
	}

	void joined(AppSessions.Connection c) {
		String sessions = "/CalriNor/Collaboration/Sessions/SessionId-" + c.sessionId();
		if (session.connections.size() == 1) {
			state.set("/CalriNor/Collaboration/OwnerSession", c.sessionId());
		}
		state.set(sessions + "/MarkupVisible", false);
		state.set(sessions + "/DefaultColor", String.format("#FF%06X", new int[] { 0xFF0000, 0x00C000, 0x0060FF, 0xFFA000 }[(int) (c.number % 4)]));
	}

	/** A client left; when it is the owner, the collaboration ends for the others. */
	void left(AppSessions.Connection c) {
		state.remove("/CalriNor/Collaboration/Sessions/SessionId-" + c.sessionId());
		if (c.sessionId().toString().equals(state.get("/CalriNor/Collaboration/OwnerSession"))) {
			state.set("/Collaboration/Started", false);
		}
	}

	private ServerState serverState() {
		return session.serverState();
	}

	/** The command's Identifier, e.g. StudyInstanceUID=1.2.3&DicomRepository=repo, as its fields. */
	private static Map<String, String> identifier(Map<String, String> p) {
		Map<String, String> id = new HashMap<>();
		for (String pair : p.get("Identifier").split("&")) {
			String[] kv = pair.split("=", 2);
			id.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return id;
	}

	private void load(Map<String, String> p) {
		Map<String, String> id = identifier(p);
		DataSet.Study study = null;
		for (DataSet.Study s : serverState().data.studies()) {
			if (s.uid.equals(id.get("StudyInstanceUID"))) {
				study = s;
			}
		}
		if (study == null) {
			finish(p.get("TaskGuid"), "Failed", "No study " + id.get("StudyInstanceUID"));
			return;
		}
		requestIdentifiers.put(study, p.get("Identifier"));
		StringBuilder patients = new StringBuilder();
		for (DataSet.Patient patient : serverState().data.patients) {
			Xml x = new Xml("Patient").el("PatientID", patient.id).el("PatientsName", patient.name).open("StudyList");
			boolean any = false;
			for (DataSet.Study s : patient.studies) {
				if (requestIdentifiers.containsKey(s)) {
					any = true;
					x.open("Study").el("StudyInstanceUID", s.uid).el("RequestIdentifier", requestIdentifiers.get(s))
							.el("StudyDescription", s.description)
							.el("DicomRepository", s.repository).open("SeriesList");
					for (Map.Entry<String, List<Volume>> r : volumes(s).entrySet()) {
						DataSet.Series series = s.series(r.getKey());
						x.open("Series").el("SeriesInstanceUID", r.getKey());
						if (series != null) {
							x.el("SeriesNumber", series.number).el("SeriesDescription", series.description).el("Modality", series.modality);
						}
						x.open("VolumeList");
						for (Volume v : r.getValue()) {
							x.open("Volume").el("Name", v.name()).el("Label", v.label()).el("Depth", v.images().size()).close();
						}
						x.close().close();
					}
					x.close().close();
				}
			}
			if (any) {
				patients.append(x);
			}
		}
		state.insert("/StudyManager/PatientList", ordered("Patient", patients.toString()));
		state.set("/StudyManager/PatientListChanged", requestIdentifiers.size());
		state.set("/StudyManager/PatientListChangedAndDataLoadComplete", requestIdentifiers.size());
		state.insert("/Tasks", new Xml("Value").open("Task").el("Status", "Complete")
				.el("Message", "Loaded " + study.description).el("Percentage", 100).toString());
		finish(p.get("TaskGuid"), "Complete", "");
	}

	private void select(int i, Map<String, String> p) {
		Volume volume = volume(p.get("VolumeName"));
		// a volume of the study that the Identifier, where given, names
		if (volume == null || p.containsKey("Identifier")
				&& !volume.images().get(0).series().study.uid.equals(identifier(p).get("StudyInstanceUID"))) {
			finish(p.get("TaskGuid"), "Failed", "No volume " + p.get("VolumeName") + " in " + p.get("Identifier"));
			return;
		}
		int count = volume.images().size();
		int start = Math.max(1, Math.min(count, (int) num(p, "StartSlice")));
		show(i, volume, start, Math.max(start, Math.min(count, (int) num(p, "EndSlice"))));
		finish(p.get("TaskGuid"), "Complete", "");
	}

	private void show(int i, Volume volume, int start, int end) {
		String b = base(i);
		state.set(b + "/Type", VIEWS[i][1]);
		state.set(b + "/Study", volume.images().get(0).series().study.uid);
		state.set(b + "/SelectedVolume", volume.name());
		state.set(b + "/SelectedImageStack", volume.name());
		state.set(b + "/Description", volume.label());
		state.set(b + "/SliceCount", volume.images().size());
		state.set(b + "/Start", start);
		state.set(b + "/End", end);
		reset(i);
		current = i;
		slice(i, start - state.getInt(b + "/Slice", 0));
	}

	/** The image stack of the study's image series before or after the one the view shows. */
	private void next(int i, int step) {
		Volume now = volume(state.get(base(i) + "/SelectedVolume"));
		if (now != null) {
			List<Volume> all = new ArrayList<>();
			for (DataSet.Series r : images(now.images().get(0).series().study)) {
				all.addAll(stacks(r));
			}
			Volume next = all.get(Math.floorMod(all.indexOf(now) + step, all.size()));
			show(i, next, 1, next.images().size());
		}
	}

	/** The layout; its views that show nothing yet show what the given view shows. */
	private void changeLayout(String name, int from) {
		layout(name);
		double[][] cells = LAYOUTS.getOrDefault(name, LAYOUTS.get("1x1"));
		Volume volume = volume(state.get(base(from) + "/SelectedVolume"));
		for (double[] cell : cells) {
			int i = (int) cell[0];
			if (volume != null && state.get(base(i) + "/SelectedVolume") == null) {
				show(i, volume, state.getInt(base(from) + "/Start", 1), state.getInt(base(from) + "/End", 1));
			}
		}
		current = (int) cells[0][0];
	}

	private void layout(String name) {
		double[][] cells = LAYOUTS.getOrDefault(name, LAYOUTS.get("1x1"));
		StringBuilder list = new StringBuilder();
		for (int c = 0; c < cells.length; c++) {
			int i = (int) cells[c][0];
			list.append(new Xml("ImageCell").el("ViewGuid", viewGuids[i]).el("CellGuid", cellGuids[c]).el("x0", cells[c][1])
					.el("x1", cells[c][2]).el("y0", cells[c][3]).el("y1", cells[c][4]));
			dirty.add(VIEWS[i][0]);
		}
		state.insert("/Layout/ImageCellList", ordered("ImageCell", list.toString()));
		state.set("/Layout/CurrentLayoutName", name);
		String type = VIEWS[(int) cells[0][0]][1];
		state.set("/CurrentView", type.equals("3d") ? "Single3DView" : type.startsWith("MipMpr") ? "MipMprView" : "Single2DView");
		state.set("/Layout/Changed", ++layoutChanges);
	}

	private void input(int i, Map<String, String> p) {
		String name = VIEWS[i][0];
		double x = num(p, "X");
		double y = num(p, "Y");
		double[] last = mouse.get(name);
		int buttons = (int) num(p, "Buttons");
		current = i;
		switch (p.get("EventType")) {
		case "MouseWheel" -> slice(i, num(p, "Delta") > 0 ? -1 : 1);
		case "MouseDown" -> mouse.put(name, new double[] { x, y });
		case "MouseUp" -> mouse.remove(name);
		case "MouseMove" -> {
			// a left drag pages through the slices (one per 4 pixels), a right drag (the app's
			// tap-then-drag) sets window/level, a middle drag pans
			if (last != null && (buttons & 1) != 0) {
				int slices = (int) ((y - last[1]) / 4);
				slice(i, slices);
				y = last[1] + slices * 4;
			} else if (last != null && (buttons & 2) != 0) {
				state.set(base(i) + "/WindowWidth", Math.max(1, num(base(i) + "/WindowWidth") + (x - last[0]) * 8));
				state.set(base(i) + "/WindowCenter", num(base(i) + "/WindowCenter") + (y - last[1]) * 8);
			} else if (last != null && (buttons & 4) != 0) {
				move(i, x - last[0], y - last[1]);
			}
			if (last != null) {
				mouse.put(name, new double[] { x, y });
			}
		}
		case "KeyDown" -> {
			if (num(p, "CharacterCode") == 0x104) {
				reset(i);
			}
		}
		default -> {
		}
		}
		dirty.add(name);
	}

	/** Moves the view step slices on, within its subset; its SopInstanceUID is the slice's image. */
	private void slice(int i, int step) {
		String b = base(i);
		Volume volume = volume(state.get(b + "/SelectedVolume"));
		if (volume == null) {
			return;
		}
		int slice = Math.max(state.getInt(b + "/Start", 0), Math.min(state.getInt(b + "/End", 0), state.getInt(b + "/Slice", 0) + step));
		state.set(b + "/Slice", slice);
		Image image = volume.images().get(slice - 1);
		state.set(b + "/SopInstanceUID", image.series().instanceUid(image.number()));
		metadata();
	}

	private void move(int i, double dx, double dy) {
		state.set(base(i) + "/PanX", num(base(i) + "/PanX") + dx);
		state.set(base(i) + "/PanY", num(base(i) + "/PanY") + dy);
	}

	private void quality(int i, Map<String, String> p) {
		if (Boolean.parseBoolean(p.get("UseInteractiveQuality"))) {
			interactive.add(VIEWS[i][0]);
		}
		dirty.add(VIEWS[i][0]);
		current = i;
	}

	/** The view's window/level from its kind's selected preset. */
	private void window(int i) {
		String kind = VIEWS[i][1].equals("3d") ? "/Presets3D" : "/Presets2D";
		String[] preset = PRESETS[Math.max(0, Math.min(PRESETS.length - 1, state.getInt(kind + "/SelectedIndex", 0)))];
		state.set(base(i) + "/WindowWidth", preset[1]);
		state.set(base(i) + "/WindowCenter", preset[2]);
		dirty.add(VIEWS[i][0]);
	}

	/** The preset's window/level, no pan, no zoom. */
	private void reset(int i) {
		window(i);
		state.set(base(i) + "/PanX", 0);
		state.set(base(i) + "/PanY", 0);
		state.set(base(i) + "/Zoom", 1);
	}

	/** /Metadata: the current view's patient, study and (its slice's) series values for the level asked. */
	private void metadata() {
		Volume volume = volume(state.get(base(current) + "/SelectedVolume"));
		Map<String, String> items = new LinkedHashMap<>();
		if (volume != null && !"Off".equals(metadataLevel)) {
			DataSet.Series s = volume.images().get(state.getInt(base(current) + "/Slice", 1) - 1).series();
			items.put("PatientsName", s.study.patient.name);
			items.put("PatientID", s.study.patient.id);
			items.put("StudyDate", s.study.date);
			items.put("#SLICENUMBER", state.get(base(current) + "/Slice") + "/" + volume.images().size());
			if ("Full".equals(metadataLevel)) {
				items.put("AccessionNumber", s.study.accession);
				items.put("InstitutionName", s.institution);
				items.put("StudyTime", s.study.time);
				items.put("SeriesNumber", s.number);
				items.put("SeriesDescription", s.description);
			}
		}
		if (items.isEmpty() && state.childNames("/Metadata").isEmpty()) {
			return;
		}
		int slice = state.indexOf("/Metadata", "Key", "#SLICENUMBER");
		if (slice >= 0 && state.childNames("/Metadata").size() == items.size()) {
			state.set("/Metadata/#" + slice + "/Value", items.get("#SLICENUMBER"));
		} else {
			StringBuilder list = new StringBuilder();
			items.forEach((k, v) -> list.append(new Xml("Item").el("Key", k).el("Value", v)));
			state.insert("/Metadata", ordered("Item", list.toString()));
		}
	}

	private void finish(String task, String result, String message) {
		tasks.add(task);
		taskList();
		state.insert("/TaskData/GUID-" + task, new Xml("Value").el("State", "Finished").el("Result", result)
				.el("ExtendedResult", message).toString());
		state.set("/AppStatus", result.equals("Complete") ? "Ready" : "Failed");
	}

	private void taskList() {
		StringBuilder list = new StringBuilder();
		for (String task : tasks) {
			list.append(new Xml("Task").el("GUID", task));
		}
		state.insert("/TaskList", ordered("Task", list.toString()));
	}

	/** A cine of the current view's slices; its frames are sent as the client asks for them. */
	private void cine(String id, int maxFrames, int quality) {
		int i = current;
		int start = state.getInt(base(i) + "/Start", 1);
		int count = Math.min(maxFrames, state.getInt(base(i) + "/End", 0) - start + 1);
		StringBuilder frames = new StringBuilder();
		for (int f = 0; f < count; f++) {
			frames.append(new Xml("Frame").el("Id", frameId(id, f)).el("MimeType", "image/jpeg").el("EncodingQuality", quality)
					.el("DeltaT", 100));
		}
		cines.put(id, new int[] { i, start, count, quality });
		state.insert("/ImageLists/ImageList-" + id, "<Value><MaxFrames>" + Math.max(count, 1) + "</MaxFrames>"
				+ ordered("Frames", "Frame", frames.toString()) + "<FrameCount>" + count + "</FrameCount></Value>");
	}

	/** Frame f of cine id: 36 characters, as the client matches them. */
	private static String frameId(String id, int f) {
		return new UUID(id.hashCode(), f).toString();
	}

	private void frames(AppSessions.Connection from, Element command) {
		String id = AppState.text(command, AppState.first(command, "ImageListId") != null ? "ImageListId" : "CinematicId");
		int[] cine = cines.get(id);
		if (cine == null) {
			return;
		}
		int[] size = from.views.getOrDefault(VIEWS[cine[0]][0], new int[] { SOURCE, SOURCE });
		ByteArrayOutputStream batch = new ByteArrayOutputStream();
		List<Element> wanted = AppState.children(AppState.first(command, "Frames"), "Frame");
		batch.writeBytes(littleEndian(wanted.size()));
		for (Element frame : wanted) {
			String frameId = AppState.text(frame, "Id");
			int f = 0;
			while (f < cine[2] && !frameId(id, f).equals(frameId)) {
				f++;
			}
			byte[] jpeg = encode(render(cine[0], cine[1] + f, Math.max(size[0], 1), Math.max(size[1], 1)), "image/jpeg", cine[3]);
			batch.writeBytes(frameId.getBytes(StandardCharsets.US_ASCII));
			batch.writeBytes(littleEndian(1));
			batch.writeBytes(littleEndian(jpeg.length));
			batch.writeBytes(jpeg);
		}
		String destination = AppState.text(command, "DestinationPath");
		from.send(destination == null ? id : destination, "application/octet-stream", batch.toByteArray());
	}

	private static byte[] littleEndian(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	record Frame(String type, byte[] data) {
	}

	/**
	 * The frame of the named view at this size, or null for a view this application lacks: in the
	 * format and quality of the client's encoder configuration if it set them (interactive after a
	 * move or zoom that asked for it), else as a JPEG of the session's quality.
	 */
	Frame frame(String name, int width, int height, Element encoder) {
		int i = index(name);
		if (i < 0) {
			return null;
		}
		boolean fast = interactive.remove(name);
		Element format = encoder == null ? null : AppState.first(encoder, fast ? "InteractiveFormat" : "FullQualityFormat");
		int quality = state.getInt(fast ? "/CalriNor/InteractiveQuality" : "/CalriNor/FullQuality", 90);
		if (format != null && "true".equals(AppState.text(format, "QualityIsSet"))) {
			quality = Integer.parseInt(AppState.text(format, "Quality"));
		}
		String type = format != null && "image/png".equals(AppState.text(format, "MimeType")) ? "image/png" : "image/jpeg";
		return new Frame(type, encode(render(i, state.getInt(base(i) + "/Slice", 0), width, height), type, quality));
	}

	private BufferedImage render(int i, int slice, int w, int h) {
		String b = base(i);
		int count = state.getInt(b + "/SliceCount", 0);
		double ww = num(b + "/WindowWidth");
		double wc = num(b + "/WindowCenter");
		double panX = num(b + "/PanX");
		double panY = num(b + "/PanY");
		double fit = Math.min(w, h) / (double) SOURCE * num(b + "/Zoom");
		int brightest = slice;
		if (VIEWS[i][1].startsWith("MipMpr") && state.getInt("/MipMprView/Slab/Enabled", 0) != 0) {
			brightest = slice + Math.max(0, state.getInt("/MipMprView/Slab/Thickness", 0) - 1);
		}
		boolean gsps = VIEWS[i][1].equals("2d") && state.getInt("/Single2DView/ShowGspsData", 0) != 0;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int py = 0; py < h && count > 0; py++) {
			for (int px = 0; px < w; px++) {
				double u = (px - w / 2.0 - panX) / fit + SOURCE / 2.0;
				double v = (py - h / 2.0 - panY) / fit + SOURCE / 2.0;
				if (u >= 0 && v >= 0 && u < SOURCE && v < SOURCE) {
					// the value of a ramp rising along the diagonal, moved along by each slice: the
					// brightest of the slab's slices is the last
					double value = -1024 + ((int) (u + v) * 8 + (brightest - 1) * 64) % 4096;
					int grey = (int) Math.max(0, Math.min(255, (value - (wc - ww / 2)) / ww * 255));
					boolean edge = gsps && Math.min(Math.min(Math.abs(u - 64), Math.abs(u - 192)),
							Math.min(Math.abs(v - 64), Math.abs(v - 192))) < 1 / fit && u >= 63 && u <= 193 && v >= 63 && v <= 193;
					image.setRGB(px, py, edge ? 0xFFFF00 : grey * 0x010101);
				}
			}
		}
		if (count > 0) {
			draw(image, slice + "/" + count, Math.max(1, h / 80));
		}
		return image;
	}

	/** Digits and '/' in a 3x5 pixel font, scaled, at the bottom left. */
	private static void draw(BufferedImage image, String text, int scale) {
		int top = image.getHeight() - 6 * scale;
		for (int c = 0; c < text.length(); c++) {
			String glyph = GLYPHS[text.charAt(c) == '/' ? 10 : text.charAt(c) - '0'];
			for (int bit = 0; bit < 15; bit++) {
				if (glyph.charAt(bit) == '1') {
					for (int d = 0; d < scale * scale; d++) {
						int x = scale + (c * 4 + bit % 3) * scale + d % scale;
						int y = top + (bit / 3) * scale + d / scale;
						if (x < image.getWidth() && y >= 0) {
							image.setRGB(x, y, 0x00FF00);
						}
					}
				}
			}
		}
	}

	static byte[] encode(BufferedImage image, String type, int quality) {
		ImageWriter writer = ImageIO.getImageWritersByMIMEType(type).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (type.equals("image/jpeg")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	private void dirtyAll() {
		for (String[] view : VIEWS) {
			dirty.add(view[0]);
		}
	}

	private String base(int i) {
		return "/ViewList/GUID-" + viewGuids[i];
	}

	private int view(String guid) {
		for (int i = 0; i < VIEWS.length; i++) {
			if (viewGuids[i].equalsIgnoreCase(guid)) {
				return i;
			}
		}
		throw new IllegalArgumentException("No view " + guid);
	}

	private int named(String name) {
		if (index(name) < 0) {
			throw new IllegalArgumentException("No view " + name);
		}
		return index(name);
	}

	private static int index(String name) {
		for (int i = 0; i < VIEWS.length; i++) {
			if (VIEWS[i][0].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** A volume the session serves: its name, label and images (series and instance number) in slice order. */
	private record Volume(String name, String label, List<Image> images) {
	}

	private record Image(DataSet.Series series, int number) {
	}

	private Volume volume(String name) {
		for (DataSet.Study s : serverState().data.studies()) {
			for (List<Volume> list : volumes(s).values()) {
				for (Volume v : list) {
					if (v.name().equals(name)) {
						return v;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The study's series the session lists, by UID, with their volumes: each image series' stacks,
	 * each key-object series' referenced images, and all the image series' images as the study stack.
	 */
	private static Map<String, List<Volume>> volumes(DataSet.Study study) {
		Map<String, List<Volume>> all = new LinkedHashMap<>();
		List<Image> everything = new ArrayList<>();
		for (DataSet.Series r : images(study)) {
			all.put(r.uid, stacks(r));
			all.get(r.uid).forEach(v -> everything.addAll(v.images()));
		}
		for (Element ko : study.keyObjects) {
			List<Image> referenced = new ArrayList<>();
			for (Element ref : DataSet.children(ko, "reference")) {
				referenced.add(new Image(study.series(ref.getAttribute("series")), Integer.parseInt(ref.getAttribute("instance"))));
			}
			String uid = ko.getAttribute("series");
			all.put(uid, List.of(new Volume(uid, study.series(uid).description, referenced)));
		}
		all.put(study.uid + ".studystack", List.of(new Volume(study.uid + ".studystack", study.description, everything)));
		return all;
	}

	/** The series' image stacks as the data set splits it, named <series UID>.stack<n>; unsplit, one named as the series. */
	private static List<Volume> stacks(DataSet.Series r) {
		List<Volume> list = new ArrayList<>();
		int first = 1;
		for (Map.Entry<String, Integer> stack : (r.stacks.isEmpty() ? Map.of(r.description, r.instances) : r.stacks).entrySet()) {
			List<Image> images = new ArrayList<>();
			for (int n = first; n < first + stack.getValue(); n++) {
				images.add(new Image(r, n));
			}
			first += stack.getValue();
			list.add(new Volume(r.stacks.isEmpty() ? r.uid : r.uid + ".stack" + (list.size() + 1), stack.getKey(), images));
		}
		return list;
	}

	/** The series that hold images (no reports, key objects or documents). */
	private static List<DataSet.Series> images(DataSet.Study study) {
		List<DataSet.Series> list = new ArrayList<>();
		for (DataSet.Series r : study.series) {
			if (r.pdf == null && !r.modality.equals("SR") && !r.modality.equals("KO")) {
				list.add(r);
			}
		}
		return list;
	}

	private double num(String path) {
		try {
			return Double.parseDouble(state.get(path));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double num(Map<String, String> p, String name) {
		try {
			return Double.parseDouble(p.get(name));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** A Value element whose children are ordered items named item. */
	private static String ordered(String item, String children) {
		return ordered("Value", item, children);
	}

	private static String ordered(String element, String item, String children) {
		return "<" + element + " xmlns:typeless=\"" + AppState.TYPELESS + "\" typeless:OrderedChildName=\"" + item + "\">"
				+ children + "</" + element + ">";
	}
}
