package com.ElsaNex.SmartCounter.IDUtils;

import android.util.Log;

import com.ElsaNex.SmartCounter.Constant;

/**
 * Debug log under the app's log tag.
 */
public class IDLog {

    public static void d(String message) {
        Log.d(Constant.TEXT_LOG, message);
    }
}
