/*
 * Lets the user type money amounts cash-register style: digits fill in from the right of a default
 * value while the decimal point stays fixed, and the result is shown through the default locale's
 * currency format. The digits without a point live in numberString, and each accepted digit pushes
 * a copy onto history so a delete steps back one entry. insertDecimalAndDisplay parses
 * numberString into amount and rewrites the field, and getAmount returns that last parsed value.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.actionbarsherlock.R;
import com.zalralor.events.TextWatcherAdapter;
import com.zalralor.helpers.StringHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CurrencyTextView extends EditText {
	
	/**
	 * Fixed to the default locale when the view is created.
	 */
	private NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
	private String displayString;
	private String numberString;
	private final String localDefault;
	private Double amount;
	private final String localDefaultMinusDecimal;
	/**
	 * -1 when the default has no point, in which case insertDecimalAndDisplay inserts none; for a
	 * default of 0.00 it is 1 and the digits-only default is 000.
	 */
	private final int decimalIdx;
	
	/**
	 * Starts with the default digits and never drops below that one entry, since a delete only
	 * pops while more than one remain.
	 */
	private List<String> history = new ArrayList<String>();

	public CurrencyTextView(Context context) {
		super(context);
		localDefault = context.getResources().getString(R.string.default_currency_value);
		localDefaultMinusDecimal = localDefault.replace(".", "");
		decimalIdx = localDefault.indexOf(".");
		
		init();
	}

	public CurrencyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		localDefault = context.getResources().getString(R.string.default_currency_value);
		localDefaultMinusDecimal = localDefault.replace(".", "");
		decimalIdx = localDefault.indexOf(".");
		
		init();
	}

	private void init() {
		numberString = new String(localDefaultMinusDecimal);
		history.add(numberString);
		
		// The default string must parse as a double, or construction throws.
		amount = Double.valueOf(localDefault);
		
		// Set before the watcher is added, so this first text is never fed back in as input.
		setText(currencyFormatter.format(amount));
		
		addTextChangedListener(new TextWatcherAdapter() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count is how many characters replaced the changed span: 0 for a deletion, 1 for
				// a typed character; larger counts, including this view's own setText rewrites,
				// match no case, which keeps insertDecimalAndDisplay from triggering itself.
				switch(count) {
				case 0: // deleting; retrieves prev value
					if (history.size() > 1) {
						// Any deletion undoes one whole typed digit, whichever character was
						// removed; with history 000, 005, 052 a delete returns to 005.
						numberString = history.get(history.size() - 2);
						history.remove(history.size() - 1);
					}
					insertDecimalAndDisplay();
					break;
				case 1: // inserting
					char newChar = s.charAt(start);
					// A non-digit leaves numberString and history untouched.
					if (Character.isDigit(newChar)) {
						if (isDefault()) {
							// First digit over the default replaces its last zero: with default
							// 000, typing 5 gives 005, shown as 0.05.
							numberString = StringHelper.build(localDefaultMinusDecimal.substring(0, localDefaultMinusDecimal.length() - 1), String.valueOf(newChar));
						} else if (isDefaultPlusX(1)) {
							// moves it one space over for all 1 > 10
							String firstChar = numberString.substring(numberString.length() - 1, numberString.length());
							// Second digit: from 005, typing 2 keeps the default's first digit and
							// appends 5 and 2, giving 052, shown as 0.52.
							numberString = StringHelper.build(localDefaultMinusDecimal.substring(0, localDefaultMinusDecimal.length() - 2), String.valueOf(firstChar), String.valueOf(newChar));
						} else if (isDefaultPlusX(2)) {
							// moves it two space over for all 10 > 100
							String firstChar = numberString.substring(numberString.length() - 2, numberString.length() - 1);
							String secondChar = numberString.substring(numberString.length() - 1, numberString.length());
							// Third digit: from 052, typing 7 builds 0527, which
							// insertDecimalAndDisplay trims to 527, shown as 5.27.
							numberString = StringHelper.build(localDefaultMinusDecimal.substring(0, localDefaultMinusDecimal.length() - 2), String.valueOf(firstChar), String.valueOf(secondChar), String.valueOf(newChar));
						} else if (isDefaultPlusX(3)) {
							// moves it three spaces over for all 100 > 1,000
							String firstChar = numberString.substring(numberString.length() - 3, numberString.length() - 2);
							String secondChar = numberString.substring(numberString.length() - 2, numberString.length() - 1);
							String thirdChar = numberString.substring(numberString.length() - 1, numberString.length());
							// Fourth digit: from 527, typing 1 builds 05271, trimmed to 5271 and
							// shown as 52.71.
							numberString = StringHelper.build(localDefaultMinusDecimal.substring(0, localDefaultMinusDecimal.length() - 2), String.valueOf(firstChar), String.valueOf(secondChar), String.valueOf(thirdChar), String.valueOf(newChar));
						} else {
							// Once no default prefix matches, digits are appended: from 5271,
							// typing 3 gives 52713, shown as 527.13.
							numberString += newChar;
						}
						
						history.add(numberString);
						insertDecimalAndDisplay();
					}
					break;
				} // end switch
			}
		});
	}
	
	public Double getAmount() {
		return amount;
	}
	
	/**
	 * Strips leading zeros only while the string is longer than the default, so 0527 becomes 527
	 * but 005 is kept, then inserts the point, parses amount and rewrites the field.
	 */
	private void insertDecimalAndDisplay() {
		// looks to remove any leading 0s
		while(numberString.length() > localDefaultMinusDecimal.length() && numberString.substring(0, 1).equals("0"))
			numberString = numberString.substring(1, numberString.length());
		
		StringBuffer sb = new StringBuffer(numberString);
		// The point goes at length minus one minus decimalIdx: for 527 with decimalIdx 1 that is
		// position 1, giving 5.27.
		if(decimalIdx >= 0)
		sb.insert(numberString.length() - 1 - decimalIdx, ".");
		displayString = sb.toString();
		amount = Double.valueOf(displayString);
		setText(currencyFormatter.format(amount));
		// Keeps the cursor after the last character so the next digit is typed at the end.
		setSelection(getText().length());
	}
	
	private boolean isDefault() {
		return numberString.equals(localDefaultMinusDecimal);
	}
	
	private boolean isDefaultPlusX(int x) {
		// Compares all but the last x digits with the default minus its last x; when x equals the
		// length both sides are empty and match, which is how 527 reaches the third branch.
		return numberString.substring(0, numberString.length() - x)
				.equals(localDefaultMinusDecimal.substring(0, localDefaultMinusDecimal.length() - x));
	}

}
