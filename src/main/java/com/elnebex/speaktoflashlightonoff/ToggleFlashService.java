/*
 * Blinks the camera torch while an incoming call rings. Each start releases the shared
 * ToggleFlashSettings.camera, registers a PhoneStateListener that copies the call state into
 * callState, and schedules a Timer whose task calls toggleFlash. Each tick flips the torch while
 * callState is RINGING. Once ringing ends, or the camera cannot be opened, the tick calls the
 * stopService override to cancel the timer, turn the torch off and release the camera. onDestroy
 * unregisters the listener and repeats that cleanup.
 */
package com.elnebex.speaktoflashlightonoff;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.toggleflash.prefs.ToggleFlashPrefs;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ToggleFlashService extends Service {

    final String SMS_RECEIVED_STRING = "android.provider.Telephony.SMS_RECEIVED";
    boolean isFlashOn = false, isCameraOpen = false, isCameraInUse = false;
    TelephonyManager telephonyManager;
    AudioManager audioManager;
    /**
     * callState is written by the listener and read by the timer task; it is how ticks learn that
     * ringing has ended.
     */
    int callState, flashDuration, flashInterval;
    Camera.Parameters params;
    Intent serviceIntent;
    Timer timer;
    TimerTask timerTask;
    PhoneStateListener phoneStateListener;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Seeds callState with the current state so ticks have a state to test before the listener
        // reports one.
        callState = telephonyManager.getCallState();
        // Going by use, flashDuration is the period between ticks and flashInterval the delay
        // before the first one.
        flashDuration = ToggleFlashPrefs.getCallFlashInterval(getApplicationContext());
        flashInterval = ToggleFlashPrefs.getCallFlashDuration(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // params is set only when isCameraInUse opens the camera, which it does only while the
        // shared camera is null. Releasing the camera here lets the first tick open a fresh one
        // and load params.
        if (ToggleFlashSettings.camera != null) {
            ToggleFlashSettings.camera.release();
            ToggleFlashSettings.camera = null;
        }

        serviceIntent = intent;
        // A new listener is registered on every start; the one from an earlier start is
        // unregistered first, and onDestroy unregisters the last.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(final int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        callState = TelephonyManager.CALL_STATE_OFFHOOK;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        callState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        callState = TelephonyManager.CALL_STATE_RINGING;
                        break;
                    default:
                        break;
                }
            }

        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // An earlier start's timer is cancelled, so only one timer ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                toggleFlash();
            }
        };

        // Timer.schedule rejects a zero period, so zero falls back to 50 ms. With a 300 ms period
        // each tick flips the torch, giving 300 ms on and 300 ms off; with the fallback it is 50
        // ms each.
        if (flashDuration == 0) {
            timer.schedule(timerTask, flashInterval, 50);
        } else {
            timer.schedule(timerTask, flashInterval, flashDuration);
        }

        return super.onStartCommand(intent, flags, startId);

    }

    public void messageReceived() {

    }

    /**
     * Returns true only when opening the camera throws, for example while another app holds it,
     * and the tick then stops the service. A camera already held in the shared field counts as
     * free.
     */
    public boolean isCameraInUse() {
        try {
            if (ToggleFlashSettings.camera == null
                    && !isCameraOpen) {
                ToggleFlashSettings.camera = Camera.open();
                params = ToggleFlashSettings.camera.getParameters();
                isCameraOpen = true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    public void toggleFlash() {

        try {
            isCameraInUse = isCameraInUse();

            if (isCameraInUse) {
                stopService(serviceIntent);
            } else {
                // There is no tick limit: the torch keeps flipping while ringing lasts, and the
                // first tick that sees another state stops the service.
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    List<String> flashModes = params.getSupportedFlashModes();
                    if (!isFlashOn) {
                        // The mode is applied only when one of the three modes is listed and the
                        // shared camera was not nulled meanwhile. isFlashOn flips either way, so
                        // the on-off rhythm keeps its phase.
                        if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
                                || flashModes.contains(Parameters.FLASH_MODE_OFF)
                                || flashModes.contains(Parameters.FLASH_MODE_ON)) {
                            params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                            if (ToggleFlashSettings.camera != null) {
                                ToggleFlashSettings.camera.setParameters(params);
                                ToggleFlashSettings.camera.startPreview();
                            }
                        }
                        isFlashOn = true;
                    } else {
                        if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
                                || flashModes.contains(Parameters.FLASH_MODE_OFF)
                                || flashModes.contains(Parameters.FLASH_MODE_ON)) {
                            params.setFlashMode(Parameters.FLASH_MODE_OFF);
                            if (ToggleFlashSettings.camera != null) {
                                ToggleFlashSettings.camera.setParameters(params);
                                ToggleFlashSettings.camera.stopPreview();
                            }

                        }
                        isFlashOn = false;
                    }
                } else {
                    stopService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean stopService(Intent name) {
        // When called from toggleFlash, this runs on the timer thread. The timer is cancelled
        // first so no further tick starts during cleanup; the current tick still finishes.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (isFlashOn) {
                if (ToggleFlashSettings.camera != null) {
                    isFlashOn = false;
                    isCameraOpen = false;
                    params = ToggleFlashSettings.camera.getParameters();

                    List<String> flashModes = params.getSupportedFlashModes();
                    if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
                            || flashModes.contains(Parameters.FLASH_MODE_OFF)
                            || flashModes.contains(Parameters.FLASH_MODE_ON)) {

                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                        ToggleFlashSettings.camera.setParameters(params);

                    }
                    ToggleFlashSettings.camera.release();
                    ToggleFlashSettings.camera = null;
                }
            }

            isCameraOpen = false;
            isFlashOn = false;

            if (ToggleFlashSettings.camera != null) {
                ToggleFlashSettings.camera.release();
                ToggleFlashSettings.camera = null;
            }

            // With a start intent, the stop goes through that intent and returns here. Otherwise,
            // or after an exception, the shared field is cleared and name is passed on, which from
            // toggleFlash is the same intent.
            if (serviceIntent != null) {
                return super.stopService(serviceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (ToggleFlashSettings.camera != null) {
                ToggleFlashSettings.camera.release();
                ToggleFlashSettings.camera = null;
            }
        }
        ToggleFlashSettings.camera = null;
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.i("Toggle", "ToggleFlash Destroy");
        // Stops call-state callbacks so the listener no longer writes callState once the service
        // is gone.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Repeats the stopService cleanup because a stop made through another context, as in
        // CallReceiver, does not run this class's stopService override.
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (isFlashOn) {
                if (ToggleFlashSettings.camera != null) {
                    isFlashOn = false;
                    isCameraOpen = false;
                    params = ToggleFlashSettings.camera.getParameters();

                    List<String> flashModes = params.getSupportedFlashModes();
                    if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
                            || flashModes.contains(Parameters.FLASH_MODE_OFF)
                            || flashModes.contains(Parameters.FLASH_MODE_ON)) {

                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                        ToggleFlashSettings.camera.setParameters(params);

                    }
                    ToggleFlashSettings.camera.release();
                    ToggleFlashSettings.camera = null;
                }

            }
            // Stopped between two ticks, with the torch off: the camera is released all the same.
            if (ToggleFlashSettings.camera != null) {
                ToggleFlashSettings.camera.release();
                ToggleFlashSettings.camera = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (ToggleFlashSettings.camera != null) {
                ToggleFlashSettings.camera.release();
                ToggleFlashSettings.camera = null;
            }
        }
    }

}
