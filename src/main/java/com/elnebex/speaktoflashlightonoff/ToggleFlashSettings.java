/*
 * Shows a settings screen with three toggles that store whether the flash reacts to calls,
 * messages and notifications, alongside a native ad, a preloaded interstitial and store links.
 * onCreate loads the ads, binds the toggles, restores their state from ToggleFlashPrefs before
 * attaching listeners, then warns and closes if the device has no camera flash. Turning the
 * notification toggle on is not saved directly: a dialog sends the user to the system
 * accessibility settings, and onActivityResult reads back whether a service matching this package
 * is enabled and stores that. A back press reuses the same dialog in its exit form.
 */
package com.elnebex.speaktoflashlightonoff;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gc.materialdesign.views.LayoutRipple;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nineoldandroids.view.ViewHelper;
import com.toggleflash.prefs.ToggleFlashPrefs;

import java.util.Timer;
import java.util.TimerTask;

public class ToggleFlashSettings extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private InterstitialAd interstitial;

	/**
	 * Set to the package name in init and matched as a substring against each enabled
	 * accessibility service entry in isNotificationEnabled.
	 */
	private static String ACCESSIBILITY_SERVICE_NAME = null;
	private ToggleButton tglInCall;
	private ToggleButton tglMsg;
	private ToggleButton tglNotification;
	/**
	 * Holds the result of the last accessibility check made in onActivityResult.
	 */
	private boolean isNotiEnabled = false;
	public static boolean isRinging = false;
	private int id;
	public static Timer timer;
	public static TimerTask timerTask;

	public static Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		loadAd();
		bindView();
		// init must run before addListener: restoring the notification toggle to true with a
		// listener attached would fire onCheckedChanged and open the notification dialog at
		// startup.
		init();
		addListener();
		// Without a flash, a dialog is shown whose only button finishes the activity.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			hasFlash();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close directly; in the exit dialog yes finishes and no opens the store
		// page.
		exitAppDialog("exit");
	}

	private void bindView() {
		tglInCall = (ToggleButton) findViewById(R.id.tgCall);
		tglMsg = (ToggleButton) findViewById(R.id.tgSMS);
		tglNotification = (ToggleButton) findViewById(R.id.tgNotification);
	}

	private void init() {

		ACCESSIBILITY_SERVICE_NAME = getPackageName();

		// setSettings both checks the toggle and writes the same value back to the prefs.
		setSettings(tglInCall, ToggleFlashPrefs.getCallEnable(this));
		setSettings(tglMsg, ToggleFlashPrefs.getMessageEnable(this));

		setSettings(tglNotification,
				ToggleFlashPrefs.getNotificationEnable(this));

		Utility.setHeaderFont(this, findViewById(R.id.tvHeaderTitle));
		Utility.setFont(this, findViewById(R.id.tvCall),
				Utility.HEADER_FONT_PATH);
		Utility.setFont(this, findViewById(R.id.tvSMS),
				Utility.HEADER_FONT_PATH);
		Utility.setFont(this, findViewById(R.id.tvNotification),
				Utility.HEADER_FONT_PATH);
		Utility.setFont(this, findViewById(R.id.tvRateUs),
				Utility.HEADER_FONT_PATH);
		Utility.setFont(this, findViewById(R.id.tvGetMore),
				Utility.HEADER_FONT_PATH);
	}

	private void addListener() {
		tglInCall.setOnCheckedChangeListener(this);
		tglMsg.setOnCheckedChangeListener(this);
		tglNotification.setOnCheckedChangeListener(this);
		findViewById(R.id.ivGet_More).setOnClickListener(this);

		final LayoutRipple rippleGetMore = (LayoutRipple) findViewById(R.id.rippleGetMore);
		setOriginRiple(rippleGetMore);

		rippleGetMore.setOnClickListener(this);
		final LayoutRipple rippleRateUs = (LayoutRipple) findViewById(R.id.rippleRateUs);
		setOriginRiple(rippleRateUs);

		rippleRateUs.setOnClickListener(this);
	}

	/**
	 * Posting defers the reads until after layout, since the child's position and size are 0
	 * before it. For example, a child at x 40 with width 100 gives an x origin of 90.
	 */
	private void setOriginRiple(final LayoutRipple layoutRipple) {

		layoutRipple.post(new Runnable() {
			public void run() {
				View v = layoutRipple.getChildAt(0);
				layoutRipple.setxRippleOrigin(ViewHelper.getX(v) + v.getWidth()
						/ 2);
				layoutRipple.setyRippleOrigin(ViewHelper.getY(v) + v.getHeight()
						/ 2);
				layoutRipple.setRippleColor(getResources().getColor(
						R.color.unpress));
				layoutRipple.setRippleSpeed(30);
			}
		});

	}

	private void loadAd() {
		NativeExpressAdView nAd = (NativeExpressAdView) findViewById(R.id.adViewN);

		AdRequest adRequest = new AdRequest.Builder().build();
		nAd.loadAd(adRequest);

		// Create the interstitial.
		try {
			interstitial = new InterstitialAd(this);
			// A failure to create or load is printed and swallowed, so onCreate still goes on to
			// bind the views.
			interstitial.setAdUnitId(this.getString(R.string.admob_inter));

			AdRequest adRequest1 = new AdRequest.Builder()
					.build();

			// Load ads into Interstitial Ads
			interstitial.loadAd(adRequest1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	public void hasFlash() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.feature_support_screen);
		dialog.show();
		dialog.findViewById(R.id.btnYes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();

					}
				});

	}

	@Override
	public void onClick(View v) {
		// The image and its ripple row both open the publisher search.
		switch (v.getId()) {
		case R.id.rippleGetMore:
			loadGetMore();
			break;
		case R.id.ivGet_More:
			loadGetMore();
			break;
		case R.id.rippleRateUs:
			loadRateUs();
			break;
		}
	}

	private void loadRateUs() {
		// This app's store page, or its web page when no store app is there.
		loadShare();

	}

	private void loadGetMore() {
		Intent intentG = new Intent(Intent.ACTION_VIEW);
		intentG.setData(Uri.parse("market://search?q=pub:"
				+ Utility.DEV_ACC_NAME));
		startActivity(intentG);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Turning notifications on is left to the dialog and the accessibility settings, and the
		// toggle stays checked meanwhile. If the user picks no, setChecked(false) re-enters this
		// method through the else branch, which saves false.
		if (buttonView.getId() == R.id.tgNotification) {
			if (isChecked) {
				exitAppDialog("notification");
			} else {
				tglNotification.setChecked(false);
				ToggleFlashPrefs.setNotificationEnable(this, isChecked);
			}
		} else {
			setSettings(buttonView, isChecked);
		}
	}

	/**
	 * Used both when restoring from prefs and on user changes. setChecked with the value already
	 * shown fires no listener, so calling it from inside onCheckedChanged does not loop.
	 */
	public void setSettings(View view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.tgCall:
			tglInCall.setChecked(isChecked);
			if (isChecked) {
				ToggleFlashPrefs.setCallEnable(this, true);
			} else {
				ToggleFlashPrefs.setCallEnable(this, false);
			}
			break;

		case R.id.tgSMS:
			tglMsg.setChecked(isChecked);
			if (isChecked) {
				ToggleFlashPrefs.setMessageEnable(this, isChecked);
			} else {
				ToggleFlashPrefs.setMessageEnable(this, isChecked);
			}
			break;

		case R.id.tgNotification:
			tglNotification.setChecked(isChecked);
			if (isChecked) {
				ToggleFlashPrefs.setNotificationEnable(this, isChecked);
			} else {
				ToggleFlashPrefs.setNotificationEnable(this, isChecked);
			}
			break;
		}

	}

	/**
	 * One layout serves two purposes: "exit" keeps the layout's own texts, while any other type
	 * swaps in the notification title, text and yes/no labels. Type checks ignore case.
	 */
	public void exitAppDialog(final String dialogType) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.exit_screen);
		TextView tvDialogText = (TextView) dialog.findViewById(R.id.tvDialogText);
		TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		Utility.setFont(this, tvDialogTitle, Utility.HEADER_FONT_PATH);
		Utility.setFont(this, tvDialogText, Utility.HEADER_FONT_PATH);
		
		Utility.setFont(this, btnYes, Utility.HEADER_FONT_PATH);
		Utility.setFont(this, btnNo, Utility.HEADER_FONT_PATH);
		
		if (!dialogType.equalsIgnoreCase("exit")) {
			tvDialogTitle.setText(R.string.noti_title);
			tvDialogText.setText(R.string.noti_text);
			btnYes.setText(R.string.yes);
			btnNo.setText(R.string.no);

		}
		// In exit form yes finishes the activity; otherwise it opens the accessibility settings.
		dialog.findViewById(R.id.btnYes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialogType.equalsIgnoreCase("exit")) {
							dialog.dismiss();
							finish();
						} else {
							dialog.dismiss();
							setNotFeature();

						}
					}
				});
		dialog.findViewById(R.id.btnNo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In notification form no unchecks the toggle, which saves false through
						// onCheckedChanged; in exit form it opens the store page.
						if (!dialogType.equalsIgnoreCase("exit")) {
							tglNotification.setChecked(false);
						} else {
							loadShare();
						}
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	public void setNotFeature() {
		Intent intent = new Intent(
				Settings.ACTION_ACCESSIBILITY_SETTINGS);
		setResult(RESULT_OK);
		// onActivityResult ignores request code 100 and the result code and always re-reads the
		// system setting.
		startActivityForResult(intent, 100);

	}

	/**
	 * Returns true only when accessibility is enabled and some colon-separated entry of the
	 * enabled-services list contains the package name; a missing list or any exception yields
	 * false. For example, "first:second" is split and each of the two entries is checked in turn.
	 */
	public boolean isNotificationEnabled() {
		int accessibilityEnabled = 0;

		try {
			accessibilityEnabled = Settings.Secure.getInt(
					getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
					':');
			if (accessibilityEnabled == 1) {
				String settingValue = Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
				if (settingValue != null) {
					splitter.setString(settingValue);
					while (splitter.hasNext()) {
						String accessabilityService = splitter.next();
						if (accessabilityService
								.contains(ACCESSIBILITY_SERVICE_NAME)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The toggle is still checked from the user's tap, so a true result fires no listener,
		// while a false result unchecks it and the listener also saves false.
		isNotiEnabled = isNotificationEnabled();
		tglNotification.setChecked(isNotiEnabled);
		ToggleFlashPrefs.setNotificationEnable(this, isNotiEnabled);
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Tries the store app first and falls back to the web store page when no activity handles the
	 * market URI.
	 */
	private void loadShare() {
		String appName = this.getPackageName();
		try {
			this.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appName)));
		} catch (ActivityNotFoundException anfe) {
			this.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appName)));
		}
	}

}
