/*
 * Holds the single description text view of a text-only row.
 */
package com.zalralor.viewHolders;

import android.widget.TextView;

public class SingleTextViewHolder {
	public TextView description;
}
