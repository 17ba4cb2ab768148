/*
 * Runs one HTTPS request on a background thread and hands the finished reply to native code. The
 * first constructor prepares a multipart upload streamed from a file; the second prepares a plain
 * request with an optional byte body. doInBackground takes the upload path whenever a file path is
 * set. Both paths fill the shared reply object and report response-read progress through
 * updateProgress while the task is not cancelled. onPostExecute then passes the reply to
 * networkReplyReceived on the main thread. The plain path follows redirects by calling itself
 * again on the same task.
 */
package com.ge.ultrasound.primarycare.melody;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NetworkAsyncTask extends AsyncTask<String, Void, NetworkReply>
{
    private final static String TAG = "NetworkAsyncTask";
    private final static int HTTP_REDIRECTED_307 = 307;
    private final static int HTTP_REDIRECTED_308 = 308;
    /**
     * Size of each upload write, of each chunk in chunked streaming mode, and of each response
     * read.
     */
    private final static int FILE_CHUNK_SIZE = 1024;

    /**
     * Reassigned by each nested redirect call, so the outer cleanup disconnects the most recent
     * connection.
     */
    HttpsURLConnection connection;
    /**
     * Created once per task and filled by every send call, including nested redirect calls. If a
     * request fails before they are set, the code stays 0 and the body stays null.
     */
    NetworkReply reply;

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds; 0 means no timeout.
     */
    int mTimeOut;
    int mRequestID;
    String mMethod;
    /**
     * Flat name/value pairs: even indexes hold header names and odd indexes hold their values.
     */
    String[] mHeaders;
    byte[] mBody = null;
    String mFilePath;
    String mFileHeader;
    String mFileBoundary;    

    /**
     * Upload constructor. The boundary and header strings are written verbatim, one after the
     * other, with no separator added between them.
     */
    public NetworkAsyncTask(int timeout,
                            int requestID,
                            String method,
                            String[] headers,
                            String filePath,
                            String header,
                            String boundary)
    {
        super();

        mTimeOut = timeout;
        mRequestID = requestID;
        mMethod = method;
        mHeaders = headers;
        mFilePath = filePath;
        mFileHeader = header;
        mFileBoundary = boundary;

        // Each construction installs a new process-wide, in-memory cookie manager that accepts all
        // cookies, replacing whatever default was set before.
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

        reply = new NetworkReply(mRequestID);
    }

    /**
     * Plain-request constructor. A null mFilePath steers doInBackground to the byte-body path.
     */
    public NetworkAsyncTask(int timeout,
                            int requestID,
                            String method,
                            byte[] body,
                            String[] headers)
    {
        super();

        mTimeOut = timeout;
        mRequestID = requestID;
        mMethod = method;
        mHeaders = headers;
        mBody = body;
        mFilePath = null;

        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

        reply = new NetworkReply(mRequestID);
    }

    // Runs the request on the shared thread pool executor
    public Void executeRequest(String url)
    {
        // THREAD_POOL_EXECUTOR lets several tasks run at the same time instead of queuing behind
        // one another; the url becomes params[0].
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    	return null;
    }

    // Cancels the running request
    public Void cancelAsyncTask()
    {
    	// Interrupts the worker thread, which the read loops check through Thread.interrupted().
    	// AsyncTask then calls onCancelled instead of onPostExecute, so networkReplyReceived is
    	// not called for a cancelled task.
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

            // Returns a new reply with code 400 and an empty body rather than the shared field, so
            // native code sees a malformed URL like a server rejection.
            return new NetworkReply(mRequestID, HttpsURLConnection.HTTP_BAD_REQUEST);
        }

        // An empty path counts as no file.
        if(mFilePath != null && !mFilePath.isEmpty())
        {
        	return sendNetworkRequest(url, mMethod, mFilePath, mFileHeader, mFileBoundary);
        }
        else
        {
            return sendNetworkRequest(url, mMethod, mBody);
        }
    }

    @Override
    protected void onPostExecute(NetworkReply reply)
    {
        // Runs on the main thread and is skipped when the task was cancelled.
        networkReplyReceived(reply);
    }

    // -------------------------------------------------------------------------------------------------------
    // Send network request
    // -------------------------------------------------------------------------------------------------------
    protected NetworkReply sendNetworkRequest(URL url, String method, String filePath, String fileHeader, String fileBoundary)
    {
        // Upload path. The file is opened before the connection, so a missing file ends in the
        // catch below and returns the reply with code 0 and a null body.
        InputStream inputStream = null;
        FileInputStream fileStream = null;
        DataOutputStream dataOutputStream = null;

        try
        {
            // Open the file to upload
            File file = new File(filePath);
            fileStream = new FileInputStream(file);
            
            // Open the HTTP connection to the URI
            connection = (HttpsURLConnection)url.openConnection();

            // Manually deal with redirection logic
            connection.setInstanceFollowRedirects(false);

            connection.setReadTimeout(mTimeOut);
            connection.setConnectTimeout(mTimeOut);
            // Sends the body in 1024-byte chunks, so the file's length need not be known before
            // writing.
            connection.setChunkedStreamingMode(FILE_CHUNK_SIZE);

            connection.setRequestMethod(method);

            // Add headers
            if(mHeaders != null)
            {
                int i = 0;
                // A trailing name without a value is skipped, and a pair with a null name is
                // ignored; for example {"A","1","B"} sets only A: 1.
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

            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Data Streams
            dataOutputStream = new DataOutputStream(connection.getOutputStream());

            // Write the boundary and the header
            dataOutputStream.writeBytes(fileBoundary);
            dataOutputStream.writeBytes(fileHeader);

            // Line break between the header text and the file bytes.
            dataOutputStream.writeBytes("\r\n");
            
            // Total size of the file
            int bytesAvailable = fileStream.available();
            
            // Read chunk size
            int bufferSize = Math.min(bytesAvailable, FILE_CHUNK_SIZE);
            // available() is taken as the file's size, and the buffer keeps this first size. Later
            // reads ask for at most that much, since the remaining count only shrinks. For a
            // 2500-byte file the reads return 1024, 1024 and 452; then a read of length 0 returns
            // 0 and ends the loop. An empty file skips the loop entirely.
            byte[] buffer = new byte[bufferSize];
            
            // read file and write it into form...
            int bytesRead = fileStream.read(buffer, 0, bufferSize);
            
            Log.d(TAG, "Sending file of size--"+bytesAvailable);
            
            // Read and write the file contents to the server multiple chunks at a time.
            try
            {
				// Thread.interrupted() also clears the interrupt flag, so a later blocking call is
				// not cut short by the same interrupt.
				while (bytesRead > 0  && !Thread.interrupted())
				{
					try
					{
						dataOutputStream.write(buffer, 0, bytesRead);
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						// Returns the reply as it stands, with its code not yet set; the outer
						// finally block still closes the streams and the connection.
						return reply;
					}
					bytesAvailable = fileStream.available();
					bufferSize = Math.min(bytesAvailable, FILE_CHUNK_SIZE);
					bytesRead = fileStream.read(buffer, 0, bufferSize);
				}
            }
            catch (Exception e)
			{
            	e.printStackTrace();
            	return reply;
			}

            // A cancelled upload ends without its closing boundary, so the server cannot take the
            // truncated file for a complete one.
            if (isCancelled())
            {
                return reply;
            }

            // Send multipart form data necesssary after file data
            dataOutputStream.writeBytes("\r\n");
            // Closing boundary marker, written only after the whole file went out.
            dataOutputStream.writeBytes(fileBoundary+"--\r\n");
         
            // Connect to network.
            connection.connect();

            // -1 when the server sends no Content-Length, and it is passed to native code
            // unchanged.
            final int contentLength = connection.getContentLength();
            if(!isCancelled())
            {
                // A first report of zero bytes before any body data arrives.
                updateProgress(reply, 0, contentLength);
            }

            // Get Response Code
            reply.mCode = connection.getResponseCode();

            // Get Response Payload
            if(reply.mCode >= HttpsURLConnection.HTTP_OK && reply.mCode < HttpsURLConnection.HTTP_BAD_REQUEST)
            {
                // 2xx and 3xx replies are read here. This path does not follow redirects, so a 3xx
                // body is returned as it is.
                inputStream = connection.getInputStream();
            }
            else
            {
                // Codes of 400 and above, and any other code, read the error stream, which can be
                // null.
                inputStream = connection.getErrorStream();
            }

            final int temporaryBufferSize = FILE_CHUNK_SIZE;
            byte[] temporaryBuffer = new byte[temporaryBufferSize];

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int count, progress = 0;

            // An interrupt stops the read early, and the bytes received so far are still stored as
            // the body.
            // An error reply without a body has no error stream: its body is then empty.
            while(inputStream != null && (count = inputStream.read(temporaryBuffer)) != -1 && !Thread.interrupted())
            {
                // A running total, so a 2500-byte body is reported as 1024, 2048 and then 2500.
                progress += count;

                if(!isCancelled())
                {
                    updateProgress(reply, progress, contentLength);
                }

                outputStream.write(temporaryBuffer, 0, count);
            }

            reply.mBody = outputStream.toByteArray();

            // Closed here on success. The finally block closes the output stream again only if it
            // is still set, while the file stream is closed a second time there as well.
            fileStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            // Already closed, so the cleanup below must not flush it again
            dataOutputStream = null;
        }
        catch(Exception e)
        {
            // The returned reply keeps whatever code and body were set before the failure.
            Log.e(TAG, "Network request failed: " + e);
        }
        finally
        {
        	// Each step is guarded separately, but one IOException skips the remaining closes in
        	// this block.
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

                if(fileStream != null)
                {
                	fileStream.close();
                }
                
                if(dataOutputStream != null)
                {
                	dataOutputStream.flush();
                	dataOutputStream.close();
                }
            }
            catch(IOException e)
            {
                Log.e(TAG, "Closing network connection failed: " + e);
            }
        }

        // Always the shared reply, except for the invalid-URL case handled in doInBackground.
        return reply;
    }

    /**
     * Plain path. It sends an optional body, reads the reply and follows redirects by recursing,
     * with each level overwriting the shared reply.
     */
    protected NetworkReply sendNetworkRequest(URL url, String method, byte[] body)
    {
        InputStream inputStream = null;

        try
        {
            // Open the HTTP connection to the URI
            connection = (HttpsURLConnection)url.openConnection();

            // Manually deal with redirection logic
            connection.setInstanceFollowRedirects(false);

            connection.setReadTimeout(mTimeOut);
            connection.setConnectTimeout(mTimeOut);

            connection.setRequestMethod(method);

            // Add headers
            if(mHeaders != null)
            {
                int i = 0;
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
            connection.setRequestProperty("Connection", "close");

            // Send POST/PUT DATA
            connection.setDoInput(true);

            // Output is enabled only for a non-empty body, so a null or empty body sends no
            // request body at all.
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

            // -1 when the length is unknown.
            final int contentLength = connection.getContentLength();
            if(!isCancelled())
            {
                updateProgress(reply, 0, contentLength);
            }

            // Get Response Code
            reply.mCode = connection.getResponseCode();

            // Handle redirection
            if(reply.mCode == HttpsURLConnection.HTTP_MOVED_PERM ||
               reply.mCode == HTTP_REDIRECTED_307 ||
               reply.mCode == HTTP_REDIRECTED_308 ||
               reply.mCode == HttpsURLConnection.HTTP_MOVED_TEMP ||
               reply.mCode == HttpsURLConnection.HTTP_SEE_OTHER)
            {
            	// Reached for 301, 302, 303, 307 and 308. A redirect without a Location value is
            	// returned with its 3xx code and a null body.
            	String path = connection.getHeaderField("Location");

                if(path != null && !path.isEmpty())
                {
                    connection.disconnect();

                    // Resolved against the current URL, so its port and folder are kept.
                    url = new URL(url, path);

                    // The nested call fills the same reply, so its code and body become this
                    // call's result and its return value is not needed. The method and body are
                    // resent unchanged for every redirect code, including 303.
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

                final int temporaryBufferSize = FILE_CHUNK_SIZE;
                byte[] temporaryBuffer = new byte[temporaryBufferSize];

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int count, progress = 0;

                // A missing error stream leaves the body empty, and an interrupt keeps the bytes
                // read so far.
                while(inputStream != null && (count = inputStream.read(temporaryBuffer)) != -1 && !Thread.interrupted())
                {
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

        // After a redirect, this is the reply as filled by the deepest nested call.
        return reply;
    }

    //------------------------------------------------------------------------------------------
    // Native callbacks
    //------------------------------------------------------------------------------------------

    public native static void updateProgress(NetworkReply reply, int bytesReceived, int bytesTotal);
    public native static void networkReplyReceived(NetworkReply reply);
}
