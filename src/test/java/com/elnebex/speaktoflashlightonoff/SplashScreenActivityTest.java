/*
 * Checks the launch screen under Robolectric. The package's launch intent must resolve to
 * SplashScreenActivity, which is then built and set up. Each test clicks one view and reads the
 * next activity intent the shadow recorded. The flash feature is declared present first, because
 * the settings screen opened from here shows a no-flash dialog and closes when the feature is
 * missing.
 */
package com.elnebex.speaktoflashlightonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private SplashScreenActivity splash;

	@Before
	public void launch() {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Intent launch = packageManager.getLaunchIntentForPackage(
				"com.elnebex.speaktoflashlightonoff");
		// This fails early if the manifest makes another activity the launcher.
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
		splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
	}

	private Intent clickAndGetStarted(int viewId) {
		splash.findViewById(viewId).performClick();
		// Returns null if the click started nothing, and the callers then fail with a
		// NullPointerException.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void startOpensSettingsScreenWithItsSwitches() {
		Intent settings = clickAndGetStarted(R.id.btnStart);
		assertEquals(ToggleFlashSettings.class.getName(), settings.getComponent().getClassName());
		// The settings screen is built from the exact intent the button sent, so any extras it
		// carries reach onCreate.
		ToggleFlashSettings screen = Robolectric.buildActivity(ToggleFlashSettings.class, settings)
				.setup().get();
		assertNotNull(screen.findViewById(R.id.tgCall));
		assertNotNull(screen.findViewById(R.id.tgSMS));
		assertNotNull(screen.findViewById(R.id.tgNotification));
	}

	@Test
	public void moreOpensPublisherSearch() {
		// The publisher name here is a literal, unlike the settings test, which builds the same
		// kind of link from Utility.DEV_ACC_NAME.
		assertEquals("market://search?q=pub:Sample Dev Studio",
				clickAndGetStarted(R.id.btnMore).getDataString());
	}

	@Test
	public void getMoreImageOpensStorePageOfItsTag() {
		assertEquals("market://details?id=com.elnebex.speaktoflashlightonoff",
				clickAndGetStarted(R.id.imgGetMore).getDataString());
	}
}
