package com.zalralor.app_553;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Xml;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.TabHost;

import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Where Robolectric's host differs from Android in what the app rests on (registered in robolectric.properties).
 * Robolectric's own TabHost, TabSpec, ActivityGroup and TabActivity shadows keep tabs in a list, start no tab
 * content and hand out a new TabHost instead of the layout's; the empty shadows below let Android's code run.
 * Android's LocalActivityManager runs a tab's activity through ActivityThread calls that Robolectric's ActivityThread
 * can't serve; here its lifecycle steps (and a new intent for a single-top one) run through Robolectric's
 * ActivityController instead.
 */
public final class HostShadows {

	private HostShadows() {
	}

	/** Xml.parse of a stream: Android runs the native Expat, which Robolectric does not load; the JDK's SAX parser
	 * takes its place with Expat's settings (namespaces on, no external DTD fetched). */
	@Implements(Xml.class)
	public static class XmlShadow {
		/**
		 * Takes the place of Xml.parse(InputStream, Encoding, ContentHandler).
		 */
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// A Xerces feature name, which the JDK's built-in parser knows; a factory without it
			// throws here.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			// Android's constant names use underscores (UTF_8, ISO_8859_1) where charset names use
			// hyphens.
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		}
	}

	/** updateAppWidget(provider, views): Android's widget service takes a copy of the views, and the widget host applies
	 * it on its main thread to each widget of the provider, whichever thread the app sent it from. */
	@Implements(AppWidgetManager.class)
	public static class AppWidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Copied now, so changes the app makes to views after the call don't reach the
			// widgets.
			RemoteViews copy = views.clone();
			// This calls the int[] overload in ShadowAppWidgetManager, not this method. The ids
			// are read when the task runs, which happens only once the main looper is idled.
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), copy));
		}
	}

	/** A SurfaceView's surface: Android creates it once the view is in a shown window and tells the holder's callbacks
	 * (a camera preview opens there); Robolectric's holder never does. */
	@Implements(SurfaceView.class)
	public static class SurfaceViewShadow extends ShadowSurfaceView {
		@Implementation
		protected void onAttachedToWindow() {
			// Posted, so the callbacks run on a later looper idle, after the attach has finished.
			// Only surfaceCreated is sent.
			new Handler(Looper.getMainLooper()).post(() -> {
				for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(getFakeSurfaceHolder());
				}
			});
		}
	}

	/** Camera.takePicture: a phone's camera takes the shot at its picture size and hands it, a JPEG, to the jpeg
	 * callback on the main thread; Robolectric's camera hands empty data. */
	@Implements(Camera.class)
	public static class CameraShadow extends ShadowCamera {
		@RealObject
		private Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A picture size of 0 makes the BufferedImage constructor throw
			// IllegalArgumentException.
			Camera.Size size = getParameters().getPictureSize();
			// A new BufferedImage is all black; only its size and JPEG form matter here.
			BufferedImage shot = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(shot, "jpg", out);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Shutter and raw callbacks are never called; jpeg runs on the main thread once the
			// looper runs.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), real));
		}
	}

	/** MediaStore.Images.Media.getBitmap: Android decodes what the address opens; Robolectric's shadow makes up an image. */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaStoreImagesShadow {
	}

	/**
	 * An empty shadow takes the place of Robolectric's for that class, so Android's own code runs;
	 * the same holds for the three below.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		/**
		 * The order matters: the checks below compare states with < and >. Each value must equal
		 * what the record keeps in curState.
		 */
		private static final int RESTORED = 0, INITIALIZING = 1, CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;

		@RealObject
		private LocalActivityManager real;
		/**
		 * One controller per record of this manager, made when the record leaves INITIALIZING.
		 */
		private final Map<Object, ActivityController<? extends Activity>> controllers = new HashMap<Object, ActivityController<? extends Activity>>();

		/** The record's activity moves to the desired state as Android's moveToState moves it. */
		@Implementation
		@SuppressWarnings("unchecked")
		protected void moveToState(@ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object r, int desiredState) throws Exception {
			int state = getField(r, "curState");
			// curState is left as it is for these two states.
			if (state == RESTORED || state == DESTROYED) {
				return;
			}
			ActivityController<? extends Activity> c = controllers.get(r);
			// Parent, embedded id and window container are set before create, so the tab's window
			// nests in the parent's from the start.
			if (state == INITIALIZING) {
				Intent intent = getField(r, "intent");
				c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				Activity parent = getField(real, "mParent");
				setField(Activity.class, c.get(), "mParent", parent);
				Shadows.shadowOf(c.get()).setParent(parent);
				setField(Activity.class, c.get(), "mEmbeddedID", getField(r, "id"));
				c.get().getWindow().setContainer(parent.getWindow());
				controllers.put(r, c);
				// The saved state is handed over once and then cleared; afterwards the record
				// counts as STARTED, so only a resume may follow.
				c.create((Bundle) getField(r, "instanceState")).start().postCreate(null);
				setField(r, "activity", c.get());
				setField(r, "window", c.get().getWindow());
				setField(r, "instanceState", null);
				state = STARTED;
			}
			// A stopped activity comes back through restart, then start.
			if (state == CREATED && desiredState > CREATED) {
				c.restart().start();
			}
			if (state < RESUMED && desiredState == RESUMED) {
				c.resume();
			}
			// Going from RESUMED down to CREATED runs both pause and stop, in that order.
			if (state == RESUMED && desiredState < RESUMED) {
				c.pause();
			}
			if (state > CREATED && desiredState == CREATED) {
				c.stop();
			}
			// Set to the desired state in every case that reaches here.
			setField(r, "curState", desiredState);
		}

		/** A tab activity that takes new intents (single top) gets the intent as on Android; any other start is Android's own. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			Object r = ((Map<?, ?>) getField(real, "mActivities")).get(id);
			ActivityInfo info = r == null ? null : getField(r, "activityInfo");
			ActivityController<? extends Activity> c = controllers.get(r);
			// Android's path runs for an unknown id, a record with no controller, a different
			// activity class, or a standard launch without FLAG_ACTIVITY_SINGLE_TOP.
			if (c == null || info == null || !info.name.equals(intent.getComponent().getClassName())
					|| (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0)) {
				// @Direct calls the real method past this shadow, so it does not loop back here.
				return reflector(LocalActivityManagerReflector.class, real).startActivity(id, intent);
			}
			c.newIntent(intent);
			setField(r, "intent", intent);
			// The activity is brought back to the manager's own current state after its new
			// intent.
			moveToState(r, getField(real, "mCurState"));
			if (getField(real, "mSingleMode")) {
				setField(real, "mResumed", r);
			}
			return getField(r, "window");
		}
	}

	@ForType(LocalActivityManager.class)
	public interface LocalActivityManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);
	}
}
