/*
 * Builds roster cards: each row becomes a RelativeLayout whose background is a shared frame bitmap
 * and whose centred child is the row's headshot. The headshot is fetched through ImageAccess with
 * a callback. When the first image loads, the frame is rescaled once and reused at that size by
 * every later card. recycle does nothing, so cached cards are kept until the item list is replaced
 * or cleared.
 */
package com.zalralor.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class RosterCoverFlowAdapter extends AbstractCoverFlowAdapter {
	public static final String TAG = RosterCoverFlowAdapter.class.getSimpleName();
	/**
	 * Box in pixels that the headshot is fitted into.
	 */
	private int imageX = Utils.dpsToPixels(210);
	private int imageY = Utils.dpsToPixels(275);
	/**
	 * Extra pixels the frame adds around the fitted image, split evenly because the image is
	 * centred.
	 */
	private int frameX = Utils.dpsToPixels(27);
	private int frameY = Utils.dpsToPixels(27);
	private BitmapDrawable frame;
	/**
	 * Set once the first loaded headshot has sized the shared frame; after that, new cards take
	 * the frame bitmap's size.
	 */
	private boolean isFrameScaled;

	public RosterCoverFlowAdapter(Context context) {
		super(context);
		initDrawables();
	}

	@Override
	protected int getRecycleCount() {
		return 10;
	}
	
	@Override
	protected RelativeLayout makeView(final int index, final View recycled) {
		final RelativeLayout rl = new RelativeLayout(context);
		final ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(ThemeManager.getDefaultImage());
		imageView.setLayoutParams(new CoverFlow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The index must lie within items; the row is read without a bounds check.
		final DataRow row = items.get(index);
			final String url = row.getValue("headshot");
			final ImageAccess images = ImageAccess.getInstance();
			images.put(url, context, true, new Runnable(){
				@Override
				public void run() {
					Bitmap bm = images.getImage(url, context);
					if (bm != null) {
						Point p = Utils.calculateSize(new Point(bm.getWidth(), bm.getHeight()), new Point(imageX, imageY));
						Bitmap scaledBm = GraphicsHelper.getScaledBitmap(bm, p.x, p.y);
						// Only the scaled copy is kept; the original is freed right after scaling.
						bm.recycle();
						
						// On a 1dp-to-1px screen, a first image fitted to 200x260 makes the frame
						// 227x287, and all later cards use that frame.
						if (!isFrameScaled) {
							frame = new BitmapDrawable(GraphicsHelper.getScaledBitmap(frame.getBitmap(), p.x + frameX, p.y + frameY));
							isFrameScaled = true;
						}
						rl.setLayoutParams(new CoverFlow.LayoutParams(p.x + frameX, p.y + frameY));
						rl.setBackgroundDrawable(frame);
						
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(p.x, p.y);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						imageView.setLayoutParams(lp);
						imageView.setImageBitmap(scaledBm);
						// The image view is attached only here, so until the headshot loads the
						// card shows just the frame background.
						rl.addView(imageView);
						
					}
				}
			});
		
		// Before any image has loaded, the card takes the image box size; afterwards it takes the
		// size of the scaled frame bitmap.
		Bitmap bm = frame.getBitmap();
		if (isFrameScaled) {					
			rl.setLayoutParams(new CoverFlow.LayoutParams(bm.getWidth(), bm.getHeight()));
		} else {
			rl.setLayoutParams(new CoverFlow.LayoutParams(imageX, imageY));
		}
		rl.setBackgroundDrawable(frame);
		
		return rl;
	}
	
	@Override
	public void recycle(boolean hard){
		// There is no hard recycle type recycler for this as of yet
	}
	
	
	private void initDrawables(){
		frame = (BitmapDrawable) context.getResources().getDrawable(R.drawable.roster_frame);
	}
}
