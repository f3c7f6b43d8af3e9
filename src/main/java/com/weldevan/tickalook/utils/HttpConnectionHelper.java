/*
 * Network helpers that issue HTTP GET and POST requests and turn the responses into streams,
 * strings, JSON objects or bitmaps. GET goes through HttpURLConnection with the 8-second timeouts,
 * form POSTs go through Apache DefaultHttpClient with the 40-second limits, and the multipart
 * image upload goes through HttpURLConnection with no timeout. Stream-returning methods hand back
 * the body only for status 200 and null otherwise, leaving the caller to close it.
 * getStringFromURL and getImageFromURL chain openHttpConnection with a reader or
 * FileAccessHelper.convertInputStreamToByteArray and close the stream themselves.
 */
package com.weldevan.tickalook.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionHelper {
	
	/**
	 * Connect and socket limits in milliseconds for the two Apache-client POST methods; the GET
	 * methods use TIMEOUT_MILLISEC instead.
	 */
	private static final int CONNECTION_TIMEOUT = 40000;
	private static final int SOCKET_TIMEOUT = 40000;
	private static final short TIMEOUT_MILLISEC = 8000;	//8s
	
	//http response result codes.
	public static class HttpResponseResult
	{
		//connection error.
		public static int CONNECTION_ERROR = 0;
		
		//connection timeout.
		public static int CONNECTION_TIMEOUT = 1;
	}
	
	/**
	 * Returns the open body stream only for status 200; any other status or an IOException gives
	 * null. Spaces are escaped, so "a b.png" becomes "a%20b.png", and no other characters are
	 * encoded.
	 */
	public static InputStream openHttpConnection(String urlString){
		InputStream in = null;
    	
    	try{
	    	URL url = new URL(urlString.replaceAll(" ", "%20"));
	    	
	    	HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	    	
	    	httpConn.setReadTimeout(TIMEOUT_MILLISEC);	//set read timeout.
	    	httpConn.setConnectTimeout(TIMEOUT_MILLISEC);	//set connect timeout.
	    	
	    	httpConn.setRequestMethod("GET");
	    	httpConn.setDoInput(true);
	    	
	    	httpConn.connect();
	    	
	    	int respCode = httpConn.getResponseCode();
	    	if(respCode == HttpURLConnection.HTTP_OK){
	    		in = httpConn.getInputStream();
	    	}
    	} catch( IOException e ){
    		if(e.getMessage() != null)
        		DebugLogger.e(e.getMessage());
    	}
    	return in;
	}
	
	public static InputStream openHttpsConnection(String urlString){
		InputStream in = null;
    	
    	try{
	    	URL url = new URL(urlString.replaceAll(" ", "%20"));
	    	
	    	// The URL must be https, since the connection is cast to HttpsURLConnection; a
	    	// ClassCastException is not caught by the IOException handler.
	    	HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
	    	
	    	httpConn.setReadTimeout(TIMEOUT_MILLISEC);	//set read timeout.
	    	httpConn.setConnectTimeout(TIMEOUT_MILLISEC);	//set connect timeout.
	    	
	    	httpConn.setRequestMethod("GET");
	    	httpConn.setDoInput(true);
	    	
	    	httpConn.connect();
	    	
	    	int respCode = httpConn.getResponseCode();
	    	
	    	if(respCode == HttpURLConnection.HTTP_OK){
	    		in = httpConn.getInputStream();
	    	}
    	} catch( IOException ioe ){
    		if(ioe.getMessage() != null)
        		DebugLogger.e(ioe.getMessage());
    	}
    	return in;
	}
	
	/**
	 * Has three kinds of result: (stream, 200) on success, (null, status) for any other status,
	 * and null itself if anything throws, including a null params map. Callers must check for the
	 * null Pair before reading it.
	 */
	public static Pair<InputStream, Integer> postHttpConnection( String api, Map<String, Object> params ){
		InputStream in = null;
		int returnCode = -1;
		try{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			httpParams.setParameter("http.protocol.content-charset", "UTF-8");

			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

			HttpPost httpPost = new HttpPost( api );
			
			//Get the parameters.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			Iterator<String> it = params.keySet().iterator();
			while( it.hasNext() ){
				String key = it.next();
				
				if( params.get(key) != null ){

					// Each non-null value must be a String or an ArrayList<String>, and null
					// values are skipped. A list repeats the key once per item, so {"tag": [a, b]}
					// sends tag=a&tag=b.
					if( params.get(key).getClass() == String.class ){

						nvps.add(new BasicNameValuePair( key, (String)params.get(key)));

					}else{

						ArrayList<String> al = (ArrayList<String>)params.get(key);

						//Add param for every item.
						for( String name : al ){

							nvps.add(new BasicNameValuePair( key, name ));

						}
					}
				}
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httpPost);

			//getResponse
			int statusCode = response.getStatusLine().getStatusCode();
			if( statusCode != HttpStatus.SC_OK ){
				returnCode = statusCode;
				DebugLogger.e("Error " + statusCode + " while getting post request!");
			}else{
				returnCode = statusCode;
				HttpEntity entity = response.getEntity();
				in = entity.getContent();
				return Pair.create(in, statusCode);
			}

		}catch( Exception e ){
			e.printStackTrace();
			return null;
		}
		// Reached only for a non-200 status, which returnCode then holds.
		return Pair.create(null, returnCode);
	}
	
	/**
	 * A null params map sends an empty form here. Any non-200 status becomes an exception, and
	 * every failure is printed and rethrown, so a returned response always has status 200.
	 */
	public static HttpResponse getHttpPostResponse( String api, Map<String, Object> params )  throws SocketTimeoutException, ConnectTimeoutException, Exception{
		try{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			httpParams.setParameter("http.protocol.content-charset", "UTF-8");

			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

			HttpPost httpPost = new HttpPost( api );
			
			//Get the parameters.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			if(params!=null){

				// Logs the URL and every parameter at error level on each call.
				DebugLogger.e(api + "\n params = " + params.toString());

				Iterator<String> it = params.keySet().iterator();
				while( it.hasNext() ){
					String key = it.next();
					
					if( params.get(key) != null ){

						if( params.get(key).getClass() == String.class ){

							nvps.add(new BasicNameValuePair( key, (String)params.get(key)));

						}else{

							ArrayList<String> al = (ArrayList<String>)params.get(key);

							//Add param for every item.
							for( String name : al ){

								nvps.add(new BasicNameValuePair( key, name ));

							}
						}
					}
				}
			}

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httpPost);

			//getResponse
			int statusCode = response.getStatusLine().getStatusCode();
			if( statusCode == HttpStatus.SC_OK ){
				return response;
			}

			throw new Exception("Host not reach!");

		}catch( Exception e ){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns null if the entity or its content can't be read or parsed; the content stream is
	 * closed by getJSONFromInputStream.
	 */
	public static JSONObject getJSONFromHttpResponse( HttpResponse httpResponse ){
		JSONObject jObj = null;

		try{
			HttpEntity httpEntity = httpResponse.getEntity();
			jObj = getJSONFromInputStream(httpEntity.getContent());

		}catch( Exception e ){
			e.printStackTrace();
		}
		
		
		return jObj;
	}
	/**
	 * Parsing runs even after a read failure, on whatever text was collected. A JSONException
	 * leaves null, which is also logged as the response. The stream is closed only when reading
	 * completes.
	 */
	public static JSONObject getJSONFromInputStream(InputStream is){
		JSONObject jObj = null;
		String json = "";

		try {
			// Decoded as UTF-8. Lines are rejoined with "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
			StringBuilder sb = new StringBuilder();


			String line = null;
			while((line = reader.readLine())!=null)
			{
				sb.append(line + "\n");
			}


			is.close();
			json = sb.toString();

		} catch (Exception e) {
			DebugLogger.e("Error converting result " + e.toString());
		}

		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			DebugLogger.e("Error parsing data " + e.toString());
		}

		DebugLogger.e("Response = "+jObj);
		return jObj;

	}
	
	/**
	 * Builds a multipart/form-data body by hand. It holds one part per params entry, then one
	 * image part named aImageKey with a fixed filename and image/jpeg type. Every params value is
	 * cast to String. Returns the body for status 200, otherwise null; exceptions are printed and
	 * give null.
	 */
	public static InputStream postMultipartImageRequest( String apiUrl, Map<String, Object> params, String aImageKey, byte[] aImageData ){
		final String boundary = "0xKhTmLbOuNdArY";

		InputStream is = null;
		try{
			URL url = new URL(apiUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			StringBuffer request = new StringBuffer();
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			while( it.hasNext() ){
				Map.Entry<String, Object> entity = it.next();
				// Each field part is the boundary line, a Content-Disposition header, a blank
				// line, then the value followed by CRLF.
				request.append("--").append(boundary).append("\r\n");
				request.append("Content-Disposition: form-data; ");
				request.append("name=\"" + (String)entity.getKey() + "\"").append("\r\n").append("\r\n");
				request.append((String)entity.getValue()).append("\r\n");
			}

			request.append("--").append(boundary).append("\r\n");
			request.append("Content-Disposition: form-data; name=\"").append(aImageKey).append("\"; filename=\"dummy.jpg\"").append("\r\n");
			request.append("Content-Type: image/jpeg").append("\r\n");
			request.append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");

			conn.setRequestProperty("Content-Type" , "multipart/form-data; boundary=" + boundary);
			// A zero timeout means waiting without limit for both connect and read.
			conn.setReadTimeout(0);	//set read timeout.
			conn.setConnectTimeout(0);	//set connect timeout.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			conn.connect();

			DataOutputStream mDataOut = new DataOutputStream(conn.getOutputStream());
			// The order is fixed: the text parts and the image part header come first, then the
			// raw image bytes and the CRLF that ends that part. Last comes the final boundary,
			// whose trailing "--" closes the body.
			mDataOut.writeBytes(request.toString());
			mDataOut.write(aImageData);
			mDataOut.writeBytes("\r\n");
			mDataOut.writeBytes("--" + boundary + "--" + "\r\n");
			mDataOut.flush();
			mDataOut.close();

			if( conn.getResponseCode() == HttpURLConnection.HTTP_OK ){
				is = conn.getInputStream();
			}
		}catch ( Exception e ){
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Returns null when the GET fails or gets a non-200 status, since getStringFromInputStream
	 * yields null for a null stream. The stream is closed here in either case.
	 */
	public static String getStringFromURL(String urlString) {

		InputStream in = openHttpConnection(urlString);
		try {
			return getStringFromInputStream(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
	}

	/**
	 * Returns null for a null stream or a read error; otherwise returns the whole body as text.
	 */
	public static String getStringFromInputStream(InputStream in){
		String contentAsString = null;

		if (in != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				// Decodes as UTF-8, as getJSONFromInputStream does. The stream is not closed here.
				Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 4 * 1024);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}


				contentAsString = writer.toString();
			} catch (IOException e) {
				if (e.getMessage() != null)
					DebugLogger.e(e.getMessage());
			}
		}

		return contentAsString;
	}

	/**
	 * Returns null if the download fails or the bytes don't decode as an image, since
	 * BitmapFactory.decodeByteArray then gives null.
	 */
	public static Bitmap getImageFromURL(String imageUrl){
		Bitmap bitmapImage = null;

		InputStream inputStream = openHttpConnection(imageUrl);
		if(inputStream!=null){
			byte[] data = null;

			try {
				data = FileAccessHelper.convertInputStreamToByteArray(inputStream);

				bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length );

			}catch (IOException e) {
				if (e.getMessage() != null)
					DebugLogger.e(e.getMessage());
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmapImage;
	}
}
