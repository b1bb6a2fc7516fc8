package com.jalnetia.resmd;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalnetia.util.Log;

import java.util.Map;

/**
 * Plays a non-DICOM video on the client view's SurfaceView, with the request headers given (Basic
 * authorization). A MediaController anchored to the given view shows when the video is tapped.
 */
public class ResMDVideoPlayerView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {

	private static final String TAG = "ResMDVideoPlayerView";

	private final Context context;
	private final SurfaceView surfaceView;
	private final View mediaControllerAnchor;
	private MediaController mediaController;
	private MediaPlayer mediaPlayer;
	private ProgressBar loadingProgressBar;
	private String videoErrorMessage;
	private boolean surfaceReady;
	private Uri uri;
	private Map<String, String> headers;

	public ResMDVideoPlayerView(Context context, SurfaceView surfaceView, View mediaControllerAnchor) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.mediaControllerAnchor = mediaControllerAnchor;
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
					mediaController.show();
				}
				return true;
			}
		});
	}

	public void setLoadingProgressBar(ProgressBar loadingProgressBar) {
		this.loadingProgressBar = loadingProgressBar;
	}

	public void setVideoErrorMessage(String videoErrorMessage) {
		this.videoErrorMessage = videoErrorMessage;
	}

	/**
	 * Plays the video at uri; starts as soon as the surface is there.
	 */
	public void play(Uri uri, Map<String, String> headers) {
		this.uri = uri;
		this.headers = headers;
		release();
		if (surfaceReady) {
			open();
		}
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	private void open() {
		showProgress(true);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (Build.VERSION.SDK_INT >= 14) {
				mediaPlayer.setDataSource(context, uri, headers);
			} else {
				// headers need API 14; the URI's DataAccessToken is all that goes
				mediaPlayer.setDataSource(context, uri);
			}
			mediaPlayer.setDisplay(surfaceView.getHolder());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Unable to play " + uri, e);
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void showProgress(boolean show) {
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		showProgress(false);
		sizeSurface(mp.getVideoWidth(), mp.getVideoHeight());
		mediaController = new MediaController(context);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(mediaControllerAnchor);
		mp.start();
	}

	/** Fits the surface into its parent, keeping the video's aspect ratio. */
	private void sizeSurface(int videoWidth, int videoHeight) {
		View parent = (View) surfaceView.getParent();
		if (videoWidth <= 0 || videoHeight <= 0 || parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
			return;
		}
		float scale = Math.min((float) parent.getWidth() / videoWidth, (float) parent.getHeight() / videoHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (videoWidth * scale), (int) (videoHeight * scale));
		params.gravity = Gravity.CENTER;
		surfaceView.setLayoutParams(params);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Video error " + what + "/" + extra + " for " + uri);
		showProgress(false);
		release();
		Toast.makeText(context, videoErrorMessage, Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (uri != null && mediaPlayer == null) {
			open();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		release();
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}
}
