/*
 * Takes the extra id from the intent, or from the configuration when the intent has none, and asks
 * DataAccess for the extras data with itself as the callback. Both callbacks only post to the
 * handler, so the choice of screen and the next start run there. Either path finishes the proxy,
 * so it does not stay behind the screen it opens; the error path first shows a dead-link toast.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ExtrasModel;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Loads one extra and opens the screen that fits it: ExtrasChildrenList when the extra has
 * children, otherwise ExtrasPreview with its page. It then closes itself.
 */
public class ExtrasProxy extends AbstractFragmentActivity {

	public static final String TAG = ExtrasProxy.class.getName();

	private String extraId;
	private ExtrasModel dataModel;
	private RelativeLayout progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extras_proxy);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		if (extras != null) {
			extraId = extras.getString(IntentExtras.get("extraId"));
		}
		// Opened as a section, the configured extras id is the one to show.
		if (Utils.isEmpty(extraId) && !"false".equals(confMan.getExtrasId())) {
			// A configured value of "false" means no extras id, so extraId stays empty then.
			extraId = confMan.getExtrasId();
		}

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		// Only the error path hides this again; on success the proxy simply finishes.
		progress.setVisibility(View.VISIBLE);

		serviceUrl = confMan.getExtrasUrl(extraId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.EXTRAS, this);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}

	@Override
	public void onDataReady(Object data) {
		// Set before posting because extraReady reads the model.
		dataModel = (ExtrasModel) data;
		handler.post(extraReady);
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	private Runnable extraReady = new Runnable() {
		public void run() {
			// Children are keyed by parent id; a missing key or an empty list marks a leaf to
			// preview.
			ArrayList<Hashtable<String, String>> children = dataModel.getChildren().get(extraId);
			Intent intent;

			if (children != null && !children.isEmpty()) {
				intent = new Intent(context, ExtrasChildrenList.class);
				intent.putExtra(IntentExtras.get("extraId"), extraId);
				intent.putExtra(IntentExtras.get("title"), title);
			} else {
				Hashtable<String, String> extra = findExtra();
				if (extra == null) {
					// An extra that cannot be found is treated like a failed load.
					error.run();
					return;
				}
				intent = new Intent(context, ExtrasPreview.class);
				intent.putExtra(IntentExtras.get("title"), extra.get(ExtrasModel.TITLE));
				intent.putExtra(IntentExtras.get("body"), extra.get(ExtrasModel.BODY));
				intent.putExtra(IntentExtras.get("header_img"), extra.get(ExtrasModel.HEADER_IMG));
			}

			startActivity(intent);
			// Finishing after the start means going back skips the proxy.
			finish();
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.link_dead, 0);
			finish();
		}
	};

	/**
	 * The extra with this id, or the first one the service returned.
	 */
	private Hashtable<String, String> findExtra() {
		ArrayList<Hashtable<String, String>> list = dataModel.getExtra();
		for (Hashtable<String, String> extra : list) {
			// With ids "3" and "7" returned and extraId "7", the second is returned; with extraId
			// "9", the fallback below gives "3".
			if (Utils.isEqual(extraId, extra.get(ExtrasModel.ID))) {
				return extra;
			}
		}
		// An empty list gives null, which extraReady turns into the error path.
		return list.isEmpty() ? null : list.get(0);
	}
}
