/*
 * Uploads the local log file, plus optional extra text, to Loggly's bulk endpoint in one blocking
 * HTTP call. The URL path carries three comma-separated tags: "mobile", the stored company GUID
 * and the install ID. The local log is deleted only when the reply is a JSON object whose
 * "response" field is "ok". The method returns true for any 200 reply with a non-empty JSON object
 * body. It returns false when any exception is thrown, after logging it through LogFile.e.
 */
package com.taldavel.mobile.util;

import android.content.Context;

import com.taldavel.mobile.persistentstate.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Loggly {

	/**
	 * Blocks on network I/O, with a 60-second limit on connecting and another 60-second limit on
	 * each socket read.
	 */
	public static boolean sendSync(Context context, String something) {

		InputStream is = null;

		try {

			StringBuffer buffer = LogFile.getContents();

			if (something != null) {
				// The extra text goes after the log contents in the posted body.
				buffer.append(something);
			}

			// Take care of http

			int timeout = 60000; // 1 minute connection, 1 minute data

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);

			HttpResponse response = null;

			String cloudCompanyGuid = AppSettings.getCloudServiceCompanyGuid(context);
			// A fixed fallback GUID keeps the tag list at three entries when no company GUID is
			// stored.
			if (cloudCompanyGuid == null)
				cloudCompanyGuid = "00000000-0000-0000-0000-000000000000";

			// The URL takes the form .../tag/mobile,<companyGuid>,<installId>/, built by appending
			// to this prefix.
			String url = "https://logs-01.loggly.com/bulk/YOUR_LOGGLY_TOKEN/tag/mobile,";
			url += cloudCompanyGuid;
			url += ",";
			url += AppSettings.getInstallId(context);
			url += "/";

			if (buffer != null) {
				byte[] data = buffer.toString().getBytes("UTF8");
				HttpPost post = new HttpPost(url);
				post.setEntity(new ByteArrayEntity(data));
				response = new DefaultHttpClient(httpParams).execute(post);
			} else {
				HttpGet get = new HttpGet(url);
				response = new DefaultHttpClient(httpParams).execute(get);
			}

			if (null == response) {

				throw new IOException("Http: Execute failed");
			}

			// Deal with Loggly responses

			int code = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[4096];
			int bytesRead;

			// Reads the whole reply into memory in 4 KB chunks until the stream reports end of
			// data.
			while (-1 != (bytesRead = is.read(byteBuffer))) {
				baos.write(byteBuffer, 0, bytesRead);
			}
			byte[] responseData = baos.toByteArray();

			String responseAsString = new String(responseData);

			// The status is checked before the body; both failures throw into the catch below, so
			// the method returns false.
			if (code != HttpStatus.SC_OK) {

				throw new IOException("Http: Error:" + code);

			} else if (0 == responseAsString.length()) {

				throw new IOException("Http: No response from server");

			} else {

				JSONParser parser = new JSONParser();
				// A top-level JSON value that is not an object throws ClassCastException, which is
				// also caught and returns false.
				JSONObject wrapObject = (JSONObject) parser.parse(responseAsString);

				// response : ok

				Object responseValue = wrapObject.get("response");
				String phrase = (responseValue != null) ? responseValue.toString() : null;

				if (phrase != null) {
					// Any other phrase, or a missing field, still returns true but keeps the local
					// log.
					if (phrase.equals("ok")) {
						LogFile.delete(context);
					}
				}
			}

			return true;

		} catch (Exception e) {

			LogFile.e(e);

		} finally {

			// The response stream is closed on success and on failure; an error while closing is
			// ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing we can do
				}
			}
		}

		return false;
	}
}
