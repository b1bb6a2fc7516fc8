package com.jalnetia.resmd;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.regulatory.UserGuideIntentHandler;
import com.jalnetia.util.URIRequestAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements the logic necessary to display the User Guide.
 * Either loads the User Guide from the raw resources, or downloads
 * it from the server.
 *
 */
public class UserGuideHelper
{
	/**
	 * An exception describing a failure in showing the user guide.
	 */
	public static class HelpException extends Exception
	{
		/**
		 * Instantiate a new {@link HelpException}. 
		 * 
		 * @param detailMessage The detail message of the exception.
		 */
		public HelpException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	
	/**
	 * One URI is returned when the current language equals the default language; otherwise two are
	 * returned, the current language first and the default language as the fallback.
	 */
	private static URI[] candidateLocalizedUserGuideURIs(String defaultUrlTemplate, Locale defaultLocale) throws URISyntaxException
	{
		URI[] uris = null;
		Locale currentLocale = Locale.getDefault();
		String currentLanguageCode = currentLocale.getLanguage();
		String defaultLanguageCode = defaultLocale.getLanguage();
		
		if (currentLanguageCode.equals(defaultLanguageCode))		
			uris = new URI[] { new URI(defaultUrlTemplate.replace("{lang}", Locale.getDefault().getLanguage())) };
		else
			uris = new URI[] { 
					new URI(defaultUrlTemplate.replace("{lang}", Locale.getDefault().getLanguage())),
					new URI(defaultUrlTemplate.replace("{lang}", defaultLocale.getLanguage())) };
		
		return uris;
	}
	
	/**
	 * Get the user guide from the local raw resources and write it to disk.
	 * 
	 * @param context A {@link Context} object to access resources and for writing
	 * the user guide to disk.
	 * 
	 * @param userGuideFile A {@link File} to where the user guide should be written.
	 * 
	 * @throws IOException if the file could not be written, or the raw user guide could
	 * not be read.
	 */
	private static void fetchLocalUserGuide(Context context, File userGuideFile) 
		throws IOException
	{
		final FileOutputStream out = getFileOutputStream(userGuideFile);
		
		try
		{
			fetchLocalUserGuide(context, out);
		}
		finally
		{
			out.close();
		}
	}
	
	/**
	 * Get the user guide from the local raw resources and write it to a stream.
	 * 
	 * @param context A {@link Context} object to access resources.
	 * 
	 * @param out The {@link OutputStream} to which the user guide should be written.
	 * 
	 * @throws IOException if the stream could not be written, or the raw user guide could
	 * not be read.
	 */
	private static void fetchLocalUserGuide(Context context, OutputStream out) 
			throws IOException
	{	
		final InputStream in = context.getResources().openRawResource(R.raw.resmd_mobile_user_guide);
		
		try
		{
			IOUtils.copy(in, out);
		}
		finally
		{
			in.close();
		}
	}
	
