/*
 * Shows one piece of linked content as a themed box with an optional rounded image, title,
 * subtitle, detail text and a lock badge. Callers set the fields through the setters and then call
 * init, which inflates the layout, fills it from those fields and adds it as a child; no
 * constructor calls init. Setters called after init don't change the shown views, except
 * setLocked, which shows or hides the badge once init has created it.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;

public class AssociatedContentView extends RelativeLayout {
	public static final String TAG = AssociatedContentView.class.getName();
	
	private String contentImageUrl;
	private String title;
	private String subtitle;
	private String detail;
	private int contentImageWidth = 65;
	private boolean parentHasBg;
	private boolean locked;
	/**
	 * Null until init runs, which setLocked checks before touching it.
	 */
	private TextView buy;
	private Context context;

	public AssociatedContentView(Context context) {
		super(context);
		this.context = context;
	}

	public AssociatedContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AssociatedContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void init() {
		RelativeLayout rl = (RelativeLayout) ((LayoutInflater) context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.associated_content, null, false);

		rl.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		rl.setPadding(2, 3, 5, 2);
	
		ThreadedImageView image = (ThreadedImageView) rl.findViewById(R.id.content_image);	
		// When Utils.isEmpty reports the URL as empty, the image is set to GONE so it takes no
		// layout space.
		if (!Utils.isEmpty(contentImageUrl)) {
			image.init(null, null, 55, 55);	
			image.setRoundedCornerRadii(new float[]{7.0f, 0f, 0f, 7.0f});
			image.setImageUrl(contentImageUrl);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
		
		TextView titleTxt = (TextView) rl.findViewById(R.id.title);
		ViewBuilder.titleText(titleTxt, title);
		titleTxt.setTextSize(12);
		
		TextView subtTxt = (TextView) rl.findViewById(R.id.subtitle);
		ViewBuilder.subTitleText(subtTxt, subtitle);
		
		TextView detailTxt = (TextView) rl.findViewById(R.id.detail);
		ViewBuilder.titleText(detailTxt, detail);
		detailTxt.setTextSize(12);
		detailTxt.setTypeface(Typeface.DEFAULT);
		
		buy = (TextView) rl.findViewById(R.id.buy_btn);
		// Only the locked case is handled here; otherwise the badge keeps the visibility it was
		// inflated with.
		if (locked) {
			buy.setBackgroundResource(R.drawable.lock_icon);
			// LayoutParams resolves to RelativeLayout.LayoutParams, matching the inflated parent;
			// the 35 sizes are in pixels.
			LayoutParams lp = (LayoutParams) buy.getLayoutParams();
			lp.width = 35;
			lp.height = 35;
			buy.setVisibility(View.VISIBLE);
		}
		
		// Each call adds another inflated box, so init is meant to run once per view.
		addView(rl);
	}
	
	public void setParentHasBgImage(boolean hasBg) {
		parentHasBg = hasBg;
	}

	public boolean getParentHasBgImage() {
		return parentHasBg;
	}
	
	
	public String getContentImageUrl() {
		return contentImageUrl;
	}

	public void setContentImageUrl(String contentImageUrl) {
		this.contentImageUrl = contentImageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}


	public int getContentImageWidth() {
		return contentImageWidth;
	}

	public void setContentImageWidth(int contentImageWidth) {
		this.contentImageWidth = contentImageWidth;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Before init only the flag changes and init applies it; afterwards unlocking uses INVISIBLE,
	 * which keeps the badge's space, unlike the GONE used for the image.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		if (buy != null) {
			if (locked) {
				buy.setVisibility(VISIBLE);
			} else {
				buy.setVisibility(INVISIBLE);
			}
		}
	}
	
	
}
