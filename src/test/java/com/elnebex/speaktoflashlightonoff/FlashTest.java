/*
 * Drives the call, SMS and notification flash paths end to end under Robolectric. Each broadcast
 * goes through the receivers the manifest registers. The service intent they start is captured
 * from the shadow application and built into a real service. The test thread then polls the static
 * camera field that the services share to watch the torch. Because the torch changes while the
 * test thread sleeps, the polling helpers loop on wall-clock deadlines and fail instead of
 * hanging. Stopped services are read in order from the shadow's queue, so a second entry there
 * shows that an extra timer stopped the service again.
 */
package com.elnebex.speaktoflashlightonoff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.toggleflash.prefs.ToggleFlashPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The receivers and services that flash the torch, on Robolectric's camera and telephony. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {

	private Application app;
	private TelephonyManager telephony;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// The flash feature is declared present for every test.
		// callReceiverStartsNothingWithoutFlash turns it off again to show that the receiver then
		// starts nothing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// These statics are reset so that a ringing flag or camera left by one test does not reach
		// the next.
		ToggleFlashSettings.isRinging = false;
		ToggleFlashSettings.camera = null;
	}

	/** Hands the broadcast to the receivers that the manifest registers. */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery. Idling the main looper runs the receivers' onReceive
		// before the test looks for started or stopped services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void phoneState(String state) {
		broadcast(new Intent(CallReceiver.PHONE_STATE_STRING).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private static boolean torchOn(Camera camera) {
		// A null or OFF flash mode counts as off. Only FLASH_MODE_TORCH counts as on.
		return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	/** Waits, at most a few seconds, for the service to open the camera and turn the torch on. */
	private static Camera awaitTorch(boolean on) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < deadline) {
			// The static field is read again on every pass, because the service sets it after
			// opening the camera and may clear it when it releases the camera.
			Camera camera = ToggleFlashSettings.camera;
			// Both the flash mode and the preview state must match, so a camera whose mode says
			// torch but whose preview has not started is not yet taken as on.
			if (camera != null && torchOn(camera) == on && shadowOf(camera).isPreviewing() == on) {
				return camera;
			}
			Thread.sleep(5);
		}
		// fail throws an AssertionError, so the return below never runs.
		fail("the torch did not turn " + (on ? "on" : "off"));
		return null;
	}

	/** Watches the torch until the camera is released; returns how many times it went on. */
	private static int countBlinksUntilReleased() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		Camera camera = null;
		boolean on = false;
		int blinks = 0;
		while (System.currentTimeMillis() < deadline) {
			// The first camera seen is kept. When the service clears the static field on release,
			// the loop still holds that camera and can see that it is released.
			if (camera == null) {
				camera = ToggleFlashSettings.camera;
			}
			if (camera != null) {
				if (shadowOf(camera).isReleased()) {
					assertReleasedWithTorchOff(camera);
					return blinks;
				}
				// Only rising edges are counted. For example, the readings off, on, on, off, on
				// give two blinks.
				if (torchOn(camera) && !on) {
					blinks++;
				}
				on = torchOn(camera);
			}
			Thread.sleep(5);
		}
		fail("the camera was not released");
		return blinks;
	}

	private static void assertReleasedWithTorchOff(Camera camera) {
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertNull(ToggleFlashSettings.camera);
	}

	private String nextStoppedService() {
		Intent stopped = shadowOf(app).getNextStoppedService();
		// Returns null when the queue of stopped services is empty. Otherwise it returns the class
		// name of the stopped component.
		return stopped == null ? null : stopped.getComponent().getClassName();
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	private ServiceController<ToggleFlashService> ring() {
		// The shadow call state and the broadcast extra both say ringing, so code that reads
		// either one sees the same state.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		Intent started = nextStartedService();
		assertEquals(ToggleFlashService.class.getName(), started.getComponent().getClassName());
		// The shadow only records the start. Building the service from the captured intent and
		// calling startCommand with flags 0 and start id 1 makes the service actually run.
		return Robolectric.buildService(ToggleFlashService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void ringingCallBlinksTorchUntilAnswered() throws Exception {
		ToggleFlashPrefs.setCallEnable(app, true);
		ServiceController<ToggleFlashService> service = ring();
		// Waiting for on and then off proves that at least one full blink happened before the call
		// is answered.
		awaitTorch(true);
		Camera camera = awaitTorch(false);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// The off-hook broadcast makes the receiver stop the service. destroy then runs onDestroy,
		// which must leave the camera released with the torch off.
		assertEquals(ToggleFlashService.class.getName(), nextStoppedService());
		service.destroy();
		assertReleasedWithTorchOff(camera);
	}

	@Test
	public void flashServiceStopsItselfWhenCallLeavesRinging() throws Exception {
		ToggleFlashPrefs.setCallEnable(app, true);
		// Started a second time while ringing, as a repeated PHONE_STATE broadcast does.
		ring().startCommand(0, 2);
		awaitTorch(true);

		// Only the telephony state changes and no broadcast is sent, so the service has to notice
		// by itself that the call is no longer ringing.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		countBlinksUntilReleased();
		// The 1.2 s wait gives a timer kept from start id 1 time to fire. If one survived, it
		// would queue a second stop that the next assertion finds.
		Thread.sleep(1200);
		assertEquals(ToggleFlashService.class.getName(), nextStoppedService());
		assertNull("an earlier start's timer still ticks", nextStoppedService());
	}

	@Test
	public void callReceiverStartsNothingWithoutFlash() {
		ToggleFlashPrefs.setCallEnable(app, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(nextStartedService());
	}

	@Test
	public void callReceiverStopsFlashingWhenCallEnds() {
		ToggleFlashPrefs.setCallEnable(app, true);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(ToggleFlashService.class.getName(),
				nextStartedService().getComponent().getClassName());
		// A second ringing after idle must start the service again, so ending a call has to reset
		// whatever the receiver uses to tell a new ring from a repeat.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(ToggleFlashService.class.getName(), nextStoppedService());
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(ToggleFlashService.class.getName(),
				nextStartedService().getComponent().getClassName());
	}

	@Test
	public void smsBlinksTwiceThenStops() throws Exception {
		ToggleFlashPrefs.setMessageEnable(app, true);
		broadcast(new Intent(MessageReceiver.SMS_RECEIVED_STRING));
		Intent started = nextStartedService();
		assertEquals(MessageReceivedService.class.getName(), started.getComponent().getClassName());
		// A second SMS arrives before the first tick.
		Robolectric.buildService(MessageReceivedService.class, started).create().startCommand(0, 1)
				.startCommand(0, 2);
		// Two starts before the first tick still give exactly two blinks and then a release, not
		// four.
		assertEquals(2, countBlinksUntilReleased());
		// The 700 ms wait lets any extra timer tick, so that it would show up as a second stop.
		Thread.sleep(700);
		assertEquals(MessageReceivedService.class.getName(), nextStoppedService());
		assertNull("an earlier start's timer still ticks", nextStoppedService());
	}

	@Test
	public void messageReceiverStartsNothingForOtherActions() {
		ToggleFlashPrefs.setMessageEnable(app, true);
		// onReceive is called directly, so it is the check inside the receiver that rejects the
		// action, not the manifest's filter.
		new MessageReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(nextStartedService());
	}

	@Test
	public void notificationBlinksOnceThenStops() throws Exception {
		NotificationService notifications = Robolectric.setupService(NotificationService.class);
		notifications.onAccessibilityEvent(
				AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
		// A click event starts nothing. Only notification-state events trigger the flash.
		assertNull(nextStartedService());

		notifications.onAccessibilityEvent(
				AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED));
		Intent started = nextStartedService();
		// The extra from=notification tells the message service where the event came from. For
		// that source it blinks once and releases the camera within a second.
		assertEquals("notification", started.getStringExtra("from"));
		Robolectric.buildService(MessageReceivedService.class, started).create().startCommand(0, 1);
		long start = System.currentTimeMillis();
		assertEquals(1, countBlinksUntilReleased());
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(MessageReceivedService.class.getName(), nextStoppedService());
	}

	@Test
	public void connectedNotificationServiceListensToThreeApps() {
		NotificationService notifications = Robolectric.setupService(NotificationService.class);
		notifications.onServiceConnected();
		// The configuration is read by reflection from the service's mInfo field.
		AccessibilityServiceInfo info = ReflectionHelpers.getField(notifications, "mInfo");
		assertArrayEquals(new String[] { "com.whatsapp", "com.facebook.katana",
				"com.google.android.gsf" }, info.packageNames);
		// eventTypes is compared for equality, so the service must listen for notification-state
		// changes and nothing else, with events spaced at least 100 ms apart.
		assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
		assertEquals(100, info.notificationTimeout);
	}
}
