package com.valroro.snipersimulator;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad network: no network is asked and no ad is shown.
 */
public class GAdv {
    public GAdv(Activity activity) {
    }

    public void showAD(int delay) {
    }
}
