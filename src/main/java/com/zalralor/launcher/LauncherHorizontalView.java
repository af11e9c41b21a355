/*
 * Lays out launcher buttons for all tabs as a horizontally paged grid, one page per display width,
 * and snaps scrolling to whole pages. init reads rows, columns and insets from the launcher
 * configuration, builds every page up front, and installs a touch listener that feeds a
 * GestureDetector. The detector records swipe direction and fling speed, which the touch listener
 * uses on release to pick the page. The current page is then pushed to an optional PageControl and
 * reported to an optional OnPageChangedListener.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.actionbarsherlock.R;
import com.zalralor.events.OnGestureAdapter;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.PageControl;

import java.util.List;

public class LauncherHorizontalView extends HorizontalScrollView {
	
	public static final String TAG = LauncherHorizontalView.class.getName();
	
	private Context context;
	private GestureDetector mGestureDetector;
	private LayoutInflater mInflater;	
	private ConfigurationManager confMan;
	private DataRow launcherData;
	private List<DataRow> tabsData;
	private int cols = 3;
	private int rows = 3;
	private int wrap = LayoutParams.WRAP_CONTENT;
	/**
	 * Scroll offset captured at the last release; onScroll compares it against the page too.
	 */
	private int scrollX;
	private int displayWidth;
	/**
	 * Zero-based index of the shown page, shared by the touch handling and the PageControl
	 * callbacks and kept within 0 to numPages - 1.
	 */
	private int page = 0;
	private int pageNumButtons;
	private int totalNumButtons;
	private int numPages;
	private int numAdditionalButtons;
	private static final int DIRECTION_LEFT = 1;
	private static final int DIRECTION_NONE = 0;
	private static final int DIRECTION_RIGHT = -1;
	private static final float VELOCITY_CRITICAL_POINT = 700f;
	private float velocity;
	private int direction;
	private PageControl mPageControl = null;
	private OnPageChangedListener mOnPageChangedListener = null;

	public LauncherHorizontalView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public LauncherHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		init();
	}
	
	public LauncherHorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
		mGestureDetector = new GestureDetector(new OnGestureAdapter() {
			@Override 
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
				
				// distanceX is positive when the finger moves left, meaning the content should
				// advance to the next page.
				if(distanceX > 0 ) {
					direction = DIRECTION_LEFT;
				} else if(distanceX < 0 ) {
					direction = DIRECTION_RIGHT;
				} else {
					direction = DIRECTION_NONE;
				}
				
				// The nearest page to the stored offset is (scrollX + half width) / width.
				if(e2.getAction() == MotionEvent.ACTION_UP && page != (scrollX + (displayWidth / 2))/displayWidth){
					fling(((int)(VELOCITY_CRITICAL_POINT)));
				}
	            return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only the speed is kept; the direction comes from onScroll.
				velocity = Math.abs(velocityX);
				return false;
			}
		});
		
		setHorizontalScrollBarEnabled(false);		
		setHorizontalFadingEdgeEnabled(false);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Use the smaller display dimension, treating the screen as if in portrait mode.
		WindowManager winMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		winMgr.getDefaultDisplay().getMetrics(dm);
		
		if (dm.widthPixels < dm.heightPixels) {
			displayWidth = dm.widthPixels;
		} else {
			displayWidth = dm.heightPixels;
		}
		
		confMan = ConfigurationManager.getConfig(context);
		launcherData = confMan.getLauncherData();
		tabsData = confMan.getTabData();
		
		// These config values are parsed directly, so a non-numeric inset, row or column count
		// throws NumberFormatException here, unlike the background colour, which is checked first.
		int insetTop = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("inset_top")), context);
		int insetBottom = GraphicsHelper.getScaledSizeBasedOnDensity(Integer.parseInt(launcherData.getValue("inset_bottom")), context);
		
		this.setPadding(0, insetTop, 0, insetBottom);
		
		String val = launcherData.getValue("grid_back_rgba");
		if(Utils.isNumeric(val)) {
			this.setBackgroundColor(Integer.parseInt(val));
		}
		
		cols = Integer.parseInt(launcherData.getValue("columns"));
		rows = Integer.parseInt(launcherData.getValue("rows"));
		
		pageNumButtons = cols * rows;
		totalNumButtons = tabsData.size();
		// Page count rounds up: 10 tabs in a 3 by 3 grid give ceil(10 / 9) = 2 pages.
		numPages = (int)Math.ceil((double)totalNumButtons/(double)pageNumButtons);
		
		// With 10 tabs and 3 columns the last page holds 10 % 9 = 1 icon, so 2 padding slots are
		// counted; when the tab count fills pages exactly the remainder is 0 and a full row of
		// cols slots is added.
		int lastPageNumIcons = totalNumButtons % pageNumButtons;
		if (lastPageNumIcons < cols) {
			numAdditionalButtons = cols - lastPageNumIcons;
		}
		
		totalNumButtons += numAdditionalButtons;
	
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new FrameLayout.LayoutParams(wrap, wrap));
		
		for(int pageCount=0; pageCount < numPages;pageCount++){
			
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, wrap));
			
			TableLayout tl = (TableLayout)mInflater.inflate(R.layout.launcher_grid, rl, false);
			tl.setShrinkAllColumns(true);
			
			// Each page always creates pageNumButtons cells; slots past the real tabs get empty
			// containers so every page keeps the same grid shape.
			int buttonIndex = pageCount * pageNumButtons;
			
			TableRow tr = new TableRow(context);
			for(int buttonPostion=buttonIndex; buttonPostion < (pageNumButtons+buttonIndex); buttonPostion++){
				
				LauncherButton lb = new LauncherButton(this.context);
				// totalNumButtons - numAdditionalButtons equals the tab count, so only real tabs
				// get their data and a click listener keyed by their index into tabsData.
				if(buttonPostion < (totalNumButtons - numAdditionalButtons)) {
					DataRow row = tabsData.get(buttonPostion);
					if(buttonPostion < tabsData.size()) {
						lb.setOnClickListener(new OnLauncherClickListener(context, buttonPostion));
						lb.init(row);
					} else {
						lb.addContainer();
					}
				} else {
					lb.addContainer();
				}
				tr.addView(lb);
				
				// Page start indices are multiples of cols, so this closes a row after every cols
				// cells.
				if((buttonPostion +1) % cols == 0 ){
					tl.addView(tr);
					tr = new TableRow(context);
				}
			}
			tl.addView(tr);
			rl.addView(tl);
			ll.addView(rl);
		}
		addView(ll);
		
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Reset on every event so only a fling detected within this same event can reach
				// the threshold.
				velocity = DIRECTION_NONE;
				mGestureDetector.onTouchEvent(event);
				// Returning true on release keeps the scroll view's own release handling,
				// including its fling, from running, so only this page snapping moves the content.
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
					scrollX = getScrollX();
					int oldPage = page;
					// A fast swipe moves exactly one page in its direction, clamped at both ends.
					if (velocity >= VELOCITY_CRITICAL_POINT) {
						if (direction == DIRECTION_LEFT) {
							if(page < numPages - 1){
								page++;
							}
						} else if (direction == DIRECTION_RIGHT) {
							if (page > 0) {
								page--;
							}
						}
					} else {
						// A slow drag snaps to the nearest page: at 480 pixels wide, an offset of
						// 700 gives (700 + 240) / 480 = 1.
						if(page != (scrollX + (displayWidth / 2))/displayWidth) {
							page = (scrollX + (displayWidth / 2))/displayWidth;
						}
					}
					smoothScrollTo(page * displayWidth, 0);
					if (mPageControl != null) {
						mPageControl.setCurrentPage(page);
					}
					// The listener hears only real page changes.
					if (mOnPageChangedListener != null && oldPage != page) {
						mOnPageChangedListener.onPageChanged(oldPage, page);
					}
					return true;
				}
				return false;
			}
		});
	}
	
	public void setPageControl(PageControl pageControl) {
		// With a single page the control is never attached and getPageControl stays null.
		if (numPages > 1) {
			this.mPageControl = pageControl;
			pageControl.setPageCount(numPages);
			pageControl.setCurrentPage(page);
			pageControl.setOnPageControlClickListener(new PageControl.OnPageControlClickListener() {
				
				@Override
				public void goForwards() {
					if (page < numPages - 1) {
						page++;
					}
					smoothScrollTo(page * displayWidth, 0);
				}
				
				@Override
				public void goBackwards() {
					if (page > 0) {
						page--;
					}
					smoothScrollTo(page * displayWidth, 0);
				}
			});
		}
	}
	
	public PageControl getPageControl() {
		return mPageControl;
	}
	
	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		this.mOnPageChangedListener = onPageChangedListener;	
	}
	
	public OnPageChangedListener getOnPageChangedListener() {
		return mOnPageChangedListener;
	}

	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
	}

}
