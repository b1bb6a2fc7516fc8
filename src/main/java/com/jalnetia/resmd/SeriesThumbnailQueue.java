package com.jalnetia.resmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.jalnetia.resmd.displayadapter.QueryDisplayAdapter;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.ExecutionException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements a queue for downloading series thumbnails from a CalriNor server. This class 
 * launches an Inbound {@link Thread} that receives the visible series from scroll notifications of a 
 * list view. Then, it funnels this information into a download queue. Several {@link Thread}s are 
 * spun off to execute these downloads.
 *
 */
public class SeriesThumbnailQueue implements AbsListView.OnScrollListener {
	/**
	 * Also the download queue capacity, so the inbound thread blocks once three series wait for a
	 * free downloader.
	 */
	private static final int MAX_DOWNLOADS = 3;
	private static String TAG = SeriesThumbnailQueue.class.getSimpleName();
	private final AtomicBoolean running = new AtomicBoolean(true);
	private final AtomicBoolean isBusy = new AtomicBoolean(false);
	private final Handler handler;
	private final Thread inboundThread;
	private final LinkedBlockingQueue<Series> inboundSeriesQueue = new LinkedBlockingQueue<Series>();
	private final ArrayBlockingQueue<Series> downloadQueue = new ArrayBlockingQueue<Series>(MAX_DOWNLOADS);
	private final Thread[] downloadThreads = new Thread[MAX_DOWNLOADS];

	private boolean showThumbnails;
	private Context context;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private SharedPreferences preferences;
	private QueryDisplayAdapter queryDisplayAdapter;

	public SeriesThumbnailQueue(Handler handler, Context context) {
		/*
		 * The handler is used to serialize the change to the Series display
		 * icon. The adapter does not allow updating from any thread other than
		 * the main thread.
		 */
		this.handler = handler;

		inboundThread = new Thread(new InboundThread());

		inboundThread.setName("Thumbnail Inbound Thread");
		/* we don't want this thread to interfere with normal operations */
		inboundThread.setPriority(Thread.MIN_PRIORITY);
		inboundThread.setDaemon(true);
		inboundThread.start();

		this.context = context;

		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Turning thumbnails off interrupts and forgets each downloader; turning them on
				// starts a fresh set of three.
				if (key.equals("show_thumbnails")) {
					showThumbnails = prefs.getBoolean("show_thumbnails", true);
					
					if (!showThumbnails) {
						for (int i = 0; i < MAX_DOWNLOADS; ++i) {
							if (downloadThreads[i] != null) {
								Thread temp = downloadThreads[i];
								downloadThreads[i] = null;
								temp.interrupt();
							}
						}
					} else {
						startDownloadThread();
					}
					
				}
			}

		};

		preferences.registerOnSharedPreferenceChangeListener(listener);

	}

	public void startDownloadThread() {
		for (int i = 0; i < MAX_DOWNLOADS; ++i) {
			downloadThreads[i] = new Thread(new DownloadThread());
			downloadThreads[i].setName("Thumbnail Download Thread");
			/* we don't want this thread to interfere with normal operations */
			downloadThreads[i].setPriority(Thread.MIN_PRIORITY);
			downloadThreads[i].setDaemon(true);
			downloadThreads[i].start();
		}
	}

	/**
	 * When a scroll event occurs, we anticipate that this means the user will
	 * soon stop scrolling, so put the visible items without a thumbnail into
	 * the inbound queue. Previously queued items are cleared first.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the rows visible now are kept; older requests are thrown away.
		inboundSeriesQueue.clear();
		downloadQueue.clear();
		// The second bound stops at the end of the list when the visible range runs past it.
		for (int i = firstVisibleItem; i < (firstVisibleItem + visibleItemCount) && i < totalItemCount; ++i) {
			Object o = view.getItemAtPosition(i);

			if (o != null && o instanceof Series) {
				Series s = (Series) o;
				if (s.getThumbnailIcon() == null) {
					inboundSeriesQueue.add(s);
				}
			}
		}
	}

	/**
	 * While the view is scrolling, we don't want to download any thumbnails,
	 * since this is potentially data thrown away. When scrolling stops, we
	 * resume downloading thumbnails. This also clears the queues when
	 * scrolling starts, as the existing threads may be downloading or
	 * scheduling thumbnail downloads. We only want the ones visible now.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		default:
			// Any state other than idle pauses the downloaders through isBusy; idle wakes them
			// under the same monitor they wait on.
			isBusy.set(true);
			inboundSeriesQueue.clear();
			downloadQueue.clear();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
			synchronized (this) {
				isBusy.set(false);
				notifyAll();
			}
			break;
		}
		}
	}

	/**
	 * Anticipates the user potentially wanting to view a thumbnail, so
	 * downloads it before-hand.
	 * 
	 * @param series
	 *            the series instance to download
	 */
	public void downloadThumbnail(final Series series) {
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();

		if (serverConnection == null) {
			return;
		}

		try {
			// Requests a 96 by 96 thumbnail; 85 is passed as the third value.
			HttpCallable<Bitmap> task = serverConnection.loadSeriesThumbnail(series, 96, 96, 85);

			if (serverConnection.getExecutor() != null) {
				// Blocks this download thread until the executor finishes the request.
				final Bitmap value = serverConnection.getExecutor().submit(task).get();

				// Icon and adapter are only changed on the handler's thread, and not after close.
				if (value != null && running.get()) {
					handler.post(new Runnable() {
						public void run() {
							series.setThumbnailIcon(value);
							queryDisplayAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "Thumbnail OOM.", ex);
		} catch (InterruptedException e) {
			Log.e(TAG, "Thumbnail get interrupted.", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Thumbnail get failed.", e);
		}

	}

	/**
	 * This class is reponsible for copying the {@link Series} elements that
	 * have a series instance UID from the inbound queue into the download
	 * queue.
	 *
	 */
	private class InboundThread implements Runnable {
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Series series = inboundSeriesQueue.take();
					// Series without an instance UID are skipped, since they have nothing to
					// download.
					if (series.getSeriesInstanceUID() != null) {
						downloadQueue.put(series);
					}
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "InboundThread interrupted.");
			}
			Log.d(TAG, "InboundThread exited.");
		}
	}

	/**
	 * This class is responsible for downloading {@link Series} thumbnails
	 * through the current server connection. There will be
	 * {@code SeriesThumbnailQueue#MAX_DOWNLOADS} instances of this class
	 * running.
	 *
	 */
	private class DownloadThread implements Runnable {
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					synchronized (SeriesThumbnailQueue.this) {
						// Checked before each take so no new download starts while the list is
						// scrolling.
						while (isBusy.get()) {
							SeriesThumbnailQueue.this.wait();
						}
					}

					Series series = downloadQueue.take();
					downloadThumbnail(series);
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "DownloadThread interrupted.");
			}
			Log.d(TAG, "DownloadThread exited.");
		}
	}

	/**
	 * Sets the adapter that is notified when a {@link Series} thumbnail has
	 * been downloaded.
	 * 
	 * @param queryDisplayAdapter
	 */
	public void setAdapter(QueryDisplayAdapter queryDisplayAdapter) {
		this.queryDisplayAdapter = queryDisplayAdapter;

	}

	public void onPause() {
		inboundSeriesQueue.clear();
		downloadQueue.clear();
	}

	public void close() {
		// Stops results from reaching the adapter from downloads that are already running.
		this.running.set(false);

		inboundThread.interrupt();

		for (Thread t : downloadThreads) {
			if (t != null) {
				t.interrupt();
			}
		}

		Log.d(TAG, "Closed Series Thumbnail Queue");
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
