/*
 * Performs one HTTP request on a background thread and reports the body or an error to native code
 * through JNI, tagged with the caller's request id. GetContentsOfUrl parses the request text: the
 * first CRLF line is the URL, and any further lines make a form POST; otherwise a plain GET is
 * sent.
 */
package com.brirelio.simplerockets;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class WebRequest {

	private int _requestId;
	private String _result = "";
	private String _url = "";
	private ArrayList<NameValuePair> _data = null;
	/**
	 * A Thread can be started only once, so each instance serves a single request.
	 */
	private Thread runAsync = new Thread() {
		public void run() {
	    	// No form fields means the GET path.
	    	if (_data == null) {
		    	try {
					URL updateURL = new URL(_url);
					URLConnection conn = updateURL.openConnection();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					// 50 is only the starting capacity; the buffer grows as bytes are appended one
					// at a time.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append(current);
					}
					bis.close();
					JNI.RequestComplete(_requestId, baf.toByteArray(), baf.length());					
				}
		        catch (Exception e) {
		        	JNI.RequestFail(_requestId, e.toString());
				}
	    	} else {		    	
		    	try {
		    		Log.d("SimpleRockets", "Posting data to" + _url);
		    		HttpClient httpClient = new DefaultHttpClient(); 
		    		
		    		HttpPost httpPost = new HttpPost(_url);	
		    		Log.d("SimpleRockets", "Post data: ");
		    		for (int i=0; i < _data.size(); i++) {
		    			NameValuePair pair = _data.get(i);
		    			Log.d("SimpleRockets", "Name: " + pair.getName());
		    		}
		    		// Fields are sent URL-encoded in the body; only field names are logged above,
		    		// never values.
		    		httpPost.setEntity(new UrlEncodedFormEntity(_data));
		    		HttpResponse response = httpClient.execute(httpPost);
		    		Log.d("response code",response.getStatusLine().getStatusCode()+"");
		    		byte[] data = EntityUtils.toByteArray(response.getEntity());
		    		// _result is filled only on the POST path; GET bytes go straight to native
		    		// code.
		    		_result = new String(data);
		    		Log.d("SimpleRockets", "Result: " + _result);
		    		JNI.RequestComplete(_requestId, data, data.length);
		    	
		        } catch (Exception e) {
		        	JNI.RequestFail(_requestId, e.toString());
		        }
	    	}
		}
	};
	
	public void GetContentsOfUrl(int requestId, String requestData) {

		String[] parts = requestData.split("\r\n");
		_url = parts[0];
		
		// Remaining lines are alternating form field names and values
		if (parts.length > 1) {
			// For example, "U\r\nname\r\nbob" gives the URL "U" and one field, name=bob.
			_data = new ArrayList<NameValuePair>();
			
			int i = 1;
			while (i < parts.length) {
				String name = parts[i];
				// split drops a last empty value, which then stands as ""
				String value = i + 1 < parts.length ? parts[i+1] : "";				
				_data.add(new BasicNameValuePair(name, value));
				i = i + 2;
			}
		}
		
		// Set before start so the thread sees the id, since starting a thread makes earlier writes
		// visible to it.
		_requestId = requestId;
        runAsync.start();     
	}
}
