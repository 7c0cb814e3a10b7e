// Stand-in for Google's ads library, which is not served here: callbacks of an interstitial.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
