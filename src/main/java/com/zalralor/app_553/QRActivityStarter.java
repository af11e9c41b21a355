/*
 * Resolves a scanned URL with an HTTP call on a background thread, then acts on the result on the
 * main thread. The constructor starts that work, so creating the object is enough. When the call
 * finishes, this object is posted to a main-looper handler. Its run method then launches an
 * "unlock" action for a non-empty result, or shows the dead-link toast.
 */
package com.zalralor.app_553;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

public class QRActivityStarter implements Runnable{
	
	public static final String TAG = QRActivityStarter.class.getName();
	private String finalUrl;
	private Handler handler;
	
	public QRActivityStarter(final String url){
		// The handler is bound to the main looper, so run, and with it the launch and the toast,
		// executes on the UI thread and not on the worker.
		handler = new Handler(Looper.getMainLooper());
		
		Thread t = ThreadFactory.newThread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpClient client = HttpClient.getInstance(AppContext.get());
				// finalUrl is written on the worker thread and read only after the post below, so
				// run sees the value set here.
				finalUrl = client.executeHttpMethod(url);
				handler.post(QRActivityStarter.this);
			}
		}, StringHelper.build(TAG,"->",  "QRActivityStarter()"));
		t.start();
	}

	@Override
	public void run() {
		// An empty result from the HTTP call is treated as a dead link.
		if(!Utils.isEmpty(finalUrl)){
			new LaunchActionHelper(AppContext.get(), finalUrl, "unlock");
		}else{
			MoroToast.makeText(R.string.link_dead, Toast.LENGTH_LONG);
		}
		
	}
	
	

}
