package com.ElsaNex.SmartCounter.IDUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.ElsaNex.SmartCounter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers for the screens: button colours, alerts, keyboard, dates and number text.
 */
public class IDUtilityManager {

    /**
     * Gives the button a new rounded background filled with the colour, so buttons never share
     * one drawable.
     */
    public static void colorDrawable(Button button, String color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(20);
        shape.setColor(Color.parseColor(color));
        button.setBackground(shape);
    }

    /**
     * The usual Build values of Android emulators.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showOKAlert(Context context, String title, String message) {
        showOKAlertWithAction(context, title, message, null);
    }

    /**
     * The action runs when OK is pressed; a null action only closes the alert.
     */
    public static void showOKAlertWithAction(Context context, String title, String message,
                                             DialogInterface.OnClickListener okAction) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", okAction)
                .show();
    }

    /**
     * The date and time in UTC, e.g. "2026-12-17 17:21:14".
     */
    public static String getUTCPosixFormateDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Text that is no number gives 0.
     */
    public static float floatFromString(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
