package com.zalralor.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;

/**
 * View which displays an icon & text
 */
public class MoreButton extends LinearLayout
{
    /** TAG used for logging */
    public static final String TAG = MoreButton.class.getName();

    /** Android Context */
    private Context context;

    /** LayoutInflater to inflate main button layouts */
    private LayoutInflater mInflater;
    
    /**
     * The inflater is kept so that init() can build the button content later; the constructors add
     * no children.
     */
    public MoreButton(Context context)
    {
        super(context);

        // Set context
        this.context = context;

        // Create a LayoutInflater instance
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MoreButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Set context
        this.context = context;

        // Create a LayoutInflater instance
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Build the HomeIcon menu item
     * 
     * @param icon Resource id of the icon to display
     * @param label Text for this HomeIcon
     */
    public void init(int icon, String label)
    {
        // Each call to init() adds one more container, so calling it twice duplicates the button.
        LinearLayout.LayoutParams containerLayout =
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(containerLayout);

        // Include our template for the main button
        LinearLayout buttonView =
                (LinearLayout)mInflater.inflate(R.layout.more_button, this, false);

        // Set up the label
        TextView tv = (TextView)buttonView.findViewById(R.id.text);
        tv.setTextColor(Color.parseColor("#FFDDDDDD"));
        tv.setTextSize(12f);
        tv.setText(label);
        tv.setLines(1);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        
        // Create and add the main thumbnail icon
        ImageView iv = (ImageView)buttonView.findViewById(R.id.icon);
        
        // Resource ids are positive; 0 or a negative value falls back to R.drawable.icon.
        if (icon > 0)
            iv.setImageResource(icon);
        else
            iv.setImageResource(R.drawable.icon);
        
        iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Add the button view to the container
        container.addView(buttonView);

        // Add container to layout
        addView(container);
    }

}
