/*
 * Plays back, on the client, a sequence of frames held on a server under a random UUID, shown
 * through a shared view. The constructor renames the view, listens for its paint notifications,
 * watches the MaxFrames and FrameCount values under a path that depends on the server version, and
 * registers for multipart replies keyed by the UUID. A FrameCount change rebuilds the frame
 * catalog and starts fetchFrames, which queues a request for the next window of frames in the play
 * direction. Each multipart reply stores frame data, shows the current frame if it arrived, may
 * end buffering, and requests the next window. A daemon timer moves the current index only after
 * the view reports the last frame painted, and it switches to Buffering when the next frame has
 * not arrived.
 */
package calrinor.client;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.ui.ViewUpdatedEventArgs;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;

public class CinematicController {
	private static final Logger log = LoggerFactory.getLogger("CinematicController");
    /**
     * Bounds are inclusive and enforced by setPlaybackRate; with the default 100 ms frameDeltaT
     * they give timer periods from 1000 ms (0.1) down to 10 ms (10.0).
     */
    private static final double MinPlaybackRate = 0.1;
    private static final double MaxPlaybackRate = 10.0;
    /**
     * The counter is not reset until a paint arrives, so every unpainted tick from the fourth on
     * forces another repaint.
     */
    private static final int MaxMissedPaintTicksAllowed = 4;
    
    /**
     * Kept inside [0, frameCount) by wrapIndex once frames exist; it starts at 0.
     */
    private int currentFrame;
    /**
     * Number of Frame children in the catalog, set by OnFrameCatalogUpdated; wrapIndex divides by
     * it, so 0 means no frames yet.
     */
    private int frameCount;
    /**
     * Read from the MaxFrames state value, default 0; fetchFrames stops requesting once the
     * requested set reaches this size.
     */
    private int maxFrameCount;
    /**
     * Last frequency reported, so presentationFramesPerSecondChanged fires only when the value
     * actually changes.
     */
    private double previousFrameRate;
    private Timer timer;
    /**
     * Set true by OnFramePainted and false by displayFrame and setupTimer; OnTimer advances only
     * while it is true.
     */
    private boolean lastFramePainted = false;
    private int missedPaintTickCount = 0;
    /**
     * The constructor compares ordinals, so constants must stay declared from oldest to newest
     * server.
     */
    public enum PWServerVersion { PWServerVersion_2, PWServerVersion_3_0, PWServerVersion_Latest }
    private PWServerVersion pwServerVersion;
    
    /**
     * Derived as frameDeltaT / playbackRate in updatePlaybackTimer and used as both the first
     * delay and the repeat period.
     */
    private long timerPeriod;
    /**
     * Nominal milliseconds per frame at playback rate 1.0.
     */
    private long frameDeltaT;
    private double playbackRate;
    
    /**
     * Maps a server frame id to its catalog position, so multipart data can be matched to its
     * Frame.
     */
    private Map<String, Integer> frameIndex;
    /**
     * Catalog position to Frame; entries come from the catalog first and get their data when a
     * multipart reply arrives.
     */
    private Map<Integer, Frame> frames;
    /**
     * Positions already put into a request; only the keys matter, and the map's size drives when
     * fetchFrames stops.
     */
    private Map<Integer, Boolean> frameRequested;
    /**
     * Positions whose data has arrived; its keys are what getValidFrames reports and what playback
     * and buffering test.
     */
    private Map<Integer, Boolean> frameFetched;
    private FrequencyCalculator frameRateCalculator;
    private CinematicState state;
    private CinematicPlaybackState playbackState;
    /**
     * One id ties together the view name, the multipart handler key and the id and destination
     * sent with each frame request.
     */
    private String cinematicUUID;
    private String cinematicPath;
    /**
     * Number of consecutive positions, from the current one in the play direction, that must be
     * fetched before Buffering ends.
     */
    private int minimumBufferSize;
    /**
     * Upper bound on new frame ids added to one request.
     */
    private int frameRequestSize;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> maxFrameCountChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameCountChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameReceived;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> validFramesChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> stateChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> presentationFramesPerSecondChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> frameDeltaTChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> playbackRateChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> currentFrameIndexChanged;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> playbackStateChanged;
    private Framework framework;
    private ViewProxy view;
    
