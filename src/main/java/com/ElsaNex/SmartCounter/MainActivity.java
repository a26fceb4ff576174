/*
 * Runs the app's single activity. onCreate reads the stored preferences, fills the drawer menu and
 * then, once Dexter reports the Bluetooth permission granted, links to a paired scale on a
 * background thread. That thread splits the scale's bytes into packets and posts each one to the
 * UI thread, where sc02ScaleReadValueForCharacteristic checks it and passes grams and capacity to
 * the registered ActivityListener. Menu taps arrive through MenuListener: they send text commands
 * over the same link, store a preference and redraw the menu, or navigate. scaleOutput,
 * deviceConnected and isConnected are changed on the UI thread through tasks that readScale posts.
 */
package com.ElsaNex.SmartCounter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.ElsaNex.SmartCounter.CountryPicker.CountryAdapter;
import com.ElsaNex.SmartCounter.CountryPicker.CountryObject;
import com.ElsaNex.SmartCounter.IDUtils.DBManager.DBManager;
import com.ElsaNex.SmartCounter.IDUtils.IDLog;
import com.ElsaNex.SmartCounter.Menu.MenuListener;
import com.ElsaNex.SmartCounter.Menu.MenuObject;
import com.ElsaNex.SmartCounter.Menu.Menu_ListAdapter;
import com.ElsaNex.SmartCounter.SmartCounter.ObjectCounting.SmartCounterFragment;
import com.ElsaNex.SmartCounter.SmartCounter.PillCounting.PillCounterFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's one activity: hosts the screens (navigation graph) and the drawer menu, keeps the
 * Bluetooth link to the scale and hands its readings to the screen shown (ActivityListener).
 */
public class MainActivity extends AppCompatActivity implements MenuListener {

    /**
     * Scale names as the screens compare them; a paired device whose name holds one is a scale.
     */
    private static final String[] SCALE_NAMES = {"SC02", "smartchef01", "nutriscale", "nutridisk"};
    /**
     * Menu rows in Menu_ListAdapter's fixed order: a header, then rows 1 to 14.
     */
    private static final String[] MENU_ROWS = {"Settings", "Special offers", "Scale shop", "User guide",
            "Chat support", "Default unit", "Prevent phone lock", "Shut-off timer", "Buzzer",
            "Transmission mode", "Region", "Language", "Scale test", "Version", "Cloud backup"};
    /**
     * These two arrays run in parallel: languageClicked stores LANGUAGES[which] and
     * LANGUAGE_CODES[which] together, so both must keep the same length and order.
     */
    private static final String[] LANGUAGES = {"English", "Français"};
    private static final String[] LANGUAGE_CODES = {"en", "fr"};

    public DBManager dbManager;
    public boolean isGuestUser = false;
    public boolean isGuestUser_AlertPresented = false;
    /**
     * Set through setConnected, which also tells the shown screen about the change.
     */
    public Boolean isConnected = false;
    public boolean isSpeakerEnabled = false;
    public DrawerLayout drawerLayout;
    /**
     * The connected scale's name from SCALE_NAMES, or "" with none.
     */
    public String deviceConnected = "";
    /**
     * Decimals of the last SC02 reading.
     */
    public int readingDecimal = 0;
    /**
     * Index into the counters' eleven units (0 = g, 1 = kg, 2 = lb, 3 = oz, ...).
     */
    public int currentUnitType = 0;

    /**
     * The screen shown registers itself here through setActivityListener; until one does, it is
     * null, and every use checks for that.
     */
    ActivityListener activityListener;
    SharedPreferences preferences;
    NavController navController;
    Menu_ListAdapter menuListAdapter;
    /**
     * Non-null only while a scale link is up; readScale sets it after connecting and clears it
     * when the link ends.
     */
    OutputStream scaleOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        dbManager = DBManager.getInstance(this);
        // The key matches the one defaultUnitClicked writes, so the last chosen unit is current
        // again on the next start.
        currentUnitType = preferences.getInt("com.ElsaNex.SmartCounter_last_unit", Constant.UNIT_GRAM);
        keepScreenOn(preferences.getBoolean(Constant.PREF_PREVENTAUTOLOCK, false));

