/*
 * Stores string values for an Activity in a private SharedPreferences file named "var_" plus the
 * package name, and reports whether the screen is large. getVar and setVar reopen that file on
 * every call and catch any exception, so a failed read returns "" and a failed write leaves no
 * trace.
 */
package com.valroro.snipersimulator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

public class SFun {
    private static String TAG = SFun.class.getSimpleName();
    private Context myActivity;
    public Activity activity;
    public SharedPreferences sPref;

    public SFun(Context context) {
        myActivity = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
    }

    public String getVar(String key) {
        String value = "";
        try {
            sPref = myActivity.getSharedPreferences("var_" + activity.getPackageName(), Activity.MODE_PRIVATE);
            value = sPref.getString(key, "");
        } catch (Exception ex) {

        }
        return value;
    }

    public void setVar(String key, String val) {
        try {
            sPref = myActivity.getSharedPreferences("var_" + activity.getPackageName(), Activity.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, val);
            // commit writes synchronously, so the value is stored before setVar returns.
            ed.commit();

        } catch (Exception ex) {

        }
    }

    //проверить, запущено ли приложение на таблетке
    public boolean isTablet() {
        // The masked size classes are ordered, so both large and xlarge screens pass this check.
        return (myActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
