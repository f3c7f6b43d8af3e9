/*
 * Builds an IconTextView from the application context under Robolectric and checks that it comes
 * out with a non-null typeface.
 */
package com.weldevan.tickalook.view;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconTextViewTest {

	@Test
	public void loadsTheIconFontFromAssets() {
		IconTextView view = new IconTextView(RuntimeEnvironment.getApplication());
		assertNotNull(view.getTypeface());
	}
}
