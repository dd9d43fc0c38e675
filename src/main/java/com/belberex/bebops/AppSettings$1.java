/*
 * Background job that posts an error report as a URL-encoded form to a fixed logging endpoint,
 * with the app version in the subject. AppSettings.sendMail runs it on a new thread, since Android
 * does not allow blocking network calls on the UI thread. A null body sends nothing, and encoding,
 * protocol and I/O failures are only printed and never reach the caller.
 */
package com.belberex.bebops;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class AppSettings$1 implements Runnable {
	final String body;

	AppSettings$1(String paramString){
		body = paramString;
	}

	@Override
	public void run()
	{
		// A null body makes this a no-op, so no request is made.
		if(body != null){
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			// Connecting and waiting for data are each capped at 5000 ms, so an unreachable server
			// only holds this worker thread for a bounded time.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost("http://www.errors.example/Android/ErrorMailLog.asp");

			Hashtable<String, String> headers = new Hashtable<String, String>();
			headers.put("Content-Type","application/x-www-form-urlencoded");

			// Every entry in the table is copied onto the request as a header, so adding a table
			// entry adds a header.
			Enumeration<String> keys = headers.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = headers.get(key);
				httpPost.addHeader(key, value);
			}

			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
				// If appVersion was never set, string concatenation makes the subject end in
				// "vnull".
				nvps.add(new BasicNameValuePair("subject", "BEBOPS ERROR  v"+AppSettings.appVersion ));
				nvps.add(new BasicNameValuePair("body", body));
				httpPost.setEntity(new UrlEncodedFormEntity(nvps));
				// The response is neither read nor checked. Only a thrown exception marks a
				// failure, and it is just printed.
				httpClient.execute(httpPost);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
