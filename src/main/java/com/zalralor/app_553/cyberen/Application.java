/*
 * Keeps one process-wide link to DetectService over Messenger IPC and passes the service's replies
 * to registered listeners. bindCybeRenService(true) starts and binds the service. Messages sent
 * before the connection exists are queued and flushed in onServiceConnected, after the client
 * registers. Replies arrive on mClientHandler, which calls each SNMessageHandler in turn.
 * Unbinding unregisters the client, asks the service to stop, and clears the bound flag and
 * messenger so a later bind starts over.
 */
package com.zalralor.app_553.cyberen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.zalralor.helpers.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Application extends android.app.Application {
	
	private static final String TAG = Application.class.getName();
	/**
	 * Set in onCreate; get() returns null until the framework has created the Application.
	 */
	private static Application mInstance;
	private boolean mCybeRenServiceBound;
	private List<Message> mPendingMessages;
	private List<SNMessageHandler> mHandlers;
	private Messenger mServiceMessenger;
	
	public static final Application get(){
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mInstance = this;
		mPendingMessages = new LinkedList<Message>();
		mHandlers = new LinkedList<SNMessageHandler>();
	}
	
	private Handler mClientHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			
			ArrayList<SNMessageHandler> handlers = null;
			
			// Copying under the lock lets a handler add or remove itself during dispatch without
			// disturbing the loop.
			synchronized(mHandlers){
				handlers = new ArrayList<SNMessageHandler>(mHandlers);
			}
		
			for(SNMessageHandler handler: handlers){
				handler.handleMessage(msg);
			}
		}
	};
	
	private Messenger mClientMessenger = new Messenger(mClientHandler);
	
	public void addHandler(SNMessageHandler handler){
		synchronized(mHandlers){
			// Duplicates are skipped so one handler never receives the same message twice.
			if(!mHandlers.contains(handler)){
				mHandlers.add(handler);
			}
		}
	}
	
	public void removeHandler(SNMessageHandler handler){
		synchronized(mHandlers){
			mHandlers.remove(handler);
		}
	}
	
	public void sendServiceMessage(Message message){
		// While no connection exists the message waits in the queue for onServiceConnected; a send
		// failure while connected is logged and the message is dropped.
		if(mServiceMessenger == null){
			Logger.loge(TAG, "Service is not running");
			mPendingMessages.add(message);
		} else {
			try {
				mServiceMessenger.send(message);
			} catch (Exception e) {
				Logger.loge(TAG, "Error occured while sending message");
			}
		}
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceMessenger = null;
			Logger.logi(TAG, "Service Disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			mServiceMessenger = new Messenger(binder);
			Logger.logi(TAG, "Service Connected");
			
			Message msg = Message.obtain(null, SNConstants.MSG_REGISTER_CLIENT);
			msg.replyTo = mClientMessenger;
			
			try {
				mServiceMessenger.send(msg);
				
				// Register runs first so replies to queued messages have a client to reach; the
				// queue is emptied once flushed, so a reconnect does not send them again.
				for(Message pendingMsg: mPendingMessages){
					mServiceMessenger.send(pendingMsg);
				}
				mPendingMessages.clear();
				
			} catch (RemoteException e) {
				Log.e(TAG, "Could not send message initial to service", e);
			}
		}
	};
	
	public void bindCybeRenService(boolean bind){
		
		Logger.logd(TAG, "Bind sonic notify service: " + bind);

		if(bind){
			// Both checks stop a second call from starting another bind while one is pending or
			// connected.
			if(!mCybeRenServiceBound && mServiceMessenger == null){
				final Intent i = new Intent(this, DetectService.class);
				startService(i);
				bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
				mCybeRenServiceBound = true;
			}
		} else {
			
			if(mCybeRenServiceBound && mServiceMessenger != null){
				try {
					final Message msg = Message.obtain(null, SNConstants.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mClientMessenger;
					mServiceMessenger.send(msg);
					// With no client left the service stops itself at its next check once it no longer listens.
					mServiceMessenger.send(Message.obtain(null, SNConstants.MSG_STOP_SERVICE));
				
					Log.d(TAG, "Sent unbind command");
							
					unbindService(mServiceConnection);
					
				} catch(Exception e){
					Log.e(TAG, "Failed to unbind: ", e);
				}
			
				// Reset even when sending or unbinding failed, so the next bind request is not
				// blocked.
				mCybeRenServiceBound = false;
				mServiceMessenger = null;
			}
		}
	}

}