	private static void fetchLocalUSUserGuide(Context context, OutputStream out) 
			throws IOException
	{	
		final InputStream in = context.getResources().openRawResource(R.raw.resmd_mobile_user_guide_usa);
		
		try
		{
			IOUtils.copy(in, out);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Get the {@link File} that the user guide should be written to.
	 * 
	 * @param context A {@link Context} object with which this method gets the
	 * application's package name.
	 * 
	 * @return The {@link File} to which the user guide should be written and
	 * read from.
	 */
	private static File getUserGuideFile(Context context)
	{
		String packageName = context.getApplicationContext().getPackageName();		
		// The file always goes to the same path under the package's external files folder, so each
		// fetch replaces the previous guide.
		File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + packageName + "/files/UserGuide.pdf");
		return file;
	}
	
	/**
	 * Get the path to the regulatory user guide on the server.
	 * 
	 * @param parent A {@link Context} object with which the lookup is executed.
	 * @param server A {@link Server} object containing the Uri of the server with
	 * which the regulatory user guide is to be associated. May be null in which
	 * case the Uri cannot be formed.
	 * @return A {@link String} containing a Uri to the user guide on the server.
	 */
	private static String getRemoteUserGuideUrl(Context parent, Server server)
	{
		AppConfiguration appConfig = AppConfiguration.getInstance(parent);
		String url = appConfig.getUserGuideUrlTemplate();
		final String http = "http://";
		final String https = "https://";
		
		// A relative template is resolved against the server's base URI. With no server it cannot
		// be resolved, and null is returned.
		if (!url.startsWith(http) && !url.startsWith(https))
		{
			if (server != null)
				url = server.getBaseURIString() + url;
			else
				url = null;
		}
		
			
		return url;
	}
	
	private static AsyncTask<?, ?, ?> viewRemoteUserGuide(final Activity parent, 
			final UserGuideIntentHandler intentHandler,
			final ServerConnection serverConnection) throws HelpException, URISyntaxException
	{
		// Builds the candidate URIs and starts a background download into the user guide file. On
		// success it finishes the parent activity and opens the file; on failure it shows a toast.
		final File userGuideFile = getUserGuideFile(parent);
		
		final Server server = serverConnection.getServer();
		final String userGuideUrlTemplate = getRemoteUserGuideUrl(parent, server);
		
		if (userGuideUrlTemplate == null)
		{
			String msg = parent.getResources().getString(R.string.error_user_guide_not_available);
			throw new HelpException(msg);
		}
		
		URI[] userGuideUris = null;
		
		// Only templates that contain "{lang}" get localized candidates, with US English as the
		// fallback language.
		if (userGuideUrlTemplate.contains("{lang}"))
			userGuideUris = candidateLocalizedUserGuideURIs(userGuideUrlTemplate, Locale.US);
		else
			userGuideUris = new URI[] { new URI(userGuideUrlTemplate) };
			
		Callable<OutputStream> fileProvider = new Callable<OutputStream>() 
		{
			@Override
			public OutputStream call() throws Exception 
			{
				return getFileOutputStream(userGuideFile);
			}
		};
		
		URIRequestAsyncTask downloadTask = new URIRequestAsyncTask(parent, fileProvider)
		{
			@Override
			protected void onPostExecute(Boolean result) 
			{
				super.onPostExecute(result);
				
				if (result)
				{
					parent.finish();
					intentHandler.executeUserGuideIntent(userGuideFile);
				}
				else
				{
					showErrorMessage(parent, R.string.error_view_user_guide_failed);
				}
			}
		};
		
		// The client shares the connection's cookie store, so the download carries the current
		// session.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(serverConnection.getCookieStore());
		
		downloadTask.setMessage(parent.getResources().getString(R.string.downloading_user_guide));
		downloadTask.setHttpClient(httpClient);
		
		// Execute the request in a background thread
		downloadTask.execute(userGuideUris);
		
		return downloadTask;
	}
	
	/**
	 * Get the user guide from the local resources instead of
	 * downloading it from the server.
	 * 
	 * @param context A {@link Activity} object with which resources are accessed and
	 * starting an intent to handle showing the user guide is to be done.
	 * 
	 * @throws IOException if the user guide file cannot be written to or from disk.
	 * 
	 */
	private static void viewLocalUserGuide(Activity context, final UserGuideIntentHandler intentHandler) throws IOException
	{
		File userGuideFile = getUserGuideFile(context);
		fetchLocalUserGuide(context, userGuideFile);
		intentHandler.executeUserGuideIntent(userGuideFile);
	}
	
	/**
	 * The stream opened here is never closed by this method or by fetchLocalUSUserGuide.
	 */
	private static void viewLocalUSUserGuide(Activity context, final UserGuideIntentHandler intentHandler) throws IOException
	{
		File userGuideFile = getUserGuideFile(context);
		OutputStream out = getFileOutputStream(userGuideFile);
		fetchLocalUSUserGuide(context, out);
		intentHandler.executeUserGuideIntent(userGuideFile);
	}
	
	/**
	 * The guide is copied and the viewer started synchronously, so the return value is always
	 * null. The serverConnection argument is not used.
	 */
	public static AsyncTask<?, ?, ?> viewLocalUSUserGuide(Activity context, final UserGuideIntentHandler intentHandler,
			final ServerConnection serverConnection) throws HelpException
	{
		if (!isExternalStorageAvailable())
		{
			String msg = context.getResources().getString(R.string.error_external_storage_unavailable);
			throw new HelpException(msg);
		}
		
		try 
		{
			viewLocalUSUserGuide(context, intentHandler);
		} 
		catch (IOException e) 
		{
			String msg = context.getResources().getString(R.string.error_view_user_guide_failed); 
			throw new HelpException(msg);
		}
		
		return null;
	}
	
	/**
	 * Same as the US variant but with the international resource; always returns null.
	 */
	public static AsyncTask<?, ?, ?> viewLocalInternationalUserGuide(Activity context, final UserGuideIntentHandler intentHandler,
			final ServerConnection serverConnection) throws HelpException
	{
		if (!isExternalStorageAvailable())
		{
			String msg = context.getResources().getString(R.string.error_external_storage_unavailable);
			throw new HelpException(msg);
		}
		
		try 
		{
			viewLocalUserGuide(context, intentHandler);
		} 
		catch (IOException e) 
		{
			String msg = context.getResources().getString(R.string.error_view_user_guide_failed); 
			throw new HelpException(msg);
		}
		
		return null;
	}
	
	/**
	 * View the user guide downloaded from the server. Displays an error message
	 * if the download fails.
	 */
	public static AsyncTask<?, ?, ?> viewRemoteGuide(Activity parent, final UserGuideIntentHandler intentHandler,
			final ServerConnection serverConnection) throws HelpException
	{
		// Writable external storage is required because every path writes the PDF to disk before
		// it is shown.
		if (!isExternalStorageAvailable())
		{
			String msg = parent.getResources().getString(R.string.error_external_storage_unavailable);
			throw new HelpException(msg);
		}
		
		// The remote user guide must be enabled for this configuration
			
		AppConfiguration appConfig = AppConfiguration.getInstance(parent);
		try
		{			
			if (appConfig.hasFeature(AppConfiguration.Feature.REMOTE_USER_GUIDE))
			{
				return viewRemoteUserGuide(parent, intentHandler, serverConnection);
			}
			else
			{
				// This exception is caught just below and turned into a HelpException, so a caller
				// sees a generic failure message.
				throw new IllegalStateException("Remote User Guide is not available. This is a programmer error.");
			}
		}
		catch (URISyntaxException e)
		{
			// URISyntaxException from a bad template is rethrown unchecked rather than as a
			// HelpException.
			throw new IllegalArgumentException(e);
		}
		catch (IllegalStateException e)
		{
			String msg = parent.getResources().getString(R.string.error_view_user_guide_failed);
			throw new HelpException(msg);
		}
	}
	
	/**
	 * Get an {@link FileOutputStream} for the given {@link File}.
	 * If the {@link File} exists it will be deleted.
	 * 
	 * @param userGuideFile The {@link File} to open an output stream on.
	 * 
	 * @return The {@link OutputStream} corresponding to the given file.
	 * 
	 * @throws FileNotFoundException if the file cannot be opened.
	 */
	private static FileOutputStream getFileOutputStream(final File userGuideFile) throws FileNotFoundException 
	{
		// Any old file is deleted first and missing parent folders are created before the stream
		// opens.
		if (userGuideFile.exists())
			userGuideFile.delete();
		
		userGuideFile.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(userGuideFile);
		return out;
	}
	
	/**
	 * Display a long {@link Toast} message.
	 * 
	 * @param context A {@link Context} object used to show the toast.
	 * @param messageId The resource identifier for the message.
	 */
	private static void showErrorMessage(Context context, int messageId)
	{
		Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Query the state of the external storage for external files.
	 * 
	 * @return True if external storage is mounted and writeable.
	 */
	private static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		
		boolean mediaAvailable = false;
		
		// Only MEDIA_MOUNTED counts as available; read-only media and every other state return
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mediaAvailable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// PDFs need to be written so do not allow showing the user guide.
		}
		
		return mediaAvailable;
	}
}
