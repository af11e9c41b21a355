/*
 * Builds one HTTP request and sends it, either on the calling thread through execute or on an
 * AsyncTask through executeAsync, then packs the outcome into an HttpResponse. The static generate
 * methods fix the request type, raw flag, request code and user info. Callers then add headers,
 * form params, files or a string body before executing. Multipart uploads go through
 * HttpURLConnection with a hand-written body; the other types go through the Apache
 * DefaultHttpClient. Only a 200 or 206 status can count as success, and the body then lands in a
 * string or, for raw requests, in a temp file under the context's files directory.
 */
package com.cyberen.core.http;

import android.content.Context;
import android.os.AsyncTask;

import com.cyberen.core.helpers.Base64;
import com.cyberen.core.helpers.DataHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest
{
	/**
	 * Applied in execute to both the connect timeout and the socket read timeout, after conversion
	 * to milliseconds; doFileUploadRequest sets no timeouts.
	 */
	public static final int DEFAULT_TIMEOUT_SECONDS = 30;
	
	/**
	 * These codes are stored in mRequestType; execute sends POST_MULTIPART to doFileUploadRequest
	 * before its switch handles the rest.
	 */
	public static final int REQUEST_TYPE_GET = 1;
	public static final int REQUEST_TYPE_POST_NORM = 2;
	public static final int REQUEST_TYPE_POST_MULTIPART = 3;
	public static final int REQUEST_TYPE_POST_STRING_ENTITY = 4;
	public static final int REQUEST_TYPE_HEAD = 5;
	
	private static final String LAST_MOD_HEADER_NAME = "Last-Modified";
	
	private static final String HTTP_POST_METHOD = "POST";
	/**
	 * The boundary here must match BOUNDRY, because every part separator and the closer are built
	 * from that constant.
	 */
	private static final String HTTP_FILE_POST_CONTENT_TYPE = "multipart/form-data;boundary=*****";
	
	/**
	 * Each format ends with one CRLF, and the writer adds a second one, giving the blank line that
	 * separates part headers from part content.
	 */
	private static final String PARAM_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"\r\n";
	private static final String FILE_CONTENT_DISPO_FORMAT = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n";
	
	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDRY = "*****";
	private static final String LINE_END = "\r\n";
	
	/**
	 * A separator reads "--*****" plus CRLF and opens the next part; the closer adds two more
	 * hyphens to end the whole body.
	 */
	private static final String POST_SEPERATOR =  TWO_HYPHENS + BOUNDRY + LINE_END;
	private static final String POST_CLOSER =  TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_END;
	
	// data
	private Context mContext = null;
	
	private String mUrl = null;
	
	private int mRequestType = 0;
	/**
	 * The request code and mUserInfo are never sent; HttpResponse hands them back so one listener
	 * can tell requests apart.
	 */
	private int mRequestCode = 0;
	
	private Object mUserInfo;
	
	/**
	 * Used only for REQUEST_TYPE_POST_STRING_ENTITY: mStringEntity is the body, mEntityEncoding is
	 * its charset and mEntityType is the Content-Type set on the entity.
	 */
	private String mEntityEncoding = null;
	private String mEntityType = null;
	private String mStringEntity = null;
	
	/**
	 * When true, a successful body is copied to a temp file read through getResponseFile; when
	 * false, it is read into getResponseText.
	 */
	private boolean mRaw;

	/**
	 * The add methods create these lists lazily, so null means nothing was added. Headers go out
	 * only on the Apache path, because doFileUploadRequest sets its own.
	 */
	private HashMap<String, String> mHeaders = null;
	private ArrayList<NameValuePair> mPostParams = null;
	private ArrayList<HttpUploadFile> mFilesToUpload = null;
	
	private HttpRequestCompleteListener mListener;
	/**
	 * Package-visible so the task can clear it when it finishes; cancelExecuteAsync acts only
	 * while this is non-null.
	 */
	HttpRequestTask mAsyncTask = null;
	
	private int mTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
	
	// constructors
	private HttpRequest() { }
	
	// async calls
	private class HttpRequestTask extends AsyncTask<Void, Void, Void>
	{
		private HttpRequest mRequest;
		private HttpResponse mResponse;
		
		public HttpRequestTask(HttpRequest request)
		{
			mRequest = request;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			// Runs the same blocking execute on the worker thread, then clears mAsyncTask so that
			// a later cancelExecuteAsync does nothing.
			mResponse = mRequest.execute();
			mRequest.mAsyncTask = null;
			
			if(mRequest.getListener() != null)
			{
				// If the background success handler throws, the response is marked failed and the
				// background failure handler runs instead. onPostExecute reads the same flag, so
				// the UI thread then gets onHttpRequestFailed.
				if(mResponse.wasSuccesful())
				{
					try
					{
						mRequest.getListener().onHttpRequestSuccessInBackground(mResponse);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						
						mResponse.mSuccesful = false;
						mRequest.getListener().onHttpRequestFailedInBackground(mResponse);
					}
				}
				else
				{
					mRequest.getListener().onHttpRequestFailedInBackground(mResponse);
				}
			}
			
			return null;
		}
		
		/**
		 * AsyncTask skips this method for a cancelled task, so a cancelled request gets no
		 * UI-thread callback.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			
			if(mRequest.getListener() != null)
			{
				if(mResponse.wasSuccesful())
					mRequest.getListener().onHttpRequestSuccess(mResponse);
				else
					mRequest.getListener().onHttpRequestFailed(mResponse);
			}
		}
	}
	
	// http file uploader stuff
	private void doFileUploadRequest(HttpResponse response)
	{
	    // Every post param is written as a plain part and each file as a part with a filename, and
	    // the closer comes last. Results go into the passed response. Any exception leaves it
	    // failed, with code -1 unless the status was already read.
	    try 
	    {
		    // open a URL connection
	    	URL url;
		    url = new URL(mUrl);
		    
		    // Open a HTTP connection to the URL
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		    
		    conn.setDoInput(true); // Allow Inputs
		    conn.setDoOutput(true); // Allow Outputs
		    conn.setUseCaches(false); // Don't use a Cached Copy
		    conn.setRequestMethod(HTTP_POST_METHOD);
		    
		    conn.setRequestProperty("Connection", "Keep-Alive");
		    conn.setRequestProperty("Content-Type", HTTP_FILE_POST_CONTENT_TYPE);
		
		    // getOutputStream connects, so the method and request properties must be set before
		    // this line.
		    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		
            dos.writeBytes(POST_SEPERATOR); //starter
            
            if(mPostParams != null)
            {    
                for(int i = 0; i < mPostParams.size(); i++)
                {
                	NameValuePair pair = mPostParams.get(i);
                	
                    // For a param named "id" with value "7", the part is the Content-Disposition
                    // line, a blank line, then "7" plus CRLF, followed by the separator for the
                    // next part.
                    dos.write(String.format(PARAM_CONTENT_DISPO_FORMAT, pair.getName()).getBytes("UTF-8"));
                    dos.writeBytes(LINE_END);
                    dos.write((pair.getValue() + LINE_END).getBytes("UTF-8"));
                    dos.writeBytes(POST_SEPERATOR);
                } 
            }
            
            if(mFilesToUpload != null)
            {
                for(int i = 0; i < mFilesToUpload.size(); i++)
        		{
                    HttpUploadFile uploadFile = mFilesToUpload.get(i);
                    
                    dos.write(String.format(FILE_CONTENT_DISPO_FORMAT, uploadFile.getParamName(), uploadFile.getFilenameToSendAs()).getBytes("UTF-8"));
                    dos.writeBytes(LINE_END);
                 
                    // Param names, values and file names go out as UTF-8. File bytes are copied as
                    // they are.
                    DataHelper.copyFromFileToStream(uploadFile.getFile(), dos, false, false);
                    
                    // This CRLF ends the file content before the next separator or the closer.
                    dos.writeBytes(LINE_END);
                    
                    // no need for seperator after end of list, we do that below
                    if(i != mFilesToUpload.size() - 1)
                    	dos.writeBytes(POST_SEPERATOR);
        		}
            }
            
            dos.writeBytes(POST_CLOSER);
            
            dos.flush();
            // The body must be fully written before getResponseCode, which completes the request
            // and reads the status.
            dos.close();
            
            // parse response
            response.mResponseCode = conn.getResponseCode();

         	// On failure only the reason phrase is kept; this path does not read the error body.
         	if(response.mResponseCode != 200 && response.mResponseCode != 206)
         	{
         		response.mResponseText = conn.getResponseMessage();
         		response.mSuccesful = false;
         	}
		 	else
		 	{
		 		response.mResponseContentEncoding = conn.getContentEncoding();
		 		response.mResponseContentLength = conn.getContentLength();
		 		response.mResponseContentType = conn.getContentType();
		 		// getLastModified gives 0 when the header is absent, the same as the HttpResponse
		 		// default; getContentLength gives -1 when the length is unknown.
		 		response.mResponseLastModTime = conn.getLastModified();
		 		
		 		if(mRaw)
		 		{
		 			// A null suffix makes createTempFile use ".tmp". Nothing in this class deletes
		 			// the file, so whoever reads the response is left with it.
		 			File file = File.createTempFile("httpdata", null, mContext.getFilesDir());
		 			DataHelper.copyFromStreamToFile(conn.getInputStream(), file);
		 			response.mResponseFile = file;
		 		}
		 		else
		 			response.mResponseText = DataHelper.getTextFromStream(conn.getInputStream());

		 		response.mSuccesful = true;
		 	}
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	
	    	response.mSuccesful = false;
	    }
	}
	
	// generators
	public static HttpRequest generateFileUploadRequest(Context context, String url, boolean raw, int requestCode, Object userInfo)
	{
		return generateGenericRequest(context, url, REQUEST_TYPE_POST_MULTIPART, raw, requestCode, userInfo);
	}
	
	/**
	 * Every generate method goes through here. Because the constructor is private, these methods
	 * are the only way to get an instance from outside the class.
	 */
	private static HttpRequest generateGenericRequest(Context context, String url, int requestType, boolean raw, int requestCode, Object userInfo)
	{
		HttpRequest request = new HttpRequest();
		
		request.setContext(context);
		request.setUrl(url);
		
		request.setRequestCode(requestCode);
		request.setRequestType(requestType);
		request.setUserInfo(userInfo);
		
		request.setRaw(raw);
		
		return request;
	}
	
	public static HttpRequest generateGetRequest(Context context, String url, boolean raw, int requestCode, Object userInfo)
	{
		return generateGenericRequest(context, url, REQUEST_TYPE_GET, raw, requestCode, userInfo);
	}
	
	/**
	 * HEAD requests always get raw false, since execute reads no body for them.
	 */
	public static HttpRequest generateHeadRequest(Context context, String url, int requestCode, int requestCode2, Object userInfo)
	{
		return generateGenericRequest(context, url, REQUEST_TYPE_HEAD, false, requestCode2, userInfo);
	}
	
	public static HttpRequest generateNormalPostRequest(Context context, String url, boolean raw, int requestCode, Object userInfo)
	{
		return generateGenericRequest(context, url, REQUEST_TYPE_POST_NORM, raw, requestCode, userInfo);
	}
	
	/**
	 * contentEncoding becomes the charset passed to StringEntity, not a Content-Encoding header.
	 */
	public static HttpRequest generateStringEntityPostRequest(Context context, String url, boolean raw, String contentType, String contentEncoding, String stringEntity, int requestCode, Object userInfo)
	{
		HttpRequest request = generateGenericRequest(context, url, REQUEST_TYPE_POST_STRING_ENTITY, raw, requestCode, userInfo);
		
		request.setEntityEncoding(contentEncoding);
		request.setEntityType(contentType);
		request.setStringEntity(stringEntity);
		
		return request;
	}
	
	// setters
	private void setRequestCode(int requestCode)
	{
		mRequestCode = requestCode;
	}
	
	private void setRequestType(int type)
	{
		mRequestType = type;
	}
	
	// public methods
	public void addBasicAuth(String username, String password)
	{
		// For user "a" and password "b", the header value is "Basic " plus the Base64 of "a:b"; it
		// is sent only on the non-multipart path.
		String authHeaderValue  = username + ":" + password;
		this.addHeader("Authorization", "Basic " + Base64.encodeString(authHeaderValue));
	}
	
	public void addFileToUpload(HttpUploadFile file)
	{
		// Files are written in the order they were added. The HttpUploadFile constructors check
		// them, so a missing file throws when added, not when sent.
		if(mFilesToUpload == null)
			mFilesToUpload = new ArrayList<HttpUploadFile>();
		
		mFilesToUpload.add(file);
	}
	
	public void addFileToUpload(File file, String paramName)
	{
		addFileToUpload(new HttpUploadFile(file, paramName));
	}
	
	public void addFileToUpload(File file, String paramName, String filenameToSendAs)
	{
		addFileToUpload(new HttpUploadFile(file, paramName, filenameToSendAs));
	}
	
	public void addFileToUpload(String fullPathNameToOriginalFile, String pararamName)
	{
		addFileToUpload(new HttpUploadFile(fullPathNameToOriginalFile, pararamName));
	}
	
	public void addFileToUpload(String fullPathNameToOriginalFile, String pararamName, String filenameToSendAs)
	{
		addFileToUpload(new HttpUploadFile(fullPathNameToOriginalFile, pararamName, filenameToSendAs));
	}
	
	public void addHeader(String key, String value)
	{
		if(mHeaders == null)
			mHeaders = new HashMap<String, String>();
		
		// A repeated key replaces the earlier value, and a HashMap gives no fixed send order.
		mHeaders.put(key, value);
	}
	
	public void addPostParam(String key, String value)
	{
		if(mPostParams == null)
			mPostParams = new ArrayList<NameValuePair>();
		
		// Duplicate keys are kept as separate pairs and sent in the order added.
		mPostParams.add(new BasicNameValuePair(key, value));
	}

	public void cancelExecuteAsync()
	{
		if(mAsyncTask != null)
		{
			// cancel(true) may interrupt the worker, but if execute already returned, the
			// background listener calls still run; only the UI-thread callbacks are skipped.
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
	}
	
	public HttpResponse execute()
	{
		// Blocks the caller for the whole exchange. Each call builds a fresh response and, off the
		// multipart path, a new DefaultHttpClient, so the same request can be executed again.
		HttpResponse response = new HttpResponse(this);
		
		// file upload stuff is entirley different and outside normal usage (thus separated)
		if(mRequestType == REQUEST_TYPE_POST_MULTIPART)
		{
			doFileUploadRequest(response);
		}
		else
		{
		
			try
			{
				HttpUriRequest theRequest = null;
				
				HttpParams basicParams = new BasicHttpParams();
				// With the default of 30 seconds, both timeouts become 30000 ms.
				HttpConnectionParams.setConnectionTimeout(basicParams, mTimeoutSeconds * 1000);
				HttpConnectionParams.setSoTimeout(basicParams, mTimeoutSeconds * 1000);
	
				switch(mRequestType)
				{
					case REQUEST_TYPE_GET:
						theRequest = new HttpGet(mUrl);
						break;
					case REQUEST_TYPE_POST_NORM:
						theRequest = new HttpPost(mUrl);
						
						if(mPostParams != null)
							((HttpPost)theRequest).setEntity(new UrlEncodedFormEntity(mPostParams, "UTF-8"));
						break;
					case REQUEST_TYPE_POST_STRING_ENTITY:
					{
						theRequest = new HttpPost(mUrl);
						
						StringEntity postEntity = new StringEntity(mStringEntity, mEntityEncoding);
						postEntity.setContentType(mEntityType);
						((HttpPost)theRequest).setEntity(postEntity);
					}
					break;
					case REQUEST_TYPE_HEAD:
						theRequest = new HttpHead(mUrl);
						break;
				}
				
				// add headers
				if(mHeaders != null)
				{
					// Each stored header is added once to the Apache request after the switch has
					// built it.
					Iterator<String> iter = mHeaders.keySet().iterator();
					
					while(iter.hasNext())
					{
						String key = iter.next();
						String value = mHeaders.get(key);
						
						theRequest.addHeader(key, value);
					}
				}
				
				// execute request
				HttpClient httpclient = new DefaultHttpClient(basicParams);
				
				org.apache.http.HttpResponse resp = httpclient.execute(theRequest);
				
				HttpEntity entity = resp.getEntity();
				
				// parse response
				response.mResponseCode = resp.getStatusLine().getStatusCode();
	
			 	// A failure body is read as text even for raw requests; if that gives null, the
			 	// status reason phrase is used instead.
			 	if(response.mResponseCode != 200 && response.mResponseCode != 206)
			 	{
			 		response.mResponseText = DataHelper.getTextFromStream(entity.getContent());
			 		
			 		if(response.mResponseText == null)
			 			response.mResponseText = resp.getStatusLine().getReasonPhrase(); // maybe we can get this instead?
			 		
			 		response.mSuccesful = false;
			 	}
			 	else
			 	{
			 		// get info
			 		try
			 		{
				 		// A missing or unparsable Last-Modified header leaves the time at 0
				 		// without failing the request; DateUtils parses the standard HTTP date
				 		// formats.
				 		Header lastModHeader = resp.getFirstHeader(LAST_MOD_HEADER_NAME);
			 			if(lastModHeader != null)
			 			{
			 				Date lastModDate = DateUtils.parseDate(lastModHeader.getValue());
			 				
			 				response.mResponseLastModTime = lastModDate.getTime();
			 			}
			 		}
			 		catch(Exception dateParseException)
			 		{
			 			dateParseException.printStackTrace();
			 		}

			 		// content stuff
			 		if(entity.getContentEncoding() != null)
			 			response.mResponseContentEncoding = entity.getContentEncoding().getValue();
			 		
			 		if(entity.getContentType() != null)
			 			response.mResponseContentType = entity.getContentType().getValue();
			 		
			 		// HttpEntity reports a negative length when it is unknown.
			 		response.mResponseContentLength = entity.getContentLength();
	
			 		// A HEAD response has no body, so only the status and headers are recorded.
			 		if(mRequestType != REQUEST_TYPE_HEAD)
			 		{
				 		if(mRaw)
				 		{
				 			File file = File.createTempFile("httpdata", null, mContext.getFilesDir());
				 			DataHelper.copyFromStreamToFile(entity.getContent(), file);
				 			response.mResponseFile = file;
				 		}
				 		else
				 			response.mResponseText = DataHelper.getTextFromStream(entity.getContent());
					 	
					 	// we should be done
					 	entity.consumeContent();
			 		}
			 		
			 		response.mSuccesful = true;
			 	}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				// For an exception, the text holds its message and the code stays -1 unless the
				// status line was already read.
				response.mResponseText = e.getMessage();
				response.mSuccesful = false;
			}
		}
		
		return response;
	}

	public void executeAsync(HttpRequestCompleteListener l)
	{
		// Callbacks read the listener from this request when they fire, so a later setListener
		// changes who is called.
		this.setListener(l);
		
		mAsyncTask = new HttpRequestTask(this);
		// AsyncTask expects execute to be called from the main thread.
		mAsyncTask.execute((Void)null);
	}
	
	// getters
	public Context getContext()
	{
		return mContext;
	}
	
	public String getEntityEncoding()
	{
		return mEntityEncoding;
	}
	
	public String getEntityType()
	{
		return mEntityType;
	}
	
	/**
	 * The getters return the live lists and map, so changes made through them affect the next
	 * send.
	 */
	public ArrayList<HttpUploadFile> getFilesToUpload()
	{
		return mFilesToUpload;
	}
	
	public HashMap<String, String> getHeaders()
	{
		return mHeaders;
	}
	
	public HttpRequestCompleteListener getListener()
	{
		return mListener;
	}
	
	public ArrayList<NameValuePair> getPostParams()
	{
		return mPostParams;
	}

	public int getRequestCode()
	{
		return mRequestCode;
	}
	
	public int getRequestType()
	{
		return mRequestType;
	}
	
	public String getStringEntity()
	{
		return mStringEntity;
	}
	
	public int getTimeoutSeconds()
	{
		return mTimeoutSeconds;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public Object getUserInfo()
	{
		return mUserInfo;
	}
	
	public boolean isRaw()
	{
		return mRaw;
	}

	// setters
	public void setContext(Context context)
	{
		mContext = context;
	}
	
	public void setEntityEncoding(String encoding)
	{
		mEntityEncoding = encoding;
	}
	
	public void setEntityType(String type)
	{
		mEntityType = type;
	}
	
	/**
	 * These setters replace the whole collection, and later add calls append to the new one.
	 */
	public void setFilesToUpload(ArrayList<HttpUploadFile> files)
	{
		mFilesToUpload = files;
	}
	
	public void setHeaders(HashMap<String, String> headers)
	{
		mHeaders = headers;
	}
	
	public void setListener(HttpRequestCompleteListener listener)
	{	
		mListener = listener;
	}
	
	public void setPostParams(ArrayList<NameValuePair> postParams)
	{
		mPostParams = postParams;
	}

	public void setRaw(boolean raw)
	{
		mRaw = raw;
	}

	public void setStringEntity(String stringEntity)
	{
		mStringEntity = stringEntity;
	}
	
	public void setTimeoutSeconds(int timeoutSeconds)
	{
		mTimeoutSeconds = timeoutSeconds;
	}
	
	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	public void setUserInfo(Object userInfo)
	{
		mUserInfo = userInfo;
	}
	
	// other
	public interface HttpRequestCompleteListener
	{
		// called on the background thread
		public void onHttpRequestSuccessInBackground(HttpResponse response) throws Exception;
		/**
		 * Runs on the worker thread, also after onHttpRequestSuccessInBackground throws; unlike
		 * that handler, it declares no checked exception.
		 */
		public void onHttpRequestFailedInBackground(HttpResponse response);
		
		// on ui thread
		public void onHttpRequestSuccess(HttpResponse response);
		/**
		 * Runs on the UI thread; a cancelled task calls neither this nor onHttpRequestSuccess.
		 */
		public void onHttpRequestFailed(HttpResponse response);
	}
	
	/**
	 * An inner class holding its request, so the request code, user info, context and raw flag are
	 * read through that request; only HttpRequest writes the result fields.
	 */
	public class HttpResponse
	{
		// what was asked for
		private HttpRequest mRequest;
		
		// what we received
		private boolean mSuccesful;
		
		private int mResponseCode;
		private String mResponseText;
		private File mResponseFile;
		
		private String mResponseContentType;
		private String mResponseContentEncoding;
		private long mResponseContentLength;
		
		private long mResponseLastModTime;

		public HttpResponse(HttpRequest request)
		{
			mRequest = request;
			
			// Starts as not successful, with code -1 and last-modified time 0; content length
			// keeps Java's default of 0 until a successful response sets it.
			mSuccesful = false;

			mResponseCode = -1;
			mResponseText = null;
			mResponseFile = null;
			
			mResponseContentType = null;
			mResponseContentEncoding = null;
		
			mResponseLastModTime = 0;
		}
		
		public Context getContext()
		{
			return mRequest.getContext();
		}
		
		public HttpRequest getRequest()
		{
			return mRequest;
		}
		
		public int getRequestCode()
		{
			return mRequest.getRequestCode();
		}
		
		public int getResponseCode()
		{
			return mResponseCode;
		}
		
		public String getResponseContentEncoding()
		{
			return mResponseContentEncoding;
		}
		
		public long getResponseContentLength()
		{
			return mResponseContentLength;
		}
		
		public String getResponseContentType()
		{
			return mResponseContentType;
		}
		
		public File getResponseFile()
		{
			return mResponseFile;
		}
		
		public long getResponseLastModTime()
		{
			return mResponseLastModTime;
		}
		
		public String getResponseText()
		{
			return mResponseText;
		}
		
		public Object getUserInfo()
		{
			return mRequest.getUserInfo();
		}
		
		public boolean isRaw()
		{
			return mRequest.isRaw();
		}
		
		/**
		 * True only when the status was 200 or 206, the body was read without error and, in async
		 * use, the background success handler did not throw.
		 */
		public boolean wasSuccesful()
		{
			return mSuccesful;
		}
	}

	/**
	 * A non-static inner class, so it needs an enclosing HttpRequest; the addFileToUpload
	 * overloads create it through this.
	 */
	public class HttpUploadFile
	{
		private File mFile;
		private String mParamName;
		private String mFilenameToSendAs;
		
		public HttpUploadFile(File file, String paramName)
		{
			// With no explicit name, the file's own name, the last part of its path, is sent as
			// the filename.
			this.initHttpUploadFile(file, paramName, file.getName());
		}
		
		public HttpUploadFile(File file, String paramName, String filenameToSendAs)
		{
			this.initHttpUploadFile(file, paramName, filenameToSendAs);
		}
		
		public HttpUploadFile(String fullPathNameToFile, String paramName)
		{
			File file = new File(fullPathNameToFile);
			
			this.initHttpUploadFile(file, paramName, file.getName());
		}
		
		public HttpUploadFile(String fullPathNameToFile, String paramName, String filenameToSendAs)
		{
			File file = new File(fullPathNameToFile);
			
			this.initHttpUploadFile(file, paramName, filenameToSendAs);
		}
		
		/**
		 * Checks run at construction: a null file or an empty param name or send name raises
		 * NullPointerException, and a path that does not exist raises a RuntimeException wrapping
		 * FileNotFoundException.
		 */
		private void initHttpUploadFile(File file, String paramName, String filenameToSendAs)
		{
			if(file == null)
				throw new NullPointerException("Cannot create a DBHttpUpload file with a null file.");
			
			// Existence is checked only here, so a file removed before sending fails during the
			// upload instead.
			if(!file.exists())
			{
				Exception notFoundEx = new FileNotFoundException("The file you are trying to upload does not exist - fullpath:" + file.getAbsolutePath());
				throw new RuntimeException(notFoundEx);
			}
			
			if(paramName == null || paramName.length() < 1)
				throw new NullPointerException("Cannot create a DBHttpUpload file with a null or blank param name.");
			
			if(filenameToSendAs == null || filenameToSendAs.length() < 1)
				throw new NullPointerException("Cannot create a DBHttpUpload file with a null or blank filenameToSend.");
			
			mFile = file;
			mParamName = paramName;
			mFilenameToSendAs = filenameToSendAs;
		}
		
		public File getFile()
		{
			return mFile;
		}
		
		public String getFilenameToSendAs()
		{
			return mFilenameToSendAs;
		}
		
		public String getParamName()
		{
			return mParamName;
		}
	}
}
