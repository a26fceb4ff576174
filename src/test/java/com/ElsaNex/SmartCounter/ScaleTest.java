/*
 * Robolectric tests of the link to a paired scale and the counters built on its readings. They
 * cover parsing, decimals, tare, sample quantity and mass, piece counts, speech, unit conversion,
 * overload limits and the commands written back to the scale. Readings come in two ways: written
 * to the toApp stream and waited for on screen, or passed straight to
 * sc02ScaleReadValueForCharacteristic. command(n) reads back what the app sent. pickUnit clicks an
 * entry in the unit dialog that opened last.
 */
package com.ElsaNex.SmartCounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest extends AppTestBase {

    /** Sends a packet from the scale and waits until the weight shown changes to the text. */
    private void send(byte[] packet, int weightView, String shown) throws Exception {
        // Flushing pushes the bytes to the app at once. waitFor then polls until the view shows
        // the expected text, since the reading arrives off the test thread.
        toApp.write(packet);
        toApp.flush();
        waitFor("weight " + shown, () -> shown.equals(text(weightView)));
    }

    private void pickUnit(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // populateItems creates the list's child views so that an entry can be clicked by
        // position.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Connects to the paired scale, shows its readings, drops a bad packet, writes commands. */
    @Test
    public void scaleLinkReadingsCommandsAndDisconnect() throws Exception {
        pairScale("SC02");
        openObjectCounter();
        waitFor("connected", () -> activity.isConnected);
        // The connected device name comes from the paired name "SC02", and an info title reports
        // the link.
        assertEquals("SC02", activity.deviceConnected);
        assertEquals("Scale connected", text(R.id.tvTitle_Alert_info));

        send(packet(1000, 2, 5), R.id.tvWeightReading_Info, "10.00");
        byte[] bad = packet(2000, 2, 5);
        // Flipping the lowest bit of the last byte corrupts the packet. It is written without a
        // wait, and the next good packet must still show 25.50.
        bad[bad.length - 1] ^= 1;
        toApp.write(bad);
        send(packet(2550, 2, 5), R.id.tvWeightReading_Info, "25.50");

        activity.buzzerControlClicked();
        assertEquals("buzzer", command(6));
        activity.shutOffTimerClicked(2);
        assertEquals("timer2", command(6));

        toApp.close();
        // Closing the stream ends the link, and the app reports the disconnect in the same title.
        waitFor("disconnected", () -> !activity.isConnected);
        assertEquals("Scale disconnected", text(R.id.tvTitle_Alert_info));
        activity.sendBTCommand("tare"); // only logged now
    }

    /** On an emulator, Tare feeds the fixed SC02 packet through the same parser. */
    @Test
    public void emulatorTareShowsTheSc02Packet() {
        // This fingerprint makes the app act as on an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/AP/1:userdebug/dev-keys");
        openObjectCounter();
        tap(R.id.btnTareZero_counter);
        assertEquals("SC02", activity.deviceConnected);
        // Tare then parses a fixed packet that shows 10.00 and sets the device to SC02.
        assertEquals("10.00", text(R.id.tvWeightReading_Info));
    }

    /** Tare, sample quantity, sample mass, count, overload, battery, speaker, menu, warning once. */
    @Test
    public void objectCounterCountsPieces() throws Exception {
        pairScale("SC02");
        openObjectCounter();
        waitFor("connected", () -> activity.isConnected);
        send(packet(1000, 2, 5), R.id.tvWeightReading_Info, "10.00");
        // Tare at 10.00 subtracts that weight from later readings: 35.00 is shown as 25.00.
        tap(R.id.btnTareZero_counter);
        send(packet(3500, 2, 5), R.id.tvWeightReading_Info, "25.00");

        tap(R.id.btnUnitSample_counter);
        // OK with an empty field sets the sample quantity to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_Alert).performClick();
        assertEquals("1", text(R.id.tvUnitSample));
        tap(R.id.btnUnitSample_counter);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tfText_Alert)).setText("10");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK_Alert).performClick();
        assertEquals("10", text(R.id.tvUnitSample));
        // The sample mass is the reading divided by the quantity: 25.00 over 10 gives 2.50.
        tap(R.id.btnSetSample_counter);
        assertEquals("2.50", text(R.id.tvSampleMass));

        tap(R.id.btnSpeakerMode_counter);
        assertTrue(activity.isSpeakerEnabled);
        // 60.00 minus the 10.00 tare is 50.00, and 50.00 over 2.50 gives 20 pieces. With speech
        // on, "20 units" is spoken.
        send(packet(6000, 2, 5), R.id.tvWeightReading_Info, "50.00");
        assertEquals("20", text(R.id.tv_sampleCount));
        assertEquals("20 units", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        tap(R.id.btnUnitChange_smartcounter);
        pickUnit(1); // the sample mass stays in grams, so kg gives the same count
        assertEquals("20", text(R.id.tv_sampleCount));

        // 510000 at 2 decimals is 5100.00 g, above the SC02's 5 kg, so the reading shows
        // "overload".
        send(packet(510000, 2, 5), R.id.tvWeightReading_Info, "overload");

        tap(R.id.btn_batterystatus_smartcounter);
        // This scale cannot report its battery, so a message dialog says so.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()
                .toString().startsWith("Battery Status is not supported"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        tapAndDraw(R.id.btnMenu_counter);
        assertTrue(activity.drawerLayout.isDrawerVisible(Gravity.LEFT));

        // Returning to the counter must not show the guest warning again, so the number of dialogs
        // shown stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        idle();
        tap(R.id.btn_letsCounts_welcome);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        toApp.close();
    }

    /** The chosen unit is stored, shown at once, and restored after a restart. */
    @Test
    public void unitChangeIsStoredShownAndRestored() throws Exception {
        openObjectCounter();
        // 15000 at 2 decimals is 150.00 g, which is 0.150 in kg.
        activity.sc02ScaleReadValueForCharacteristic(packet(15000, 2, 5), "00:11:22:33:44:55");
        tap(R.id.btnUnitChange_smartcounter);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The unit dialog offers 11 units; position 1 is kg.
        assertEquals(11, list.getAdapter().getCount());
        pickUnit(1);
        assertEquals("0.150", text(R.id.tvWeightReading_Info));
        assertEquals("kg", text(R.id.tv_Unit_SampleMass));
        // The unit is stored as its position.
        assertEquals(1, activity.getSharedPreferences(Constant.APP_PREF, 0).getInt("com.ElsaNex.SmartCounter_last_unit", 0));

        controller.pause().stop().destroy();
        // A fresh activity reads the stored unit at once, and the counter's unit button shows it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(1, activity.currentUnitType);
        tapText("Continue as guest");
        tap(R.id.btn_letsCounts_welcome);
        assertEquals("kg", text(R.id.btnUnitChange_smartcounter));
    }

    /** The pill counter counts with the pill's mass; tare, set sample, unit, battery, back. */
    @Test
    public void pillCounterCountsWithThePillMass() throws Exception {
        pairScale("nutriscale");
        startAsGuest();
        // One pill of 0.5 g is inserted before the list opens, so the list shows it.
        activity.dbManager.executeQuery("insert into local_pill_list_merge(_id,record_id,date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) "
                + "values('smartcounter-100003','smartcounter-100003','','','Aspirin','0.5','g','','1','',0)");
        tap(R.id.btn_pillCounting_welcome);
        waitFor("connected", () -> activity.isConnected);
        ((androidx.recyclerview.widget.RecyclerView) screen().getView().findViewById(R.id.recyclerView_pill_list))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(R.id.pillCounterFragment, destination());
        dialogButton(DialogInterface.BUTTON_POSITIVE); // the guest warning
        assertEquals("0.5", text(R.id.tvSampleMass_pillcounter));

        // With 0 decimals, 10 is shown as "10", and 10 over 0.5 gives 20. After that, 12 gives 24,
        // which is spoken.
        send(packet(10, 0, 5), R.id.tvWeightReading_Info_pillcounter, "10");
        assertEquals("20", text(R.id.tvSampleCount_pillcounter));
        tap(R.id.btnSpeakerMode_pillcounter);
        send(packet(12, 0, 5), R.id.tvWeightReading_Info_pillcounter, "12");
        assertEquals("24 units", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Unlike the object counter, tare here sends "tare" to the scale instead of subtracting
        // locally.
        tap(R.id.btnTareZero_pillcounter);
        assertEquals("tare", command(4)); // the scale tares itself
        send(packet(2, 0, 5), R.id.tvWeightReading_Info_pillcounter, "2");
        tap(R.id.btnSetSample_pillcounter);
        // Setting the sample at a reading of 2 makes 2.00 the mass of one piece; a reading of 4
        // then counts 2.
        assertEquals("2.00", text(R.id.tvSampleMass_pillcounter));
        send(packet(4, 0, 5), R.id.tvWeightReading_Info_pillcounter, "4");
        assertEquals("2", text(R.id.tvSampleCount_pillcounter));

        tap(R.id.btnUnitChange_pillcounter);
        pickUnit(8); // carat: 4 g is 20 ct
        // The conversion shows three decimals in carat.
        assertEquals("20.000", text(R.id.tvWeightReading_Info_pillcounter));

        tap(R.id.btn_batterystatus_pillcounter);
        // This scale takes a battery request, so the button sends a command instead of showing a
        // message.
        assertEquals("battery", command(7));
        tap(R.id.btn_Back_pillcounter);
        assertEquals(R.id.pillListFragment, destination());
        toApp.close();
    }

    /** Cancel on the guest warning goes to the sign-in stand-in. */
    @Test
    public void guestWarningCancelGoesToSignIn() {
        startAsGuest();
        tap(R.id.btn_letsCounts_welcome);
        // The negative button of the guest warning leads to the sign-in screen.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.loginFragment, destination());
    }

    /** Decimals of the reading, unit conversions, and overload per scale type. */
    @Test
    public void decimalsUnitsAndOverloadRules() {
        openObjectCounter();
        String address = "00:00:00:01";
        // The second packet value sets the decimals: 12345 with 3 gives 12.345, and 5000 with 1
        // gives 500.0 g.
        activity.sc02ScaleReadValueForCharacteristic(packet(12345, 3, 5), address);
        assertEquals("12.345", text(R.id.tvWeightReading_Info));
        activity.sc02ScaleReadValueForCharacteristic(packet(5000, 1, 5), address);
        assertEquals("500.0", text(R.id.tvWeightReading_Info));
        // 500.0 g converts to 1.102 with unit 2, 16.075 with unit 10 and 483.1 with unit 6. Unit 0
        // returns to grams before the overload checks.
        activity.convertUnit(2, true, "");
        assertEquals("1.102", text(R.id.tvWeightReading_Info));
        activity.convertUnit(10, true, "");
        assertEquals("16.075", text(R.id.tvWeightReading_Info));
        activity.convertUnit(6, true, "");
        assertEquals("483.1", text(R.id.tvWeightReading_Info));
        activity.convertUnit(0, true, "");

        // Other scales: the limit follows the decimals (1 decimal: above 3000 g).
        activity.sc02ScaleReadValueForCharacteristic(packet(30010, 1, 5), address);
        assertEquals("overload", text(R.id.tvWeightReading_Info));
        // SC02: its reported capacity (5 kg).
        activity.deviceConnected = "SC02";
        activity.sc02ScaleReadValueForCharacteristic(packet(30010, 1, 5), address);
        assertEquals("3001.0", text(R.id.tvWeightReading_Info));
        // No sample mass is set, so the count stays 0.
        assertEquals("0", text(R.id.tv_sampleCount));
        // 50010 at 1 decimal is 5001.0 g, over the 5000 g capacity.
        activity.sc02ScaleReadValueForCharacteristic(packet(50010, 1, 5), address);
        assertEquals("overload", text(R.id.tvWeightReading_Info));
        // smartchef01: above 15000 g.
        activity.deviceConnected = "smartchef01";
        activity.sc02ScaleReadValueForCharacteristic(packet(149990, 1, 5), address);
        assertEquals("14999.0", text(R.id.tvWeightReading_Info));
        activity.sc02ScaleReadValueForCharacteristic(packet(150010, 1, 5), address);
        assertEquals("overload", text(R.id.tvWeightReading_Info));
        // No scale was ever linked in this test, so the flag stays false.
        assertFalse(activity.isConnected);

        // With a decimal comma the sample mass is set twice and still divides.
        Locale.setDefault(Locale.GERMANY);
        activity.deviceConnected = "SC02";
        activity.sc02ScaleReadValueForCharacteristic(packet(1250, 1, 5), address);
        tap(R.id.btnSetSample_counter);
        tap(R.id.btnSetSample_counter);
        activity.sc02ScaleReadValueForCharacteristic(packet(2500, 1, 5), address);
        // 250.0 over 125.0 gives 2.
        assertEquals("2", text(R.id.tv_sampleCount));
    }
}
