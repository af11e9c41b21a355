/*
 * Streams the audio at a DataRow's "url" into a cache file named from its "guid", under the cache
 * directory's livestream folder. Once BUFFER_BEFORE_PLAY bytes are written, or the whole file if
 * it is shorter, the callback is posted once to the handler after one second, so playback can
 * start on a partly written file. Callers read the path, a file descriptor or the byte count while
 * the download goes on, and done() stops the loop.
 */
package com.zalralor.streaming;

import android.content.Context;
import android.os.Handler;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

public class DownloadThread extends Thread {
	public static final String TAG = DownloadThread.class.getName();
	/**
	 * Bytes that must be written before playback is signalled, unless the whole file is shorter.
	 */
	public static final int BUFFER_BEFORE_PLAY = 160000;
	public static final String SAVE_DIR = "/livestream";
	private Context context;
	private Handler handler;
	private Runnable callback;
	private DataRow item;
	private URLConnection connection;
	private File file;
	private File dir;
	private String fileName;
	private boolean done = false;
	private boolean notified = false;

	private long currPos;
	private FileInputStream fdStream;

	public DownloadThread(Context context, DataRow object, Runnable callback) {
		// new Handler() binds to the calling thread's Looper, so this constructor needs a thread
		// that has one, and the callback runs there.
		this(context, new Handler(), object, callback);
	}

	public DownloadThread(Context context, Handler handler, DataRow object, Runnable callback) {
		super(StringHelper.build(TAG, "->", "constructor"));
		this.callback = callback;
		this.handler = handler;
		this.context = context;
		item = object;
		HttpClient httpClient = HttpClient.getInstance(context);
		// The connection is only prepared here; it is opened by getInputStream in run.
		connection = httpClient.makeUrlConnection(object.getValue("url"));
		build_file_name();
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			InputStream is = connection.getInputStream();
			// done is tested after each read, so a stop takes effect once the next read returns,
			// and that chunk is not written.
			while ((len = is.read(buffer)) != -1 && !done) {
				fos.write(buffer, 0, len);
				currPos += len;
				// buffered enough for song to play
				if (currPos >= BUFFER_BEFORE_PLAY && !notified) {
					// With full 1024-byte chunks the threshold is first reached after 157 chunks,
					// at 160,768 bytes.
					handler.postDelayed(callback, 1000);
					notified = true;
				}
			}
			is.close();
			fos.close();
			// Runs after close, where FileOutputStream's flush does nothing.
			fos.flush();
			// A whole file shorter than BUFFER_BEFORE_PLAY is signalled once it is on disk.
			if (!notified && !done) {
				handler.postDelayed(callback, 1000);
				notified = true;
			}
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Download failed for ", fileName, ": ", e.toString()));
			// On failure the method returns before done(), so isDone stays false unless a caller
			// stopped the thread.
			return;
		}
		done();
	}

	public void build_file_name() {
		// getName drops any path parts of the guid, so the file always lands directly inside dir.
		fileName = new File(item.getValue("guid") + ".mp3").getName();
		dir = new File(context.getCacheDir() + SAVE_DIR);
		// The result of mkdirs is ignored, and a directory that already exists is fine.
		dir.mkdirs();
		file = new File(dir.getAbsolutePath(), fileName);
	}

	public void done() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public FileDescriptor getFd() {
		try {
			FileInputStream inputStream = new FileInputStream(file);
			FileDescriptor fileDescriptor = inputStream.getFD();
			// The stream stays open, held here, so the descriptor stays valid for the caller.
			fdStream = inputStream;
			return fileDescriptor;
		} catch (Exception e) {
			return null;
		}
	}

	public long getCurrPos() {
		return currPos;
	}

}
