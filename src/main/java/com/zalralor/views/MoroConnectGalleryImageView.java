package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

/**
 * Gallery cell that downloads its image off the UI thread and shows it with rounded corners.
 */
public class MoroConnectGalleryImageView extends RelativeLayout
{
    /** TAG used for logging */
    public static final String TAG = MoroConnectGalleryImageView.class.getName();
    
    /** ImageView displaying the image */
    private ImageView imageView;
    
    /** Bitmap for image */
    private Bitmap imageBitmap;
    
    /** URL for the image */
    private String imageUrl;
    
    /** Handler for posting image callback */
    private Handler handler = new Handler();
    
    /** Counter of image requests; a download result is only used if it still matches */
    private int loadGeneration;
    
    /** Constructor */
    public MoroConnectGalleryImageView(Context context)
    {
        super(context);
        
        // Initialize
        init();
    }
    
    /** Constructor */
    public MoroConnectGalleryImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Initialize
        init();
    }

    /** Constructor */
    public MoroConnectGalleryImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // Initialize
        init();
    }
    
    /**
     * Inflate the layout and set up the ImageView
     */
    private void init()
    {
        // Inflate the view from a predefined XML layout
        LayoutInflater.from(AppContext.get())
            .inflate(R.layout.moro_connect_gallery_image, this);
        
        // Set up the ImageView
        imageView = (ImageView) findViewById(R.id.imageView);            
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    
    /**
     * Returns the view for adding to layout
     * 
     * @Return ImageView with child elements
     */
    public ImageView getImageView()
    {
        return imageView;
    }
    
    /**
     * Set the image URL and load the image if it is not empty
     * 
     * @param imageUrl URL for the image
     */
    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
        
        // Empty URLs, as judged by Utils.isEmpty, load nothing and leave the current image in
        // place.
        if (!Utils.isEmpty(this.imageUrl))
            setImage();
    }
    
    /**
     * Recycle this view and its child elements
     * 
     * @param useHardBitmapRecycle Set to true if recycling Bitmap instances from memory
     */
    public void recycle(boolean useHardBitmapRecycle)
    {
        loadGeneration++;
        if (imageBitmap != null)
        {
            // Only a hard recycle frees the bitmap. Otherwise the reference is just dropped, for
            // cases where the bitmap may still be shared.
            if (useHardBitmapRecycle)
                imageBitmap.recycle();
            imageBitmap = null;
        }

        if (imageView != null)
            imageView.setImageBitmap(null);
    }
    
    /**
     * Download the image
     */
    private void setImage()
    {
        // Each call starts a new thread. Only the result of the latest request, not recycled
        // since, is stored in imageBitmap and shown.
        final int generation = ++loadGeneration;
        final String url = imageUrl;
        Thread thread = ThreadFactory.newThread(new Runnable()
        {
            public void run()
            {
                final Bitmap bitmap = ImageAccess.getInstance().getImage(url, AppContext.get());
                // The view must be updated on the handler's thread, not on this worker.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (generation != loadGeneration)
                            return;
                        imageBitmap = bitmap;
                        imageReady.run();
                    }
                });
            }
        }, StringHelper.build(TAG, "->", "setImage()"));
        
        thread.start();
    }
    
    /** Runnable used by setImage() */
    private Runnable imageReady = new Runnable()
    {
        public void run()
        {
            // A failed download leaves imageBitmap null, and the previous image stays. The corners
            // use a radius of 10.
            if (imageBitmap != null)
                imageView.setImageBitmap(GraphicsHelper.getRoundedCornerBitmap(imageBitmap, 10.0f));
        }
    };

}
