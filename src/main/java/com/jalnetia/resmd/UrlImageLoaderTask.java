package com.jalnetia.resmd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jalnetia.resmd.net.HttpCallable;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * 
 * A HttpCallable for loading an image from a url.
 *
 */
public class UrlImageLoaderTask extends HttpCallable<Bitmap>{

	private String uriStr;
	private int reqWidth;
	private int reqHeight;
	
	public UrlImageLoaderTask(String urlString, int reqWidth, int reqHeight)
	{
		uriStr = urlString;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}
	
	@Override
	protected HttpUriRequest createRequest() throws Exception 
	{
		Uri uri = Uri.parse(uriStr);
		// The parsed parts are rebuilt into a java.net.URI with the query kept in its encoded
		// form, so it is not encoded a second time.
		URI u = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getEncodedQuery(), null);
		HttpGet get = new HttpGet(u);
		return get;
	}

	@Override
	protected Bitmap processResponse(HttpResponse response) throws Exception
	{
		ResponseHandler<Bitmap> responseHandler = new ResponseHandler<Bitmap>(){

			@Override
			public Bitmap handleResponse(HttpResponse httpResponse)
					throws ClientProtocolException, IOException 
			{
				HttpEntity responseEntity = httpResponse.getEntity();
				
				Bitmap bitmap = null;
				try
				{
					// Any status other than 200 yields null instead of an exception. An
					// IOException while reading is printed and also yields null.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			        {
			            byte[] data = EntityUtils.toByteArray(responseEntity);
			            if (data != null)
			            {
			            	BitmapFactory.Options options = new BitmapFactory.Options();
			            	// The bounds are read first so the requested width and height
			            	// decide the sample size of the real decode.
			            	options.inJustDecodeBounds = true;
			            	BitmapFactory.decodeByteArray(data, 0, data.length, options);
			            	// A view that is not laid out yet has no size to sample down to.
			            	if (reqWidth > 0 && reqHeight > 0)
			            		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			            	options.inJustDecodeBounds = false;
			            	bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			            }
			        }
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				return bitmap;
			}
			
			// Finds the smallest power of two that brings both dimensions within the requested
			// bounds. For example, 3000x2000 with a request of 800x600 needs two halvings
			// (750x500), which gives 4.
			public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
			{
			    // Raw height and width of image
			    final int height = options.outHeight;
			    final int width = options.outWidth;
			    int inSampleSize = 1;

			    if (height > reqHeight || width > reqWidth) {

			        // Halve the dimensions until both fit within the
			        // requested height and width.
			        int pow = 0;
			        while ((height >> pow) > reqHeight || (width >> pow) > reqWidth)
			        	pow++;
			        inSampleSize = 1 << pow;
			    }
		    	return inSampleSize;
			}
		};
		
		return responseHandler.handleResponse(response);
	}
	
}
