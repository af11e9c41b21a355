/*
 * Builds a tip calculator screen and keeps its figures current. Edits to the check amount and
 * changes to either spinner all call calculate(). calculate() works out the tip and the total,
 * then rebuilds one table row per way of the split. The tip spinner's listener stores the chosen
 * percentage in tipPercVal, and calculate() stores splitWays; getEmailBody reads splitWays along
 * with the text already shown in the views. The share menu item uses OnLocalShareClickListener,
 * which builds that e-mail body again each time it runs, so a shared receipt matches the current
 * screen.
 */
package com.zalralor.app_553;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.ImageAccess;
import com.zalralor.events.TextWatcherAdapter;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionSharing;
import com.zalralor.views.CurrencyTextView;
import com.zalralor.views.MoroToast;

import java.text.NumberFormat;

public class TipCalculator extends AbstractFragmentActivity implements OnUserActionSharing  {
	
	public static final String TAG = TipCalculator.class.getName();
	
	private TextView information, totalLabel, totalAmount, checkLabel, tipLabel, tipAmountEdit, splitLabel;
	private CurrencyTextView checkAmountEdit;
	private Spinner splitAmount, tipPercSpn;
	private TableLayout splitTable, itemTable, checkTable;
	private LinearLayout receiptBody;
	private ImageView background;
	/**
	 * tipPercVal stays null until the tip spinner first reports a selection; until then
	 * calculate() fails at the parse below, logs the exception and leaves the result views as they
	 * were.
	 */
	private String tipPercVal, itemAmtStr, name;
	private NumberFormat currFormat;
	private OnShareClickListener shareClickListener;
	/**
	 * calculate() refreshes these on each run; splitWays is set before any parsing, so it is
	 * non-null after the first call even if that call fails.
	 */
	private Float checkAmount, tipPercentage;
	private Integer splitWays;
	
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_calculator);
        // A currency format for the default locale; it formats the tip, the total, every split row
        // and the check amount in the e-mail.
        currFormat = NumberFormat.getCurrencyInstance();
        name = confMan.getBandName();
        configActionBar();
        background = (ImageView) findViewById(R.id.background_image);
        getBackground();

        information = (TextView) findViewById(R.id.information);
        information.setText(name);

        checkTable = (TableLayout) findViewById(R.id.check_table);
        checkTable.setBackgroundDrawable(ThemeManager.getTransparentDrawableWithRoundCorners(
		confMan.getListColorEven(), confMan.getListColorEven(), 7f, confMan.getListColorEven(), 0, 175));

        checkLabel = (TextView) findViewById(R.id.check_label);
        checkLabel.setTextColor(ThemeManager.getListTextColorTitle());

        checkAmountEdit = (CurrencyTextView) findViewById(R.id.check_amount);
        checkAmountEdit.setBackgroundColor(0);
        checkAmountEdit.setTextColor(ThemeManager.getListTextColorTitle());
        // Numeric keyboard with a decimal point allowed, so cents can be typed.
        checkAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Every change to the check text recalculates, so results follow the typing without a
        // button.
        checkAmountEdit.addTextChangedListener(new TextWatcherAdapter(){
        	public void afterTextChanged(final Editable s) {
        		calculate();
        	}
        });

        tipLabel = (TextView) findViewById(R.id.tip_label);
        tipLabel.setTextColor(ThemeManager.getListTextColorTitle());

        tipPercSpn = (Spinner) findViewById(R.id.tip_percentage);
        tipPercSpn.setBackgroundColor(0);
		tipPercSpn.setAdapter(StringHelper.buildPaddedArrayAdapter(this, R.array.tip_percentage,
				android.R.layout.simple_spinner_item, 2));
		tipPercSpn.setOnItemSelectedListener(new TipPercentageSelectedListener());
		tipPercSpn.setPrompt(getString(R.string.tip_percentage));
		// Preselects entry 6 of the tip_percentage array; the spinner's selection callback then
		// sets tipPercVal and recalculates.
		tipPercSpn.setSelection(6);

		tipAmountEdit = (TextView) findViewById(R.id.tip_amount);

        splitTable = (TableLayout) findViewById(R.id.split_table);
        splitTable.setBackgroundDrawable(ThemeManager.getTransparentDrawableWithRoundCorners(
		confMan.getListColorEven(), confMan.getListColorEven(), 7f, confMan.getListColorEven(), 0, 175));

        splitLabel = (TextView) findViewById(R.id.split_label);
        splitLabel.setTextColor(ThemeManager.getListTextColorTitle());

        splitAmount = (Spinner) findViewById(R.id.split_amount);
        splitAmount.setBackgroundColor(0);
		splitAmount.setAdapter(StringHelper.buildPaddedArrayAdapter(this, R.array.calc_split,
				android.R.layout.simple_spinner_item, 2));
		splitAmount.setOnItemSelectedListener(new SplitSelectedListener());
		splitAmount.setPrompt("Ways");

        itemTable = (TableLayout) findViewById(R.id.item_table);

        totalLabel = (TextView) findViewById(R.id.total_label);
        totalLabel.setTextColor(Color.BLACK);

        totalAmount = (TextView) findViewById(R.id.total_amount);
        totalAmount.setGravity(Gravity.CENTER);
		totalAmount.setTextColor(Color.parseColor("#FFCC1100"));

		receiptBody = (LinearLayout) findViewById(R.id.receipt_body);
		receiptBody.setBackgroundResource(R.drawable.receipt_body);

        // First calculation, so the table shows rows before the user does anything.
        calculate();
    }

    /**
     * If a tipcalc background URL is configured, a cached image is drawn at once through the
     * handler; otherwise ImageAccess.put is given drawBackground as the callback to run. With no
     * URL, the window container and scroller take the theme's window background instead.
     */
    private void getBackground() {
        String bgUrl = confMan.getTipcalcBackgroundUrl();
		ImageAccess cache = ImageAccess.getInstance();

		if (!Utils.isEmpty(bgUrl)) {
	        if(cache.exists(bgUrl)) {
	        	handler.post(drawBackground);
	        }
	        else {
	        	ImageAccess.getInstance().put(bgUrl, context, true, drawBackground);
	        }
		} else {
			RelativeLayout content = (RelativeLayout) findViewById(R.id.window_container);
			content.setBackgroundDrawable(ThemeManager.getWindowBackground());

			ScrollView scrollView = (ScrollView) findViewById(R.id.content_scroller);
            scrollView.setBackgroundDrawable(ThemeManager.getWindowBackground());
		}
    }

    /**
     * Reads the bitmap from the cache under the same configured URL and shows it cropped to fill.
     * It then gives the scroller a ThemeManager list-colour drawable, which replaces the
     * scroller's earlier background.
     */
    private Runnable drawBackground = new Runnable() {
		public void run() {

			background.setScaleType(ImageView.ScaleType.CENTER_CROP);
			background.setImageBitmap(ImageAccess.getInstance().getImage(confMan.getTipcalcBackgroundUrl(), context));
			background.setVisibility(View.VISIBLE);

			ScrollView scrollView = (ScrollView) findViewById(R.id.content_scroller);
            scrollView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 130, false));
		}
	};

	/**
	 * Example: check 50, tip 15 gives tip 7.50 and total 57.50. Split 3 ways, floor(5750/3)=1916,
	 * so each row is 19.16 and the remainder is round((57.50-57.48)*100)=2. Rows 1 and 2 show
	 * 19.17, row 3 shows 19.16, and the rows add up to 57.50. Any exception is logged and the
	 * method returns.
	 */
	protected void calculate() {

		try {
			Double itemAmount;
			long remainder;
			TextView itemValue, itemLabel, itemDelete;
			TableRow itemRow;
			Float total, tipAmount;
			String tipStr, totStr;

			// Spinner position 0 means one way, so positions are shifted by one.
			splitWays = splitAmount.getSelectedItemPosition() + 1;

			checkAmount = Float.parseFloat(String.valueOf(checkAmountEdit.getAmount()));
			tipPercentage = Float.parseFloat(tipPercVal);

			// tipPercentage is a whole percentage, so the product is divided by 100.
			tipAmount = (checkAmount * tipPercentage) / 100;
			tipStr = currFormat.format(tipAmount);
			tipAmountEdit.setText(tipStr);

			total = (checkAmount + tipAmount);
			totStr = currFormat.format(total);
			totalAmount.setText(totStr);

			// Floors the per-way share to whole cents, so the shares never add up to more than the
			// total.
			itemAmount = Math.floor(total * 100f / splitWays) / 100;
			// Cents left over after flooring; always fewer than splitWays.
			remainder = Math.round((total - itemAmount * splitWays) * 100);

			// The rows are rebuilt from scratch on every run, so changing the split never leaves
			// stale rows.
			itemTable.removeAllViews();

			for (int i = 1; i <= splitWays; i++) {
				// A failure while building one row is logged and the loop moves on to the next
				// row.
				try {
					itemRow = new TableRow(context);
					itemRow.setMinimumHeight(45);
					itemRow.setGravity(Gravity.CENTER_VERTICAL);
					itemRow.setPadding(5, 5, 5, 5);
					itemRow.setMinimumHeight(40);
					
					itemLabel = new TextView(context);
					itemLabel.setTextColor(Color.BLACK);
					itemLabel.setText(Integer.toString(i));
					itemLabel.setPadding(0, 0, 10, 0);
					itemRow.addView(itemLabel);
					
					// The "x" cell lowers the split by one position and recalculates; at position
					// 0 the selection is unchanged, but calculate() still runs.
					itemDelete = new TextView(context);
					itemDelete.setTextColor(Color.WHITE);
					itemDelete.setPadding(8, 1, 8, 3);
					itemDelete.setGravity(Gravity.LEFT);
					itemDelete.setBackgroundColor(Color.BLACK);
					itemDelete.setText("x");

					itemDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							int currPos = splitAmount.getSelectedItemPosition();

							if (currPos > 0)
								currPos = currPos - 1;

							splitAmount.setSelection(currPos);

							calculate();
						}
					});
					
					itemRow.addView(itemDelete);

					// The value view is the row's third child (index 2), which getEmailBody relies
					// on, so the order of the addView calls matters.
					itemValue = new TextView(context);
					itemValue.setTextColor(Color.BLACK);
					itemValue.setGravity(Gravity.RIGHT);
					itemValue.setPadding(0, 0, 20, 0);

					// the first "remainder" splits each carry one extra cent
					double rowAmount = itemAmount;
					if (remainder > 0 && i <= remainder) {
						rowAmount += .01;
					}
					
					// itemAmtStr keeps only the last row's text; the e-mail body reads each row's own.
					itemAmtStr = currFormat.format(rowAmount);
					itemValue.setText(itemAmtStr);
					itemRow.addView(itemValue);

					itemTable.addView(itemRow);
				} catch (Exception e) {
					Logger.loge(TAG, e.toString());
				}
			}

		} catch(Exception e) { Logger.loge(TAG, e.toString()); }
	}

    /**
     * Callback from the share listener, which was given this activity as its OnUserActionSharing.
     */
    @Override
    public void onItemShared() {
    	MoroToast.makeText(R.string.receipt_shared, Toast.LENGTH_SHORT);
    }

    /**
     * Adds an e-mail-only share item. The body set here is a placeholder:
     * OnLocalShareClickListener replaces it with the current receipt when it runs.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		String itemId = confMan.getBandId();
		shareClickListener = new OnLocalShareClickListener(itemId, this);
		shareClickListener.setItemTitle(confMan.getAppName());
		shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(""));
		shareClickListener.setEmailOnly(true);
    	MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem);

		return super.onCreateOptionsMenu(menu);
	}

    // provides custom email message rather than the default message
    private class OnLocalShareClickListener extends OnShareClickListener {
		public OnLocalShareClickListener(String itemId, OnUserActionSharing callback) {
			super(itemId, callback);
		}

    	/**
    	 * Rebuilds the body before delegating, so the e-mail reflects the latest figures.
    	 */
    	public void execute() {
    		setMessageBody(getEmailBody());
    		super.execute();
    	}

    	/**
    	 * Same as execute(), for the overload that takes a type.
    	 */
    	public void execute(String type) {
    		setMessageBody(getEmailBody());
    		super.execute(type);
    	}
	}

    /**
     * Builds one HTML line per split row, taking child 2 of each row, and caps the count at the
     * number of rows present. It fills the six %s slots in order: app name, check, tip, ways,
     * split lines, total. Html.fromHtml(...).toString() then turns the markup into plain text.
     */
    private String getEmailBody() {
    	StringBuffer splitBody = new StringBuffer();
    	// One line per way that has a row in the item table, each with the amount that row shows.
    	for (int i = 1; i <= Math.min(splitWays, itemTable.getChildCount()); i++) {
    		splitBody.append("<tr><td><br/> Split " + i + " - </td><td>" + ((TextView) ((TableRow) itemTable.getChildAt(i - 1)).getChildAt(2)).getText() + "</td></tr>");
    	}

    	String receiptEmailBody = "Check Details from: %s" +
    							  "<hr />" +
    							  "<table border=0>" +
    							  "<tr><td>Check Amount:</td><td>%s</td></tr>" +
    							  "<tr><td>Tip Amount:</td><td>%s</td></tr>" +
    							  "<tr><td colpan='2'><br/>Check split %s ways" + "</td></tr><br/><br/>%s" +
						    	  "<tr><td colspan='2'><hr /></td></tr><tr><td><strong>TOTAL: </strong></td><td><strong>%s</strong></td></tr>";

    	// The check is formatted again from checkAmountEdit.getAmount(); tip and total are copied
    	// from the text views as shown.
    	return (Html.fromHtml(String.format(receiptEmailBody, 
				confMan.getAppName() + "<br/>", currFormat.format(checkAmountEdit.getAmount()) + "<br/>", tipAmountEdit.getText().toString() + "<br/>", splitWays.toString() + "<br/>", splitBody.toString() + "<br/>", totalAmount.getText().toString() + "<br/>" ).toString())).toString();
    }

	/**
	 * Reads the array entry at the chosen position. It parses with integer-only parsing in the
	 * default locale, which stops at the decimal separator, so "18.5" would become "18". If
	 * parsing fails, the raw entry is kept and calculate() tries to parse it.
	 */
	private class TipPercentageSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			tipPercVal = getResources().getStringArray(R.array.tip_percentage)[position];
			NumberFormat nf = NumberFormat.getInstance();
			try {
				nf.setParseIntegerOnly(true);
				Number tipPerc = nf.parse(tipPercVal);
				tipPercVal = tipPerc.toString();

			} catch (Exception e) {
				Logger.loge(TAG, e.toString());
			}
			calculate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do Nothing
		}
	}

	/**
	 * Any change of split position only triggers a recalculation; calculate() reads the position
	 * itself.
	 */
	private class SplitSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			calculate();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	}
}
