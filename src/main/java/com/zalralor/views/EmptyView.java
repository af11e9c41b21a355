/*
 * Builds a themed placeholder panel with a title, body text, icon and an optional post button.
 * Callers fill the fields through the setters and then call init, which reads them once, inflates
 * the empty_view layout, applies ThemeManager colors and backgrounds and adds the result as a
 * child. Values set after init are not shown, and each init call adds another inflated copy.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;

/**
 * Inflates the empty_view layout and displays custom content.
 */
public class EmptyView extends RelativeLayout {
	public static final String TAG = EmptyView.class.getName();
	
	/**
	 * False by default, so the post button stays hidden unless setPostButton(true) is called
	 * before init.
	 */
	private boolean isPostButton = false;
	
	private LayoutInflater mInflater;
	
	/**
	 * Kept from whichever constructor ran because init needs it to get the inflater service.
	 */
	private Context context;
	private String title, body, postButtonText;
	private int icon;

	private View.OnClickListener postListener;
	
	public EmptyView(Context context) {
		super(context);
		this.context = context;
	}
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}	
	
	public void init() {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout is inflated without a parent and attached by addView at the end, so its root
		// layout attributes are not applied against this view.
		RelativeLayout emptyView = (RelativeLayout) mInflater.inflate(R.layout.empty_view, null, false);		
		this.setBackgroundDrawable(ThemeManager.getListBackgroundSelected(0));
		
		TextView emptyTitle = (TextView)emptyView.findViewById(R.id.title);
		emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
		emptyTitle.setText(title);
		
		TextView emptyBody = (TextView)emptyView.findViewById(R.id.body);
		emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
		emptyBody.setText(body);
		
		ImageView iv = (ImageView)emptyView.findViewById(R.id.icon);
		// icon is 0 unless setIcon was called before init.
		iv.setImageResource(icon);
				
		TextView post = (TextView)emptyView.findViewById(R.id.post_photo);
		if (isPostButton) {
			// When Utils.isEmpty reports the text empty, the label defined in the layout is kept.
			if(!Utils.isEmpty(postButtonText)) {
				post.setText(postButtonText);
			}
			post.setBackgroundDrawable(ThemeManager.Button.background());
			post.setTextColor(ThemeManager.Button.textColor());
			post.setVisibility(View.VISIBLE);	
			// Without a listener the button is still shown, but init attaches no click handler.
			if (postListener != null){
				post.setOnClickListener(postListener);
				post.setClickable(true);
			}
		}
		else {
			// Hide the post button
			post.setVisibility(View.GONE);
		}
		
		addView(emptyView);		
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void setIcon(int iconRes) {
		this.icon = iconRes;
	}
	
	public void setPostButton(boolean bool) {
		isPostButton = bool;
	}		
	
	public void setPostButtonListener(View.OnClickListener listener) {
		this.postListener = listener;
	}
	
	public void setPostButtonText(String text) {
		this.postButtonText = text;
	}
}
