/*
 * Holds font and publisher constants and two helpers that load a typeface from the app's assets
 * and apply it to a text view on the UI thread. setHeaderFont is setFont fixed to
 * HEADER_FONT_PATH.
 */
package com.elnebex.speaktoflashlightonoff;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Utility {

	/**
	 * File name inside the assets folder, as read by Typeface.createFromAsset.
	 */
	public static final String HEADER_FONT_PATH = "ROBOTO-MEDIUM.TTF";
	public static final String COPRGTB_BOLD_FONT_PATH = "ROBOTO-MEDIUM.TTF";
	public static final String DEV_ACC_NAME = "Example Dev Studio";

	/**
	 * The context must be an Activity because it is cast in order to run on the UI thread. A view
	 * of any other type is left unchanged, and each call creates a new Typeface from the asset.
	 */
	public static void setFont(final Context context, final View v,
			final String fontPath) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Typeface tf = Typeface.createFromAsset(context.getAssets(),
						fontPath);
				if (v instanceof TextView) {
					TextView text = ((TextView) v);
					text.setTypeface(tf);
					text.postInvalidate();
				} else if (v instanceof EditText) {
					EditText text = ((EditText) v);
					text.setTypeface(tf);
					text.postInvalidate();
				} else if (v instanceof Button) {
					Button text = ((Button) v);
					text.setTypeface(tf);
					text.postInvalidate();
				}

			}
		});

	}

	public static void setHeaderFont(final Context context, final View v) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Typeface tf = Typeface.createFromAsset(context.getAssets(),
						HEADER_FONT_PATH);
				if (v instanceof TextView) {
					TextView text = ((TextView) v);
					text.setTypeface(tf);
					text.postInvalidate();
				} else if (v instanceof EditText) {
					EditText text = ((EditText) v);
					text.setTypeface(tf);
					text.postInvalidate();
				} else if (v instanceof Button) {
					Button text = ((Button) v);
					text.setTypeface(tf);
					text.postInvalidate();
				}
			}
		});

	}
}
