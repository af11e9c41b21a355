/*
 * Offers QR code scanning and acts on the scanned text. onCreate builds a static screen with a
 * rounded QR image, title, description and scan button. Optional info text and dividers appear
 * only when the configuration supplies "QRInfoText", and a progress overlay starts hidden. The
 * button starts a scan through IntentIntegrator. The scanner's answer arrives in onActivityResult,
 * which stores it in fields, shows the progress overlay and schedules scanComplete two seconds
 * later. scanComplete parses the stored result and passes non-empty contents to QRActivityStarter,
 * which resolves and launches the target. A missing or empty result, or any exception, ends in
 * linkDead. The info menu item opens QRHelp.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.browserscanner.IntentIntegrator;
import com.zalralor.browserscanner.IntentResult;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.BeveledImageButton;
import com.zalralor.views.MoroToast;

public class QRLaunch extends AbstractFragmentActivity {

	public static final String TAG = QRLaunch.class.getName();
	
	private BeveledImageButton scanButton;
	private RelativeLayout progress;
	
	private int requestCode;
	private int resultCode;
	private Intent resultIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_launch);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		if(hasBackgroundImage()){
			// The semi-transparent backdrop keeps the text readable only when a background image
			// sits behind the content.
			findViewById(R.id.scrollview).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}
		
		ImageView qrImage = (ImageView) findViewById(R.id.qrcode);
		qrImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The resource is decoded to a bitmap, given corners of radius 15 by GraphicsHelper, and
		// the returned bitmap is shown.
		BitmapDrawable bitmap = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.qr_code));
		qrImage.setImageBitmap(GraphicsHelper.getRoundedCornerBitmap(bitmap.getBitmap(), 15.0f));
		// The decoded source bitmap is recycled once the rounded bitmap has been set on the view.
		bitmap.getBitmap().recycle();
		
		TextView qrTitle = (TextView) findViewById(R.id.qr_scan_title);
		ViewBuilder.titleTextLarge(qrTitle, getString(R.string.qr_scan_question));
		
		TextView desc = (TextView) findViewById(R.id.qr_instructions);
		ViewBuilder.bodyText(desc, getString(R.string.qr_scan_desc));
		
		scanButton = (BeveledImageButton) findViewById(R.id.qr_scan_button);
		// ScanButtonRunnable is the click action, so a tap opens the scanner.
		ViewBuilder.button(scanButton, scanButton.getButtonText(), getString(R.string.qr_scan_button), new ScanButtonRunnable());
		scanButton.setIcon(R.drawable.qr_beveled);
		
		String qrText = confMan.getValue("QRInfoText");
		// When no info text is configured, the dividers and the info view keep the visibility they
		// have in the layout.
		if(!Utils.isEmpty(qrText)){
			RelativeLayout divider = (RelativeLayout) findViewById(R.id.divider_top);
			divider.setBackgroundDrawable(listDivider);
			divider.setVisibility(View.VISIBLE);
			
			RelativeLayout divider2 = (RelativeLayout) findViewById(R.id.divider_bottom);
			divider2.setBackgroundDrawable(listDivider);
			divider2.setVisibility(View.VISIBLE);
			
			TextView qrInfo = (TextView) findViewById(R.id.qr_info);
			ViewBuilder.bodyText(qrInfo, qrText);
			qrInfo.setVisibility(View.VISIBLE);
		}
		
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		// The overlay stays hidden until a scan result arrives, and its text is set now so that it
		// is ready when progressOn shows it.
		progress.setVisibility(View.GONE);
		TextView progressText = (TextView) findViewById(R.id.progress_text);
		progressText.setText(R.string.locating_content);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);

		// On a cancelled scan nothing is stored or scheduled, so the progress overlay stays
		// hidden.
		if(resultCode == RESULT_CANCELED){
			// No need to take action on a cancel
		}else{
			// The result is kept in fields because scanComplete runs later and reads them then. A
			// second result within the 2000 ms delay overwrites them before the first scanComplete
			// runs.
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.resultIntent = data;
			handler.post(progressOn);
			// scanComplete runs 2000 ms after the progress overlay is shown.
			handler.postDelayed(scanComplete, 2000);
		}

	}
	
	/**
	 * This is the shared failure path: it hides the overlay and shows the dead-link toast.
	 */
	private void linkDead(){
		progress.setVisibility(View.GONE);
		MoroToast.makeText(R.string.link_dead, Toast.LENGTH_LONG);
	}
	
	private Runnable progressOn = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable scanComplete = new Runnable() {
		@Override
		public void run() {
			try {
				// A null result, or one with empty contents, is treated like a dead link.
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultIntent);
				if(result != null && !Utils.isEmpty(result.getContents())){
					Logger.logi(TAG, StringHelper.build(TAG, "QR Scan Complete with contents: ", result.getContents()));
					
					// QRActivityStarter starts its own background request, so the overlay is
					// hidden right away while the URL is still being resolved.
					new QRActivityStarter(result.getContents());
					progress.setVisibility(View.GONE);
				}else{
					linkDead();
				}
				
			} catch (Exception e) {
				Logger.loge(TAG, e.toString());
				linkDead();
			}
			
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_info_icon, new OnInfoClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);
		return super.onCreateOptionsMenu(menu);
	}
	
	private class OnInfoClickListener extends MoroActionListener {
		@Override
		public void execute() {
			Intent intent = new Intent(QRLaunch.this, QRHelp.class);
			startActivity(intent);
		}
	}
	
	private class ScanButtonRunnable implements Runnable {
		@Override
		public void run() {
			// The scan is started with this activity, and its result comes back through
			// onActivityResult.
			IntentIntegrator.initiateQRCodeScan(context, QRLaunch.this);
		}
	}

}