    /**
     * The handler instances are kept in fields so dispose can unregister exactly the ones
     * registered here.
     */
    private EventHandler<ViewUpdatedEventArgs> onFramePainted;
    /**
     * Holds the view's name before it is renamed, restored by dispose.
     */
    private String viewName;
    private EventHandler<ValueChangedEventArgs> onMaxFramesChanged;
    private EventHandler<ValueChangedEventArgs> onFrameCatalogUpdated;
    
    public CinematicController(Framework framework, ViewProxy view, PWServerVersion pwServerVersion) {
    	this.pwServerVersion = pwServerVersion;
        timerPeriod = 100;
        frameDeltaT = 100;
        playbackRate = 1.0;
        frameIndex = new HashMap<String, Integer>();
        frames = new HashMap<Integer, Frame>();
        frameRequested = new HashMap<Integer, Boolean>();
        frameFetched = new HashMap<Integer, Boolean>();
        frameRateCalculator = new FrequencyCalculator(10);
        state = CinematicState.Idle;
        playbackState = CinematicPlaybackState.Paused;
        cinematicUUID = UUID.randomUUID().toString();
        // Ordinal comparison makes both version 2 and version 3.0 use an upper-case UUID; later
        // versions keep the lower-case form.
        if (this.pwServerVersion.ordinal() <= PWServerVersion.PWServerVersion_3_0.ordinal()) {
        	cinematicUUID = cinematicUUID.toUpperCase();
        }
        // Version 2 servers keep cinematics under a Cinematics node; all later versions use an
        // ImageLists node, and the same split picks the request command in fetchFrames.
        if (this.pwServerVersion == PWServerVersion.PWServerVersion_2) {
        	cinematicPath = "/Cinematics/Cine-" + cinematicUUID;
        } else {
        	cinematicPath = "/ImageLists/ImageList-" + cinematicUUID;
        }
        minimumBufferSize = 60;
        frameRequestSize = 10;
        maxFrameCountChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        frameCountChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        frameReceived = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        validFramesChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        stateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        presentationFramesPerSecondChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        frameDeltaTChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        playbackRateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        currentFrameIndexChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        playbackStateChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
        
        this.framework = framework;
        this.view = view;
        onFramePainted = new OnFramePainted();
        this.view.addViewUpdatedHandler(onFramePainted);
        // Saves the current name before switching the view to a per-cinematic name.
        viewName = this.view.getViewName();
        this.view.setViewName("Cinematic" + cinematicUUID);

        XmlStateManager stateManager = framework.getState().getStateManager();
        onMaxFramesChanged = new OnMaxFramesChanged();
        // MaxFrames only updates maxFrameCount; FrameCount drives the rebuild of the frame
        // catalog.
        stateManager.addValueChangedHandler(cinematicPath + "/MaxFrames", onMaxFramesChanged);
        onFrameCatalogUpdated = new OnFrameCatalogUpdated();
        stateManager.addValueChangedHandler(cinematicPath + "/FrameCount", onFrameCatalogUpdated);

        // fetchFrames sends this same UUID as DestinationPath, so the replies to those requests
        // are routed to OnMultipartCallback.
        framework.getWebClient().addMultipartHandler(cinematicUUID, new OnMultipartCallback());
    }
    
    public CinematicController(Framework framework, ViewProxy view) {
    	// Defaults to the newest server layout.
    	this(framework, view, PWServerVersion.PWServerVersion_Latest);
    }
    
    @Deprecated
    public CinematicController(Framework framework, ViewProxy view, boolean useLegacyVersion) {
    	// true selects the version 2 paths and commands; false selects the latest.
    	this(framework, view, useLegacyVersion ? PWServerVersion.PWServerVersion_2 : PWServerVersion.PWServerVersion_Latest);
    }
    
    public void dispose(){
        // A disposed controller cannot be reused.
        stopTimer();
        // Restores the name saved by the constructor.
        view.setViewName(viewName);
        framework.getWebClient().removeMultipartHandler(cinematicUUID);
        XmlStateManager stateManager = framework.getState().getStateManager();
        stateManager.removeValueChangedHandler(cinematicPath + "/MaxFrames", onMaxFramesChanged);
        stateManager.removeValueChangedHandler(cinematicPath + "/FrameCount", onFrameCatalogUpdated);
        view.removeViewUpdatedHandler(onFramePainted);
        
        // After this, any method that touches these fields throws NullPointerException.
        framework = null;
        view = null;
        frameIndex = null;
        frames = null;
        frameRequested = null;
        frameFetched = null;
    }

