/*
 * Stand-in for comScore's analytics SDK (not served by any registry): only the members
 * NjuComScore calls. It sends nothing anywhere; each call is written to the Android log under
 * the tag "comScore".
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import com.comscore.utils.TransmissionMode;

import java.util.HashMap;

public final class comScore {

    private static final String TAG = "comScore";

    private comScore() {
    }

    public static void setAppContext(Context context) {
        Log.i(TAG, "setAppContext " + context.getPackageName());
    }

    public static void setLabel(String name, String value) {
        Log.i(TAG, "setLabel " + name + "=" + value);
    }

    public static void setCustomerC2(String customerC2) {
        Log.i(TAG, "setCustomerC2 " + customerC2);
    }

    public static void setPublisherSecret(String publisherSecret) {
        Log.i(TAG, "setPublisherSecret");
    }

    public static void allowLiveTransmission(TransmissionMode mode) {
        Log.i(TAG, "allowLiveTransmission " + mode);
    }

    public static void allowOfflineTransmission(TransmissionMode mode) {
        Log.i(TAG, "allowOfflineTransmission " + mode);
    }

    public static void setAutoStartLabel(String name, String value) {
        Log.i(TAG, "setAutoStartLabel " + name + "=" + value);
    }

    public static void view(HashMap<String, String> labels) {
        Log.i(TAG, "view " + labels);
    }

    public static void hidden(HashMap<String, String> labels) {
        Log.i(TAG, "hidden " + labels);
    }

    public static void onEnterForeground() {
        Log.i(TAG, "onEnterForeground");
    }

    public static void onExitForeground() {
        Log.i(TAG, "onExitForeground");
    }
}