        drawerLayout = findViewById(R.id.drawer_layout);
        navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();

        menuListAdapter = new Menu_ListAdapter(this, this);
        // Menu_ListAdapter expects this order: the header first, then MENU_ROWS[1] to
        // MENU_ROWS[14].
        menuListAdapter.addSectionHeaderItem(new MenuObject(MENU_ROWS[0]));
        for (int i = 1; i < MENU_ROWS.length; i++) {
            menuListAdapter.addItem(new MenuObject(MENU_ROWS[i]));
        }
        ((ListView) findViewById(R.id.drawer_list)).setAdapter(menuListAdapter);

        // Connecting comes last, after the views and fields it relies on are set; activityListener
        // may still be null here, which setConnected allows.
        connectScaleWithPermission();
    }

    public void setActivityListener(ActivityListener listener) {
        activityListener = listener;
    }

    /**
     * Makes the unit current; with refresh, the counter shown redraws its weight in it at once.
     */
    public void convertUnit(int unitType, boolean refresh, String unitName) {
        currentUnitType = unitType;
        // Only the two counter screens redraw; with any other listener, or without refresh, only
        // currentUnitType changes.
        if (refresh && activityListener instanceof SmartCounterFragment) {
            ((SmartCounterFragment) activityListener).handleWeightEntry();
        } else if (refresh && activityListener instanceof PillCounterFragment) {
            ((PillCounterFragment) activityListener).handleWeightEntry();
        }
    }

    // ---------------------------------------------------------------- scale link

    /**
     * Connects once Dexter reports the Bluetooth permission granted (at once when it already is).
     */
    void connectScaleWithPermission() {
        // Android 12 (API 31) and later ask for BLUETOOTH_CONNECT; earlier versions use BLUETOOTH.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.BLUETOOTH;
        Dexter.withActivity(this)
                .withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        connectScale();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A plain denial does nothing, so the app stays unlinked; only a permanent
                        // denial leads to the settings page.
                        if (response.isPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing at once shows the system prompt without a separate rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * When Bluetooth is on, links on a background thread to the first paired scale over the
     * serial port profile, then reads its packets until the link drops.
     */
    void connectScale() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is null on devices without Bluetooth; in both cases nothing is retried here.
        if (adapter == null || !adapter.isEnabled()) {
            IDLog.d("connectScale: Bluetooth is off");
            return;
        }
        // Devices are taken in the order the bonded set gives them; the first whose name matches a
        // scale is used.
        for (final BluetoothDevice device : adapter.getBondedDevices()) {
            final String scaleName = scaleName(device.getName());
            if (scaleName != null) {
                new Thread(new Runnable() {
                    public void run() {
                        readScale(device, scaleName);
                    }
                }).start();
                // Returning after starting one thread keeps a single link, even when several
                // scales are paired.
                return;
            }
        }
        IDLog.d("connectScale: no paired scale");
    }

    static String scaleName(String deviceName) {
        for (String name : SCALE_NAMES) {
            // A device with no name never matches. The first SCALE_NAMES entry contained in the
            // name wins, so "SC02-A1" gives "SC02".
            if (deviceName != null && deviceName.contains(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Runs on the link's thread. A packet is 0xCA, one byte, the payload length, the payload and
     * the checksum; each goes whole to sc02ScaleReadValueForCharacteristic on the UI thread.
     */
    void readScale(BluetoothDevice device, final String scaleName) {
        final String address = device.getAddress();
        // try-with-resources closes the socket when the read loop ends through an exception.
        try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Constant.MY_UUID_SECURE)) {
            // connect() blocks until the link is made or fails, which is why this runs off the UI
            // thread.
            socket.connect();
            final OutputStream output = socket.getOutputStream();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            // The fields are read on the UI thread, so they are set there and not on the link
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    scaleOutput = output;
                    deviceConnected = scaleName;
                    setConnected(true);
                }
            });
            while (true) {
                // Bytes before a 0xCA header are skipped, which lets the reader find the next
                // packet after noise or a partial packet.
                if (input.readUnsignedByte() != 0xCA) {
                    continue;
                }
                byte second = input.readByte();
                int length = input.readUnsignedByte();
                // Header, second byte, length byte, payload and checksum: a length of 15 gives 19
                // bytes, of which readFully fills the last 16.
                final byte[] packet = new byte[length + 4];
                packet[0] = (byte) 0xCA;
                packet[1] = second;
                packet[2] = (byte) length;
                // readFully blocks until all bytes arrive; a closed stream throws an IOException,
                // which ends the loop.
                input.readFully(packet, 3, length + 1);
                // Each packet is a new array, so the posted task never sees bytes from the next
                // read.
                runOnUiThread(new Runnable() {
                    public void run() {
                        sc02ScaleReadValueForCharacteristic(packet, address);
                    }
                });
            }
        } catch (IOException e) {
            IDLog.d("scale link: " + e.getMessage());
        }
        // This also runs when connect() itself failed, so the screen always ends up told that
        // there is no link.
        runOnUiThread(new Runnable() {
            public void run() {
                scaleOutput = null;
                setConnected(false);
            }
        });
    }

    void setConnected(boolean connected) {
        isConnected = connected;
        if (activityListener != null) {
            activityListener.updateBlueToothStatus(connected);
        }
    }

    /**
     * Writes the command's ASCII bytes to the scale; with no scale linked it is only logged.
     */
    public void sendBTCommand(String command) {
        if (scaleOutput == null) {
            IDLog.d("sendBTCommand: no scale for " + command);
            return;
        }
        try {
            // Sent as ASCII with no terminator, e.g. "timer2" is six bytes.
            scaleOutput.write(command.getBytes(StandardCharsets.US_ASCII));
            scaleOutput.flush();
        } catch (IOException e) {
            IDLog.d("sendBTCommand: " + e.getMessage());
        }
    }

    /**
     * Checks an SC02 packet (0xCA header, byte 2 the payload length, last byte the XOR of bytes 1
     * to n-2) and hands its reading on: byte 4 the decimals, bytes 5 to 7 the raw weight, bytes 9
     * and 10 the capacity in kg. A packet that fails a check is dropped.
     */
    public void sc02ScaleReadValueForCharacteristic(byte[] data, String deviceAddress) {
        // Also rejects packets shorter than 12 bytes, since bytes up to index 10 are read below.
        // Because readScale builds the length byte from the array size, only its packets' size and
        // checksum can fail here.
        if (data.length < 12 || (data[0] & 0xFF) != 0xCA || (data[2] & 0xFF) != data.length - 4) {
            IDLog.d("SC02 packet dropped: bad header or length");
            return;
        }
        byte checksum = 0;
        // The XOR covers bytes 1 to n-2: the 0xCA header and the checksum byte itself are left
        // out.
        for (int i = 1; i < data.length - 1; i++) {
            checksum ^= data[i];
        }
        if (checksum != data[data.length - 1]) {
            IDLog.d("SC02 packet dropped: bad checksum");
            return;
        }
        // Stored on the activity so that the screens can format the weight with the scale's
        // decimals.
        readingDecimal = data[4] & 0xFF;
        int rawWeight = ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        int capacityInGrams = (((data[9] & 0xFF) << 8) | (data[10] & 0xFF)) * 1000;
        // A raw weight of 12345 with 2 decimals gives 123.45 g; capacity bytes 0x00 and 0x1E give
        // 30 kg, passed as 30000.
        float grams = (float) (rawWeight / Math.pow(10, readingDecimal));
        if (activityListener != null) {
            activityListener.notificationWeightReadingUpdate(grams, deviceAddress, capacityInGrams);
        }
    }

    /**
     * Explains a permanently denied permission and offers the app's settings page.
     */
    public void showSettingsDialog() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("Need Permissions")
                .setMessage("This app needs this permission to use the feature. You can grant it in the app settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens this app's details page, where the user can grant the permission.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ---------------------------------------------------------------- drawer menu

    void keepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void navigateFromMenu(int destinationId) {
        // The drawer is closed first so the new screen is not left behind an open drawer.
        drawerLayout.closeDrawer(Gravity.LEFT);
        navController.navigate(destinationId);
    }

    @Override
    public void buzzerControlClicked() {
        sendBTCommand("buzzer");
    }

    @Override
    public void transmissionModeClicked(int index) {
        // The row index is appended as text, e.g. index 2 sends "transmission2";
        // shutOffTimerClicked does the same with "timer".
        sendBTCommand("transmission" + index);
    }

    @Override
    public void shutOffTimerClicked(int index) {
        sendBTCommand("timer" + index);
    }

    /**
     * 1 to 4 make g, kg, lb or oz current, stored as the unit dialog stores it.
     */
    @Override
    public void defaultUnitClicked(int index) {
        // Menu index 1 to 4 becomes unit 0 to 3; commit writes synchronously, before convertUnit
        // redraws the counter.
        preferences.edit().putInt("com.ElsaNex.SmartCounter_last_unit", index - 1).commit();
        convertUnit(index - 1, true, "");
    }

    @Override
    public void preventPhoneLockWhileActiveClicked() {
        // Flips the stored value, applies the screen flag and redraws the menu so its row shows
        // the new state.
        boolean on = !preferences.getBoolean(Constant.PREF_PREVENTAUTOLOCK, false);
        preferences.edit().putBoolean(Constant.PREF_PREVENTAUTOLOCK, on).commit();
        keepScreenOn(on);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * A search field over the local region list; the stored region is marked, and a tap stores
     * the region the menu row shows.
     */
    @Override
    public void regionClicked() {
        View view = getLayoutInflater().inflate(R.layout.alert_region_picker, null);
        // Every item whose region name equals the stored one is marked; with nothing stored, none
        // matches unless a region name is itself empty.
        final CountryAdapter countryAdapter = new CountryAdapter(this, 0, new ArrayList<>(), false);
        String stored = preferences.getString(Constant.PREF_COUNTRY, "");
        for (int i = 0; i < countryAdapter.getCount(); i++) {
            if (((CountryObject) countryAdapter.getItem(i)).getRegionName().equals(stored)) {
                countryAdapter.didSelectItem(i);
            }
        }
        ListView listView = view.findViewById(R.id.listview_region);
        listView.setAdapter(countryAdapter);
        // The dialog is created before the listeners are attached, so the row click can dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        ((EditText) view.findViewById(R.id.tfSearch_region)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is filtered again on every change to the search text.
                countryAdapter.filter(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                countryAdapter.didSelectItem(position);
                String region = ((CountryObject) countryAdapter.getItem(position)).getRegionName();
                // The stored name is what the region menu row shows once notifyDataSetChanged
                // redraws it.
                preferences.edit().putString(Constant.PREF_COUNTRY, region).commit();
                menuListAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void languageClicked() {
        new AlertDialog.Builder(this)
                .setItems(LANGUAGES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the name and the code are stored; LocalizationHelper reads the code
                        // when it looks up strings.
                        preferences.edit().putString(Constant.PREF_LANG, LANGUAGES[which])
                                .putString(Constant.PREF_LANG_CODE, LANGUAGE_CODES[which]).commit();
                        menuListAdapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    @Override
    public void scaleTestClicked() {
        navigateFromMenu(R.id.scaleTestFragment);
    }

    @Override
    public void chatSupportClicked() {
        navigateFromMenu(R.id.chatActivity);
    }

    @Override
    public void memberLoginClicked() {
        navigateFromMenu(R.id.loginFragment);
    }
}
