package com.zalralor.app_553;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;

/**
 * The start command: runs an activity under Robolectric as Android would, with the backend stand-in on loopback.
 * mvn -q test -Dtest=Launch [-Dactivity=Main] [-Dextras=key=value,...] [-Dbackend=off]
 * Starts each activity that the running one starts, then prints the last screen's views and writes its picture
 * to target/screens/NAME.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		// Native graphics load here: loaded first by an app's worker thread, its JNI can't find java.nio classes.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// The backend runs unless the property is exactly "off".
		if (!"off".equals(System.getProperty("backend"))) {
			Host.startBackend();
		}
		Host.bindServices();
		try {
			String name = System.getProperty("activity", "Main");
			// Names are simple class names in this package, such as Main.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(getClass().getPackage().getName() + "." + name));
			String extras = System.getProperty("extras", "");
			// Pairs split on commas, so values can't hold commas. The value is everything after
			// the first "=", and pairs without one are skipped.
			for (String pair : extras.split(",")) {
				if (pair.contains("=")) {
					// Keys go through IntentExtras.get; every value is put as a String.
					intent.putExtra(IntentExtras.get(pair.substring(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
				}
			}
			Activity activity = Host.start(intent);
			// Each next() runs a full settle(), so a long chain of screens takes a few seconds per
			// step.
			for (Activity next; (next = Host.next()) != null;) {
				System.out.println("Launch: " + activity.getClass().getSimpleName() + " started " + next.getClass().getName());
				activity = next;
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Launch: screen of " + activity.getClass().getName());
			print(root, "");
			write(root, activity.getClass().getSimpleName());
		} finally {
			Host.stopBackend();
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// View.NO_ID is -1, so views without an id print no #.
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static void write(View root, String name) throws Exception {
		// A fixed 480x800 screen, measured exactly, so each picture has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launch: picture in " + file);
	}
}
