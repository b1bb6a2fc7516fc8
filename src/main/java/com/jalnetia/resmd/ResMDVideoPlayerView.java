package com.jalnetia.resmd;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalnetia.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * Plays a video from a URL (with the given request headers) on the caller's surface view, with a
 * media controller anchored to the given view that shows when the video is tapped. The progress
 * bar shows while the video prepares; a failure shows the error message.
 */
public class ResMDVideoPlayerView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {
	private static final String TAG = "ResMDVideoPlayerView";

	private final Context context;
	private final SurfaceView surfaceView;
	private final MediaController mediaController;
	private MediaPlayer mediaPlayer;
	private ProgressBar loadingProgressBar;
	private String videoErrorMessage;
	private boolean surfaceReady = false;
	private Uri pendingUri;
	private Map<String, String> pendingHeaders;

	public ResMDVideoPlayerView(Context context, SurfaceView surfaceView, View mediaControllerAnchor) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.mediaController = new MediaController(context);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(mediaControllerAnchor);
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && mediaPlayer != null) {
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
	 * Starts as soon as the surface exists; a player already running is released first.
	 */
	public void play(Uri uri, Map<String, String> headers) {
		release();
		pendingUri = uri;
		pendingHeaders = headers;
		if (surfaceReady) {
			startPlayer();
		}
	}

	private void startPlayer() {
		showProgress(true);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(context, pendingUri, pendingHeaders);
			mediaPlayer.setDisplay(surfaceView.getHolder());
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "Unable to play " + pendingUri, e);
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		pendingUri = null;
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaController.hide();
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
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		View parent = (View) surfaceView.getParent();
		if (videoWidth > 0 && videoHeight > 0 && parent != null && parent.getWidth() > 0) {
			// Fit the video into the parent, keeping its aspect ratio.
			float scale = Math.min(parent.getWidth() / (float) videoWidth, parent.getHeight() / (float) videoHeight);
			surfaceView.getLayoutParams().width = (int) (videoWidth * scale);
			surfaceView.getLayoutParams().height = (int) (videoHeight * scale);
			surfaceView.requestLayout();
		}
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showProgress(false);
		Toast.makeText(context, videoErrorMessage, Toast.LENGTH_LONG).show();
		release();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (pendingUri != null) {
			startPlayer();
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
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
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
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}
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
