/*
 * Downloads an image by url on a background thread and shows a reflected copy of it built by
 * GraphicsHelper from a gap and a reflection fraction. Each setImageUrl call takes a new request
 * id, and only the latest request's result reaches imageReady, on the handler's thread. A null
 * result shows the theme's default image, and any error while building the reflection is logged
 * and leaves the current image in place.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;

public class ThreadedImageViewReflection extends ImageView {
   public static final String TAG = ThreadedImageViewReflection.class.getName();
   private Context context;

   private Bitmap bitmap;

   private String url;

   private Handler handler = new Handler();

   /**
    * Incremented by each setImageUrl call; a posted result whose id differs from it is dropped.
    */
   private int requestId;

   private int gap = 4;
   private float reflectionPercent = .33f;

   private Runnable imageReady = new Runnable() {
      public void run() {
         try {
            // The reflected bitmap replaces the downloaded one in bitmap, so getBaseBitmap and
            // getReflectedBitmap both return the reflected image after a load.
            Bitmap bm = GraphicsHelper.makeRefelctedImageView(bitmap, gap, reflectionPercent);
            bitmap = bm;
            if (bitmap != null) {
               setImageBitmap(bitmap);
            } else {
               setImageDrawable(ThemeManager.getDefaultImage());
            }
         } catch (OutOfMemoryError e) {
            Logger.loge(TAG, "- OutOfMemory - " + e.getMessage());
         } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
         }
      }
   };

   public ThreadedImageViewReflection(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.context = context;
   }

   public ThreadedImageViewReflection(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
   }

   public ThreadedImageViewReflection(Context context) {
      super(context);
      this.context = context;
   }

   public void setImageUrl(final String url) {
      this.url = url;
      // Captured before the thread starts, so a later call makes this request's result stale.
      final int id = ++requestId;

      Thread thread = ThreadFactory.newThread(new Runnable() {
         public void run() {
            // Reads the url field when the thread runs, not the parameter; if a newer call changed
            // it meanwhile, the id check still drops this result.
            final Bitmap downloaded = ImageAccess.getInstance().getImage(ThreadedImageViewReflection.this.url, context);
            handler.post(new Runnable() {
               public void run() {
                  if (id != requestId) {
                     return;
                  }
                  bitmap = downloaded;
                  imageReady.run();
               }
            });
         }
      }, StringHelper.build(TAG, "->", "setImageUrl()"));
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
   }

   public Bitmap getBaseBitmap() {
      return bitmap;
   }

   public void recycle() {
      bitmap = null;
      setImageBitmap(null);
   }

   public Bitmap getReflectedBitmap() {
      return this.bitmap;
   }

   /**
    * Read when imageReady builds the reflection, so it affects only images loaded after this call.
    */
   public void setGap(int gap) {
      this.gap = gap;
   }

   public void setReflectionPercent(float reflectionPercent) {
      this.reflectionPercent = reflectionPercent;
   }

}
