/*
 * Sends HTTP GET or POST requests, plain or wrapped in a SOAP envelope, and streams each response
 * body into a new file in the app cache directory. The synchronous methods run on the caller's
 * thread and return a Dictionary holding errorCode, filePath and fileLength. The asynchronous
 * methods store a delegate, run the same synchronous path on a new thread and call
 * httpRequestCompleted on that thread. The error code is 0 for success, 108 for a timeout, 400,
 * 404, 413 or 500 passed through from the status line, and 100 otherwise. The response file is not
 * deleted here.
 */
package com.taldavel.mobile.synchronization;

import android.content.Context;
import android.util.Log;

import com.taldavel.mobile.persistentstate.AppSettings;
import com.taldavel.mobile.util.Guid;
import com.taldavel.mobile.util.LogFile;
import com.taldavel.mobile.util.Misc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest {
    public static String ContentTypeUrlEncoded = "application/x-www-form-urlencoded";
    public static String ContentTypeJson = "application/json";

    /**
     * Used for every SOAP request, both sync and async.
     */
    private static String ContentTypeXml = "text/xml; charset=utf-8";

    /**
     * Shared by every async call on this instance; the worker thread reads it only when its
     * request finishes.
     */
    private HttpRequestDelegate _delegate;

    public static Dictionary<String, Object> getSync(Context context, String url, Dictionary<String, String> headers) {
        return requestInternalSync(context, url, null, null, headers);
    }

    public static Dictionary<String, Object> postSync(Context context, String url, StringBuffer buffer, String contentType) {
        return requestInternalSync(context, url, buffer, contentType, null);
    }

    /**
     * Edits the caller's buffer in place and returns that same object. For action "SyncXml" and
     * body "<a/>", the result is the XML declaration, Envelope and Body, then <SyncXml
     * xmlns="namespace/"><Xml><a/></Xml></SyncXml>, then the closing Body and Envelope. "Send"
     * uses Packet as the wrapper, and the three weather actions get no wrapper.
     */
    private static StringBuffer prepareSoapEnvelope(StringBuffer buffer, String psoapAction) {
        String elementName;

        if (psoapAction.equals("Send"))
            elementName = "Packet";
        else if (psoapAction.equals("GetWeatherLatLong") || psoapAction.equals("GetAlertsLocationID") || psoapAction.equals("GetWeatherCSZ2"))
            elementName = null;
        else
            elementName = "Xml";

        //weather services use a separate namespace
        String nameSpace = soapNamespaceForWebService(psoapAction);

        StringBuilder jbuffer = new StringBuilder();

        jbuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        jbuffer.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        jbuffer.append("<soap:Body>");

        jbuffer.append("<").append(psoapAction);
        jbuffer.append(" xmlns=\"").append(nameSpace).append("/\">");


        //add the opening wrapper element
        if (elementName != null) {
            jbuffer.append("<").append(elementName).append(">");
        }

        //prepend the envelope header
        buffer.insert(0, jbuffer);

        StringBuilder ibuffer = new StringBuilder();

        if (elementName != null) {
            ibuffer.append("</").append(elementName).append(">");
        }
        ibuffer.append("</").append(psoapAction).append(">");

        ibuffer.append("</soap:Body></soap:Envelope>");

        //append the closing xml body element
        buffer.append(ibuffer);

        return buffer;
    }

    /**
     * The SOAPAction value is the same namespace plus "/" plus the action name, matching the xmlns
     * written into the envelope.
     */
    private static Dictionary<String, String> prepareSoapHeaders(String psoapAction) {
        String nameSpace = soapNamespaceForWebService(psoapAction);

        Dictionary<String, String> headers = new Hashtable<>();

        headers.put("SOAPAction", nameSpace + "/" + psoapAction);

        return headers;
    }

    /**
     * Math.random is below 1, so the result falls in [min, max); for 2000 and 3000 that is 2000 to
     * 2999.
     */
    private static long randomNumberBetween(long min, long max) {
        return (min + (long) (Math.random() * (max - min)));
    }

    private static Dictionary<String, Object> requestInternalSync(Context context, String url, StringBuffer buffer, String contentType, Dictionary<String, String> headers) {
        long startTime = System.currentTimeMillis();

        // The path is returned even when the request fails before any file is written.
        String filePath = context.getCacheDir().getAbsolutePath() + "/" + Guid.newGuid();

        int errorCodeBad = 100;

        int errorCode = 0;

        // Starts at 100 so that a failure before any response arrives maps to error code 100
        // rather than to a passed-through status.
        int statusCode = errorCodeBad;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        long fileLength = 0;

        try {
            // The rewritten url is the one that is logged, requested and reported in error logs.
            boolean secure = AppSettings.getUseSsl(context) == 1;

            url = Misc.getConnectionUrl(url, secure);

            final HttpParams params = new BasicHttpParams();

            int timeoutSeconds;

            // The value is in milliseconds: a setting of 30 gives 30000, and a setting of 0 or
            // less falls back to 60000. It is used for both the connect and the read timeout.
            if (AppSettings.getCloudServiceTimeout(context) > 0) {
                timeoutSeconds = AppSettings.getCloudServiceTimeout(context) * 1000;
            } else {
                timeoutSeconds = 60 * 1000;
            }

            HttpConnectionParams.setConnectionTimeout(params, timeoutSeconds);
            HttpConnectionParams.setSoTimeout(params, timeoutSeconds);

            try {
                // Builds a line such as "HTTP:P:1234:60s:url" with the service path shortened. Any
                // failure is only logged, so logging cannot stop the request.
                StringBuilder logBuffer = new StringBuilder("HTTP");

                if (buffer != null) {
                    logBuffer.append(":P:").append(buffer.length());
                }

                LogFile.i(logBuffer.append(":").append(timeoutSeconds/1000).append("s:").append(url).toString().replace("services.vendor.example/share/connect.asmx", "services"));
            }catch (Exception e) {
                LogFile.e(e);
            }

            final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            SchemeRegistry sr = new SchemeRegistry();
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(hostnameVerifier);

            sr.register(new Scheme("https", sf, 443));

            // Sets the default for every HttpsURLConnection in the process, not just for this
            // request.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            // Simulated delay on the calling thread: mode 1 sleeps 2 to 3 seconds, mode 2 sleeps 5
            // to 7, and any other nonzero value adds none. An interrupt lands in the general catch
            // with statusCode still 100, giving error code 100.
            if (AppSettings.getMockNetworkSpeed(context) != 0) {
                if (AppSettings.getMockNetworkSpeed(context) == 1) {
                    long sleepTime = randomNumberBetween(2000, 3000);
                    Log.i("EM", String.format("NetworkSleep:%d", sleepTime));
                    Thread.sleep(sleepTime);
                }

                if (AppSettings.getMockNetworkSpeed(context) == 2) {
                    long sleepTime = randomNumberBetween(5000, 7000);
                    Log.i("EM", String.format("NetworkSleep:%d", sleepTime));
                    Thread.sleep(sleepTime);
                }
            }

            HttpResponse response;

            // A null buffer selects GET; any buffer, even an empty one, selects POST.
            if (buffer == null) {
                HttpGet get = new HttpGet(url);

                if (headers != null) {
                    Enumeration<String> enumeration = headers.keys();

                    while (enumeration.hasMoreElements()) {
                        String key = enumeration.nextElement();
                        get.addHeader(key, headers.get(key));
                    }
                }

                response = new DefaultHttpClient(params).execute(get);
            }
            else {
                HttpPost post = new HttpPost(url);

                // This also changes the caller's buffer, which for SOAP calls already holds the
                // envelope.
                buffer.append("\r");

                byte[] byteArray = buffer.toString().getBytes("UTF8");

                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteArray);

                post.setEntity(byteArrayEntity);
                post.addHeader("Content-Type", contentType);

                if (headers != null) {
                    Enumeration<String> enumeration = headers.keys();

                    while (enumeration.hasMoreElements()) {
                        String key = enumeration.nextElement();
                        post.addHeader(key, headers.get(key));
                    }
                }

                response = new DefaultHttpClient(params).execute(post);
            }

            // The body is saved whatever the status, so error responses also leave a file at
            // filePath.
            if (response != null) {
                statusCode = response.getStatusLine().getStatusCode();

                inputStream = response.getEntity().getContent();
                outputStream = new BufferedOutputStream(new FileOutputStream(filePath, false), 8096);

                byte[] buffer1 = new byte[4096];

                int length;

                while (-1 != (length = inputStream.read(buffer1))) {
                    outputStream.write(buffer1, 0, length);
                    fileLength += length;
                }

                outputStream.close();;

                // A 200 with an empty body throws, and because 200 is not a passed-through status
                // the code becomes 100. A 404 with a body throws "Http:Error:404:n" and becomes
                // error code 404, and a 302 becomes 100.
                if (statusCode == 200) {
                    if (fileLength == 0)
                        throw new IOException("Http:NoResponse");

                    errorCode = 0;
                }
                else
                    throw new IOException("Http:Error:" + statusCode + ":" + fileLength);
            }
            else {
                throw new IOException("Http: Execute failed");
            }
        }
        catch (Exception e) {
            // UnknownHostException is checked first; timeouts on connect or read map to 108.
            if (e instanceof UnknownHostException) {
                LogFile.e("HTTP:UnknownHost:" + url);
                errorCode = errorCodeBad;
            }
            else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                LogFile.e("HTTP:Timeout:" + e.getClass() + ":" + url);
                errorCode = 108;
            }
            else {
                LogFile.e(e.getMessage());

                //these HTTP status codes are passed through as the error code
                if (statusCode == 400 || statusCode == 404 || statusCode == 413 || statusCode == 500)
                    errorCode = statusCode;
                else
                    errorCode = errorCodeBad;
            }
        }
        finally {
            // Closing happens here too, so streams left open by an exception are released; a close
            // failure does not change errorCode.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                //a failed close does not change the result
            }
        }

        // For 1572864 bytes this logs 1.500MB next to the elapsed seconds.
        LogFile.i(String.format(Locale.US, "HTTP:%ds/%1.3fMB", Misc.elapsedSeconds(startTime), (float)fileLength/(1024.0f*1024.0f)));

        // Values are boxed: errorCode is an Integer, filePath a String and fileLength a Long.
        Hashtable<String, Object> result = new Hashtable<>();

        result.put("errorCode", errorCode);
        result.put("filePath", filePath);
        result.put("fileLength", fileLength);

        return result;
    }

    /**
     * "Send" and any unlisted action share one namespace, and the three weather actions share
     * another.
     */
    private static String soapNamespaceForWebService(String psoapAction)
    {
        if (psoapAction.equals("Send"))
            return "http://services.vendor.example";
        else if (psoapAction.equals("GetWeatherLatLong"))
            return "https://applications.vendor.example";
        else if (psoapAction.equals("GetAlertsLocationID"))
            return "https://applications.vendor.example";
        else if (psoapAction.equals("GetWeatherCSZ2"))
            return "https://applications.vendor.example";
        else
            return "http://services.vendor.example";
    }

    /**
     * Wraps and sends the caller's buffer, leaving it changed, and blocks until the response file
     * is written.
     */
    public static Dictionary<String, Object> soapSync(Context context, String url, StringBuffer buffer, String soapAction) {
        buffer = prepareSoapEnvelope(buffer, soapAction);

        Dictionary<String, String> headers = prepareSoapHeaders(soapAction);

        //request
        Dictionary<String, Object> response = requestInternalSync(context, url, buffer, ContentTypeXml, headers);

        return response;
    }

    /**
     * Runs without extra headers; the result reaches the delegate on a background thread.
     */
    public void postAsync(Context context, String url, HttpRequestDelegate delegate, StringBuffer buffer, String contentType) {
        requestInternalAsync(context, url, delegate, buffer, contentType, null);
    }

    public void soapAsync(Context context, String url, HttpRequestDelegate delegate, StringBuffer buffer, String soapAction) {
        buffer = prepareSoapEnvelope(buffer, soapAction);

        Dictionary<String, String> headers = prepareSoapHeaders(soapAction);

        //request
        requestInternalAsync(context, url, delegate, buffer, ContentTypeXml, headers);
    }

    /********************* Internal *********************/

    private void waitForDelegate() {
        // Polls once a second while no delegate is set. Because requestInternalAsync stores the
        // delegate before starting the thread, this loops only when a null delegate was passed.
        try {
            while (_delegate == null) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            LogFile.e(ex);
        }
    }

    /**
     * Same as the shorter overload, with headers added to the POST.
     */
    public void postAsync(Context context, String url, HttpRequestDelegate delegate, StringBuffer buffer, String contentType, Dictionary<String, String> headers) {
        requestInternalAsync(context, url, delegate, buffer, contentType, headers);
    }

    private void requestInternalAsync(final Context context, final String url, final HttpRequestDelegate delegate, final StringBuffer buffer, final String contentType, final Dictionary<String, String> headers) {
        // A second async call on the same instance replaces this field, and both threads then
        // report to the latest delegate.
        _delegate = delegate;

        new Thread() {
            @Override
            public void run() {
                //send request
                Dictionary<String, Object> response = requestInternalSync(context, url, buffer, contentType, headers);

                // Unboxes the Integer stored by requestInternalSync.
                int errorCode = (Integer)response.get("errorCode");
                String filePath = (String)response.get("filePath");

                waitForDelegate();

                // Called on the worker thread; callers must move UI work to the main thread
                // themselves, as HttpDialogFragment does with its Handler.
                _delegate.httpRequestCompleted(errorCode, filePath);
            }
        }.start();
    }

    /********************* HttpRequestDelegate *********************/

    public interface HttpRequestDelegate {
        /**
         * filePath is passed for every error code, but the file exists only if the request got a
         * response.
         */
        void httpRequestCompleted(int errorCode, String filePath);
    }
}