    public int getFrameRequestSize(){
        return frameRequestSize;
    }
    public void setFrameRequestSize(int frameRequestSize){
        // Not validated; with 0, fetchFrames adds no ids but still queues a request with an empty
        // Frames element.
        this.frameRequestSize = frameRequestSize;
    }
    public int getMinimumBufferSize(){
        return minimumBufferSize;
    }
    public void setMinimumBufferSize(int minimumBufferSize){
        this.minimumBufferSize = minimumBufferSize;
    }
    public String getCinematicId(){
        return cinematicUUID;
    }

    public void addMaxFramesChangedHandler(EventHandler<EmptyArgs> handler){
        // Shares the maxFrameCountChanged event with addMaxFrameCountChangedHandler, so either
        // method registers on the same event.
        maxFrameCountChanged.add(handler);
    }
    public void removeMaxFramesChangedHandler(EventHandler<EmptyArgs> handler){
        maxFrameCountChanged.remove(handler);
    }

    //region Fetch and onMultipartCallback

    /*
     * Frame fetching and caching
     */

    private void fetchFrames(){
        // Don't request any more data if we have all the frame data.
        if(frameRequested.size() == getMaxFrameCount()) return;

        // The window starts at the current frame so the frames needed next are requested first.
        int currentFrameIndex = getCurrentFrameIndex();
        Element framesElement = new Element("Frames");

        int addedCount = 0;
        // Walks from the current index in the play direction, wrapping, skipping requested
        // positions. Example: frameCount 25, current 20, forward, nothing requested, size 10
        // requests 20 to 24 then 0 to 4.
        while(addedCount < frameRequestSize && frameRequested.size() < frameCount){
            Frame f;
            if(!frameRequested.containsKey(currentFrameIndex)){
                // Every position below frameCount gets a Frame from the catalog handler, so f is
                // present here.
                f = frames.get(currentFrameIndex);
                framesElement.addContent(
                        XmlUtility.createElement( "Frame",
                                XmlUtility.createElement("Id", f.id)));
                // Marked at request time, not on arrival, so overlapping calls never ask for the
                // same position twice.
                frameRequested.put(currentFrameIndex, true);
                addedCount++;
            }

            // Any state other than PlayReverse, including Paused, walks forward.
            if(playbackState == CinematicPlaybackState.PlayReverse){
                currentFrameIndex = wrapIndex(currentFrameIndex - 1);
            }else{
                currentFrameIndex = wrapIndex(currentFrameIndex + 1);
            }
        }

        // The id element name and the command name follow the server version; DestinationPath
        // always carries the UUID used as the multipart key.
        Element cinematicParameters = new Element("parameters");
        if (pwServerVersion == PWServerVersion.PWServerVersion_2) {
        	cinematicParameters.addContent(XmlUtility.createElement("CinematicId", cinematicUUID));        	
        } else {
        	cinematicParameters.addContent(XmlUtility.createElement("ImageListId", cinematicUUID));
        }
        cinematicParameters.addContent(XmlUtility.createElement("DestinationPath", cinematicUUID));
        cinematicParameters.addContent(framesElement);
        if (pwServerVersion == PWServerVersion.PWServerVersion_2) {
        	framework.getWebClient().queueCommand("CinematicFrameRequest", cinematicParameters);        	
        } else {
        	framework.getWebClient().queueCommand("ImageListFrameRequest", cinematicParameters);
        }
    }

    public void addFrameReceivedHandler(EventHandler<EmptyArgs> handler){
        this.frameReceived.add(handler);
    }
    public void removeFrameReceivedHandler(EventHandler<EmptyArgs> handler){
        this.frameReceived.remove(handler);
    }

    public void addValidFramesChangedHandler(EventHandler<EmptyArgs> handler){
        this.validFramesChanged.add(handler);
    }
    public void removeValidFramesChangedHandler(EventHandler<EmptyArgs> handler){
        this.validFramesChanged.remove(handler);
    }
    //endregion

    //region Cinematic state
    /*
     * Cinematic state (Buffering/Playing/Idle)
     */

