/*
 * Builds a row of bottom tab buttons from the app configuration's tab list, highlighting the tab
 * whose controller maps to the current section. init must be called after construction; it reads
 * the tab rows and the controller-to-section map from ConfigurationManager, creates up to four
 * buttons through makeButton, and appends a More button when more tabs exist. Each button sits in
 * its own weighted container so the buttons share the width, and a tap passes the tab's index to
 * OnLauncherClickListener, while More opens the More screen.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_553.More;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.launcher.OnLauncherClickListener;
import com.zalralor.models.DataRow;

import java.util.Hashtable;
import java.util.List;

/**
 * @category View
 * 
 *           Container view that builds the iPhone style navigation bar at
 *           run time. This view will go at the bottom of every view (each view
 *           having its own navigation bar).
 * 
 **/

public class BottomNavigation extends LinearLayout {
	public static final String TAG = BottomNavigation.class.getName();

	/**
	 * Set by init and read by makeButton, so no button can be built before init.
	 */
	private ConfigurationManager confMan;

	private Context context;
	private LayoutInflater mInflater;

	/**
	 * @see View
	 */
	public BottomNavigation(Context context) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * @see View
	 */
	public BottomNavigation(Context context, AttributeSet atts) {
		super(context, atts);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void init(String currentSection) {
		final LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layout);

		confMan = ConfigurationManager.getConfig(context);
		final Hashtable<String,String> sections = confMan.getControllerToSectionMap();
		final List<DataRow> tabsData = confMan.getTabData();
		// Counts the buttons added so far and doubles as each tab's position, which its click
		// listener receives.
		int index = 0;
		final int maxMenuItems = 4;
		
		for (DataRow data : tabsData) {
			String controller = data.getValue("kTabController");
			String iconTxt = data.getValue("kTabDisplayName").trim();

			// A controller missing from the map yields null, which never equals currentSection, so
			// that tab is simply not highlighted.
			if (currentSection.equals(sections.get(controller))) {
				makeButton(index++, controller, iconTxt, false, true);
			} else {
				makeButton(index++, controller, iconTxt, false, false);
			}
			// With six tabs, tabs 0 to 3 get buttons, the loop stops as index reaches 4, and the
			// size check adds More as a fifth; with exactly four tabs no More is added.
			if (index == maxMenuItems) // break for more menu
				break;
		}
		// adds More button
		if (tabsData.size() > maxMenuItems)
			makeButton(index++,"","", true, false);

	}

	/**
	 * Helper method to build XML buttons and add them to the document.
	 */
	private void makeButton(int index, final String controller, final String iconText, boolean isMoreButton, boolean isCurrent) {
		// Passing this as root with attachToRoot false gives the button LinearLayout params
		// without adding it here; it is added to its container below.
		LinearLayout buttonView = (LinearLayout) mInflater.inflate(R.layout.navbar_button, this, false);
		TextView text = (TextView) buttonView.findViewById(R.id.text);
		ImageView image = (ImageView) buttonView.findViewById(R.id.icon);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// FILL_PARENT with weight 1 in every container splits the bar evenly among the buttons,
		// five at most.
		LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		LinearLayout container = new LinearLayout(context);
		
		text.setTextColor(Color.parseColor("#FFDDDDDD"));
		text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		text.setLines(1);
		text.setSingleLine(true);
		text.setTextSize(10.5f);

		container.setLayoutParams(containerLayout);
		if (isMoreButton) {
			text.setText(R.string.more);
			image.setImageResource(R.drawable.more);
			buttonView.setOnClickListener(new MoreButtonClickListener());

		} else {
			// The title is looked up by display name, while the icon below is looked up by
			// controller.
			int sectionNameResId = confMan.getSectionTitleResId(iconText);
			if (sectionNameResId > -1) {
				text.setText(sectionNameResId);
			} else { // catches tab titles customized
				text.setText(iconText);
			}

			int resId = confMan.getSectionIconResId(controller);
			// Any negative id falls back to the app icon.
			if (resId < 0)
				resId = R.drawable.icon;
			image.setImageResource(resId);
			
			// The index matches the tab's position in the configured list, since buttons are built
			// in that order.
			buttonView.setOnClickListener(new OnLauncherClickListener(context, index));
		}
		if (isCurrent) {
			// Only the current tab's background is built with the first flag set to true.
			buttonView.setBackgroundDrawable(ThemeManager.getNavigationBackground(true, 170, false));
		}else {
			buttonView.setBackgroundDrawable(ThemeManager.getNavigationColorStates(170, false));
		}

		container.addView(buttonView);
		addView(container);
	}

	private class MoreButtonClickListener implements OnClickListener {
		public void onClick(View _v) {
			Intent intent = new Intent(context, More.class);
			// Started from the view's context with no task flag, so that context must be an
			// Activity for the launch to work.
			context.startActivity(intent);
		}
	}
}
