package com.unity3d.ads.android;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK (rewarded video ads), which is not served here. No video is ever
 * fetched: canShow() answers false until a test's own setVideoReady(true); showing a ready video
 * reports it to the listener as watched to its end.
 */
public class UnityAds {
    private static IUnityAdsListener listener;
    private static String zone;
    private static boolean videoReady = false;

    public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return videoReady;
    }

    public static void setZone(String zoneId) {
        zone = zoneId;
    }

    /**
     * The listener hears all events at once here, with no real video played.
     */
    public static void show() {
        if (!videoReady) return;
        videoReady = false;
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted(zone, false);
        listener.onHide();
    }

    /**
     * For tests only: makes one video ready.
     */
    public static void setVideoReady(boolean ready) {
        videoReady = ready;
    }
}
