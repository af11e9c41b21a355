/*
 * Sends HTTP GET and POST requests and opens plain URL connections, tagging most requests with a
 * User-Agent string that the constructor builds once from the package info, the device model, the
 * OS release and the default locale. getInstance keeps one shared instance, so the Context from
 * its first call fixes USER_AGENT for every later caller. Each request method builds a new
 * DefaultHttpClient per call and keeps no connection state between calls. Results come back as
 * strings, streams, entities, byte arrays, bitmaps, connections or a final redirect URL. Most
 * failures are logged and turned into null; postRequest returns "" instead, and readJsonFromUrl
 * throws.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    
    public static final String TAG = HttpClient.class.getName();
    /**
     * Connect timeout in milliseconds (10 s). It is applied only in getImageBitmap and getBytes;
     * the Apache client paths use their own defaults.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Header read on each hop of the manual redirect loop in executeHttpMethod.
     */
    public static final String HEADER_LOCATION = "Location";
    
    /**
     * Created lazily by getInstance and never replaced, so it keeps the values computed from the
     * first Context it was given.
     */
    private static HttpClient instance;
    
    protected int versionCode;
    private String versionName;
    private String packageName;
    /**
     * Starts as "Android" and becomes the first token of the composed agent. If the constructor
     * throws, this bare value is what every request sends.
     */
    private String USER_AGENT = "Android";
    /**
     * These defaults survive when getPackageInfo throws, because the locale is read later inside
     * the same try block.
     */
    private String language = "en";
    private String country = "US";
   
    /**
     * Builds USER_AGENT as space-separated tokens. Spaces inside the model and OS release are
     * turned into underscores so that each token stays one word.
     */
    public HttpClient(Context ctx){
    	PackageManager pManager = ctx.getPackageManager();
        PackageInfo pInfo;
		try {
			pInfo = pManager.getPackageInfo(ctx.getPackageName(), 0);
			packageName = pInfo.packageName;
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;
			
			Locale locale = Locale.getDefault();
			if(locale != null){
	    		country = locale.getCountry();
	    		 language = locale.getLanguage();
	    	}
			
			//there is a space in the model so we have replace it with _
			String device = StringHelper.build(Build.BRAND, "-", Build.MODEL).replace(" ", "_");
			String os = Build.VERSION.RELEASE.replace(" ", "_");
			// Example: brand "Brand", model "Model X", release "4.4" and locale en_US give
			// "Android <package> <versionName> Brand-Model_X 4.4 en US".
			USER_AGENT = StringHelper.build(USER_AGENT, " ", packageName, " ", versionName, " ", device, " ", os, " ", language, " ", country);
			
		} catch (Exception e) {
			// Any failure is only logged; the fields set before the failure keep their values and
			// the rest keep their defaults.
			Logger.loge(TAG, e.getMessage());
		}
    }
    
    /**
     * Lazy creation: the ctx argument is used only on the first call and ignored afterwards.
     */
    public static HttpClient getInstance(Context ctx){
    	if(instance == null)
    		instance = new HttpClient(ctx);
    	return instance;
    }
    
    public String getUserAgent(){
    	return USER_AGENT;
    }
    
    /**
     * GETs the URL and returns the body as one string. It returns null when the response has no
     * entity or when any step throws.
     */
    public String makeHttpGetRequestGetString(String param_url){
		try {
			DefaultHttpClient httpclient_;
			// This is a substring test, not a scheme check. Any URL containing "https" anywhere,
			// even in its query, gets the client with the explicit 80/443 scheme registry; every
			// other URL gets a default client.
			if (param_url.contains("https")) {
				//HTTP scheme uses port 80 by default
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				//Registering the HTTPS scheme for port 443
				supportedSchemes.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
		
				//Creating HTTP Params
				HttpParams httParams = new BasicHttpParams();
				
				// Caps of 30 connections in total and per route are put into the params that the
				// single-connection manager below receives.
				ConnManagerParams.setMaxTotalConnections(httParams, 30);
			    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
			    // With expect-continue off, the client sends requests without first waiting for a
			    // 100-Continue reply.
			    httParams.setParameter("http.protocol.expect-continue", false);
			    
				//Set the HTTP parameters
				HttpProtocolParams.setVersion(httParams,
						HttpVersion.HTTP_1_1);
		
				//Creating SingleClientConnManager with those params
				ClientConnectionManager httpConMan = new SingleClientConnManager(
						httParams, supportedSchemes);
		
				// Make HTTP Request
				httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			} else {
				httpclient_ = new DefaultHttpClient();
			}
			HttpGet httpget = new HttpGet(param_url);
			// The app's composed agent goes on every GET built here, so servers see the package,
			// version, device and locale.
			httpget.addHeader("User-Agent", USER_AGENT);
	        HttpResponse response = httpclient_.execute(httpget);
	        HttpEntity entity = response.getEntity();
	
	        //If the response does not enclose an entity, there is no need
	        //to bother about connection release
	        if (entity != null) {
	            // An 8-character buffer is used. readLine drops line terminators, so a body of
	            // "a\nb" comes back as "ab".
	            BufferedReader br = new BufferedReader( new InputStreamReader( entity.getContent() ), 8 );
	            String result= "";
	            String line= null;
	            StringBuilder sb = new StringBuilder();
	            while ((line = br.readLine()) != null) {
	                sb.append(line);
	            }
	            br.close();
	            result = sb.toString();     
	    		// Consuming the entity after reading lets the connection manager reuse or free the
	    		// connection.
	    		entity.consumeContent();
	    		return result;
	        }
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
    }
	/**
	 * Same request setup as makeHttpGetRequestGetString, but it hands back the live entity stream
	 * unread. The caller owns it and must read and close it, and gets null when there is no entity
	 * or on error.
	 */
	public InputStream makeHttpGetRequestGetInputStream(String param_url){
		try {
			DefaultHttpClient httpclient_;
			if (param_url.contains("https")) {
				//HTTP scheme uses port 80 by default
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				//Registering the HTTPS scheme for port 443
				supportedSchemes.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
		
				//Creating HTTP Params
				HttpParams httParams = new BasicHttpParams();
				
				ConnManagerParams.setMaxTotalConnections(httParams, 30);
			    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
			    httParams.setParameter("http.protocol.expect-continue", false);
			    
				//Set the HTTP parameters
				HttpProtocolParams.setVersion(httParams,
						HttpVersion.HTTP_1_1);
		
				//Creating SingleClientConnManager with those params
				ClientConnectionManager httpConMan = new SingleClientConnManager(
						httParams, supportedSchemes);
		
				// Make HTTP Request
				httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			} else {
				httpclient_ = new DefaultHttpClient();
			}
			HttpGet httpget = new HttpGet(param_url);
			httpget.addHeader("User-Agent", USER_AGENT);
	        HttpResponse response = httpclient_.execute(httpget);
	        HttpEntity entity = response.getEntity();
	
	        //If the response does not enclose an entity, there is no need
	        //to bother about connection release
	        if (entity != null) {
	            return entity.getContent();
	        }
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
    }
	
	/**
	 * Returns the raw response entity, which may be null, without looking at status or content.
	 * Reading and releasing it is left to the caller.
	 */
	public HttpEntity makeHttpGetRequestGetHttpEntity(String param_url){
		try {
			DefaultHttpClient httpclient_;
			if (param_url.contains("https")) {
				//HTTP scheme uses port 80 by default
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				//Registering the HTTPS scheme for port 443
				supportedSchemes.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
		
				//Creating HTTP Params
				HttpParams httParams = new BasicHttpParams();
				
				ConnManagerParams.setMaxTotalConnections(httParams, 30);
			    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
			    httParams.setParameter("http.protocol.expect-continue", false);
			    
				//Set the HTTP parameters
				HttpProtocolParams.setVersion(httParams,
						HttpVersion.HTTP_1_1);
		
				//Creating SingleClientConnManager with those params
				ClientConnectionManager httpConMan = new SingleClientConnManager(
						httParams, supportedSchemes);
		
				// Make HTTP Request
				httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			} else {
				httpclient_ = new DefaultHttpClient();
			}
			HttpGet httpget = new HttpGet(param_url);
			httpget.addHeader("User-Agent", USER_AGENT);
	        HttpResponse response = httpclient_.execute(httpget);
	        return response.getEntity();
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * POSTs params as a UTF-8 form body. Unlike the GET methods, it always uses the client with
	 * the explicit scheme registry, whatever the URL.
	 */
	public String postRequest(String param_url, List<NameValuePair> params){

		// Stays "" when the response has no entity or an exception is caught. Callers therefore
		// see an empty string, not null, on failure.
		String result = "";
		
		try {
			DefaultHttpClient httpclient_;
						
			//HTTP scheme uses port 80 by default
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			//Registering the HTTPS scheme for port 443
			supportedSchemes.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
	
			//Creating HTTP Params
			HttpParams httParams = new BasicHttpParams();
			
			ConnManagerParams.setMaxTotalConnections(httParams, 30);
		    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
		    httParams.setParameter("http.protocol.expect-continue", false);
		    
		    // Each form pair is also stored as a client parameter under its own name, as well as
		    // being sent in the body below.
		    for(NameValuePair p: params){
		    	httParams.setParameter(p.getName(), p.getValue());
		    }
		    
			//Set the HTTP parameters
			HttpProtocolParams.setVersion(httParams,
					HttpVersion.HTTP_1_1);
	
			//Creating SingleClientConnManager with those params
			ClientConnectionManager httpConMan = new SingleClientConnManager(
					httParams, supportedSchemes);
	
			// Make HTTP Request
			httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			
			HttpPost httpost = new HttpPost(param_url);
			httpost.setHeader("User-Agent", USER_AGENT);
	        // Encodes the pairs as application/x-www-form-urlencoded in UTF-8. For example, pairs
	        // a=1 and b=x y become the body a=1&b=x+y.
	        httpost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	        HttpResponse response = httpclient_.execute(httpost);
	        HttpEntity entity = response.getEntity();
	
	        //If the response does not enclose an entity, there is no need
	        //to bother about connection release
	        if (entity != null) {
	            BufferedReader br = new BufferedReader( new InputStreamReader( entity.getContent() ), 8 );
	            String line= null;
	            StringBuilder sb = new StringBuilder();
	            while ((line = br.readLine()) != null) {
	                sb.append(line);
	            }
	            br.close();
	            result = sb.toString();     
	    		entity.consumeContent();
	        }
		}catch (Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		// Lines are joined without separators, as in the GET string reader.
		return result;
	}
	
	/**
	 * POST variant that returns the unread response stream for the caller to consume and close. It
	 * returns null when there is no entity or on error.
	 */
	public InputStream postRequestGetInputStream(String param_url, ArrayList<NameValuePair> params){
		InputStream content = null;
		try {
			DefaultHttpClient httpclient_;
						
			//HTTP scheme uses port 80 by default
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			//Registering the HTTPS scheme for port 443
			supportedSchemes.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
	
			//Creating HTTP Params
			HttpParams httParams = new BasicHttpParams();
			
			ConnManagerParams.setMaxTotalConnections(httParams, 30);
		    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
		    httParams.setParameter("http.protocol.expect-continue", false);
		    
		    for(NameValuePair p: params){
		    	httParams.setParameter(p.getName(), p.getValue());
		    }
		    
			//Set the HTTP parameters
			HttpProtocolParams.setVersion(httParams,
					HttpVersion.HTTP_1_1);
	
			//Creating SingleClientConnManager with those params
			ClientConnectionManager httpConMan = new SingleClientConnManager(
					httParams, supportedSchemes);
	
			// Make HTTP Request
			httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			
			HttpPost httpost = new HttpPost(param_url);
			httpost.setHeader("User-Agent", USER_AGENT);
	        httpost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	        HttpResponse response = httpclient_.execute(httpost);
	        HttpEntity entity = response.getEntity();
	
	        //If the response does not enclose an entity, there is no need
	        //to bother about connection release
	        if (entity != null) {
	            content = entity.getContent();
	        }
		}catch (Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return content;
	}
	
	/**
	 * POST variant that buffers the whole response body into memory and returns it as bytes. It
	 * returns null when there is no entity or on error.
	 */
	public byte[] postRequestGetBytes(String param_url, ArrayList<NameValuePair> params){
		try {
			ByteArrayOutputStream bytes;
			DefaultHttpClient httpclient_;
						
			//HTTP scheme uses port 80 by default
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			//Registering the HTTPS scheme for port 443
			supportedSchemes.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
	
			//Creating HTTP Params
			HttpParams httParams = new BasicHttpParams();
			
			ConnManagerParams.setMaxTotalConnections(httParams, 30);
		    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
		    httParams.setParameter("http.protocol.expect-continue", false);
		    
		    for(NameValuePair p: params){
		    	httParams.setParameter(p.getName(), p.getValue());
		    }
		    
			//Set the HTTP parameters
			HttpProtocolParams.setVersion(httParams,
					HttpVersion.HTTP_1_1);
	
			//Creating SingleClientConnManager with those params
			ClientConnectionManager httpConMan = new SingleClientConnManager(
					httParams, supportedSchemes);
	
			// Make HTTP Request
			httpclient_ = new DefaultHttpClient(httpConMan, httParams);
			
			HttpPost httpost = new HttpPost(param_url);
			httpost.setHeader("User-Agent", USER_AGENT);
	        httpost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	        HttpResponse response = httpclient_.execute(httpost);
	        HttpEntity entity = response.getEntity();
	
	        //If the response does not enclose an entity, there is no need
	        //to bother about connection release
	        if (entity != null) {
	            InputStream in = entity.getContent();
	            
	            bytes = new ByteArrayOutputStream();
	            int ch;
	            // Reads one byte at a time until read returns -1 at end of stream; the whole body
	            // ends up in memory.
	            while ((ch = in.read()) != -1) {
	                bytes.write(ch);
	            }
	            return bytes.toByteArray();
	        }
		}catch (Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Downloads and decodes an image with the app agent and a 10 s connect timeout. It returns
	 * null on IOException or when BitmapFactory cannot decode the data. Being synchronized, it
	 * runs one decode at a time per instance.
	 */
	public synchronized Bitmap getImageBitmap(URL u) {
		Bitmap result = null;
		try {
			URLConnection conn = u.openConnection();
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.connect();
			InputStream in = conn.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(in, 8000);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Purgeable lets the platform reclaim the pixel memory of the decoded bitmap under
			// memory pressure.
			opts.inPurgeable = true;
			
            result = BitmapFactory.decodeStream(bufIn, new Rect(-1, -1, -1, -1), opts);

            bufIn.close();
            in.close();
		} catch (IOException e) {
			// Only IOException is caught here, so any other exception from decoding reaches the
			// caller.
			Logger.loge(TAG, e.getMessage());
			result = null;
		}
		return result;
	}
	
	/**
	 * Parses the string and delegates to the URL overload. Java monitors are reentrant, so calling
	 * the other synchronized method on the same instance does not block.
	 */
	public synchronized Bitmap getImageBitmap(String url) {
		Bitmap result = null;
		try {
		    URL u = new URL(url);
		    result = getImageBitmap(u);
		} catch (MalformedURLException e) {
			Logger.loge(TAG, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Opens and connects a URLConnection that sends a fixed generic browser User-Agent instead of
	 * the app's own. It returns null if any step throws.
	 */
	public synchronized URLConnection makeUrlConnectionMozillaCompliant(String url_) {
		URLConnection conn = null;
		try {
			URL u = new URL(url_);
			conn = u.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.connect();
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
			conn = null;
		}
		return conn;
	}
	
	/**
	 * Same as the method above but sends the app's composed User-Agent. No timeout is set, so
	 * connect uses the platform default.
	 */
	public synchronized URLConnection makeUrlConnection(String url_) {
		URLConnection conn = null;
		try {
			URL u = new URL(url_);
			conn = u.openConnection();
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.connect();
		}catch(Exception e){
			Logger.loge(TAG, e.getMessage());
			conn = null;
		}
		return conn;
	}
	
	public synchronized String executeHttpMethod(String url_) {
		String url = null;
		
		org.apache.commons.httpclient.HttpClient client;
		HttpMethod method;
		
		try {
	        client = new org.apache.commons.httpclient.HttpClient();
	        method = new GetMethod(url_);
	        method.setRequestHeader("User-Agent", USER_AGENT);
	        
	        // Follow redirect manually
	        method.setFollowRedirects(false);
	        // Redirects are not followed automatically here, so the first response's status and
	        // Location header stay readable.
	        client.executeMethod(method);
	        // The status code and headers are already stored on the method, so the loop below can
	        // still read them after the connection is released.
	        method.releaseConnection();
	        
	        while(method.getStatusCode() != 200){
	        	Header h = method.getResponseHeader(HEADER_LOCATION);
	        	url = h.getValue();
	        	if(url.contains("http://")){
	        		method = new GetMethod(url);
	        		method.setFollowRedirects(false);
	 	            client.executeMethod(method);
	        	}else{
	        		return url;
	        	}
	        }
	        // Reached only after a 200, and reports the URI of the last method executed.
	        url = method.getURI().toString();
	    } catch (Exception e) {
	    	Logger.loge(TAG, e.getMessage());
	    	url = null;
	    }
	    return url;
	}
	
	/**
	 * GETs the URL and buffers the body as bytes, using the same https substring test as the other
	 * GET methods. It returns null when there is no entity or on error. Calls are serialized per
	 * instance.
	 */
	public synchronized byte[] getBinaryBytes(String url){
		try {
			ByteArrayOutputStream bytes;
			DefaultHttpClient httpclient;
			if (url.contains("https")) {
				//HTTP scheme uses port 80 by default
				SchemeRegistry supportedSchemes = new SchemeRegistry();
				supportedSchemes.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				//Registering the HTTPS scheme for port 443
				supportedSchemes.register(new Scheme("https", SSLSocketFactory
						.getSocketFactory(), 443));
	
				//Creating HTTP Params
				HttpParams httParams = new BasicHttpParams();
				
				ConnManagerParams.setMaxTotalConnections(httParams, 30);
			    ConnManagerParams.setMaxConnectionsPerRoute(httParams, new ConnPerRouteBean(30));
			    httParams.setParameter("http.protocol.expect-continue", false);
			    
				//Set the HTTP parameters
				HttpProtocolParams.setVersion(httParams,
						HttpVersion.HTTP_1_1);
	
				//Creating SingleClientConnManager with those params
				ClientConnectionManager httpConMan = new SingleClientConnManager(
						httParams, supportedSchemes);
		
				// Make HTTP Request
				httpclient = new DefaultHttpClient(httpConMan, httParams);
			} else {
				httpclient = new DefaultHttpClient();
			}
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("User-Agent", USER_AGENT);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
	
			//If the response does not enclose an entity, there is no need
			//to bother about connection release
			if (entity != null) {
				InputStream in = entity.getContent();
	
				bytes = new ByteArrayOutputStream();
				int ch;
				while ((ch = in.read()) != -1) {
					bytes.write(ch);
				}
				return bytes.toByteArray();
			}
		}catch (Exception e){
			Logger.loge(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Fetches bytes through a plain URLConnection instead of the Apache client. It sends the app
	 * agent with a 10 s connect timeout and returns null on IOException.
	 */
	public byte[] getBytes(String url){
		try {
			//Passing url
		    URL source = new URL (url);

		    // open connection
		    URLConnection conn = source.openConnection();
	
		    // set open connection
		    conn.setRequestProperty("User-Agent", USER_AGENT);
		    conn.setConnectTimeout(CONNECTION_TIMEOUT);
		    conn.connect();
	
		    // open stream
		    InputStream openStream = conn.getInputStream();
	
		    // setup byte array
		    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	
		    // read byte
		    int nextByte;
			while((nextByte = openStream.read()) != -1) {
			    byteBuffer.write(nextByte);
			}
			return byteBuffer.toByteArray();
		} catch (IOException e) {
			Logger.loge(TAG, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Static, so it works without an instance and sends no custom agent. Parse and I/O errors are
	 * thrown to the caller rather than logged, and the stream is closed in finally on both the
	 * success and the failure path.
	 */
	public static JSONObject readJsonFromUrl(String url_) throws IOException, JSONException {
		InputStream is = new URL(url_).openStream();
		try {
			String jsonText = Utils.readStream(is);
			return new JSONObject(jsonText);
		} finally {
			is.close();
		}
	}

}
