/*
 * Shows one piece of shared content, an image or an MP4 video, chosen by MIME type. The first
 * constructor inflates the child views and builds the app state updater, the pan/zoom handler and
 * the video player. registerToAppStateUpdates then hooks this view to the updater and fills it at
 * once. Content URLs get the collaboration data access token appended. Images load on the
 * connection's executor, and videos play with a Basic authorization header taken from the current
 * connection. Pan and zoom are enabled only while the collaboration host allows interaction.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.jalnetia.resmd.base.R;
import com.jalnetia.util.concurrent.ExecutionException;
import com.jalnetia.view.gestures.SingleTapGestureListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import calrinor.client.collaboration.AcetateToolset;
import calrinor.util.StringUtil;

public class ResMDClientView extends LinearLayout implements IResMDView {

	private static final String TAG = "ResMDClientView";

	private Context context;
	protected final LayoutInflater inflater;

	private ResMDVideoPlayerView resMDVideoPlayerView;
	private MediaController mediaController;

	private ImageView imageView;
	private SurfaceView surfaceView;
	private View mediaControllerAnchorPoint;
	private ProgressBar loadingProgressBar;
	private ImageViewPanZoomHandler viewPanZoomHandler;

	private Handler handler;

	private String viewGuid = "";
	private String viewType = "";
	private String viewPath = "";
	private String viewName = "";
	private ResMDView.Mode mode;

	private ResMDFramework framework;
	private ResMDClientViewsAppStateUpdater resMDClientViewsAppStateUpdater;
	private boolean collaborationHostAllowsInteraction;

	public ResMDClientView(Context $context, ResMDFramework $framework, Display $display, ResMDView.InteractionMode $mode) {
		super($context);

		context = $context;
		framework = $framework;
		inflater = LayoutInflater.from($context);

		loadViews();
	}

	public ResMDClientView(Context context, AttributeSet $attrs) {
		super(context, $attrs);

		this.context = context;
		inflater = LayoutInflater.from(context);
		// Unlike the first constructor, this one leaves framework unset and does not call
		// loadViews, so the child views and helpers stay null until loadViews runs. Only this
		// constructor creates the handler.
		collaborationHostAllowsInteraction = false;
		handler = new Handler();
	}

	public void loadViews() {

		// Inflated without a parent, so the layout params are set by hand before addView.
		View clientView = inflater.inflate(R.layout.client_view, null);

		imageView = (ImageView) clientView.findViewById(R.id.imageView1);
		surfaceView = (SurfaceView) clientView.findViewById(R.id.surfaceView1);
		mediaControllerAnchorPoint = clientView.findViewById(R.id.mediaControllerAnchorPoint);
		loadingProgressBar = (ProgressBar) clientView.findViewById(R.id.progressBar1);

		resMDClientViewsAppStateUpdater = new ResMDClientViewsAppStateUpdater(framework);
		
		viewPanZoomHandler = new ImageViewPanZoomHandler();
		viewPanZoomHandler.setOnTouchListenerForView(imageView);
		viewPanZoomHandler.setOnPanZoomComplete(new OnZoomPanCompleteCallback());
		
		FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		clientView.setLayoutParams(viewLayoutParams);
		addView(clientView);
		
		// The player draws into surfaceView, anchors its controls at the anchor view and is given
		// the progress bar and an error message.
		resMDVideoPlayerView = new ResMDVideoPlayerView(context, surfaceView, mediaControllerAnchorPoint);
		resMDVideoPlayerView.setLoadingProgressBar(loadingProgressBar);
		resMDVideoPlayerView.setVideoErrorMessage(context.getResources().getString(R.string.error_loading_video));
	}

	public void registerToAppStateUpdates() {
		resMDClientViewsAppStateUpdater.registerClientView(this);
		resMDClientViewsAppStateUpdater.updateClientViewContent(this);
	}

	public void showImage() {
		surfaceView.setVisibility(View.GONE);
		// Lowered when hidden and raised for video, so the video surface is drawn above the window
		// rather than behind it.
		surfaceView.setZOrderOnTop(false);

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setVisibility(View.VISIBLE);
	}

	public void showVideo() {
		imageView.setVisibility(View.GONE);
		surfaceView.setVisibility(View.VISIBLE);
		surfaceView.setZOrderOnTop(true);
		resetSurfaceView();
	}

	public void updateContent(String url, String mimeType) {

		// Any other MIME type is ignored, and the previous content stays on screen.
		if (mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/tiff")) {
			showImage();
			url = appendDataAccessTokenToUrl(url);
			updateImageDisplay(url);
		} else if (mimeType.equals("video/mp4")) {
			showVideo();
			url = appendDataAccessTokenToUrl(url);
			updateVideoDisplay(url);
		}
	}

	public String appendDataAccessTokenToUrl(String url) {
		url = url + "?DataAccessToken=" + resMDClientViewsAppStateUpdater.getCollaborationDataAccessToken();
		return url;
	}

	public void updateVideoDisplay(String url) {
		surfaceView.setZOrderOnTop(true);

		Uri uri = Uri.parse(url);
		// The returned map, empty when credentials are missing, is passed to the player along with
		// the URI.
		Map<String, String> headers = setAuthorizationHeader();
		resMDVideoPlayerView.play(uri, headers);

	}

	/**
	 * Returns an empty map when either credential is missing; otherwise Basic auth with Base64 of
	 * "user:password". Base64.NO_WRAP keeps the output on one line without a newline. Throws if
	 * there is no current connection.
	 */
	public Map<String, String> setAuthorizationHeader() {
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		String username = serverConnection.getUserName();
		String password = serverConnection.getPassword();
		Map<String, String> headers = new HashMap<String, String>();

		if (!(StringUtil.isNullOrEmpty(username) || StringUtil.isNullOrEmpty(password))) {
			String tempString = username + ":" + password;
			try {
				// Example: user "a" and password "b" encode "a:b" as "YTpi", giving "Basic YTpi".
				byte[] encodedBytes = Base64.encodeToString(tempString.getBytes("UTF8"), Base64.NO_WRAP).getBytes("UTF8");
				String basic = "Basic " + new String(encodedBytes);
				headers.put("Authorization", basic);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return headers;
	}

	public void updateImageDisplay(String url) {
		Bitmap value = null;
		// Without a connection or an executor, nothing is loaded and the current image stays.
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		if (serverConnection != null) {
			try {
				if (serverConnection.getExecutor() != null) {
					// The loader receives the view's current size, which is 0 by 0 before the
					// first layout.
					UrlImageLoaderTask imgloaderTask = new UrlImageLoaderTask(url, imageView.getWidth(), imageView.getHeight());
					// get() blocks the calling thread until the loader finishes, and
					// updateAppState runs only when a bitmap came back.
					value = serverConnection.getExecutor().submit(imgloaderTask).get();
					if (value != null) {
						imageView.setImageBitmap(value);
						updateAppState();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty here. It is called after an image loads, after a pan or zoom completes and when a
	 * visible image is refitted, so subclasses can override it to publish state.
	 */
	protected void updateAppState() {

	}

	private void resetSurfaceView() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(params);
		
	}

	private void resetImageView() {
		// Refitting applies only to a visible image, so while video is showing this does nothing.
		if (imageView.getVisibility() == View.VISIBLE) {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			updateAppState();
		}
	}

	public String getViewGuid() {
		return viewGuid;
	}

	public void setViewGuid(String val) {
		viewGuid = val;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String val) {
		viewType = val;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String newName) {
		this.viewName = newName;
		// The path follows the name: "abc" gives "/ViewList/GUID-abc".
		setViewPath("/ViewList/GUID-" + newName);
	}

	public String getViewPath() {
		return viewPath;
	}

	public void setViewPath(String viewPath) {
		this.viewPath = viewPath;
	}

	public ResMDView.Mode getMode() {
		return this.mode;
	}

	public void setViewMode(ResMDView.Mode m) {
		// refresh runs only when the mode actually changes, and it is empty in this class.
		if (this.mode != m) {
			mode = m;
			refresh();
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	@Override
	public void refresh() {
	}

	public void reset() {
		resetImageView();
	}

	public void setInteractionDisabled(boolean disabled) {
		// Both conditions are needed: not disabled locally and allowed by the host. Example:
		// disabled false with the host flag false still yields false.
		boolean enabled = (disabled == false) && collaborationHostAllowsInteraction;
		viewPanZoomHandler.setInteractionIsEnabled(enabled);
	}

	public void setCollaborationHostAllowsInteraction(boolean hostAllowsInteraction) {
		collaborationHostAllowsInteraction = hostAllowsInteraction;
		resMDClientViewsAppStateUpdater.setCollaborationHostAllowsInteraction(hostAllowsInteraction);
		// The handler is set from the host flag alone, so this re-enables pan and zoom even after
		// setInteractionDisabled(true).
		viewPanZoomHandler.setInteractionIsEnabled(hostAllowsInteraction);
	}

	@Override
	public void attachSingleTapGestureRecognizer(SingleTapGestureListener listener) {
		// NI
	}

	@Override
	public void setInteractionMode(ResMDView.InteractionMode newValue) {
		// NI
	}

	@Override
	public void setAcetateToolset(AcetateToolset value) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
		// Only pause acts here, stopping playback; onResume and onDestroy are empty.
		resMDVideoPlayerView.pause();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A resize refits a visible image to the new bounds.
		reset();
	}

	/**
	 * Passed to the pan/zoom handler in loadViews, so updateAppState runs after each completed pan
	 * or zoom.
	 */
	private class OnZoomPanCompleteCallback implements ResmdCallBack<Object> {
		@Override
		public void execute(Object $e) {
			updateAppState();
		}
	}

}