    public CinematicState getState() {
        return state;
    }
    private void setState(CinematicState state){
        // Fires stateChanged only on a real transition, so repeated Buffering from each tick
        // notifies once.
        if(this.state != state){
            this.state = state;
            this.stateChanged.invoke(this, EmptyArgs.getInstance());
        }
    }
    
    public void addStateChangedHandler(EventHandler<EmptyArgs> handler){
        this.stateChanged.add(handler);
    }
    public void removeStateChangedHandler(EventHandler<EmptyArgs> handler){
        this.stateChanged.remove(handler);
    }
    //endregion

    //region Playback

    /*
     * Playback
     */
    
    public long getFrameDeltaT(){
        return frameDeltaT;
    }
    public void setFrameDeltaT(long frameDeltaT){
        // Not validated; while playing, frameDeltaT / playbackRate must be at least 1 ms, because
        // Timer.scheduleAtFixedRate rejects a non-positive period.
        this.frameDeltaT = frameDeltaT;
        updatePlaybackTimer();
        this.frameDeltaTChanged.invoke(this, EmptyArgs.getInstance());
    }
    private void stopTimer(){
        if(timer != null){
            // cancel drops scheduled ticks but lets a tick already running finish; the null marks
            // that no timer exists.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
    private void setupTimer() {
    	if (timer != null) { 
    		stopTimer();
    	}
    	// A paused controller has no timer at all, so timer ticks can only run in one of the two
    	// play states.
    	if (playbackState == CinematicPlaybackState.PlayForward || playbackState == CinematicPlaybackState.PlayReverse) {
    		// A new timer waits for a paint notification before its first advance; if none comes,
    		// the fourth tick forces a repaint.
    		lastFramePainted = false;
    		missedPaintTickCount = 0;

    		// Daemon thread, so playback never keeps the JVM alive; the first tick comes one full
    		// period after scheduling.
    		timer = new Timer("Cinematics Timer", true);
    		timer.scheduleAtFixedRate(new OnTimer(), timerPeriod, timerPeriod);
    	}
    }
    private void updatePlaybackTimer(){
    	// Example: frameDeltaT 100 at rate 2.5 gives 40 ms; at rate 3.0 the 33.3 is truncated to
    	// 33 by the cast.
    	timerPeriod = (long)(frameDeltaT / playbackRate);
    	setupTimer();
    }

    public void addFrameDeltaTChangedHandler(EventHandler<EmptyArgs> handler){
        frameDeltaTChanged.add(handler);
    }
    public void removeFrameDeltaTChangedHandler(EventHandler<EmptyArgs> handler){
        frameDeltaTChanged.remove(handler);
    }

    public double getPlaybackRate() {
        return playbackRate;
    }
    public void setPlaybackRate(double playbackRate) {
        if (playbackRate < MinPlaybackRate || playbackRate > MaxPlaybackRate) {
            throw new IllegalArgumentException(String.format("The playback rate must be between %s and %s", MinPlaybackRate, MaxPlaybackRate));
        }
        this.playbackRate = playbackRate;
        // The new period takes effect before playbackRateChanged handlers run.
        updatePlaybackTimer();
        this.playbackRateChanged.invoke(this, EmptyArgs.getInstance());
    }
    public void addPlaybackRateChangedHandler(EventHandler<EmptyArgs> handler){
        playbackRateChanged.add(handler);
    }
    public void removePlaybackRateChangedHandler(EventHandler<EmptyArgs> handler){
        playbackRateChanged.remove(handler);
    }
    //endregion

    //region Frame count and indexing
    /*
     * Frame count and indexing
     */
    public int getFrameCount(){
        return frameCount;
    }
    public void addFrameCountChangedHandler(EventHandler<EmptyArgs> handler){
        frameCountChanged.add(handler);
    }
    public void removeFrameCountChangedHandler(EventHandler<EmptyArgs> handler){
        frameCountChanged.remove(handler);
    }

    public int getMaxFrameCount() {
        return maxFrameCount;
    }
    public void addMaxFrameCountChangedHandler(EventHandler<EmptyArgs> handler){
        maxFrameCountChanged.add(handler);
    }
    public void removeMaxFrameCountChangedHandler(EventHandler<EmptyArgs> handler){
        maxFrameCountChanged.remove(handler);
    }

    public Integer[] getValidFrames(){
        // Order follows the HashMap keys, not playback order, so callers must sort if they need
        // ascending indices.
        Integer[] validFrames = new Integer[frameFetched.size()];
        return frameFetched.keySet().toArray(validFrames);
    }
    public void addCurrentFrameIndexChangedHandler(EventHandler<EmptyArgs> handler) {
        currentFrameIndexChanged.add(handler);
    }
    public void removeCurrentFrameIndexChangedHandler(EventHandler<EmptyArgs> handler){
        currentFrameIndexChanged.remove(handler);
    }
    public int getCurrentFrameIndex() {
        return currentFrame;
    }
    public void setCurrentFrameIndex(int index){
        if(currentFrame != index){
            // Out-of-range indices wrap: with 25 frames, 25 becomes 0 and -1 becomes 24; the event
            // fires and the frame is shown if fetched.
            currentFrame = wrapIndex(index);
            onCurrentFrameIndexChanged();
        }
    }
    private int wrapIndex(int index){
        int wrappedValue = 0;
        // No frames yet means every index maps to 0, which also avoids division by zero.
        if(frameCount == 0) return 0;

        // Java's % keeps the sign of the dividend, so -1 % 25 is -1 and needs frameCount added to
        // give 24.
        wrappedValue = index % frameCount;
        if(wrappedValue < 0){
            wrappedValue += frameCount;
        }

        return wrappedValue;
    }
    private void onCurrentFrameIndexChanged(){
        currentFrameIndexChanged.invoke(this, EmptyArgs.getInstance());

        // Goes through the view for painting. Need to reference a "view", can't just paint to our own canvas like a window. 
        if(isFrameFetched(getCurrentFrameIndex())){
            // An index without data leaves the previous image on the view.
            Frame f = frames.get(getCurrentFrameIndex());
            displayFrame(f);
        }
    }
    private void displayFrame(Frame frame) {
        if (view != null) {
            try {
                Map<String, String> mimeMap = new HashMap<String, String>();
                // The frame's encoding quality travels to the view as a parameter next to the raw
                // bytes.
                mimeMap.put("EncodingQuality", Integer.toString(frame.encodingQuality));
                view.loadBytes(frame.mimeType, frame.frameData, mimeMap);
                // Cleared before repaint so the timer waits for the view's paint notification for
                // this frame before advancing.
                this.lastFramePainted = false;
				view.repaint();
            } catch (Exception e) {
                // Errors are logged, not rethrown, so one bad frame does not end a timer tick or a
                // multipart callback with an exception.
                log.error("Unexpected exception loading bytes", e);
            }			
        }
    }

    public CinematicPlaybackState getPlaybackState(){
        return playbackState;
    }
    public void setPlaybackState(CinematicPlaybackState playbackState){
        if(this.playbackState != playbackState){
            // Order matters: the old timer stops, the state changes, the frame rate resets, and
            // setupTimer then reads the new state to decide whether to start again.
            stopTimer();
            this.playbackState = playbackState;
            resetFrameRate();
            setupTimer();
            playbackStateChanged.invoke(this, EmptyArgs.getInstance());
        }
    }

    private boolean isFrameFetched(int index){
        // Wrapping makes the neighbours at both ends valid, so checking frameCount tests position
        // 0 and playback loops.
        return frameFetched.containsKey(wrapIndex(index));
    }
    public void addPlaybackStateChangedHandler(EventHandler<EmptyArgs> handler){
        playbackStateChanged.add(handler);
    }
    public void removePlaybackStateChangedHandler(EventHandler<EmptyArgs> handler){
        playbackStateChanged.remove(handler);
    }

    //region Playback and transport methods
    public void playForward(){
        setPlaybackState(CinematicPlaybackState.PlayForward);
    }
    public void playReverse(){
        setPlaybackState(CinematicPlaybackState.PlayReverse);
    }
    public void pause(){
        setPlaybackState(CinematicPlaybackState.Paused);
    }
    public void rewind(){
        // Each transport step pauses first, so the timer stops before the index jumps.
        pause();
        setCurrentFrameIndex(0);
    }
    public void ffwd(){
        pause();
        // With no frames, -1 wraps to 0 because wrapIndex returns 0.
        setCurrentFrameIndex(frameCount-1);
    }
    public void stepBack(){
        pause();
        // From frame 0 this wraps to the last frame.
        setCurrentFrameIndex(currentFrame - 1);
    }
    public void stepForward(){
        pause();
        setCurrentFrameIndex(currentFrame + 1);
    }
    //endregion

    //region framerate
    /*
     * Frames per second - ticked by the playback timer only once the last
     * displayed frame has been painted, so it reflects the rate at which
     * frames are actually seen.
     */
    public double getPresentationFramesPerSecond(){
        return frameRateCalculator.frequency();
    }
    private void updateFrameRate(){
        // Called only from timer ticks that follow a paint, so the rate counts frames actually
        // shown.
        frameRateCalculator.tick();
        fireFrameChangedEvent();
    }
    private void fireFrameChangedEvent(){
        double newFrameRate = frameRateCalculator.frequency();
        if(newFrameRate != previousFrameRate){
        	previousFrameRate = newFrameRate;
            presentationFramesPerSecondChanged.invoke(this, EmptyArgs.getInstance());
        }
    }
    private void resetFrameRate(){
        // Runs on every playback state change, so a new run starts measuring from zero.
        frameRateCalculator.reset();
        fireFrameChangedEvent();
    }
    //endregion

    
    private class OnTimer extends TimerTask {
    	public void run() {
            // While buffering, ticks do nothing; only the multipart callback sets the state back
            // to Playing.
            if(state == CinematicState.Buffering) return;

            if(!lastFramePainted){
                missedPaintTickCount++;
                // Example: with no paint notification, ticks one to three only count and each
                // later tick repaints until a paint arrives.
                if(missedPaintTickCount >= MaxMissedPaintTicksAllowed){
                    view.repaint();
                }
                return;
            }else{
                missedPaintTickCount = 0;
                updateFrameRate();
            }

            // Frame update
            if(playbackState == CinematicPlaybackState.PlayForward){
                // Forwards

                if(isFrameFetched(currentFrame + 1)){
                    // Moving the index also displays the new frame, which clears lastFramePainted
                    // for the next tick.
                    setCurrentFrameIndex(currentFrame + 1);
                }else{
                    // The index stays put, and ticks stop advancing until enough frames arrive.
                    setState(CinematicState.Buffering);
                }
            }
            else{
                // Reverse

                if(isFrameFetched(currentFrame - 1)){
                    // Reverse mirrors forward: it steps to the previous wrapped position only if
                    // that frame has data.
                    setCurrentFrameIndex(currentFrame - 1);
                }else{
                    setState(CinematicState.Buffering);
                }
            }
        }
    }
    
    private class OnMultipartCallback implements MultipartHandlerCallback {
        /**
         * Little-endian payload: an int count, then for each frame a 36-byte id, an int type code
         * and an int length followed by that many bytes.
         */
        public void invoke(String contentType, byte[] data, Map<String, String> headers) throws Exception {
        	boolean fullyBuffered = true;
            int index = 0;
            int mimeTypeId = 0;
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // Counts only the frames in this payload and shadows the controller's frameCount
            // inside this method.
            int frameCount = bb.getInt();
            int frameDataSize = 0;
            // Each id takes exactly 36 bytes, decoded as UTF-8, and must equal a catalog id
            // exactly to be used.
            byte[] guidBytes = new byte[36];

            for(int i = 0; i < frameCount; i++)
            {
                // Load FrameId
                bb.get(guidBytes, 0, 36);
                String frameId = new String(guidBytes, "UTF-8");

                // Load MimeType:
                // 0 -> image/x-tile
                // 1 -> image/jpeg
                // 2 -> image/png
                mimeTypeId = bb.getInt();

                // Load Frame data
                frameDataSize = bb.getInt();
                // Checks the length before allocating; a bad length, or a short read by getInt,
                // throws out of invoke, keeping frames already stored from this payload.
                if(frameDataSize < 0 || frameDataSize > bb.remaining()){
                    throw new BufferUnderflowException();
                }
                byte[] frameData = new byte[frameDataSize];
                bb.get(frameData, 0, frameDataSize);

                // Ids not in the catalog are read past and dropped.
                if(frameIndex.containsKey(frameId)){
                    index = frameIndex.get(frameId);
                    Frame frame = frames.get(index);
                    frame.frameData = frameData;
                    switch(mimeTypeId){
                        case 0:
                            frame.mimeType = "image/x-tile";
                            break;
                        case 1:
                            frame.mimeType = "image/jpeg";
                            break;
                        case 2:
                            frame.mimeType = "image/png";
                            break;
                        // An unknown type code keeps the mime type taken from the catalog.
                        default:
                            break;
                    }
                    frames.put(index, frame);
                    // Marking it fetched is what makes the frame count for playback, buffering and
                    // getValidFrames.
                    frameFetched.put(index, true);

                    frameReceived.invoke(this, EmptyArgs.getInstance());
                    validFramesChanged.invoke(this, EmptyArgs.getInstance());

                    if(index == getCurrentFrameIndex()){
                        // The current frame is shown as soon as its data arrives, even when
                        // paused.
                        displayFrame(frame);
                    }
                }
            }

            // Buffering ends when minimumBufferSize consecutive wrapped positions from the current
            // one are fetched; with 25 frames and a size of 60 that means all 25.
            if(state == CinematicState.Buffering){
            	int endingFrameIndex;
                if(playbackState == CinematicPlaybackState.PlayForward){
                	endingFrameIndex = minimumBufferSize;
					for(int i = 0; i < endingFrameIndex && fullyBuffered; i++){
                		fullyBuffered = isFrameFetched(currentFrame + i);
                	}
                }else if(playbackState == CinematicPlaybackState.PlayReverse){
                	endingFrameIndex = minimumBufferSize;

                	for(int i = 0; i < endingFrameIndex && fullyBuffered; i++){
                		fullyBuffered = isFrameFetched(currentFrame - i);
                	}
                }

                // In Paused neither loop runs, so fullyBuffered stays true and the state becomes
                // Playing.
                if(fullyBuffered){
                    setState(CinematicState.Playing);
                }
            }
            // Each reply triggers the next request, so fetching continues in chunks until
            // fetchFrames stops.
            fetchFrames();
        }        
    }

    private class OnFramePainted implements EventHandler<ViewUpdatedEventArgs> {
        public void invoke(Object sender, ViewUpdatedEventArgs eventArgs){
            // Read by the timer thread to decide whether the current frame was shown.
            lastFramePainted = true;
        }
    }
    
    private class OnFrameCatalogUpdated implements EventHandler<ValueChangedEventArgs> {
        public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
            // The whole Frames list is read again on each FrameCount change; positions get numbers
            // in child order.
            Element framesTree = framework.getState().getStateManager().getTree(cinematicPath + "/Frames");
            String frameId;
            String mimeType;
            int encodingQuality;
            double deltaT;
            Frame frame;
            int index = 0;
            for(Element frameEl : (List<Element>)framesTree.getChildren("Frame")){
                // Only positions not yet in frames get a new Frame, so repeated updates add
                // entries for newly listed frames.
                if(!frames.containsKey(index)){
                    frameId = XmlUtility.getText(frameEl, "Id");
                    frameIndex.put(frameId, index);
                    // Missing values fall back to image/jpeg, quality -1 and a deltaT of 0.0.
                    mimeType = XmlUtility.getTextAs(String.class, frameEl, "MimeType", "image/jpeg");
                    encodingQuality = XmlUtility.getTextAs(Integer.class, frameEl, "EncodingQuality", -1);
                    deltaT = XmlUtility.getTextAs(Double.class, frameEl, "DeltaT", 0.0);
                    frame = new Frame(index, frameId, mimeType, encodingQuality, deltaT);
                    frames.put(index, frame);
                }
                index++;
            }

            // frameCount becomes the number of Frame children, which also changes how wrapIndex
            // folds indices.
            CinematicController.this.frameCount = index;
            CinematicController.this.frameCountChanged.invoke(this, EmptyArgs.getInstance());

            // Only the first catalog update with nothing requested starts fetching; later fetching
            // is driven by multipart replies.
            if(frameRequested.size() == 0){
                CinematicController.this.setState(CinematicState.Playing);
                fetchFrames();
            }
        }        
    }
    
    private class OnMaxFramesChanged implements EventHandler<ValueChangedEventArgs> {
        public void invoke(Object sender, ValueChangedEventArgs eventArgs){
            // Falls back to 0 when the MaxFrames value is absent.
            CinematicController.this.maxFrameCount = CinematicController.this.framework.getState().getStateManager().getValueAs(
                    Integer.class,
                    cinematicPath + "/MaxFrames",
                    0);
            CinematicController.this.maxFrameCountChanged.invoke(this, EmptyArgs.getInstance());
        }
    }
}
