/*
 * Downloads a URI over HTTP on a background thread into an output stream supplied by a callable,
 * while showing a cancelable progress dialog. onPreExecute builds the dialog from the current
 * title and message, so setTitle and setMessage take effect only if called before execute.
 * onPostExecute or onCancelled dismisses the dialog. Cancelling the dialog cancels the task, and
 * the copy loop checks for cancellation after each read and aborts the request. The task reports
 * true only when the whole body of a 200 response was written.
 */
package com.jalnetia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jalnetia.shared.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URIRequestAsyncTask extends AsyncTask<URI, Void, Boolean>
    implements DialogInterface.OnCancelListener
{
    /**
     * Can be supplied through setHttpClient before execution; if it is still null, doInBackground
     * creates a DefaultHttpClient.
     */
    HttpClient httpClient;
    ProgressDialog progressDialog;
    Callable<OutputStream> outputCallable;
    Context context;
    String title;
    String message;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }


    public void setHttpClient(HttpClient httpClient)
    {
        this.httpClient = httpClient;
    }

    /**
     * The title defaults to none and the message to the shared downloading string; both can be
     * changed until execute is called.
     */
    public URIRequestAsyncTask(Context context, Callable<OutputStream> outputCallable)
    {
        this.outputCallable = outputCallable;
        this.context = context;
        title = null;
        message = context.getResources().getString(R.string.message_downloading);
    }

    @Override
    protected void onPreExecute()
    {
        // The dialog is indeterminate and cancelable, with this task as its cancel listener, so
        // dismissing it by the user calls onCancel.
        progressDialog = ProgressDialog.show(context, title, message, true, true, this);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        progressDialog.dismiss();
        super.onPostExecute(result);
    }

    /**
     * Returns true only when a 200 response body is read to end of stream. A non-200 status, a
     * missing entity or cancellation give false. The output stream is never closed here; the
     * caller closes it.
     */
    private boolean downloadTo(OutputStream output, URI uri)
        throws IOException
    {
        boolean result = false;

        HttpGet request = new HttpGet(uri);
        String acceptLanguage = new DefaultAcceptHeader().toString();
        request.setHeader("Accept-Language", acceptLanguage);
        HttpResponse response = httpClient.execute(request);
        HttpEntity entity = response.getEntity();
        // Set when request.abort() has been called, in which case finally leaves the input stream
        // unclosed.
        boolean aborted = false;
        if(entity != null)
        {
            InputStream input = entity.getContent();
            try
            {
                if(response.getStatusLine().getStatusCode() == 200)
                {
                    // Copies in 8 KB chunks and checks for cancellation after each read, so a
                    // cancelled task stops within one buffer.
                    byte[] buffer = new byte[8192];
                    while(true)
                    {
                        int n = input.read(buffer);
                        if(n == -1)
                        {
                            result = true;
                            break;
                        }
                        else
                        {
                            if(isCancelled())
                            {
                                // Task was cancelled, abort the request
                                request.abort();
                                aborted = true;
                                break;
                            }
                            else
                            {
                                output.write(buffer, 0, n);
                            }
                        }
                    }
                }
            }
            catch(IOException ex)
            {
                throw ex;
            }
            catch(RuntimeException ex)
            {
                // On an unexpected runtime error the request is aborted before the error is
                // rethrown.
                request.abort();
                aborted = true;
                throw ex;
            }
            finally
            {
                if(!aborted)
                {
                    input.close();
                }
            }
        }

        return result;
    }

    @Override
    protected Boolean doInBackground(URI... uris)
    {
        // If more than one URI is passed, the loop tries each in turn with a fresh output stream
        // until one downloads fully.
        assert(uris.length == 1);
        if(httpClient == null)
        {
            httpClient = new DefaultHttpClient();
        }
        for(URI uri : uris)
        {
            if(isCancelled()) return false;
            OutputStream output;
            try
            {
                // If the output stream cannot be opened, the task ends with false and no request
                // is made.
                output = outputCallable.call();
            }
            catch(Exception e)
            {
                return false;
            }
            try
            {
                if(downloadTo(output, uri))
                {
                    return true;
                }
                else
                {
                    // When a false result comes from cancellation the task stops at once;
                    // otherwise the next URI is tried.
                    if(isCancelled())
                    {
                        return false;
                    }
                }
            }
            catch(IOException e)
            {
            }
            finally
            {
                // The output is closed after every attempt, whether it succeeds or fails, because
                // downloadTo never closes it.
                IOUtils.closeQuietly(output);
            }
        }

        return false;
    }

    @Override
    protected void onCancelled()
    {
        // The dialog must be dismissed here because AsyncTask does not call onPostExecute for a
        // cancelled task.
        progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // cancel(false) sets the cancelled flag without interrupting the thread, and the copy loop
        // acts on it after its next read.
        cancel(false);
    }
}
