package com.jalnetia.resmd.lighttest;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.jalnetia.resmd.regulatory.RegulatoryHelpWorkflow;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * TG18ImageView Class - Subclass of Image view to help fit Regulatory
 * Ambient Light Test Images specific to Hospital's server and hopefully
 * an image that is the size requested.
 */
public class TG18ImageView extends ImageView {
    public static final String TG18MP_TYPE = "TG18MP";
    public static final String TG18CT_TYPE = "TG18CT";
    
    /**
     * Type and workflow stay null until setup; onSizeChanged does nothing until workflow_ is set.
     */
    private String type_;
    private RegulatoryHelpWorkflow workflow_;
    private LoadListener loadListener;
    
    /**
     * Cache same image size so that if the view sizes change again
     * (e.g. screen is pivoted) the images can be reused rather than
     * needing to be re-downloaded
     */
    protected HashMap<String, Drawable> cache_ = new HashMap<String, Drawable>();

	/**
	 * Listener Interface instances can be notified when an image download
	 * is complete.
	 */
	public interface LoadListener {
		public void loadComplete(boolean isSuccess);
	}
	
    public TG18ImageView(Context context) {
       super(context);
    }

    public TG18ImageView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public TG18ImageView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
    }

    /**
     * Setup the type of image and workflow the view will use to compose
     * the image URL.
     * 
     * @param type - type of image to show from available Reg Test Image Types
     * @param workflow - workflow used to build the image URL
     * @param listener - notified when download complete
     */
    public void setup(String type, RegulatoryHelpWorkflow workflow, LoadListener listener)
    {
    	this.type_ = type;
    	this.workflow_ = workflow;
    	this.loadListener = listener;
    }
    
    /**
     * Handles downloading image file and decoding it off the main (UI) thread.
     */
    class DownloadFilesTask extends AsyncTask<String, Void, Drawable> {
    	String urlPath_;
    	
    	/**
    	 * Download the image resource and return as Drawable Object
    	 */
    	@Override
    	protected Drawable doInBackground(String... urlPaths) {
    		Drawable d = null;
    		// Only the first URL is used; it is kept so onPostExecute can cache under the same
    		// key.
    		urlPath_ = urlPaths[0];
    		   try {
    	            URL myImageURL;
    			myImageURL = new URL(urlPath_);
    	            // A non-image response may give a null Drawable without an exception; that is
    	            // reported as a failure as well.
    	            d = Drawable.createFromStream((InputStream)myImageURL.getContent(), "src name");
    		} catch (IOException e) {
    			Log.e(TG18ImageView.class.getSimpleName(), "Image Download Failed from: " + urlPath_, e);
    		}
    		return d;
    	}

        /**
         * Set Downloaded drawable on image view and cache by URL
         */
    	@Override
    	protected void onPostExecute(Drawable d) {
    		// Runs on the UI thread, so touching the view and the cache here is allowed.
    		if(d != null) {
    			setImageDrawable(d);
    			cache_.put(urlPath_, d);
    		}
    		// The listener hears about every download, success or failure, but not about cache
    		// hits.
    		if(loadListener != null) loadListener.loadComplete(d!=null);
    	}
    }
    
    /**
     * Get a file handling task - used by onSizeChanged to supply a new
     * DownloadFilesTask. Left protected so that subclasses can supply
     * a different task.
     * @return - DownloadFilesTask or similar
     */
    protected DownloadFilesTask createDownloadFilesTask() {
        return new DownloadFilesTask();
    }
    
    /**
     * Override onSizeChanged to request new image be downloaded based on
     * the size of this image view (as they layout changes).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Zero sizes happen before layout, and an unchanged size needs no new image, so both skip
    	// the download.
    	if(workflow_ != null && w != 0 && h != 0 && (oldw != w || oldh != h)){
    		String urlPath = workflow_.getLightTestURL(type_, w, h);
    		Drawable d = cache_.get(urlPath);
    		if(d != null) {
    			this.setImageDrawable(d);
    		}
    		// Perform this operation in the background
    		// It doesn't matter if it's zero'ed as URL includes w/h
    		else {
    	        // The old image, which was sized for the previous dimensions, is cleared while the
    	        // new one downloads; on first layout nothing is shown yet.
    	        if(oldw != 0 || oldh != 0) this.setImageDrawable(null); // zero if not first time
    	        DownloadFilesTask task = createDownloadFilesTask();
    	        // A new task runs for every size change; a slower earlier download may finish last
    	        // and replace the image.
    	        task.execute(urlPath);
    		}
    	}
    }
 
}
