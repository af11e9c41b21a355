/*
 * Shows the home rows as a photo gallery with zero spacing, taking each image URL and caption from
 * the row keys. Clicks are handled by this strategy. init creates the adapter that recycle and
 * resume later use, so it must run first.
 */
package com.zalralor.app_553.home;

import android.content.Context;
import android.view.View;

import com.zalralor.app_553.PhotosGalleryAdapter;
import com.zalralor.app_553.R;
import com.zalralor.helpers.Keys;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroGallery;

import java.util.List;

public class GalleryStrategy extends AbstractHomeStrategy {
	public static final String TAG = GalleryStrategy.class.getName();
	
	
	private MoroGallery gallery;
	private PhotosGalleryAdapter galleryAdapter;
	
	/**
	 *  Constructor.
	 *  
	 * @param context
	 * @param home - usually Home
	 * @param data - home data
	 */
	public GalleryStrategy(Context context, AbstractHome home, List<DataRow> data) {
		super(context, home, data);
	}
	

	@Override
	public void init() {
		gallery = (MoroGallery) home.findViewById(R.id.gallery);
		gallery.setVisibility(View.VISIBLE);
		gallery.setOnItemClickListener(this);
		gallery.setSpacing(0);
		
		galleryAdapter = new PhotosGalleryAdapter();
		// scaleType is a field inherited from AbstractHomeStrategy and is not set in this class.
		galleryAdapter.setScaleType(scaleType);
		
		galleryAdapter.setImageUrlKey(Keys.get(R.string.K_IMG));
		galleryAdapter.setCaptionKey(Keys.get(R.string.K_CAPTION));
		
        // The adapter is attached to the gallery before setItems fills it with the home rows.
        gallery.setAdapter(galleryAdapter);
        galleryAdapter.setItems(data);
	}
	
	@Override
	public void recycle() {
		galleryAdapter.recycle(true);
	}

	@Override
	public void resume() {
		galleryAdapter.notifyDataSetChanged();
	}

}
