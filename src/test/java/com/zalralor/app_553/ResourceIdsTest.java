/*
 * Compares each resource id and styleable array that aapt generated in com.actionbarsherlock.R
 * with the same entry in the app's committed R; the first mismatch fails the test.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * aapt generates com.actionbarsherlock.R from res/; each of its resources must keep the id that the committed R gives it.
 */
public class ResourceIdsTest {

	@Test
	public void generatedIdsMatchTheCommittedR() throws Exception {
		int compared = 0;
		for (Class<?> generated : com.actionbarsherlock.R.class.getDeclaredClasses()) {
			// Each nested kind is looked up in the committed R by its simple name. A kind or field
			// that is absent there throws an exception and fails the test.
			Class<?> committed = Class.forName(R.class.getName() + "$" + generated.getSimpleName());
			for (Field field : generated.getDeclaredFields()) {
				Field twin = committed.getDeclaredField(field.getName());
				// Styleable entries are int arrays and are compared element by element; every
				// other field is compared as a single int.
				if (field.getType() == int[].class) {
					assertArrayEquals(field.getName(), (int[]) twin.get(null), (int[]) field.get(null));
				} else {
					assertEquals(generated.getSimpleName() + "." + field.getName(), twin.getInt(null), field.getInt(null));
				}
				compared++;
			}
		}
		System.out.println("ResourceIdsTest: " + compared + " resources compared");
	}
}
