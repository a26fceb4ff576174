/*
 * Gives Robolectric tests a way to start MainActivity, pair a scale whose socket streams the test
 * drives, and move through screens by view id or shown text. The scale side writes packets built
 * by packet() into toApp and reads the commands the app sends from fromApp. After each step idle()
 * runs the tasks posted to the main looper, including those that the app's link thread posts.
 */
package com.ElsaNex.SmartCounter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts MainActivity as a user would and drives its screens: taps by view id or by text.
 */
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected OutputStream toApp;
    protected InputStream fromApp;

    /** Pairs a scale of that name; its socket's streams play the scale. */
    protected void pairScale(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Constant.MY_UUID_SECURE);
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
    }

    protected void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The loop polls up to 300 times, 10 ms apart (about three seconds), and idles the looper
        // each time so that posted readings are handled.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    protected String command(int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            // read may return fewer bytes than asked for, so the loop repeats until exactly length
            // bytes are in.
            read += fromApp.read(bytes, read, length - read);
        }
        return new String(bytes, "US-ASCII");
    }

    /**
     * Starts the app with the Bluetooth permission granted, so the scale link is tried at once.
     */
    protected MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // setup() runs the activity through create, start and resume, so onCreate's scale link is
        // attempted here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app and continues as guest to the welcome screen. */
    protected MainActivity startAsGuest() {
        start();
        tapText("Continue as guest");
        return activity;
    }

    /** Continues as guest to the object counter and accepts the guest warning. */
    protected void openObjectCounter() {
        startAsGuest();
        tap(R.id.btn_letsCounts_welcome);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    protected void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected int destination() {
        return activity.navController.getCurrentDestination().getId();
    }

    protected Fragment screen() {
        // The current screen is the nav host's primary navigation fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected void tap(int id) {
        // Only the current screen's views are searched, so ids in the drawer or in dialogs are not
        // found here; tapText searches the whole window.
        screen().getView().findViewById(id).performClick();
        idle();
    }

    protected void tapText(String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        idle();
    }

    /** Taps, then draws frames for a second, so that animations such as the drawer's run. */
    protected void tapAndDraw(int id) {
        tap(id);
        drawFrames();
    }

    protected void drawFrames() {
        // Fifty 20 ms steps advance one second of looper time, and each frame is drawn into an
        // off-screen bitmap so that animations progress.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    protected static View findText(View view, String text) {
        // Matches the whole text exactly and returns the first match depth-first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** An SC02 packet of raw weight, decimals and capacity in kg, with its XOR checksum. */
    protected static byte[] packet(int rawWeight, int decimals, int capacityKg) {
        byte[] p = {(byte) 0xCA, 0x10, 0x0F, 0x02, (byte) decimals, (byte) (rawWeight >> 16), (byte) (rawWeight >> 8),
                (byte) rawWeight, 0x5A, (byte) (capacityKg >> 8), (byte) capacityKg, 0x00, 0x50, (byte) 0xFB, 0x19,
                (byte) 0x8A, (byte) 0xB0, (byte) 0xF6, 0};
        // The last byte starts at 0 and becomes the XOR of bytes 1 to 17, which is the checksum
        // the app checks. The array is 19 bytes long, so its length byte must be 15 (0x0F). A raw
        // weight of 12345 with 2 decimals is reported as 123.45 g.
        for (int i = 1; i < p.length - 1; i++) {
            p[p.length - 1] ^= p[i];
        }
        return p;
    }

    protected Dialog dialog() {
        // The latest dialog shown in the test, whichever screen opened it.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button of the latest dialog (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
    protected void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        // Idling lets the click's effects, such as navigation, complete before the test continues.
        idle();
    }
}
