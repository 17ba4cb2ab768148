/*
 * Runs one HTTPS request with an optional byte body and passes the result to native code through
 * replyReceived. It follows the plain-request path of the upload-capable task but uses fixed
 * 30-second timeouts. It follows only 302, 307 and 308 redirects, each by calling itself again on
 * the same task. Progress of the response read goes to updateProgress while the task is not
 * cancelled.
 */
package com.ge.ultrasound.primarycare.melody;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkManagerAsyncTask extends AsyncTask<String, Void, NetworkReply>
{
    private final static String TAG = "NetworkManagerAsyncTask";

    /**
     * Reassigned by each nested redirect call, so the outer cleanup disconnects the most recent
     * connection.
     */
    HttpsURLConnection connection;
    /**
     * Shared by every nested call. Code stays 0 and body stays null if the request fails before
     * they are set.
     */
    NetworkReply reply;

    int mRequestID;
    String mMethod;
    String[] mHeaders;
    byte[] mBody = null;

    public NetworkManagerAsyncTask(int requestID,
                            String method,
                            byte[] body,
                            String[] headers)
    {
        super();

        mRequestID = requestID;
        mMethod = method;
        mHeaders = headers;
        mBody = body;

        // Replaces the process-wide default cookie handler with a new in-memory one that accepts
        // every cookie.
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

        reply = new NetworkReply(mRequestID);
    }

    // Runs the request on the default serial executor
    public Void executeRequest(String url)
    {
        // execute uses AsyncTask's serial executor, so these tasks run one after another across
        // the process, and a slow request delays every task queued behind it.
        execute(url);
        return null;
    }

    // Cancels the running request
    public Void cancelAsyncTask()
    {
    	// With cancellation, AsyncTask calls onCancelled instead of onPostExecute, so
    	// replyReceived is not called.
    	cancel(true);
    	return null;
    }

    @Override
    protected NetworkReply doInBackground(String... params)
    {
    	URL url = null;
        String domainAddress = params[0];

        try
        {
           // Check for invalid urls
            url = new URL(domainAddress);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Invalid URL format: " + domainAddress);
            // A new reply with code 400 and an empty body, so native code sees a malformed URL
            // like a server rejection.
            return new NetworkReply(mRequestID, HttpsURLConnection.HTTP_BAD_REQUEST);
        }

        return sendNetworkRequest(url, mMethod, mBody);
    }

    @Override
    protected void onPostExecute(NetworkReply reply)
    {
        // Runs on the main thread once doInBackground has returned.
        replyReceived(reply);
    }


    protected NetworkReply sendNetworkRequest(URL url, String method, byte[] body)
    {
        InputStream inputStream = null;
        // Both timeouts are in milliseconds.
        int READ_TIMEOUT = 30 * 1000; // 30 seconds
        int CONNECT_TIMEOUT = 30 * 1000; // 30 seconds
        try
        {
            // Open the HTTP connection to the URI
            connection = (HttpsURLConnection)url.openConnection();

            // Manually deal with redirection logic
            connection.setInstanceFollowRedirects(false);

            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECT_TIMEOUT);

            connection.setRequestMethod(method);

            // Add headers
            if(mHeaders != null)
            {
                int i = 0;
                // A trailing name without a value is skipped, and a null name drops its pair;
                // {"A","1","B"} sets only A: 1.
                while(i + 1 < mHeaders.length)
                {
                    String header = mHeaders[i++];
                    String value = mHeaders[i++];

                    if(header != null)
                    {
                        connection.setRequestProperty(header, value);
                    }
                }
            }
            // Set after the caller's headers, so it overrides any Connection header they passed.
            connection.setRequestProperty("Connection", "close");
           
            // Send POST/PUT DATA
            connection.setDoInput(true);

            // A null or empty body means no request body is written.
            if(body != null && body.length > 0)
            {
                connection.setDoOutput(true);

                // Output Stream
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.flush();
            }

            // Connect to network.
            connection.connect();

            // -1 when the server sends no Content-Length.
            final int contentLength = connection.getContentLength();
            if(!isCancelled())
            {
                updateProgress(reply, 0, contentLength);
            }

            // Get Response Code
            reply.mCode = connection.getResponseCode();
            Log.i(TAG, "NetworkManagerAsyncTask::sendNetworkRequest Response Code = " + reply.mCode);


            // Handle redirection
            if(reply.mCode == HTTP_REDIRECTED_307 ||
            	reply.mCode == HTTP_REDIRECTED_308 ||
            	reply.mCode == HttpsURLConnection.HTTP_MOVED_TEMP)
            {
                // 301 and 303 are not followed here; their bodies are read like any other 2xx or
                // 3xx reply. A redirect without a Location value is returned with a null body.
                String path = connection.getHeaderField("Location");

                if(path != null && !path.isEmpty())
                {
					Log.i(TAG, "NetworkManagerAsyncTask::sendNetworkRequest Location path = " + path);
                    connection.disconnect();

                    // Resolved against the current URL, so its port and folder are kept.
                    url = new URL(url, path);

                    // The nested call fills the same reply, so its code and body become the
                    // result. The method and body are resent unchanged.
                    sendNetworkRequest(url, method, body);
                }
            }
            else
            {
                // Get Response Payload
                if(reply.mCode >= HttpsURLConnection.HTTP_OK && reply.mCode < HttpsURLConnection.HTTP_BAD_REQUEST)
                {
                    inputStream = connection.getInputStream();
                }
                else
                {
                    inputStream = connection.getErrorStream();
                }

                final int temporaryBufferSize = 1024;
                byte[] temporaryBuffer = new byte[temporaryBufferSize];


            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int count, progress = 0;

                // An error reply without a body has no error stream: its body is then empty.
                while(inputStream != null && (count = inputStream.read(temporaryBuffer)) != -1 && !Thread.interrupted())
                {
                    // A cumulative count: a 2500-byte body is reported as 1024, 2048 and then
                    // 2500.
                    progress += count;

                    if(!isCancelled())
                    {
                        updateProgress(reply, progress, contentLength);
                    }

                    outputStream.write(temporaryBuffer, 0, count);
                }

                reply.mBody = outputStream.toByteArray();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Network request failed: " + e);
        }
        finally
        {
            try
            {
                if(inputStream != null)
                {
                    inputStream.close();
                }

                if(connection != null)
                {
                    connection.disconnect();
                }
            }
            catch(IOException e)
            {
                Log.e(TAG, "Closing network connection failed: " + e);
            }
        }

        // After a redirect, this holds what the deepest nested call stored.
        return reply;
    }

    //------------------------------------------------------------------------------------------
    // Native callbacks
    //------------------------------------------------------------------------------------------

    public native static void updateProgress(NetworkReply reply, int bytesReceived, int bytesTotal);
    public native static void replyReceived(NetworkReply reply);
    
    static final int HTTP_REDIRECTED_307 = 307;
    static final int HTTP_REDIRECTED_308 = 308;
}
