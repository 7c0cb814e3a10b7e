/*
 * Blinks the torch for notifications from three fixed packages. onServiceConnected limits
 * delivered events to notification-state changes from those packages. Each such event starts
 * MessageReceivedService with a "from" extra, which switches it to fixed 150 ms timing and a
 * single blink. Unlike the SMS path, no user setting is checked here; the only check is that a
 * camera flash exists.
 */
package com.elnebex.speaktoflashlightonoff;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class NotificationService extends AccessibilityService {

	
    private boolean hasFlash;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent accEvent) {
		if (accEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            Log.i("ToggleFlash", "Notification Service ==>>Notification State Changed");
			try {
                hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if(hasFlash){
				Intent notIntent = new Intent(getApplicationContext(), MessageReceivedService.class);
				notIntent.putExtra("from", "notification");
				getApplicationContext().startService(notIntent);
            }
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected void onServiceConnected() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.packageNames = new String[] { "com.whatsapp",
				"com.facebook.katana", "com.google.android.gsf" };
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		// Events of this type are delivered at most once per 100 ms.
		info.notificationTimeout = 100;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		setServiceInfo(info);
	}

}
