/*
 * Starts ToggleFlashService when a call rings and the call setting is on, and stops it when the
 * call is answered or ends. The static isRinging flag in ToggleFlashSettings carries state from
 * one phone-state broadcast to the next. Nothing is started or stopped on devices without a camera
 * flash.
 */
package com.elnebex.speaktoflashlightonoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.toggleflash.prefs.ToggleFlashPrefs;

public class CallReceiver extends BroadcastReceiver {

	public static final String PHONE_STATE_STRING = "android.intent.action.PHONE_STATE";

    private boolean hasFlash;

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("ToggleFlash", "BR RECEIVE");
		String state=intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        Log.i("ToggleFlash", "getCallEnabled  "+ToggleFlashPrefs.getCallEnable(context));

        // Set afresh on every broadcast and read only within this call.
        hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // A timer held statically by the settings screen is cancelled on every phone-state change,
        // whatever the state.
        if(ToggleFlashSettings.timer !=null){
            ToggleFlashSettings.timer.cancel();

            }


        if(hasFlash){
			// isRinging guards against a second start while ringing; it is cleared again on
			// OFFHOOK or IDLE. A broadcast with no "state" extra would throw here.
			if (ToggleFlashPrefs.getCallEnable(context) && state.equals(TelephonyManager.EXTRA_STATE_RINGING)
					&& !ToggleFlashSettings.isRinging) {
                    Log.i("ToggleFlash", "CallReceiver Phone is ringing");
					ToggleFlashSettings.isRinging=true;
					context.startService(new Intent(context, ToggleFlashService.class));	
				}
			else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				//Call Recieved.
				try{
				// Both OFFHOOK and IDLE stop the service through this receiver's context, so
				// ToggleFlashService's own stopService override is not run and its onDestroy does
				// the camera cleanup. A RINGING broadcast that fails the first test matches
				// neither branch and is ignored.
				context.stopService(new Intent(context, ToggleFlashService.class));
				}catch(Exception e){e.printStackTrace();}
				ToggleFlashSettings.isRinging=false;
                Log.i("ToggleFlash", "CallReceiver CallReceived ");
				}
			else if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				//Call Dropped or rejected.
				try{
				context.stopService(new Intent(context, ToggleFlashService.class));
				}catch(Exception e){e.printStackTrace();}
				ToggleFlashSettings.isRinging=false;
                Log.i("ToggleFlash", "CallReceiver Call Dropped or rejected ");
				}
        }
	}
	
	public void startFlash(){
		 Log.i("ToggleFlash", "CALL RECEIVE");
	}
	
	}
