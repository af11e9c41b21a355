/*
 * Singleton that queues finished sessions and uploads them in batches. newSession stamps the start
 * time, and stopSession stamps the end time and appends the session to a shared list. A single
 * background thread runs run() every kSessionLogFrequency seconds, and also earlier once the list
 * outgrows kSessionLogMaxRecords. Each run posts the whole list as one compressed JSON array,
 * retries once, and then empties the list. Unless the config flag kSessionLogFlag is "1", no
 * executor exists, and stopSession and shutdown do nothing.
 */
package com.zalralor.session;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class SessionTracker implements ThreadFactory, Runnable {
	public static final String TAG = SessionTracker.class.getName();
	
	/**
	 * Created eagerly when the class loads, so AppContext and its configuration must be ready
	 * before get() is first called.
	 */
	private static final SessionTracker INSTANCE = new SessionTracker();
	
	/**
	 * A copy-on-write list lets stopSession append from any thread while toJSON iterates over a
	 * snapshot on the executor thread.
	 */
	private volatile List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private ScheduledExecutorService executor;
	private boolean isOn;
	private int maxSessions;
	private boolean isShuttingDown;
	
	private SessionTracker() {
		ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
		isOn = "1".equals(confMan.getValue("kSessionLogFlag"));
		
		if (isOn) {
			String frequency = confMan.getValue("kSessionLogFrequency");
			// A non-numeric config value makes Integer.valueOf throw from the constructor, and so
			// from class initialization.
			maxSessions = Integer.valueOf(confMan.getValue("kSessionLogMaxRecords"));
			executor = Executors.newSingleThreadScheduledExecutor(this);
			// The initial delay of 0 makes the first run fire at once; with nothing queued it
			// returns straight away.
			executor.scheduleAtFixedRate(this, 0, Integer.valueOf(frequency), TimeUnit.SECONDS);
		}
	}
	
	public static final SessionTracker get() {
		return INSTANCE;
	}
	
	/**
	 * The new session is not queued here; only stopSession adds it to the list, whether or not
	 * tracking is on.
	 */
	public Session newSession(String key, Class<?> klass) {
		Session session = new Session();
		session.setKey(key);
		session.setClassName(klass.getSimpleName());
		Date date = new Date();
		session.setStartTime(date.getTime());

		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		Logger.logi(TAG, "Session tracking beginning [" + klass.getSimpleName() + "] " + df.format(date) + "; key:" + key);
		
		return session;
	}
	
	public void stopSession(Session session) {
		// When tracking is off the session is timed but dropped.
		if (isOn && !isShuttingDown) {
			Date date = new Date();
			session.setEndTime(date.getTime());
			sessions.add(session);
			// Example: 125,300 ms gives 2 minutes, a remainder of 5,300 ms, and 5 seconds.
			long millis = date.getTime() - session.getStartTime();
			long min = millis / DateUtils.MINUTE_IN_MILLIS;
			millis %= DateUtils.MINUTE_IN_MILLIS;
			long sec = millis / DateUtils.SECOND_IN_MILLIS;
			Logger.logi(TAG, "Session tracking ending [" + session.getClassName() + "] duration:" + min + " minutes," + sec + " seconds; key:" + session.getKey());

			// The test is strictly greater, so with maxSessions 50 an early upload is submitted
			// when the 51st session is queued.
			if (sessions.size() > maxSessions) {
				submit();
			}
		}
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// Every thread built by this factory gets the same name.
		String name = StringHelper.build("SessionTracker Executor");
		Thread thread = com.zalralor.factory.ThreadFactory.newThread(runnable, name);
		thread.setPriority(Thread.MIN_PRIORITY);

		return thread;
	}

	@Override
	public void run() {
		// Scheduled and submitted runs share one single-thread executor, and the lock on this
		// makes them run one after another.
		synchronized (this) {
			if (sessions.isEmpty()) {
				return;
			}
			MultipartPostRequest.ReturnCode returnCode = call();

			// Only HTTP 201 counts as success; any other code gets exactly one retry.
			if (!returnCode.equals(MultipartPostRequest.ReturnCode.http201)) {
				Logger.logw(TAG, "First attempt failed [Sessions Submission]; Retrying...");
				returnCode = call();

				if (!returnCode.equals(MultipartPostRequest.ReturnCode.http201)) {
					Logger.loge(TAG, "Transaction Failed [Sessions Submission] Aborting");
				}
			}

			// The list is emptied whether or not the upload succeeded, so a failed batch is
			// dropped.
			sessions.clear();
		}
	}
	
	private void submit() {
		try {
			executor.submit(this);
		} catch (RejectedExecutionException ree) {
			// Submitting after the executor has been shut down is rejected, and the rejection is
			// only logged.
			Logger.loge(TAG, ree.toString());
		}
	}
	
	public void shutdown() {
		// With tracking off or nothing queued, this returns without stopping or exiting anything.
		if (isOn && !sessions.isEmpty()) {
			submit();
			// The final upload is queued before shutdown, so the executor still runs it while
			// taking no new tasks.
			executor.shutdown();
			// Kill the app after a short pause
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// This waits up to 10 seconds for the upload, interrupts whatever is still
						// running, and then ends the process 2 seconds later from the main looper.
						executor.awaitTermination(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Logger.loge(TAG, e.toString());
					}
					executor.shutdownNow();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							System.exit(0);
						}
					}, 2000);
				}
			};
			
			String name = StringHelper.build("SessionTracker Shutdown Timer");
			// The wait runs on its own thread so that the caller of shutdown is not blocked.
			Thread thread = com.zalralor.factory.ThreadFactory.newThread(runnable, name);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	private MultipartPostRequest.ReturnCode call() {
		long time1 = System.currentTimeMillis();
		
		ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
		String url = confMan.getSessionTrackingUrl();
		MultipartPostRequest mpr = new MultipartPostRequest(url, null, null, "session_log");
		// The payload is the JSON array string of all queued sessions, compressed by
		// Utils.compress and wrapped as an in-memory stream.
		InputStream inputStream = new ByteArrayInputStream(Utils.compress(toJSON()).toByteArray());
		MultipartPostRequest.ReturnCode returnCode = mpr.upload(inputStream);
		
		long time2 = System.currentTimeMillis();
		Logger.logi(TAG, "Transaction Duration (Sessions Submission): " + (time2 - time1) + "ms -> " + url);
		
		return returnCode;
	}
	
	private String toJSON() {
		JSONArray jsonList = new JSONArray();
		
		for (Session session : sessions) {
			jsonList.put(session.toJSON());
		}
		
		return jsonList.toString();
	}
}
