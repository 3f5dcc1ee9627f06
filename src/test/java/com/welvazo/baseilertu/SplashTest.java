/*
 * Launches Splash on a fresh start with no saved user and checks that it opens SignIn and sets the
 * default locale.
 */
package com.welvazo.baseilertu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void withNoSavedUserTheLauncherOpensSignIn() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// With no user saved, Splash goes straight to SignIn.
		assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
		// the saved language tag en-US is a language and a region
		assertEquals("en", Locale.getDefault().getLanguage());
		assertEquals("US", Locale.getDefault().getCountry());
	}
}
