/*
 * Shows a strip of text labels and highlights the one at currSelection with the theme's selected
 * gallery background and title colour; the other labels use the info colour. The theme colours and
 * background are fetched once, at construction. getView builds a new LinearLayout and TextView on
 * each call and does not use convertView.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterObjects;
import com.zalralor.helpers.ThemeManager;

import java.util.List;

public class CategoryGalleryAdapter extends AbstractListAdapterObjects {
	public static final String TAG = CategoryGalleryAdapter.class.getName();
	private int currSelection;
	private GradientDrawable selectedBg;
	private int titleColor;
	private int infoColor;

	public CategoryGalleryAdapter(Context context) {
		super(context);
		initResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(0, 10, 0, 10);
		TextView tv = new TextView(context);
		// Each item is cast to String, so items must hold only strings.
		tv.setText((String) items.get(position));
		tv.setPadding(10, 3, 10, 3);
		tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

		// The selected label gets both a colour and a background. The others only get a colour,
		// since each TextView is new and has no background to reset.
		if (currSelection == position) {
			tv.setTextColor(titleColor);
			tv.setBackgroundDrawable(selectedBg);
		} else {
			tv.setTextColor(infoColor);
		}
		ll.addView(tv);
		return ll;
	}

	/**
	 * notifyDataSetChanged redraws the labels so the highlight moves to the new position.
	 */
	public void setSelection(int newSelection) {
		currSelection = newSelection;
		notifyDataSetChanged();
	}

	public void setItems(List<String> items, int currSelection) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
		this.currSelection = currSelection;
	}

	private void initResources() {
		// The true argument fetches the background variant for the selected label.
		selectedBg = ThemeManager.getGalleryTabBackground(true);
		titleColor = ThemeManager.getListTextColorTitle().getDefaultColor();
		infoColor = ThemeManager.getListTextColorInfo().getDefaultColor();
	}

}
