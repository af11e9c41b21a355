package com.zalralor.cache;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The BitmapManager class is meant to centralize where images are retrieved from, given a URL, and
 * placed into an image view. BitmapManager also contains a local cache of weak references, so an
 * image that has been downloaded once does not need to be retrieved again while it is still held.
 *
 */
public class BitmapManager {

	public static final String TAG = BitmapManager.class.getName();
	
    /**
     * Keys are weak, so a view that is otherwise unreachable drops out. The value is the last URL
     * requested for that view, so older downloads for it are ignored.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private Map<String, WeakReference<Bitmap>> cache;
    private ExecutorService pool;
    private LinkedList<Parameters> queue = new LinkedList<Parameters>();
    /**
     * Upper bound on pending download jobs. setQueueRestriction rejects anything above 10.
     */
    private int queueRestriction = 10;


    public BitmapManager() {
        init();
    }

    private void init() {
        cache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
        pool = Executors.newFixedThreadPool(5);
    }

    public void destroy() {
        pool.shutdownNow();
        cache.clear();
        queue.clear();
        imageViews.clear();
    }

    public void cancelAllTasks() {
        for (Parameters params : queue) {
            params.task.cancel(true);
        }
        queue.clear();
    }

    public void clearCache() {
        cache.clear();
        imageViews.clear();
    }

    private Bitmap getBitmapFromCache(String url) {
        // The entry's bitmap may already have been collected, so this returns null even when the
        // URL key is present.
        WeakReference<Bitmap> ref = cache.get(url);
        return ref != null ? ref.get() : null;
    }

    public void setQueueRestriction(int queueRestriction) {
        if (queueRestriction > 10) {
            throw new RuntimeException("BitmapManager's queue restriction cannot be greater than 10");
        }
        this.queueRestriction = queueRestriction;
    }

