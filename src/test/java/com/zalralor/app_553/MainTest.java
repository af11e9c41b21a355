/*
 * Runs Main under Robolectric and checks that it opens Home, once with the local backend running
 * and once without it. The first test starts the backend, binds the app's services through Host,
 * starts Main and takes the screen Main started from Host.next. The second test skips the backend,
 * so Main must start from its static configuration instead. The @After hook stops the backend
 * after each test. Both tests look for section names among the visible texts of Home's view tree.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralor.app_553.home.Home;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void mainLoadsTheConfigurationFromTheBackendAndOpensHomeWithItsSections() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Host.start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
		Activity home = Host.next();
		assertNotNull("Main opened no screen", home);
		assertEquals(Home.class, home.getClass());
		// The dynamic_config file in app storage is the sign that the backend's configuration was
		// saved; without the backend it must not exist.
		assertTrue("the backend's configuration is kept for the next start", home.getFileStreamPath("dynamic_config").exists());
		List<String> texts = texts(home.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(texts.toString(), texts.contains("News"));
		assertTrue(texts.toString(), texts.contains("Music"));
		assertTrue(texts.toString(), texts.contains("More"));
	}

	@Test
	public void withoutTheBackendMainStartsFromTheStaticConfiguration() throws Exception {
		Host.bindServices();
		Host.start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
		Activity home = Host.next();
		assertNotNull("Main opened no screen", home);
		assertEquals(Home.class, home.getClass());
		assertFalse(home.getFileStreamPath("dynamic_config").exists());
		assertTrue(texts(home.getWindow().getDecorView(), new ArrayList<String>()).contains("News"));
	}

	/**
	 * Walks the tree depth first and collects the text of each visible TextView; a hidden group is
	 * skipped with all of its children, even visible ones.
	 */
	private static List<String> texts(View view, List<String> texts) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), texts);
				}
			}
		}
		return texts;
	}
}
