/*
 * Builds ToggleFlashSettings fresh in each test and checks several things. Each switch must both
 * write ToggleFlashPrefs and change whether the receivers start a service. The notification switch
 * must turn on only after accessibility settings come back with this app's service enabled. The
 * store links, the back and exit dialog, and the no-flash dialog must act as expected. setUp
 * declares the flash feature present and clears the static ringing flag. open must run before
 * toggle or clickAndGetStarted, because both read the screen field it sets.
 */
package com.elnebex.speaktoflashlightonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.toggleflash.prefs.ToggleFlashPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToggleFlashSettingsTest {

	private static final String PACKAGE = "com.elnebex.speaktoflashlightonoff";

	private Application app;
	private ToggleFlashSettings screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// The ringing flag is static, so it is cleared so that a ringing broadcast from an earlier
		// test does not carry over.
		ToggleFlashSettings.isRinging = false;
	}

	private ToggleFlashSettings open() {
		screen = Robolectric.buildActivity(ToggleFlashSettings.class).setup().get();
		return screen;
	}

	private ToggleButton toggle(int id) {
		return (ToggleButton) screen.findViewById(id);
	}

	private String clickAndGetStarted(int viewId) {
		screen.findViewById(viewId).performClick();
		// Returns the data URI, as a string, of the activity the click started. This throws if
		// nothing was started.
		return shadowOf(screen).getNextStartedActivity().getDataString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String sendAndGetStartedService(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Idling delivers the broadcast to the receivers. The method returns null when no service
		// was started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void switchesShowSavedSettings() {
		ToggleFlashPrefs.setCallEnable(app, true);
		ToggleFlashPrefs.setNotificationEnable(app, true);
		// The switches are saved before open, so the screen reads them while being set up. SMS
		// stays at its default of false.
		open();
		assertTrue(toggle(R.id.tgCall).isChecked());
		assertFalse(toggle(R.id.tgSMS).isChecked());
		assertTrue(toggle(R.id.tgNotification).isChecked());
	}

	@Test
	public void callSwitchIsSavedAndReadByCallReceiver() {
		open();
		Intent ringing = new Intent(CallReceiver.PHONE_STATE_STRING)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		toggle(R.id.tgCall).performClick();
		assertTrue(ToggleFlashPrefs.getCallEnable(app));
		assertEquals(ToggleFlashService.class.getName(), sendAndGetStartedService(ringing));

		// Cleared so that the second ringing broadcast starts from the same static state as the
		// first, and only the switch differs.
		ToggleFlashSettings.isRinging = false;
		toggle(R.id.tgCall).performClick();
		assertFalse(ToggleFlashPrefs.getCallEnable(app));
		// With the call switch off, the same ringing broadcast starts no service.
		assertEquals(null, sendAndGetStartedService(ringing));
	}

	@Test
	public void smsSwitchIsSavedAndReadByMessageReceiver() {
		open();
		Intent sms = new Intent(MessageReceiver.SMS_RECEIVED_STRING);
		toggle(R.id.tgSMS).performClick();
		assertTrue(ToggleFlashPrefs.getMessageEnable(app));
		assertEquals(MessageReceivedService.class.getName(), sendAndGetStartedService(sms));

		toggle(R.id.tgSMS).performClick();
		assertFalse(ToggleFlashPrefs.getMessageEnable(app));
		assertEquals(null, sendAndGetStartedService(sms));
	}

	/** Switches notifications on, answers the prompt with Yes and returns the request. */
	private ShadowActivity.IntentForResult askForNotifications() {
		toggle(R.id.tgNotification).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The prompt must show the notification title, text and Yes/No labels from resources.
		assertEquals(app.getString(R.string.noti_title), text(prompt, R.id.tvDialogTitle));
		assertEquals(app.getString(R.string.noti_text), text(prompt, R.id.tvDialogText));
		assertEquals(app.getString(R.string.yes), text(prompt, R.id.btnYes));
		assertEquals(app.getString(R.string.no), text(prompt, R.id.btnNo));
		prompt.findViewById(R.id.btnYes).performClick();
		// Yes must open accessibility settings for a result, so the screen can check on return
		// whether the service was enabled.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
		return request;
	}

	@Test
	public void notificationSwitchFollowsAccessibilitySettings() {
		open();
		ShadowActivity.IntentForResult request = askForNotifications();
		ContentResolver resolver = app.getContentResolver();
		Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The list is colon-separated and names another service first. The screen must find its
		// own entry among several, given in the short .NotificationService form.
		Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"other.app/.Service:" + PACKAGE + "/.NotificationService");
		// Delivering the result makes the screen read the settings and turn the switch and the
		// saved pref on.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(toggle(R.id.tgNotification).isChecked());
		assertTrue(ToggleFlashPrefs.getNotificationEnable(app));

		// Switching off writes false at once, with no return trip through settings.
		toggle(R.id.tgNotification).performClick();
		assertFalse(ToggleFlashPrefs.getNotificationEnable(app));
	}

	@Test
	public void notificationStaysOffWhenPromptDeclinedOrServiceNotEnabled() {
		open();
		toggle(R.id.tgNotification).performClick();
		// No leaves both the switch and the pref off.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		assertFalse(toggle(R.id.tgNotification).isChecked());
		assertFalse(ToggleFlashPrefs.getNotificationEnable(app));

		ShadowActivity.IntentForResult request = askForNotifications();
		// Accessibility is switched on but this service is not in the enabled list and the result
		// is cancelled, so the switch must stay off.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(toggle(R.id.tgNotification).isChecked());
		assertFalse(ToggleFlashPrefs.getNotificationEnable(app));
	}

	@Test
	public void rateUsOpensThisAppsStorePage() {
		open();
		assertEquals("market://details?id=" + PACKAGE, clickAndGetStarted(R.id.rippleRateUs));
	}

	@Test
	public void getMoreOpensPublisherSearch() {
		open();
		// Both the ripple row and the image lead to the same publisher search built from
		// Utility.DEV_ACC_NAME.
		String search = "market://search?q=pub:" + Utility.DEV_ACC_NAME;
		assertEquals(search, clickAndGetStarted(R.id.rippleGetMore));
		assertEquals(search, clickAndGetStarted(R.id.ivGet_More));
	}

	@Test
	public void backShowsExitDialogWhoseYesClosesTheScreen() {
		open().onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.exit_title), text(exit, R.id.tvDialogTitle));
		exit.findViewById(R.id.btnYes).performClick();
		// isFinishing is true once the screen has called finish.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void exitDialogNoOpensStorePageOrWebPageWithoutStore() {
		open().onBackPressed();
		// By default the shadow lets any intent start, so the market link is simply recorded.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		assertEquals("market://details?id=" + PACKAGE,
				shadowOf(screen).getNextStartedActivity().getDataString());

		Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE);
		// Only the web link is made resolvable. checkActivities makes starting an unresolvable
		// intent throw, so the market link fails and the screen falls back to the web page.
		shadowOf(app.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		shadowOf(app).checkActivities(true);
		screen.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		assertEquals(web, shadowOf(screen).getNextStartedActivity().getData());
		// The fallback does not close the screen.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void noFlashDialogClosesTheScreen() {
		// The feature is turned off before open, so the no-flash dialog appears during setup.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		open();
		Dialog noFlash = ShadowDialog.getLatestDialog();
		assertTrue(noFlash.isShowing());
		// Yes on the no-flash dialog finishes the screen.
		noFlash.findViewById(R.id.btnYes).performClick();
		assertTrue(screen.isFinishing());
	}
}
