/*
 * Hosts the app's three screens in one container and shows ads. setFragment swaps the start,
 * record and playback fragments, and it relies on onCreate having created them once for reuse.
 * onCreate also loads a banner, prepares an interstitial that is reloaded after every close, and
 * loads one ad from WazzAdvertising. showAd picks whichever of those is ready, and onBackPressed
 * calls it when Back leaves the first pushed screen.
 */
package com.jallevan.cattranslator;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzApplication;

public class MainActivity extends Activity {

    private MainActivityFragment mainFragment;
    private RecordFragment recordFragment;
    private PlaybackFragment playbackFragment;

    /**
     * Its listener requests a new ad after each close, so a later showAd can find one loaded.
     */
    InterstitialAd mInterstitialAd;

    /**
     * 0 clears the back stack and shows the start screen; 1 (record) and 2 (playback) are pushed
     * so Back returns to the previous screen. Any other id commits an empty transaction.
     */
    public void setFragment(int id) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (id) {
            case 0:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.replace(R.id.fragment, mainFragment);
                break;
            case 1:
                transaction.replace(R.id.fragment, recordFragment);
                transaction.addToBackStack(null);
                break;
            case 2:
                transaction.replace(R.id.fragment, playbackFragment);
                transaction.addToBackStack(null);
                break;
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        mainFragment = new MainActivityFragment();
        recordFragment = new RecordFragment();
        playbackFragment = new PlaybackFragment();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        WazzApplication.init(this, getString(R.string.wazzapps_token));
        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        // The listener is attached before the first request at the end of onCreate, so even the
        // first close triggers a reload.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("9F8C21FEA58C3E5130915F8CF4BDE40C")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private int adCounter = 0;


    /**
     * At most one ad shows per call: the Wazz ad when ready, otherwise the loaded interstitial,
     * otherwise nothing.
     */
    public void showAd() {
        Log.d("Zombie", "Show ad");
        if (null != wazzAdvertising && wazzAdvertising.isAdReady()) {
            wazzAdvertising.showAd();
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the start screen lies below the current one. Trace: start to
        // record gives 1 and record to playback gives 2, so Back from playback returns to record
        // without an ad, and Back from record shows one.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            showAd();
        }
        super.onBackPressed();
    }

    /**
     * Set in onCreate; the null check in showAd covers calls made before that.
     */
    private WazzAdvertising wazzAdvertising;
}
