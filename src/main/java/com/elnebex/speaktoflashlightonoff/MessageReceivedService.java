/*
 * Blinks the camera torch a set number of times after a message or notification, then stops
 * itself. Each start schedules a Timer whose task calls toggleFlash. Every tick opens the camera
 * if needed, flips the torch and counts. When the count reaches flashRepeat, or the camera cannot
 * be opened, the stopService override turns the torch off and releases the camera, which lives in
 * the static ToggleFlashSettings.camera shared with other components.
 */
package com.elnebex.speaktoflashlightonoff;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.IBinder;

import com.toggleflash.prefs.ToggleFlashPrefs;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessageReceivedService extends Service {
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Counts ticks, not blinks: each on and each off adds one. It is not reset by a later start of
	 * the same instance.
	 */
	private int flashCount = 0;
	int flashDuration,flashInterval;
	boolean isFlashOn = false, isCameraOpen = false,isCameraInUse=false;
	private Camera.Parameters params;
	 private Intent serviceIntent;
	private String from="";
	private int flashRepeat=2;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		if (ToggleFlashSettings.camera != null) {
			ToggleFlashSettings.camera.release();
			ToggleFlashSettings.camera = null;
		}
			// Going by use, flashDuration becomes the timer period and flashInterval the first
			// delay; both are read once per instance.
			flashDuration=ToggleFlashPrefs.getMSGFlashInterval(getApplicationContext());
			flashInterval=ToggleFlashPrefs.getMSGFlashDuration(getApplicationContext());
			// Four ticks give two on-off blinks, and the fifth tick stops the service.
			flashRepeat = 4;
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceIntent = intent;

		if (serviceIntent != null) {
				from = serviceIntent.getStringExtra("from");
				// A non-blank "from" extra, as sent for notifications, replaces the settings with
				// fixed timing. The torch goes on at 150 ms and off at 300 ms, and the tick at 450
				// ms stops the service. The change stays for later starts of this instance.
				if(from!=null && from.trim().length()>0){
					flashDuration=0;
					flashInterval=150;
					flashRepeat=2;
				}
		}
		
		// A new Timer is created on every start command; an earlier timer from a repeated start is
		// cancelled first.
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
		
		
		// Timer.schedule rejects a zero period, so zero is mapped to 150 ms.
		if(flashDuration==0){
			timer.schedule(timerTask, flashInterval, 150);
		}else{
		timer.schedule(timerTask, flashInterval, flashDuration);
		}
	

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public boolean stopService(Intent name) {
		// A lit torch is switched off and its preview stopped before the shared camera is
		// released. The later check releases a camera that was opened but left dark.
		if (isFlashOn) {
			params = ToggleFlashSettings.camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
					|| flashModes.contains(Parameters.FLASH_MODE_OFF)
					|| flashModes.contains(Parameters.FLASH_MODE_ON)) {

				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				ToggleFlashSettings.camera.setParameters(params);
			}

			ToggleFlashSettings.camera.stopPreview();
			isFlashOn = false;
			isCameraOpen = false;
			ToggleFlashSettings.camera.release();
			ToggleFlashSettings.camera = null;

		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (isCameraOpen) {
			isCameraOpen = false;
		}
		if (isFlashOn) {
			isFlashOn = false;
		}
		if (ToggleFlashSettings.camera != null) {
			ToggleFlashSettings.camera.release();
			ToggleFlashSettings.camera = null;
		}
		return super.stopService(name);
	}

	public boolean isCameraInUse() {
		try {
			// Opens the shared camera only when it is null and the flag shows none open. Returns
			// true only when that open throws, and toggleFlash then stops the service.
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

	private void toggleFlash() throws RuntimeException {
		try {
			isCameraInUse=isCameraInUse();

			if (isCameraInUse) {
				stopService(serviceIntent);
			} else {
				if (flashCount < flashRepeat) {
					if (!isCameraOpen) {
						ToggleFlashSettings.camera = Camera.open();
						params = ToggleFlashSettings.camera.getParameters();
						isCameraOpen = true;
					}
					List<String> flashModes = params.getSupportedFlashModes();

					if (!isFlashOn) {

						if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
								|| flashModes.contains(Parameters.FLASH_MODE_OFF)
								|| flashModes.contains(Parameters.FLASH_MODE_ON)) {
							params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                            ToggleFlashSettings.camera.setParameters(params);
							ToggleFlashSettings.camera.startPreview();
						}
						// isFlashOn flips and flashCount rises on every tick even when no listed
						// mode is set, so the stop still comes after flashRepeat ticks.
						isFlashOn = true;
					} else {

						if (flashModes.contains(Parameters.FLASH_MODE_TORCH)
								|| flashModes.contains(Parameters.FLASH_MODE_OFF)
								|| flashModes.contains(Parameters.FLASH_MODE_ON)) {
							params.setFlashMode(Parameters.FLASH_MODE_OFF);
                            ToggleFlashSettings.camera.setParameters(params);
							ToggleFlashSettings.camera.stopPreview();
						}
						isFlashOn = false;
					}
					flashCount++;
				} else {
					stopService(serviceIntent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
            // Reopens the camera after a failure so the next tick has a fresh handle; a camera
            // nulled by another component has nothing to release.
            if (ToggleFlashSettings.camera != null) {
                ToggleFlashSettings.camera.release();
            }
			ToggleFlashSettings.camera = Camera.open();
		}
	}

	
	}
