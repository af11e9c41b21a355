/*
 * Builds one launcher grid cell: a fixed-size container sized from the launcher configuration,
 * holding an inflated icon-and-label view described by one data row. The constructor's initialize
 * computes icon and button sizes and creates the container; init then fills it from a tab's row
 * and attaches it, while addContainer alone leaves an empty cell of the same size.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class LauncherButton extends LinearLayout {
	
	public static final String TAG = LauncherButton.class.getName();
	
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Launcher-wide configuration row, not the per-button data passed to init.
	 */
	private DataRow row;
	private ConfigurationManager confMan;
	private LauncherButtonContainerLayout container;
	private int iconWidth;
	private int iconHeight;
	
	public LauncherButton(Context context) {
		super(context);
		this.context = context;
		initialize();
	}
	
	public LauncherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}
	
	/**
	 * Must run at most once per instance, since the container can have only one parent; init
	 * already calls it.
	 */
	public void addContainer() {
		addView(container);
	}
	
	public void init(DataRow data) {

		LinearLayout buttonView = (LinearLayout)mInflater.inflate(R.layout.launcher_button, this, false);

		TextView textView = (TextView)buttonView.findViewById(R.id.text);
		
		String iconText = data.getValue("icon_text").trim();
		
		// The icon text may name a section title; a resource id above -1 means it is replaced by
		// that localized string.
		int resId = confMan.getSectionTitleResId(iconText);
		if(resId > -1) {
			iconText = context.getString(resId);
		}
		
		// An empty label hides the text view with GONE so it takes no space and the icon stays
		// centred.
		if(!Utils.isEmpty(iconText)) {
			int rgba = data.getInt("icon_text_rgba");
			textView.setTextColor(rgba);
			textView.setShadowLayer(1.0F, 1.0F, 1.0F, rgba);
			textView.setText(iconText);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		LauncherImageView imageView = (LauncherImageView)buttonView.findViewById(R.id.icon);

		imageView.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageUrl(data.getValue("icon_image_url"));
		imageView.setDefaultImageResId(confMan.getSectionIconResId(data.getValue("kTabController")));
		
		String imageUrl = data.getValue("button_image_url");
		if(!Utils.isEmpty(imageUrl)) {
			container.setBackgroundUrl(imageUrl);
		}
		
		// An opaque white overlay colour is treated as no overlay; the overlay is added before the
		// button view so it lies above the background image but below the icon and label.
		int overlayColor = data.getInt("button_overlay_rgba");
		if(overlayColor != 0xffffffff) {
			container.setOverlay(overlayColor);
		}
		
		container.addView(buttonView);
		addContainer();		
	}
	
	private void initialize() {
		confMan = ConfigurationManager.getConfig(context);
		row = confMan.getLauncherData();
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iconWidth = GraphicsHelper.getScaledSizeBasedOnDensity(row.getInt("icon_width"), context);
		iconHeight = GraphicsHelper.getScaledSizeBasedOnDensity(row.getInt("icon_height"), context);

		int width = row.getInt("button_width");
		int height = row.getInt("button_height");
		
		int newButtonWidth = GraphicsHelper.getScaledWidthBasedOnDisplay(width, context);
		// Height keeps the configured aspect ratio: a configured 100 by 50 button scaled to 240
		// wide becomes 240 * 50 / 100 = 120 high.
		int newButtonHeight = newButtonWidth * height / width;
		int marginX = GraphicsHelper.getScaledSizeBasedOnDensity(row.getInt("button_margin_x"), context);
		int marginY = GraphicsHelper.getScaledSizeBasedOnDensity(row.getInt("button_margin_y"), context);
		
		LayoutParams containerParams = new LinearLayout.LayoutParams(newButtonWidth, newButtonHeight);
		
		container = new LauncherButtonContainerLayout(context);
		container.setLayoutParams(containerParams);
		container.setGravity(Gravity.CENTER);
		
		// The margins are applied as this layout's padding, giving equal spacing on both sides of
		// each cell.
		setPadding(marginX, marginY, marginX, marginY);
	}
}
