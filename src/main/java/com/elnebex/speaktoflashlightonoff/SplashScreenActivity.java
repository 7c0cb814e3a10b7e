/*
 * Entry screen that shows a native ad, preloads a full-screen ad, and leads either to the settings
 * screen or to app store pages. Pressing start shows the full-screen ad if it has loaded and opens
 * ToggleFlashSettings only once the ad is closed. If the ad has not loaded, the settings screen
 * opens at once. The id field carries the pressed button from onClick to the ad's close callback.
 */
package com.elnebex.speaktoflashlightonoff;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public class SplashScreenActivity extends Activity implements View.OnClickListener {
    private InterstitialAd interstitial;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        Utility.setFont(this, findViewById(R.id.tvHeaderTitle),Utility.HEADER_FONT_PATH);
        Utility.setFont(this, findViewById(R.id.btnStart),Utility.HEADER_FONT_PATH);
        loadAd();
        addListener();
    }

    private void addListener() {
        findViewById(R.id.btnStart).setOnClickListener(this);
        findViewById(R.id.btnMore).setOnClickListener(this);
        findViewById(R.id.imgGetMore).setOnClickListener(this);
    }

    /*
    * Function called from on create for native and Interstitial ad
    *
    */
    public void loadAd() {
        NativeExpressAdView nAd=(NativeExpressAdView)findViewById(R.id.adViewN);
        nAd.loadAd(new AdRequest.Builder().build());
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_inter));
        AdRequest adRequest1 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest1);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Only the start button leads on; closing the ad after any other id does nothing.
                switch (id){
                    case R.id.btnStart:
                        loadStart();
                        break;
                }

            }
        });
    }

    /*
    * Onclick listener for buttons
    */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnStart:
                id=R.id.btnStart;
                // isLoaded stays false until the request made in loadAd completes, so an early
                // press skips the ad.
                if(interstitial != null && interstitial.isLoaded()){
                    interstitial.show();
                }else{
                    loadStart();
                }
                break;
            case R.id.btnMore:
                loadGetMore();
                break;
            // Reached by the image button and by any other view given this listener. The view's
            // tag must hold a package name, which is put into a store details link opened through
            // the market scheme.
            default:
                String tag=(String)v.getTag();
                Intent intentR=new Intent(Intent.ACTION_VIEW);
                intentR.setData(Uri.parse("market://details?id="+tag));
                startActivity(intentR);
                break;
        }
    }

    /*
    * load all apps of the publisher in the app store
    */
    private void loadGetMore() {
        Intent intentG=new Intent(Intent.ACTION_VIEW);
        intentG.setData(Uri.parse("market://search?q=pub:Sample Dev Studio"));
        startActivity(intentG);
    }

    /*
    * load the flash settings activity
    */
    private void loadStart() {
        startActivity(new Intent(this,ToggleFlashSettings.class));
    }

}