    /**
     * Places the Parameters object into the queue, and starts the handler for processing the thread.
     *
     * @param params: information required for the threaded download and processing of the image
     */
    private void queueJob(final Parameters params) {
        // Newest jobs go to the front. When the queue is full, the oldest job is dropped and its
        // download cancelled, so recently requested images win.
        if (queue.size() < queueRestriction) {
            queue.addFirst(params);
        } else {
            Parameters last = queue.removeLast();
            last.task.cancel(true);
            queue.addFirst(params);
        }
        
        /* Handler class with handleMessage() method */
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                queue.remove(params);
                String tag = imageViews.get(params.imageView);
                if (tag != null) {
                    // A view recycled for another URL must not receive this stale bitmap.
                    // imageFinished still runs whenever the view has any recorded URL.
                    if (tag.equals(params.url)) {
                        BitmapManager.this.handleMessage(msg, params);
                    }
                
                    /* Do any additional processing once onto main thread */
                    if (params.imageFinished != null) {
                        params.imageFinished.run();
                    }
                }
            }
        };

        /* Thread for retrieving image */
        Future<?> task = pool.submit(new Runnable() {
            @Override
            public void run() {
                // Time consuming operation here
                Bitmap bmp = getBitmap(params);
                // msg.obj is null when the download failed.
                Message message = Message.obtain();
                message.obj = bmp;
                handler.sendMessage(message);
            }
        });
        
        // The Future is stored only after submit, so the task field is null until this line.
        params.task = task;
    }

    /**
     * Executed on the main thread.  Sets the image bitmap and does any additional processing.
     * 
     * @param msg: resultant message from the thread run().
     * @param params: Parameters information
     */
    private void handleMessage(Message msg, Parameters params) {
        if (msg.obj != null) {
        	if (params.scaleType != null) {
    			params.imageView.setScaleType(params.scaleType);
    		}
            params.imageView.setImageBitmap((Bitmap) msg.obj);
        } else {
            Logger.loge(TAG, "fail " + params.url);
        }
        if (params.setImageVisible) {
        	params.imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Begins the process for retrieving and setting the image.  First, the image will be checked
     * in the local cache. If it is not found, then the job will be queued to be downloaded
     * from the supplied URL.
     * 
     * @param params: parameters object that defines the configuration for what should happen
     */
    public void loadBitmap(Parameters params) {
        // Recorded before the cache lookup. Any download already in flight for this view then
        // fails the URL check in the handler and is discarded.
        imageViews.put(params.imageView, params.url);
        Bitmap bitmap = getBitmapFromCache(params.url);

        if (bitmap != null) {
            Logger.logv(TAG, "Item loaded from cache: " + params.url);
           
            if (params.scaleType != null) {
     			params.imageView.setScaleType(params.scaleType);
     		}
            
            params.imageView.setImageBitmap(bitmap);
            
            if (params.imageFinished != null) {
				params.imageFinished.run();
			}
            
            if (params.setImageVisible) {
            	params.imageView.setVisibility(View.VISIBLE);
            }
            
        } else {
            queueJob(params);
        }
    }

    /**
     * The task for the thread that retrieves the image from the supplied URL
     * 
     * @param params: configuration information
     * @return the retrieved bitmap, or null if it could not be retrieved
     */
    private Bitmap getBitmap(Parameters params) {
    	/* Retrieve the bitmap, scaling it if a size was given */
		Bitmap asIs = ImageAccess.getInstance().getImage(params.url, AppContext.get());
    	Bitmap bitmap = asIs;
    	Bitmap result = null;
    	// Scaling happens only when both dimensions are positive. The default (-1, -1) keeps the
    	// image as is. The source bitmap is recycled once the scaled copy exists.
    	if (params.size.x > 0 && params.size.y > 0 && asIs != null) {
    		bitmap = Bitmap.createScaledBitmap(asIs, 
    				GraphicsHelper.getScaledSizeBasedOnDensity(params.size.x, AppContext.get()), 
    				GraphicsHelper.getScaledSizeBasedOnDensity(params.size.y, AppContext.get()), true);
    		if (bitmap != asIs) {
    			asIs.recycle();
    		}
    	}
        
        /* If rounded corner, create a new cache entry */
        if (params.roundedCorner != null) {
	        if (params.roundedCorner instanceof Float) {
	        	if (bitmap != null) {
		        	Bitmap rounded = GraphicsHelper.getRoundedCornerBitmap(bitmap, 
		        					(Float)params.roundedCorner);
	            	if (rounded != null) {
	            		cache.put(params.url, new WeakReference<Bitmap>(rounded));
	            		result = rounded;
	            	}
	        	}
	        	
	        } else if (params.roundedCorner instanceof float[]) {
	        	if (bitmap != null) {
		        	Bitmap rounded = GraphicsHelper.getRoundedCornerBitmap(bitmap, 
		        					(float[])params.roundedCorner);
	            	if (rounded != null) {
	            		cache.put(params.url, new WeakReference<Bitmap>(rounded));
	            		result = rounded;
	            	}
	        	}
	        }
        } else {
        	if (bitmap != null) {
        		cache.put(params.url, new WeakReference<Bitmap>(bitmap));
        		result = bitmap;
        	}
        }
        
        Logger.logv(TAG, "Item put into cache: " + params.url);
        // The result is null if nothing was cached.
        return result;
    }


    public static class Parameters {

        /**
         * Shared default instance. Negative values mean no scaling.
         */
        private static final Point DEFAULT_SIZE = new Point(-1, -1);
        public String url;
        public ImageView imageView;
        public Point size = DEFAULT_SIZE;
        public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        public Object roundedCorner; //Float for equal corners, float[] for individual corner radii
        public boolean setImageVisible = true;
        public Future<?> task;
        public Runnable imageFinished;

        /**
         * Constructor.
         * 
         * @param url must be supplied
         * @param imageView must be supplied
         */
        public Parameters(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

    }
}
