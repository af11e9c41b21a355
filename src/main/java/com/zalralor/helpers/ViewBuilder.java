/*
 * Styles Android widgets with the app theme and wires their click and touch behavior, through
 * static methods that each take a view, apply colors, fonts, sizes, backgrounds and listeners, and
 * return the same view for chaining. Most colors and drawables come from ThemeManager. The list,
 * row, dialog and button helpers call the text helpers and addTextShadow, which must run after a
 * text color is set because it reads that color. Shared static state is the application context,
 * one Handler and one italic typeface, all created at class load. Action bar header images are
 * fetched on a worker thread and applied through that Handler. Uncached background images are
 * requested after a delayed post on the same Handler.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.widget.ScrollingTextView;
import com.zalralor.app_553.OnDisabledExpandableGroupClickListener;
import com.zalralor.cache.ImageAccess;
import com.zalralor.coverflow.AbstractCoverFlowAdapter;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractExpandableListAdapter;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.BeveledImageButton;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ProgressView;

import java.text.Bidi;
import java.util.List;

public class ViewBuilder {

	/**
	 * Serves as the start of the name given to the header-loading thread in actionBar.
	 */
	public static final String TAG = ViewBuilder.class.getName();
	/**
	 * Application context fetched once when the class loads; it is used for the font asset,
	 * configuration lookups, image loading, intent checks and the fade-in animation.
	 */
	private static Context context = AppContext.get();

	/**
	 * Created during class loading, so it is bound to the looper of whichever thread first loads
	 * this class; runnables posted from actionBar's worker thread and from backgroundImage run on
	 * that thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * Loaded from the app's assets once, at class load time, and shared by every italic text this
	 * class styles.
	 */
	public static Typeface DROID_SERIF_ITALIC = Typeface.createFromAsset(context.getAssets(), "fonts/DroidSerif-Italic.ttf");
	
	//Views
	
	public static ListView listView(final ListView lv, AbstractListAdapter adapter) {
		
		// Passing null makes the three-argument overload fall back to the adapter itself as the
		// item click listener.
		return listView(lv, adapter, null);
		
	}
	
	public static View dialogView(final View view, String title, BaseAdapter adapter, AdapterView.OnItemClickListener listener, String buttonCaption, View.OnClickListener buttonListener) {

		// The button row is revealed only when both a non-empty caption and a listener are given;
		// otherwise the container keeps whatever visibility the layout gives it.
		if (!Utils.isEmpty(buttonCaption) && buttonListener != null){
			
			view.findViewById(R.id.button_container).setVisibility(View.VISIBLE);
			Button button = (Button) view.findViewById(R.id.negative_button);
			// This button overload styles the caption and background but takes no action, so the
			// listener is attached separately on the next line.
			button(button, buttonCaption);
			button.setOnClickListener(buttonListener);
			
		}
		
		return dialogView(view,title, adapter, listener);
		
	}
	
	public static View dialogView(final View view, String title, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		
		// The view must contain the dialog_container, title and list_view ids, because each lookup
		// result is used without a null check.
		view.findViewById(R.id.dialog_container).setBackgroundDrawable(ThemeManager.getDefaultRoundedBackground());
		titleText((TextView)view.findViewById(R.id.title), title);
		ListView lv = (ListView)view.findViewById(R.id.list_view);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(listener);
		
		// The list gets the same theme divider, 2-pixel divider height, transparent selector and
		// scrolling settings as listView.
		lv.setDivider(ThemeManager.getDivider());
		lv.setDividerHeight(2);
        lv.setSelector(ThemeManager.getTransparentDrawable());
        lv.setDrawingCacheEnabled(true);
        lv.setScrollbarFadingEnabled(true);
        lv.setVerticalFadingEdgeEnabled(false);
		
		return view;
		
	}
	
	public static Dialog dialogDimBehind(Dialog dialog){
		
		// Set dialog window properties
		Window window = dialog.getWindow();
	
		// The layout parameters are changed and then handed back with setAttributes so the window
		// applies them.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.7f;  //Set to 0.7 to dim background app
		window.setAttributes(lp);
		// FLAG_DIM_BEHIND makes the window use dimAmount; without the flag the value has no
		// effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		return dialog;
		
	}
	
	public static ListView listView(final ListView lv, AbstractListAdapter adapter, AdapterView.OnItemClickListener listener) {

        lv.setAdapter(adapter);
    
        // A null listener routes item clicks to the adapter itself, so every AbstractListAdapter
        // passed here also serves as an OnItemClickListener.
        if (listener != null)
            lv.setOnItemClickListener(listener);
        else
            lv.setOnItemClickListener(adapter);

        // Divider height is in pixels, and the transparent selector means the list draws no
        // highlight of its own over the row backgrounds.
        lv.setDivider(ThemeManager.getDivider());
        lv.setDividerHeight(2);
        lv.setSelector(ThemeManager.getTransparentDrawable());
        lv.setDrawingCacheEnabled(true);
        lv.setScrollbarFadingEnabled(true);
        lv.setVerticalFadingEdgeEnabled(false);
        return lv;
    }
	
	public static ListView expandableListView(final ExpandableListView lv, AbstractExpandableListAdapter adapter, ExpandableListView.OnChildClickListener listener) {

        lv.setAdapter(adapter);

        // One divider drawable is fetched and shared by the group and child separators.
        LayerDrawable divider = ThemeManager.getDivider();

        lv.setDivider(divider);
        lv.setChildDivider(divider);
        lv.setDividerHeight(2);
        
        lv.setSelector(ThemeManager.getTransparentDrawable());
        lv.setDrawingCacheEnabled(true);
        lv.setScrollbarFadingEnabled(true);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setOnChildClickListener(listener);
        // Group clicks always go to a fresh OnDisabledExpandableGroupClickListener, and callers
        // cannot supply their own.
        lv.setOnGroupClickListener(new OnDisabledExpandableGroupClickListener());
        // A null indicator removes the expand and collapse icon drawn beside each group.
        lv.setGroupIndicator(null);
        return lv;
    }
	
	public static View listViewRow(View rowView, int position, boolean listHasBg, ImageView rightArrow) {
		// Delegates to the boolean overload with highlighting on.
		return listViewRow(rowView, position, listHasBg, rightArrow, true);
	}
	
	public static View listViewRow(View rowView, final int position, final boolean listHasBg, final ImageView rightArrow, final Runnable action) {
		
		// When action is non-null, a click anywhere on the row runs it; the styling that follows
		// always uses the highlighting variant.
		if(action != null)
			rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					action.run();					
				}
			});		
		
		return listViewRow(rowView, position, listHasBg, rightArrow, true);
	}
	
    public static View listViewRow(View rowView, int position, boolean listHasBg, ImageView rightArrow, boolean hasHighlight) {
        
    	// Rows inside a list that has its own background get the LIST_BG_ALPHA variant of the
    	// theme colors, and the position is passed through to pick the color.
    	if (listHasBg)
            rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, ThemeManager.LIST_BG_ALPHA, hasHighlight));
        else
            rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, hasHighlight));
        
        // The arrow is themed only while visible, so a hidden arrow keeps whatever background it
        // had.
        if (rightArrow != null && rightArrow.getVisibility() == View.VISIBLE)
        	rightArrow.setBackgroundDrawable(ThemeManager.getArrowRight());

        return rowView;
    
    }
	
    public static ListView listViewWithHeader(final ListView lv, AbstractListAdapter adapter, View headerView, boolean headerClickable) {
    	// The header is added before listView sets the adapter, because ListView on older platform
    	// levels throws if a header or footer is added after setAdapter.
    	if (headerView != null)
    		lv.addHeaderView(headerView, null, headerClickable);
    	return listView(lv, adapter);
    }
    
    public static ListView listViewWithHeader(final ListView lv, AbstractListAdapter adapter, View headerView, boolean headerClickable, AdapterView.OnItemClickListener listener) {
    	if (headerView != null)
    		lv.addHeaderView(headerView, null, headerClickable);
       	return listView(lv, adapter, listener);
    }
    
    public static ListView listViewWithFooter(final ListView lv, AbstractListAdapter adapter, View footerView, boolean footerClickable) {
    	// The footer goes in before the adapter is set, in the same order as the header variants.
    	if (footerView != null)
    		lv.addFooterView(footerView, null, footerClickable);
    	return listView(lv, adapter);
    }
    
    public static ListView listViewWithFooter(final ListView lv, AbstractListAdapter adapter, View footerView, boolean footerClickable, AdapterView.OnItemClickListener listener) {
    	if (footerView != null)
    		lv.addFooterView(footerView, null, footerClickable);
    	return listView(lv, adapter, listener);
    }
    
    public static ListView listViewWithHeaderAndFooter(final ListView lv, AbstractListAdapter adapter, 
    												   View headerView, View footerView,
    												   boolean headerClickable, boolean footerClickable) {
    	// Either view may be null and is then skipped; item clicks fall back to the adapter
    	// because no listener is passed.
    	if (headerView != null)
    		lv.addHeaderView(headerView, null, headerClickable);
    	if (footerView != null)
    		lv.addFooterView(footerView, null, footerClickable);
    	return listView(lv, adapter);
    }
    
    // Texts
    
	public static TextView infoText(TextView textView, String text) {
        return infoText(textView, text, false);
    }
	
	public static TextView infoText(TextView textView, String text, boolean italic) {
        textView.setTextColor(ThemeManager.getListTextColorInfo());
        // Only italic=true changes the typeface; with false the view keeps its current one, so a
        // recycled view styled italic earlier stays italic.
        if (italic)
        	textView.setTypeface(DROID_SERIF_ITALIC);
        textView.setText((text == null) ? "" : text);
        // setTextSize with a single argument uses scaled pixels, so 11 here follows the user's
        // font scale; the other text sizes in this class work the same way.
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView timeAgoText(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorInfo());
        textView.setTypeface(DROID_SERIF_ITALIC);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView RtlText(TextView textView) {
        // The Bidi analysis uses left-to-right as the base direction. isLeftToRight is therefore
        // false as soon as the text contains any right-to-left run, for example a Hebrew word
        // inside English text, and such text is aligned right.
        Bidi bidi = new Bidi(textView.getText().toString(), Bidi.DIRECTION_LEFT_TO_RIGHT);
        if(!bidi.isLeftToRight()) {
        	textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        }
        return textView;
    }
	
	public static TextView titleText(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorTitle());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView titleTextLarge(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorTitle());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(17);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView rowNumberText(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorTitle());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(26);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
	
	public static EditText editText(EditText textBox, String text) {
        textBox.setHint((text == null) ? "" : text);
        // Hint and text colors are themed only when Versions.minHoneycomb reports Honeycomb or
        // later; earlier versions keep the widget's default colors, while the null-safe hint and
        // the size apply everywhere.
        if (Versions.minHoneycomb()) {
        	textBox.setHintTextColor(ThemeManager.getListTextColorInfo());
        	textBox.setTextColor(ThemeManager.getListTextColorBody());
        }
        textBox.setTextSize(13);

        return textBox;
    }
	
	public static TextView headerTitleText(TextView textView, String text) {
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	/**
	 * actionBar casts its view to ScrollingTextView so this overload is chosen; the TextView
	 * overload below applies the same styling.
	 */
	public static ScrollingTextView actionBarText(ScrollingTextView headerTxtView) {
		headerTxtView.setTypeface(Typeface.DEFAULT_BOLD);
		headerTxtView.setTextSize(14);
		headerTxtView.setTextColor(ThemeManager.getNavigationTextColor());
		headerTxtView.setGravity(Gravity.LEFT);			
		headerTxtView.setGravity(Gravity.CENTER_VERTICAL);
		headerTxtView.setPadding(10, 0, 0, 0);
		return headerTxtView;
	}
	
	public static TextView actionBarText(TextView txtView) {
		txtView.setTypeface(Typeface.DEFAULT_BOLD);
		txtView.setTextSize(14);
		txtView.setTextColor(ThemeManager.getNavigationTextColor());
		txtView.setGravity(Gravity.LEFT);			
		txtView.setGravity(Gravity.CENTER_VERTICAL);
		txtView.setPadding(10, 0, 0, 0);
		return txtView;
	}
	
	public static ActionBar actionBar(final ActionBar ab, View scrollingTextView, final String title, final boolean isTransparent) {

		// A null bar returns null straight away, without reading the configuration.
		if (ab == null) {
			return null;
		} else {
	        // Home, up and logo display are all turned off, so the title is the bar's only leading
	        // content.
	        ab.setDisplayHomeAsUpEnabled(false);
	        ab.setDisplayUseLogoEnabled(false);
	        ab.setDisplayShowHomeEnabled(false);
	        ab.setTitle(title);
	        if(scrollingTextView != null) {
	        	// The view is cast without a check, so any non-null view given here must be a
	        	// ScrollingTextView.
	        	actionBarText((ScrollingTextView)scrollingTextView);
	        }
 
	        // A configured header URL makes the bar background load asynchronously; with none, the
	        // themed background is applied at once in the else branch.
	        String headerUrl = ConfigurationManager.getConfig(context).getHeaderBackgroundUrl();
	        if (!Utils.isEmpty(headerUrl)) {  		        	

	        	// Copied into a final local because the anonymous Runnable can only capture final
	        	// variables.
	        	final String url = headerUrl;
	    		Thread thread = ThreadFactory.newThread(new Runnable() {

					@Override
					public void run() {
						
						// The image is fetched on the worker thread so the calling thread does not
						// wait on ImageAccess.
						final Bitmap headerImg = ImageAccess.getInstance().getImage(url, context);  
						
						// Changes to the action bar are posted back through handler rather than
						// made from the worker thread.
						handler.post(new Runnable() {
						@Override
						public void run() {
							if(headerImg != null) {
								BitmapDrawable bd = new BitmapDrawable(headerImg);
								// Alpha 170 out of 255 leaves the header image about two-thirds
								// opaque when a transparent bar is requested.
								if (isTransparent)
									bd.setAlpha(170);
								ab.setBackgroundDrawable(bd);
							}
							else {
						        // A null bitmap falls back to the same themed background used when
						        // no URL is configured.
						        ab.setBackgroundDrawable(ThemeManager.getActionBarBackground(isTransparent));									
							}
						}
					 });
					}
	    		}, StringHelper.build(StringHelper.build(TAG, "->")));
	    		thread.setPriority(Thread.MAX_PRIORITY);
	    		thread.start();

	        }
	        else {
		        ab.setBackgroundDrawable(ThemeManager.getActionBarBackground(isTransparent));	        	
	        }
			// The bar is returned before the header image arrives; its background changes later,
			// when the posted runnable runs.
			return ab;
		}
	}
	
	public static TextView headerSubTitleText(TextView textView, String text) {
        textView.setTextColor(Color.GRAY);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView subTitleText(final TextView textView, final String text) {
        textView.setTextColor(ThemeManager.getListTextColorInfo());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView bodyText(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorBody());
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView bodyTextLarge(TextView textView, String text) {
        textView.setTextColor(ThemeManager.getListTextColorBody());
        textView.setText((text == null) ? "" : text);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static TextView coverFlowTitleText(TextView textView, String text) {
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText((text == null) ? "" : text);
        textView.setTextSize(16);
        // addTextShadow reads the current text color, so it runs after setTextColor; the white
        // text here gets the shadow if GraphicsHelper rates it bright enough.
        addTextShadow(textView);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }
	
	public static CoverFlow coverFlow(CoverFlow coverflow,
			 						  AbstractCoverFlowAdapter adapter,
			 						  AdapterView.OnItemClickListener itemClick,
			 						  AdapterView.OnItemSelectedListener itemSelected) {

		coverflow.setCallbackDuringFling(false);
		coverflow.setAdapter(adapter);
		
		// Null listeners are skipped rather than set, so any listener already on the CoverFlow
		// stays in place.
		if(itemClick != null) {
			coverflow.setOnItemClickListener(itemClick);
		}
		if(itemSelected != null) {
			coverflow.setOnItemSelectedListener(itemSelected);
		}
		
		return coverflow;
	}
	
	public static ToggleButton toggleButton(final ToggleButton button) {
		return toggleButton(button, null);
	}
	
	public static ToggleButton toggleButton(final ToggleButton button,
											final CompoundButton.OnCheckedChangeListener listener) {

		button.setTextSize(12);
		button.setTextColor(Color.BLACK);

		// The shadow decision is made from the black color set just above, as addTextShadow reads
		// the current default color.
		addTextShadow(button);
		
		if (listener != null)
			button.setOnCheckedChangeListener(listener);
		
		return button;
	}
	
	public static RelativeLayout commentBubble(RelativeLayout control,
			 								   String dataRowVal,
			 								   final Runnable action) {

		// The layout must hold an ImageView as child 0 and a TextView as child 1, or these casts
		// fail.
		ImageView bubble = (ImageView)control.getChildAt(0);
		TextView textView = (TextView)control.getChildAt(1);
		textView.setTextColor(ThemeManager.Button.textColor());
		bubble.setClickable(true);
		control.setClickable(true);
		// An empty count or "0" shows "+", for example "0" gives "+" while "3" gives "3".
		if (Utils.isEmpty(dataRowVal) || dataRowVal.equals("0")) {
			textView.setText("+");
		}
		else {
			textView.setText(dataRowVal);
		}

		addTextShadow(textView);

		bubble.setBackgroundDrawable(ThemeManager.getCommentBubbleDrawable());
		
		// Only the bubble image receives the click listener; the surrounding layout is made
		// clickable but gets no listener here.
		if (action != null) {
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					action.run();					
				}
			};
			bubble.setOnClickListener(listener);
		}
		return control;
	}
	
	public static void addTextShadow(TextView tv) {
		// getDefaultColor reads the color for the default state, so the color must be set before
		// this call.
		int color = tv.getTextColors().getDefaultColor();

		// A shadow is added only when GraphicsHelper rates the color's brightness at 200 or more,
		// for example for white text; darker text gets none, and a shadow already set is not
		// removed here.
		if (GraphicsHelper.getBrightness(color) >= 200)
			tv.setShadowLayer(1,  1,  1, Color.BLACK);		
	}
	
	public static void setDefaultColor(TextView tv) {
		tv.setTextColor(Color.WHITE);
		addTextShadow(tv);
	}
	
	 //Buttons
	
	public static Button button(Button button, String caption) {
		// Unlike the Runnable overloads, this one sets no listener, so callers attach their own,
		// as dialogView does.
		button.setText(caption);
		button.setTextSize(12);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextColor(ThemeManager.Button.textColor());

		addTextShadow(button);
		
		button.setBackgroundDrawable(ThemeManager.Button.background());

		button.setGravity(Gravity.CENTER);
		button.setClickable(true);
		return button;
    }
	
	
	public static Button button(final Button button,
								String caption,
								 final Runnable action) {
		
		button.setText(caption);
		button.setTextSize(12);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextColor(ThemeManager.Button.textColor());

		addTextShadow(button);
		
		button.setBackgroundDrawable(ThemeManager.Button.background());
		button.setGravity(Gravity.CENTER);
		
		// With a null action the button is styled, but any listener set earlier stays.
		if(action != null){
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 action.run();
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
	public static Button button(final Button button,
								String caption,
								final Thread thread,
								final ProgressView progress) {
		
		button.setText(caption);
		button.setTextSize(12);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextColor(ThemeManager.Button.textColor());

		addTextShadow(button);
		
		button.setBackgroundDrawable(ThemeManager.Button.background());
		button.setGravity(Gravity.CENTER);
		
		// The listener is attached only when a thread is given; the thread is started from a
		// click, never from this method.
		if(thread != null){
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 if(progress != null)
						 progress.setVisibility(View.VISIBLE);
					 
					 // A Thread can be started only once. The state check skips every click after
					 // the first, and the progress view is shown before the start.
					 if (thread.getState() == Thread.State.NEW)
					 {
						 thread.start();
					 }		 
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
	public static TextView button(final TextView button,
								  String caption,
								 final Runnable action) {
		
		button.setText(caption);
		button.setTextSize(12);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextColor(ThemeManager.Button.textColor());

		addTextShadow(button);
		
		button.setBackgroundDrawable(ThemeManager.Button.background());
		button.setGravity(Gravity.CENTER);
		// setClickable lets the view take clicks even when no action is given, since a plain
		// TextView is not clickable by default.
		button.setClickable(true);
		
		if(action != null){
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 action.run();
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
	public static BeveledImageButton button(BeveledImageButton button,
											final TextView buttonText,
											String caption,
											final Runnable action) {
				
		// The caption lives in a separate TextView passed beside the button: text styling goes to
		// that view, while the background, padding and click handling go to the button.
		buttonText.setText(caption);
		buttonText.setTextSize(12);
		buttonText.setTypeface(Typeface.DEFAULT_BOLD);
		buttonText.setTextColor(ThemeManager.Button.textColor());

		addTextShadow(buttonText);
		
		button.setBackgroundDrawable(ThemeManager.Button.background());
		// Padding is zeroed after the background is set, because setBackgroundDrawable applies the
		// drawable's own padding to the view.
		button.setPadding(0, 0, 0, 0);
		buttonText.setGravity(Gravity.CENTER);
		button.setClickable(true);
		
		if(action != null){
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 action.run();
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
	public static Button updateButton(final Button button,
									String caption,
									 final Runnable action) {
		
		// Changes only the caption and, when one is given, the click action; the styling from an
		// earlier button call stays.
		button.setText(caption);
		
		if(action != null){
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 action.run();
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
	public static Button updateButton(final Button button,
									String caption,
									final Thread thread,
									final ProgressView progress) {
		
		button.setText(caption);
		
		if(thread != null){
			// The first click starts the given thread, and each click first shows the progress
			// view if one was passed.
			OnClickListener listener = new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					if(progress != null)
						progress.setVisibility(View.VISIBLE);
					 if (thread.getState() == Thread.State.NEW)
						 thread.start();
				 }
			};
			button.setOnClickListener(listener);	
		}
		
		return button;
    }
	
    public static View subMenuRow(View rowView,
    		                   String actionText,
    		                   int actionIconResId,
    				           int position) {
    	
    	// The row's tag must hold an ActionRowViewHolder or this cast fails. Unlike actionRow,
    	// this method sets no description and does not theme the arrow.
    	ActionRowViewHolder holder = (ActionRowViewHolder) rowView.getTag();
    	
    	if (holder.parentHasBackground)
    		rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, ThemeManager.LIST_BG_ALPHA, true));
    	else
    		rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, true));
    	
    	// Icon ids of 0 or below leave the icon as it is, so a recycled row keeps its previous
    	// icon.
    	if (actionIconResId > 0)
    		holder.actionIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(actionIconResId, false));

    	titleText(holder.actionText, actionText);

        return rowView;
    	
    }
    
    public static View actionRow(View rowView, String actionText, int actionIconResId, int position) {
    	// Delegates with a null description, which actionRow treats as empty.
    	return actionRow(rowView, actionText, null, actionIconResId, position);
    }
    
    public static View actionRow(View rowView,
    						  String actionText,
    						  String actionDesc,
    						  int actionIconResId,
    				          int position) {
    	
    	ActionRowViewHolder holder = (ActionRowViewHolder) rowView.getTag();
    	
    	if (holder.parentHasBackground)
    		rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, ThemeManager.LIST_BG_ALPHA, true));
    	else
    		rowView.setBackgroundDrawable(ThemeManager.getListColorStates(position, true));
    	
    	if (actionIconResId > 0)
    		holder.actionIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(actionIconResId, false));

    	titleText(holder.actionText, actionText);
        
    	// The description is only shown when it is non-empty. It is never hidden here: an adapter
    	// whose recycled rows carry descriptions hides it first (CybeRenAdapter does).
    	if (!Utils.isEmpty(actionDesc)) {
    		bodyText(holder.actionDesc, actionDesc);
    		holder.actionDesc.setVisibility(View.VISIBLE);
        }
 
        // Uses the same visibility check as listViewRow, so only a visible arrow is themed.
        if (holder.rightArrow != null && holder.rightArrow.getVisibility() == View.VISIBLE)
        	holder.rightArrow.setBackgroundDrawable(ThemeManager.getArrowRight());
        
        return rowView;
    }
    
    public static View windowBackground(View windowView) {

    	ColorDrawable bgcolor = ThemeManager.getWindowBackground();

        // Only RelativeLayout, LinearLayout and TabHost receive the window color; any other view
        // type is returned unchanged.
        if (windowView instanceof RelativeLayout) {
        	 RelativeLayout layout = (RelativeLayout)windowView;
             layout.setBackgroundDrawable(bgcolor);
		} 
        else if (windowView instanceof LinearLayout){
        	LinearLayout layout = (LinearLayout)windowView;
             layout.setBackgroundDrawable(bgcolor);
        }     
        else if (windowView instanceof TabHost){
            TabHost th = (TabHost)windowView;
            th.setBackgroundDrawable(bgcolor);
        } 

        return windowView;
    }
    
    // Rows
    
    public static View rowColorNoHighlight(final View view, final int oddEven, final boolean parentHasBg) {

    	// A null view is returned as null so callers can chain without a check; this variant turns
    	// highlighting off.
    	if (view == null)
    		return null;
    	
    	if (parentHasBg)
			view.setBackgroundDrawable(ThemeManager.getListColorStates(oddEven, ThemeManager.LIST_BG_ALPHA, false));
		else
			view.setBackgroundDrawable(ThemeManager.getListColorStates(oddEven, false));
    	
    	return view;    
    }
    
    public static View rowColorHighlight(final View view, final int oddEven, final boolean parentHasBg) {

    	if (view == null)
    		return null;
    	
    	if (parentHasBg)
			view.setBackgroundDrawable(ThemeManager.getListColorStates(oddEven, ThemeManager.LIST_BG_ALPHA, true));
		else
			view.setBackgroundDrawable(ThemeManager.getListColorStates(oddEven, true));
    	
    	return view;
    }
    
    public static View rowColorHighlight(final View view,
    									final int oddEven,
    									final boolean parentHasBg,
    									final Runnable action,
    									final ImageView arrow){

    	// When action is given, arrow must be non-null because it is made clickable; only the row
    	// gets the click listener, not the arrow.
    	if (view == null)
    		return null;
    	// Styling comes first, through listViewRow with highlighting on, which also themes a
    	// visible arrow.
    	listViewRow(view, oddEven, parentHasBg, arrow, true);
    	if(action != null){
    		view.setClickable(true);
    		arrow.setClickable(true);     		  
    		
    		OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					action.run();
				}			
			};
			view.setOnClickListener(listener);	
    	}
    	
    	return view;
    }
    
public static View rowColorHighlight(final View view,
    									final int oddEven,
    									final boolean parentHasBg,
    									final Runnable action,
    									
    									final ImageView arrow,
    									
    									final List<View> selectables
    									){

    	if (view == null)
    		return null;
    	
    	// Unlike the previous overload, the row and arrow are made clickable even without an
    	// action, so arrow must never be null here.
    	view.setClickable(true);
		arrow.setClickable(true);     		  
		listViewRow(view, oddEven, parentHasBg, arrow, true);
    	
    	if(action != null){
			
    		// Without an action no touch listener is installed, and the row only gets its styling
    		// and clickability.
    		OnTouchListener touchListener = new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touch down marks the row selected and presses the arrow and every view in
					// selectables, which must therefore be non-null; touch up clears the row and
					// arrow and runs action.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						view.setSelected(true);
						arrow.setPressed(true);
						for(View lView : selectables) {
							lView.setPressed(true);
						}
					} 
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        view.setSelected(false);
                        arrow.setPressed(false);
                        action.run();
                    }
					// Returning false leaves the event unconsumed, so the view's own touch and
					// click handling still run after this listener.
					return false;
				}
			};
			view.setOnTouchListener(touchListener);
    	}
    	
    	
    	return view;
    }
    
    // Other

	public static ImageView backgroundImage(String bgUrl, ImageView imageView) {
		// A cached image is shown at once. Otherwise loading is deferred by 2000 ms through
		// handler and then handed to ImageAccess.put with a callback that shows the image and
		// fades it in.
		if(ImageAccess.getInstance().exists(bgUrl)) {
			setBackground(imageView, bgUrl);
		} else {
			handler.postDelayed(new DelayedBackgroundRunnable(bgUrl, imageView), 2000);
		}
		return imageView;
	}
	
	private static void setBackground(ImageView background, String bgUrl) {
		// CENTER_CROP fills the view and trims the overflow, and the view is made visible only
		// after a bitmap has been set.
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setImageBitmap(ImageAccess.getInstance().getImage(bgUrl, context));
		background.setVisibility(View.VISIBLE);
	}
	
	public static void setWindowFlags(Activity activity){
		// For tier 2 the window is set with different properties.
		
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		
		// A missing configuration takes the else branch, giving a non-fullscreen window locked to
		// portrait.
		if (confMan != null && confMan.getTier() == 2){
			// Tier 2 hides the status bar and follows the sensor orientation.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	}
	
	public static void addUrlToViewClick(View view, final String url, final Activity activity) {
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// The URL is parsed on each click, not when the listener is attached. When no
		    	// activity can handle ACTION_VIEW for it, a short toast with the link_dead string
		    	// is shown instead.
		    	Uri uri = Uri.parse(url);
		    	
		    	if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)){	    		
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		activity.startActivity(intent);
		    	} else {
					MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
				}			
			}
		};
		
		view.setOnClickListener(listener);
	}
	
	public static OnFocusChangeListener onFocusChangeListener(final String defaultText) {
		
		OnFocusChangeListener focusChangeListnener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// The cast requires this listener to be attached only to EditText views.
				EditText textBox = (EditText)v;
								
				String input = textBox.getText().toString().trim();
				
				// Treats defaultText as a placeholder. If it is "Search" and the box holds "search
				// ", gaining focus compares the trimmed text case-insensitively, clears it and
				// turns the text black. When the trimmed text is empty, whether focus was gained
				// or lost, the placeholder is restored in dark gray.
				if (hasFocus && input.equalsIgnoreCase(defaultText)) {
					textBox.setText("");
					textBox.setTextColor(Color.BLACK);
				} else if (Utils.isEmpty(input)) {	
					textBox.setText(defaultText);
					textBox.setTextColor(Color.DKGRAY);
				}
			}
		};

		return focusChangeListnener;
	}
	
	public static OnTouchListener onTouchListener(final Runnable action) {
		OnTouchListener touchListener = new OnTouchListener() {

            // This flag is cleared on touch down and kept across the events of one gesture.
            private boolean isMoving = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isMoving = false;
                }
                else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
                    isMoving = true;
                }
                else if ((event.getAction() == MotionEvent.ACTION_UP)) {
                    //The touch has been lifted, perform the click
                    if (!isMoving) {
                    	if(action != null){
                    		action.run();
                    	}
                    }
                }                
                
                // Returning true consumes every event, so the view's own click listener and
                // pressed state do not react, and this listener is its only click handling.
                return true;
            }
        };
        
		return touchListener;
	}

    //Inner Class
    private static class DelayedBackgroundRunnable implements Runnable {

        /**
         * The URL and view are held until run fires after the delay.
         */
        private String bgUrl;
        private ImageView imageView;

        public DelayedBackgroundRunnable(String bgUrl, ImageView imageView) {
            this.bgUrl = bgUrl;
            this.imageView = imageView;
        }

		@Override
		public void run() {
			// ImageAccess.put receives the context, a true flag and a callback; the callback sets
			// the image through setBackground and then starts the fade_in animation on the view.
			ImageAccess.getInstance().put(bgUrl, context, true, new Runnable() {
				
				@Override
				public void run() {
					setBackground(imageView, bgUrl);					 
					Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);				
					imageView.startAnimation(fadeIn);
				}
			});			
		}
    }
	
}
