package com.wazzapps.sendstatlib;

import android.app.Activity;

/**
 * Stand-in for the SendStat stats and cross-promotion service, which is not served here: no
 * server is asked and no ad is shown.
 */
public class SendStat {
    public SendStat(Activity activity) {
    }

    public void setLayout(int layoutId) {
    }

    public void requestData() {
    }

    public void showAD(int delay) {
    }
}
