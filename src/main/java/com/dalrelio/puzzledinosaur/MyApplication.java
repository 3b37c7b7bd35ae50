/*
 * Holds the app-wide ad switch that each screen checks, and builds the AdRequest every screen
 * loads, with AdMob network extras that cap ad content at a G rating and ask for non-personalized
 * ads.
 */
package com.dalrelio.puzzledinosaur;

import android.app.Application;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class MyApplication extends Application {

    private boolean showAds = true;
    private boolean NPA = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public AdRequest getAdRequest() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        extras.putString("npa", "1");
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    public boolean getShowAds() {
        return showAds;
    }

    public void setNPA(boolean NPA) {
        this.NPA = NPA;
    }
}
