/*
 * Sends HTTP requests through Apache HttpClient for native code and hands each body back either to
 * native code or to a Java listener. httpGet, httpPost and httpGetWithCookie wrap their arguments
 * in HttpRequestData and post them to mHandler; its handle methods build the request on the
 * handler's thread and start an AsyncTask that performs it in the background. Each task's
 * onPostExecute passes the body and the caller's userData to the listener if one was given,
 * otherwise to nativeResponse. The JSON post methods skip the handler and start their task from
 * the calling thread.
 */
package com.norvera.kworld.androiddrv;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	/**
	 * Created during construction, so it runs on the looper of the thread that built this object,
	 * and the AsyncTasks are started there.
	 */
	protected Handler	mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			if (message.what == HttpRequest.HandlerEvent.HE_HTTP_GET.ordinal()) {
				HttpRequest.this.handleHttpGet(message);
			} else if (message.what == HttpRequest.HandlerEvent.HE_HTTP_POST.ordinal()) {
				HttpRequest.this.handleHttpPost(message);
			} else if (message.what == HttpRequest.HandlerEvent.HE_HTTP_GET_WITH_COOKIE.ordinal()) {
				HttpRequest.this.handleHttpGetWithCookie(message);
			}
		}
		
	};

	/**
	 * Only registers this object with native code; the activity is not stored.
	 */
	public HttpRequest(ActivityKernel activity) {
		this.nativePostCreate();
	}
	
	public void httpGet(String url, String urlParameter, String userData) {
		// Returns at once; the request is built and started later, when mHandler processes the
		// message.
		Message message = new Message();
		
		HttpRequestData data = new HttpRequestData();
		data.mUrl = url;
		data.mUrlParameter = urlParameter;
		data.mUserData = userData;
		
		message.what = HttpRequest.HandlerEvent.HE_HTTP_GET.ordinal();
		message.obj = data;
		this.mHandler.sendMessage(message);
	}
	
	public void httpPost(String url, String urlParameter, String userData) {
		Message message = new Message();
		
		HttpRequestData data = new HttpRequestData();
		data.mUrl = url;
		data.mUrlParameter = urlParameter;
		data.mUserData = userData;
		
		message.what = HttpRequest.HandlerEvent.HE_HTTP_POST.ordinal();
		message.obj = data;
		this.mHandler.sendMessage(message);
	}
	
	public void httpGetWithCookie(String url, String urlParameter, String cookie, String userData) {
		Message message = new Message();
		
		HttpRequestData data = new HttpRequestData();
		data.mUrl = url;
		data.mUrlParameter = urlParameter;
		data.mUserData = userData;
		data.mCookie = cookie;
		
		message.what = HttpRequest.HandlerEvent.HE_HTTP_GET_WITH_COOKIE.ordinal();
		message.obj = data;
		this.mHandler.sendMessage(message);
	}
	
	public void handleHttpGet(Message message) {
		// Tasks started by the three handle methods get a null listener, so their result always
		// goes to nativeResponse.
		HttpRequestData data = (HttpRequestData)message.obj;
		HttpGetAsynTask task = new HttpGetAsynTask(data.mUserData, null);
		
		this.httpGet(data.mUrl, data.mUrlParameter, task);
	}
	
	public void handleHttpPost(Message message) {
		HttpRequestData data = (HttpRequestData)message.obj;
		HttpPostAsynTask task = new HttpPostAsynTask(data.mUserData, null);
		
		this.httpPost(data.mUrl, data.mUrlParameter, task);
	}
	
	public void handleHttpGetWithCookie(Message message) {
		HttpRequestData data = (HttpRequestData)message.obj;
		HttpGetAsynTask task = new HttpGetAsynTask(data.mUserData, null);
		
		this.httpGetWithCookie(data.mUrl, data.mUrlParameter, data.mCookie, task);
	}
	
	/**
	 * Runs on the caller's thread: the JSON string becomes a UTF-8 body with Content-Type
	 * application/json, and the task reports to onResponseCallback when it is non-null, else to
	 * nativeResponse.
	 */
	public void handleHttpPostJson(String url, String object, String userData, OnResponseListener onResponseCallback) {
		try{
			HttpPostAsynTask task = new HttpPostAsynTask(userData, onResponseCallback);
			
	        URL parsedUrl = new URL(url);
	        
	        // The multi-argument URI constructor quotes characters that are illegal in a URI, e.g.
	        // a space in the path becomes %20, and drops any fragment; a port of -1 from getPort
	        // means none.
	        URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
	        		parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), null);
	        
	        HttpPost request = new HttpPost(uri);
			
			StringEntity se = new StringEntity(object, "utf-8");  
	        se.setContentEncoding("UTF-8");  
	        se.setContentType("application/json");
	        request.setEntity(se);
	        
	        task.execute(request);
		}catch(Exception e){  
			// A malformed URL or URI, or an unsupported encoding, is only printed: no task starts
			// and no response is ever delivered for this request.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and starts the same request as handleHttpPostJson.
	 */
	public void handleHttpPostJsonExt(String url, String object, String userData, OnResponseListener onResponseCallback) {
		try{
			HttpPostAsynTask task = new HttpPostAsynTask(userData, onResponseCallback);
			
	        URL parsedUrl = new URL(url);
	        
	        URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
	        		parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), null);
	        
	        HttpPost request = new HttpPost(uri);
			
			StringEntity se = new StringEntity(object, "utf-8");  
	        se.setContentEncoding("UTF-8");  
	        se.setContentType("application/json");
	        request.setEntity(se);
	        
	        task.execute(request);
		}catch(Exception e){  
			e.printStackTrace();
		}
	}
	
	protected void httpGet(String urlString, String urlParameterString, AsyncTask<HttpGet, Integer, String> task) {
		try{
	        URL parsedUrl = new URL(urlString + urlParameterString);
	        URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
	        		parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), null);
	        HttpGet request = new HttpGet(uri);
	        task.execute(request);
		}catch(Exception e){  
			e.printStackTrace();    
		}
	}
	
	protected void httpPost(String urlString, String urlParameterString, AsyncTask<HttpPost, Integer, String> task) {
		 try{
			 URL parsedUrl = new URL(urlString);
		        
		        URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
		        		parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), null);
		        
		        HttpPost request = new HttpPost(uri);
			  
			  List<NameValuePair> params = new ArrayList<NameValuePair>();
			  // Pairs are split on '&' and then on '='; "a=1&b&c=x=y" gives a=1 and b with an
			  // empty value, while c is dropped because it splits into three parts.
			  String[] paramList = urlParameterString.split("&");
			  for (int i = 0; i < paramList.length; i++)
			  {
				  String[] paraStr = paramList[i].split("=");
				  if(paraStr.length == 1)
					  params.add(new BasicNameValuePair(paraStr[0], ""));
				  else if(paraStr.length == 2)
					  params.add(new BasicNameValuePair(paraStr[0], paraStr[1]));
				  
			  }
			  // UrlEncodedFormEntity percent-encodes the pairs as UTF-8 into a form-urlencoded
			  // body.
			  HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			  request.setEntity(entity);
			  
			  task.execute(request);
			     
		 }catch(Exception e){  
			 e.printStackTrace();   
		 }
	}
	
	protected void httpGetWithCookie(String urlString, String urlParameterString, String cookieString, AsyncTask<HttpGet, Integer, String> task) {
		try{
	        URL parsedUrl = new URL(urlString + urlParameterString);
	        URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
	        		parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), null);
	        HttpGet request = new HttpGet(uri);
	        // The cookie string is sent unchanged as a single Cookie header.
	        request.addHeader("Cookie", cookieString);
	        task.execute(request);
		}catch(Exception e){  
			e.printStackTrace();    
		}
	}
	
	/**
	 * Message payload that carries the arguments from the public request methods to the handle
	 * methods; mCookie is set only for the cookie GET.
	 */
	protected class HttpRequestData {
		public String mUrl;
		public String mUrlParameter;
		public String mUserData;
		public String mCookie;
	}
	
	/**
	 * An AsyncTask can execute only once, so every request gets a new task, and each task uses its
	 * own DefaultHttpClient.
	 */
	private class HttpGetAsynTask extends AsyncTask<HttpGet, Integer, String> {
		protected String mUserData;
        protected OnResponseListener	mCallback;
        
        HttpGetAsynTask(String userData, OnResponseListener callback) {
			this.mUserData = userData;
			this.mCallback = callback;
		}

        @Override
        protected String doInBackground(HttpGet... params) {
            // Stays empty unless the status is 200, so the receiver gets "" both for other
            // statuses and for any exception thrown while executing or reading.
            String result = "";
            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet request = params[0];
                HttpResponse response = httpClient.execute(request);
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                	// UTF-8 is used only when the response names no charset of its own.
                	result = EntityUtils.toString(response.getEntity(), "UTF-8");
                }    
                // the client serves this request alone: its connections are closed now
                httpClient.getConnectionManager().shutdown();
            }catch (Exception e){ 
            }
            
            return result;    
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (this.mCallback != null) {
        		this.mCallback.onResponse(result, this.mUserData);
        	} else {        		
        		HttpRequest.this.nativeResponse(result, this.mUserData);
        	}
        }
	};
	
	private class HttpPostAsynTask extends AsyncTask<HttpPost, Integer, String> {
		protected String mUserData;
        protected OnResponseListener	mCallback;

		HttpPostAsynTask(String userData, OnResponseListener callback) {
			this.mUserData = userData;
			this.mCallback = callback;
		}

		@Override
        protected String doInBackground(HttpPost... params) {
            String result = "";
            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost request = params[0];
                HttpResponse response = httpClient.execute(request);
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                	// With no default charset given, a response that names none is decoded with
                	// the library's fallback charset, not UTF-8 as in the GET task.
                	result = EntityUtils.toString(response.getEntity());
                }    
                httpClient.getConnectionManager().shutdown();
            }catch (Exception e){ 
            }
            
            return result;    
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (this.mCallback != null) {
        		this.mCallback.onResponse(result, this.mUserData);
        	} else {
        		HttpRequest.this.nativeResponse(result, this.mUserData);
        	}
        }
	};
	
	protected enum HandlerEvent {
		HE_HTTP_GET,
		HE_HTTP_POST,
		HE_HTTP_GET_WITH_COOKIE,
	};
	
	/**
	 * Java alternative to nativeResponse; it receives the body, or an empty string, together with
	 * the userData passed with the request.
	 */
	public interface OnResponseListener {
		public void onResponse(String response, String userData);
	}
	
	private native void nativePostCreate();
	private native void nativeResponse(String response, String userData);
}
