/*
 * STAND-IN: ActionBarSherlock 3's com.actionbarsherlock.internal.widget.ScrollingTextView (not
 * served): the action bar's one-line title, which scrolls (marquee) when it is too long.
 */
package com.actionbarsherlock.internal.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		// the marquee runs for a selected view, so the title scrolls without taking focus
		setSelected(true);
	}
}
