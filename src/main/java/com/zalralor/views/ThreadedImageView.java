/*
 * Shows an image loaded from a url inside an inflated RelativeLayout that holds a progress bar, a
 * zoomable TouchImageView and an overlay child image. One of the three init methods must run
 * first, because they create the progress bar and both image views that the other methods use.
 * Settings such as scale type, child size and performNoScaling are stored in fields, so they must
 * be set before init, or before a load, to take effect. setImageUrl downloads on a new thread and
 * posts the result back through the handler. imageReady then either shows the bitmap, rounded if
 * asked, notifies the listener and shows the child image, or retries and finally falls back to the
 * theme's default image.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.events.IImageListener;
import com.zalralor.events.ImageEvent;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;

@SuppressWarnings("ucd")
public class ThreadedImageView extends LinearLayout {

   public static final String TAG = ThreadedImageView.class.getName();
   private Context context;
   private LayoutInflater inflater;
   private TouchImageView imageView;
   private ImageView childImageView;
   private Bitmap bitmap;
   private Bitmap childBitmap;
   /**
    * The url of the current load; a download's result is applied only while its url still equals
    * this field.
    */
   private String url = "";
   /**
    * A Handler made with no Looper binds to the thread that built the view, so every posted
    * Runnable, and with it all view updates, runs on that thread.
    */
   private Handler handler = new Handler();
   /**
    * -1 means no child resource is set; a resource takes precedence over childBitmap in
    * processChildImage.
    */
   private int defaultChildResource = -1;
   /**
    * Kept so that init can give this visibility to a progress bar that does not exist yet when
    * setProgressVisibility is called.
    */
   private int progressVisible = View.VISIBLE;
   private ProgressBar progress;
   private IImageListener listener;
   private boolean performNoScaling;
   private ScaleType scaleType = ScaleType.FIT_CENTER;
   private int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
   private int fill = ViewGroup.LayoutParams.FILL_PARENT;
   /**
    * Child size is in raw pixels and defaults to WRAP_CONTENT; setChildImageLayoutParams applies
    * it only during init.
    */
   private int childImageWidth = wrap;
   private int childImageHeight = wrap;
   private Float roundedCorner;
   private float[] roundedCornerRadii;
   private boolean skipRetries;
   /**
    * Counts downloads of the current url and is reset to 1 after a success or after the fallback.
    */
   private int attempts = 1;
   private GradientDrawable defaultImage;

   public ThreadedImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
   }

   public ThreadedImageView(Context context) {
      super(context);
      this.context = context;
   }

   private boolean zoomEnabled = false;

   /**
    * Applied at once if the image view exists; init also passes the stored value to the view it
    * inflates.
    */
   public void setZoomEnabled(boolean choice) {
      this.zoomEnabled = choice;

      if (imageView != null) {
         imageView.setZoomEnabled(choice);
      }
   }

   /**
    * Needs childImageView from init. When neither a resource nor a bitmap is set, the child is
    * GONE so it takes no layout space.
    */
   public void processChildImage() {
      if (defaultChildResource != -1) {
         childImageView.setImageResource(defaultChildResource);
         childImageView.setVisibility(View.VISIBLE);
      } else if (childBitmap != null) {
         childImageView.setImageBitmap(childBitmap);
         childImageView.setVisibility(View.VISIBLE);
      } else {
         childImageView.setVisibility(View.GONE);
      }
   }

   public Bitmap getBitmap() {
      return bitmap;
   }


   /**
    * The main bitmap reference is always dropped; childBitmap is dropped only after a hard
    * recycle. Only recycle hard when nothing else still draws the bitmap.
    */
   public void recycle(boolean useHardBitmapRecycle) {
      if (useHardBitmapRecycle && bitmap != null) {
         Logger.logv(TAG, "hard recycle bitmap");
         bitmap.recycle();
      }

      bitmap = null;

      if (useHardBitmapRecycle && childBitmap != null) {
         Logger.logv(TAG, "hard recycle child bitmap");
         childBitmap.recycle();
         childBitmap = null;
      }
   }

   public void setChildImageVisible(int visible) {
      if (childImageView != null) {
         childImageView.setVisibility(visible);
      }
   }

   public void setImageVisible(int visible) {
      if (imageView != null) {
         imageView.setVisibility(visible);
      }
   }

   /**
    * Stored only; the values are used at the next init, without density scaling.
    */
   public void setChildImageSize(int width, int height) {
      childImageWidth = width;
      childImageHeight = height;
   }

   private void setImageToWrapHeight() {
      // The cast holds because the image view's parent is the inflated RelativeLayout; the params
      // object is changed in place before the layout is added.
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
      lp.height = wrap;
   }

   private void setImageToWrapWidth() {
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
      lp.width = wrap;
   }

   /**
    * A null padding or colour is left as is; a null width or height makes that side WRAP_CONTENT,
    * and a given size is scaled by density.
    */
   public void init(Integer padding, Integer bgColor, Integer width, Integer height) {
      if (padding != null) {
         setPadding(padding, padding, padding, padding);
      }

      if (bgColor != null) {
         setBackgroundColor(bgColor);
      }

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // With a null root the layout's own params are not used, so the size is set explicitly on
      // the next lines.
      RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.threaded_image_view, null, false);

      int w;
      if (width != null) {
         w = GraphicsHelper.getScaledSizeBasedOnDensity(width, context);
      } else {
         w = wrap;
      }

      int h;
      if (height != null) {
         h = GraphicsHelper.getScaledSizeBasedOnDensity(height, context);
      } else {
         h = wrap;
      }

      rl.setLayoutParams(new LinearLayout.LayoutParams(w, h));

      progress = (ProgressBar) rl.findViewById(R.id.threaded_image_progress);
      progress.setVisibility(progressVisible);

      imageView = (TouchImageView) rl.findViewById(R.id.image);
      imageView.setZoomEnabled(zoomEnabled);

      // When the container wraps on a side, the image wraps on that side too, so the container can
      // size itself to the image.
      if (w == wrap) {
         setImageToWrapWidth();
      }

      if (h == wrap) {
         setImageToWrapHeight();
      }
      // With performNoScaling set, the scale type from the inflated layout is kept.
      if (!performNoScaling) {
         imageView.setScaleType(scaleType);
      }

      childImageView = (ImageView) rl.findViewById(R.id.child_image);

      // Must come after childImageView is looked up, since it edits that view's params.
      setChildImageLayoutParams();

      addView(rl);
   }

   /**
    * Same setup as init, but the container fills its parent in both directions and no explicit
    * size is needed.
    */
   public void initFill(Integer padding, Integer bgColor) {
      if (padding != null) {
         setPadding(padding, padding, padding, padding);
      }

      if (bgColor != null) {
         setBackgroundColor(bgColor);
      }

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.threaded_image_view, null, false);

      int w = fill;
      int h = fill;
      rl.setLayoutParams(new LinearLayout.LayoutParams(w, h));

      progress = (ProgressBar) rl.findViewById(R.id.threaded_image_progress);
      progress.setVisibility(progressVisible);

      imageView = (TouchImageView) rl.findViewById(R.id.image);
      if (!performNoScaling) {
         imageView.setScaleType(scaleType);
      }

      childImageView = (ImageView) rl.findViewById(R.id.child_image);

      setChildImageLayoutParams();

      addView(rl);
   }

   /**
    * Width fills the parent; height is used as given in pixels, with no density scaling as in
    * init.
    */
   public void initFillHorizontal(Integer padding, Integer bgColor, int height) {
      if (padding != null) {
         setPadding(padding, padding, padding, padding);
      }

      if (bgColor != null) {
         setBackgroundColor(bgColor);
      }

      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.threaded_image_view, null, false);

      int w = fill;
      int h = height;
      rl.setLayoutParams(new LinearLayout.LayoutParams(w, h));

      progress = (ProgressBar) rl.findViewById(R.id.threaded_image_progress);
      progress.setVisibility(progressVisible);

      imageView = (TouchImageView) rl.findViewById(R.id.image);
      if (!performNoScaling) {
         imageView.setScaleType(scaleType);
      }

      childImageView = (ImageView) rl.findViewById(R.id.child_image);

      setChildImageLayoutParams();

      addView(rl);
   }

   /**
    * Runs only through the handler, so it touches the views on their own thread, never on the
    * download thread.
    */
   private Runnable imageReady = new Runnable() {
      public void run() {
         if (bitmap != null) {
            if (!performNoScaling)
               imageView.setScaleType(scaleType);
            // A single radius takes precedence over the per-corner radii; only the rounded copy is
            // displayed, while bitmap keeps the unrounded image that getBitmap returns.
            if (roundedCorner != null) {
               imageView.setImageBitmap(GraphicsHelper.getRoundedCornerBitmap(bitmap, roundedCorner));
            } else if(roundedCornerRadii != null){
                imageView.setImageBitmap(GraphicsHelper.getRoundedCornerBitmap(bitmap, roundedCornerRadii));
            } else {
               imageView.setImageBitmap(bitmap);
            }

            // The listener is called only after a successful load.
            if (listener != null) {
               ImageEvent event = new ImageEvent(1);
               listener.handleEvent(event);
            }

            imageView.setVisibility(View.VISIBLE);
            processChildImage();
            attempts = 1;
         } else {
            // retry the download a limited number of times before falling back to the default image
            if (!skipRetries && !Utils.isEmpty(url) && attempts <= 2) {
               attempts++;
               setImageUrl(url);
            } else {
               // FIT_XY stretches the default drawable to fill the view; the next image that
               // loads gets the chosen scale type back.
               imageView.setScaleType(ScaleType.FIT_XY);
               defaultImage = ThemeManager.getDefaultImage();
               imageView.setImageDrawable(defaultImage);
               attempts = 1;
            }
         }
         progress.setVisibility(View.GONE);
      }
   };

   /**
    * An empty url clears the url and the bitmap, so imageReady shows the default image rather
    * than the previous one.
    */
   public void setImageUrl(final String url) {
      // An empty url has nothing to download, so with the url empty the retry test in imageReady
      // fails and it goes straight to the default image.
      if (Utils.isEmpty(url)) {
         this.url = url;
         bitmap = null;
         // Posted rather than run directly, so the views are updated on the handler's thread
         // whatever thread calls this.
         handler.post(imageReady);
      } else {
         this.url = url;
         // Requires init to have run, since progress is created there.
         progress.setVisibility(View.VISIBLE);
         Thread thread = ThreadFactory.newThread(new Runnable() {
            public void run() {
               // The result is applied on the handler's thread, and only if this url is still the
               // current one, so an older overlapping load cannot replace the newer image.
               final Bitmap loaded = ImageAccess.getInstance().getImage(url, context);
               handler.post(new Runnable() {
                  public void run() {
                     if (url.equals(ThreadedImageView.this.url)) {
                        bitmap = loaded;
                        imageReady.run();
                     }
                  }
               });
            }
         }, StringHelper.build(TAG,"->","setImageUrl()"));
         // Each call starts a new thread with no cancellation; a finished download whose url is no
         // longer current is discarded.
         thread.setPriority(Thread.MAX_PRIORITY);
         thread.start();
      }
   }

    /**
     * Shows the bitmap directly, without rounding, listener or child image, and leaves the bitmap
     * field unchanged; a null bitmap keeps the current image but still hides the progress bar.
     */
    public void setImageBitmap(Bitmap bm) {
        if(imageView != null && bm != null)
            imageView.setImageBitmap(bm);
        progress.setVisibility(View.GONE);
    }

   public String getImageUrl() {
      return this.url;
   }

   public void setImageListener(IImageListener listener) {
      this.listener = listener;
   }

   public ImageView getImageView() {
      return imageView;
   }

   private void setChildImageLayoutParams() {
      // The child must sit inside the inflated RelativeLayout for this cast to hold.
      RelativeLayout.LayoutParams childImageParams = (RelativeLayout.LayoutParams) childImageView.getLayoutParams();
      childImageParams.width = childImageWidth;
      childImageParams.height = childImageHeight;

      childImageView.setLayoutParams(childImageParams);
   }

   /**
    * Read only in imageReady, so it affects the next loaded image and not the one already shown.
    */
   public void setRoundedCorner(Float corner) {
      this.roundedCorner = corner;
   }

    public void setRoundedCornerRadii(float[] radii) {
        this.roundedCornerRadii = radii;
    }

   /**
    * Stored only; processChildImage shows it after the next successful load.
    */
   public void setChildImage(int resId) {
      this.defaultChildResource = resId;
   }

   public void setChildImage(Bitmap childImage) {
      this.childBitmap = childImage;
   }

   /**
    * Used at init and again on each successful load, after the default image has switched the view
    * to FIT_XY.
    */
   public void setScaleType(ScaleType type) {
      scaleType = type;
   }

   public void setProgressVisibility(int visible) {
      progressVisible = visible;

      if (progress != null) {
         progress.setVisibility(visible);
      }
   }

   public boolean isPerformNoScaling() {
      return performNoScaling;
   }

   public void setPerformNoScaling(boolean performNoScaling) {
      this.performNoScaling = performNoScaling;
   }

   public boolean isSkipRetries() {
      return skipRetries;
   }

   /**
    * When set, a failed download shows the default image at once.
    */
   public void setSkipRetries(boolean skipRetries) {
      this.skipRetries = skipRetries;
   }
}
