/*
 * Starts MessageReceivedService on an incoming-SMS broadcast when the device has a camera flash
 * and the message setting is on. No "from" extra is added, so the service uses the stored message
 * timing. Any exception, such as one from a broadcast with no action, is caught and printed.
 */
package com.elnebex.speaktoflashlightonoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.toggleflash.prefs.ToggleFlashPrefs;

public class MessageReceiver extends BroadcastReceiver {
	public static final String SMS_RECEIVED_STRING = "android.provider.Telephony.SMS_RECEIVED";
	private boolean hasFlash;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if(hasFlash){
        if(ToggleFlashPrefs.getMessageEnable(context)){
				if (intent.getAction().equals(SMS_RECEIVED_STRING)) { 

					context.startService(new Intent(context, MessageReceivedService.class));

				}
		} }}catch (Exception e) {
			e.printStackTrace();
		}

		

	}
}
