/*
 * Combines a Button with an ImageView inflated from image_button and keeps the icon placed just
 * left of the button's centered text. Each onMeasure pass measures the text width and posts
 * onMeasureFinished, which uses the finished width and height to write the icon's left and top
 * margins into the shared lp params. The icon and size setters only replace lp; the margins are
 * written when the posted runnable runs.
 */
package com.zalralor.views;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ThemeManager;

public class ImageButton extends LinearLayout {
	
	public static final String TAG = ImageButton.class.getName();
	
	public final static int 
		DEFAULT_ICON_TOP_MARGIN = 0,
		DEFAULT_ICON_RIGHT_MARGIN = 10;
		
	private RelativeLayout.LayoutParams lp;
	private Button button;
	private ImageView icon;
	private Context context;
	
	/**
	 * textWidth is written by onMeasure and read by onMeasureFinished; iconRightMargin keeps the
	 * last margin so the runnable can rebuild lp with it.
	 */
	private int textWidth,
				iconRightMargin = DEFAULT_ICON_RIGHT_MARGIN,
				iconPaddingLeft;
	
	private Handler handler = new Handler();
	
	public ImageButton(Context context){
        super(context);
        this.context = context;
        init();
    }

    public ImageButton(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        init();
    }
    
    private void init() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) mInflater.inflate(R.layout.image_button, null, false);
        button = (Button) rl.findViewById(R.id.button);
        
        icon = (ImageView) rl.findViewById(R.id.icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        addView(rl);
    }
    
    /**
     * Resets lp to wrap-content with the default right margin, so custom dimensions must be set
     * after this call.
     */
    public void setIcon(int iconResId) {
    	icon.setImageResource(iconResId);
    	setIconDimensions(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Puts the colored bitmap in the background, while setIconColored replaces the image itself.
     */
    public void setIconDefaultColored(int iconResId, boolean useAltColor) {
    	icon.setBackgroundDrawable(ThemeManager.getColoredBitmap(iconResId, useAltColor));
    }
    
    public void setIconColored(int iconResId, int color) {
    	icon.setImageDrawable(ThemeManager.getColoredBitmap(iconResId, color));
    }
    
    /**
     * Both the constructor and the field writes set the size. The params take effect only in
     * onMeasureFinished, which falls back to wrap-content params if none were set before.
     */
    public void setIconDimensions(int width, int height, int rightMargin) {
    	lp = new RelativeLayout.LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        lp.rightMargin = rightMargin;
        iconRightMargin = rightMargin;
    }
    
    public void setIconDimensions(int width, int height) {
    	setIconDimensions(width, height, DEFAULT_ICON_RIGHT_MARGIN);
    }
    
    public Button getButton() {
    	return button;
    }
    
    public ImageView getIcon() {
    	return icon;
    }
    
    // Places the icon left of the centered button text once the sizes are known
    private Runnable onMeasureFinished = new Runnable() {
        public void run() {
        	
        	// Free space on each side of the text: width 300 and text 100 give 100.
        	int spaceAvailable = (getWidth() - textWidth) / 2;
        	int iconMinSize = icon.getWidth() + 20;
        	// The icon needs its width plus 20; with a 24 px icon 100 exceeds 44, so no marquee is
        	// set.
        	if (spaceAvailable <= iconMinSize) {
        		button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        	}
        	
        	// Same example with right margin 10: 150 - 50 - 10 - 24 = 66, and any result under 5
        	// is raised to 5.
        	iconPaddingLeft = (getWidth() / 2) - (textWidth / 2) - iconRightMargin - icon.getWidth();
        	if (iconPaddingLeft < 5) {
        		iconPaddingLeft = 5;
        	}
        	// lp is null when no icon or dimensions were set yet.
        	if (lp == null) {
        		setIconDimensions(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, iconRightMargin);
        	}
        	lp.leftMargin = iconPaddingLeft;
        	
        	// Centers the icon vertically: height 48 with a 24 px icon gives 12.
        	int topMargin = (getHeight() - icon.getHeight()) / 2;
        	
        	lp.topMargin = topMargin;
        	icon.setLayoutParams(lp);
        }
    };
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The button text is converted to a plain String, so styled text is measured as well.
		textWidth = (int) Math.abs(button.getPaint().measureText(button.getText().toString()));		
		// Posted rather than run directly, so the margins are computed after the current measure;
		// every measure pass queues one more run.
		handler.post(onMeasureFinished);
    }
}
