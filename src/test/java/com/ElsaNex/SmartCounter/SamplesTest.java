/*
 * Robolectric tests of how sample masses and pills are saved, listed, edited, deleted and used for
 * counting, checked both on screen and in the app's SQLite tables. The helpers read tables through
 * the activity's DBManager and fill the name and mass fields. They also lay out the RecyclerView
 * list so row holders exist, and click a whole row or one of its buttons. The picture tests build
 * a red PNG in the cache folder and hand it to the form, either through the camera result or
 * through a gallery pick. For the gallery pick, a small ContentProvider turns a content URI back
 * into that cached file.
 */
package com.ElsaNex.SmartCounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ElsaNex.SmartCounter.IDUtils.DBManager.DBManager;
import com.ElsaNex.SmartCounter.IDUtils.IDUtilityManager;
import com.ElsaNex.SmartCounter.SmartCounter.ObjectCounting.SampleMassFragment;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which the
 * stored-image checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplesTest extends AppTestBase {

    private List<HashMap> rows(String table) {
        // The argument is appended to the SQL text, so callers can add a where clause after the
        // table name.
        return activity.dbManager.getDataFromDB("select * from " + table);
    }

    private void fillForm(String name, String mass) {
        ((EditText) screen().getView().findViewById(R.id.tf_Name)).setText(name);
        ((EditText) screen().getView().findViewById(R.id.tf_Mass)).setText(mass);
    }

    private String alertMessage() {
        // Reads the body text of the dialog the app showed last, such as a validation or success
        // message.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = screen().getView().findViewById(R.id.recyclerView_pill_list);
        list.measure(0, 0);
        // Measure and layout give the RecyclerView a 480 by 2000 area, so it binds holders for the
        // visible rows. Without layout, findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private int rowCount() {
        return ((RecyclerView) screen().getView().findViewById(R.id.recyclerView_pill_list)).getAdapter().getItemCount();
    }

    private void tapRow(int position, int buttonId) {
        RecyclerView.ViewHolder holder = row(position);
        (buttonId == 0 ? holder.itemView : holder.itemView.findViewById(buttonId)).performClick();
        idle();
    }

    /** Save on the object counter stores the counter's weight and sample quantity. */
    @Test
    public void saveSampleFromObjectCounter() {
        openObjectCounter();
        // The packet is passed straight to the parser without a connected scale. Value 5000 with 2
        // decimals is shown as 50.00.
        activity.sc02ScaleReadValueForCharacteristic(packet(5000, 2, 5), "00:00:00:01"); // 50.00 g
        tap(R.id.btnUnitSample_counter);
        ((EditText) dialog().findViewById(R.id.tfText_Alert)).setText("20");
        dialog().findViewById(R.id.btnOK_Alert).performClick();
        tap(R.id.btn_Save_SmartCounter);
        assertEquals(R.id.sampleMassFragment, destination());

        // Validation checks the name first and then the mass; each failure shows an alert and
        // writes no row.
        tap(R.id.btnSave_SampleMass);
        assertEquals("Please enter name", alertMessage());
        fillForm("Screws", "");
        tap(R.id.btnSave_SampleMass);
        assertEquals("Please enter mass value", alertMessage());
        assertEquals(0, rows("local_sample_mass_data_merge").size());

        fillForm("Screws", "2.5");
        tap(R.id.btnSave_SampleMass);
        List<HashMap> saved = rows("local_sample_mass_data_merge");
        assertEquals(1, saved.size());
        assertEquals("Screws", saved.get(0).get("name"));
        assertEquals("2.5", saved.get(0).get("mass"));
        // The weight is stored as the float text "50.0", not as the shown "50.00".
        assertEquals("50.0", saved.get(0).get("weight"));
        assertEquals("20", saved.get(0).get("unit_sample"));
        // The record id gets the "smartcounter-" prefix.
        assertTrue(((String) saved.get(0).get("_id")).startsWith("smartcounter-"));
        assertEquals(R.id.smartCounterFragment, destination());
    }

    /** A signed-in member gets no guest warning and each sample also goes to the master table. */
    @Test
    public void memberSampleIsSavedUnderTheUserId() {
        start();
        // nanoTime gives a user id that differs on each run.
        String userId = "member-" + System.nanoTime();
        ((EditText) ((ViewGroup) screen().getView()).getChildAt(1)).setText(userId);
        tapText("Sign in");
        tap(R.id.btn_letsCounts_welcome);
        assertEquals(R.id.smartCounterFragment, destination());
        // A signed-in user gets no guest warning dialog.
        assertNull(dialog());

        tap(R.id.btn_Save_SmartCounter);
        fillForm("Nuts", "1.5");
        tap(R.id.btnSave_SampleMass);
        List<HashMap> master = rows("local_sample_mass_data");
        assertEquals(1, master.size());
        assertEquals(userId, master.get(0).get("user_id"));
        // A member's sample is also written to the master table, with isUploaded set to "0" and
        // the same record_id as its merge row.
        assertEquals("0", master.get(0).get("isUploaded"));
        List<HashMap> merged = rows("local_sample_mass_data_merge");
        assertEquals(master.get(0).get("record_id"), merged.get(0).get("record_id"));
        assertEquals(userId, merged.get(0).get("user_id"));
    }

    /** The sample list lists, edits, deletes and counts with the saved samples. */
    @Test
    public void sampleListUpdatesDeletesAndCounts() throws Exception {
        openObjectCounter();
        DBManager db = activity.dbManager;
        // Parameters fill _id, record_id, name and mass; every other column is fixed in the SQL.
        String insert = "insert into local_sample_mass_data_merge(_id,record_id,date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) values(?,?,'2026-12-17 10:00:00','',?,?,'g','','1','',0)";
        db.executeQuery(insert, "smartcounter-100001", "smartcounter-100001", "Nuts", "1.5");
        db.executeQuery(insert, "smartcounter-100002", "smartcounter-100002", "Bolts", "4.0");
        tap(R.id.btn_Select_SmartCounter);
        assertEquals(R.id.sampleMassListFragment, destination());
        assertEquals(2, rowCount());
        // Rows follow insertion order, and the name is shown with a "Name - " prefix.
        assertEquals("Name - Nuts", ((TextView) row(0).itemView.findViewById(R.id.tv_Name)).getText().toString());

        // The btTrack button opens the edit form filled from the record.
        tapRow(0, R.id.btTrack);
        assertEquals(R.id.sampleMassFragment, destination());
        assertEquals("Nuts", ((EditText) screen().getView().findViewById(R.id.tf_Name)).getText().toString());
        fillForm("Nuts M4", "1.6");
        // The gallery pick fills in a picture, so the update also stores an image.
        pickFromGallery();
        tap(R.id.btnSave_SampleMass);
        assertEquals("updated successfully", alertMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        List<HashMap> merge = rows("local_sample_mass_data_merge where record_id='smartcounter-100001'");
        assertEquals("Nuts M4", merge.get(0).get("name"));
        // The image is stored as Base64 text, which decodeBase64 must turn back into a bitmap.
        assertNotNull(SampleMassFragment.decodeBase64((String) merge.get(0).get("image")));
        assertEquals(2, rows("local_sample_mass_data_merge").size());
        // An edit replaces the merge row in place and adds one row to the updating table.
        assertEquals(1, rows("local_sample_mass_data_updating").size());
        activity.onBackPressed();
        idle();

        // Deleting removes the merge row, but the updating table keeps a row with isDeleted set to
        // "1".
        tapRow(1, R.id.btDelete);
        assertEquals(1, rowCount());
        assertEquals(0, rows("local_sample_mass_data_merge where record_id='smartcounter-100002'").size());
        assertEquals("1", rows("local_sample_mass_data_updating where record_id='smartcounter-100002'").get(0).get("isDeleted"));

        tapRow(0, 0);
        assertEquals(R.id.pillCounterFragment, destination());
        // Tapping a row opens the pill counter with that sample's mass, 1.6 after the edit.
        assertEquals("1.6", text(R.id.tvSampleMass_pillcounter));
    }

    /** Add, list, count with, edit and delete pills; a deleted pill stays gone. */
    @Test
    public void pillListAddsCountsUpdatesAndDeletes() {
        startAsGuest();
        tap(R.id.btn_pillCounting_welcome);
        // The second mass uses a decimal comma, which is stored and shown as typed.
        for (String[] pill : new String[][]{{"Aspirin", "0.5"}, {"Vitamin C", "1,2"}}) {
            tap(R.id.btn_Addill_pill_list);
            fillForm(pill[0], pill[1]);
            tap(R.id.btnSave_SampleMass);
            assertEquals("pill saved successfully", alertMessage());
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(R.id.pillListFragment, destination());
        }
        assertEquals(2, rowCount());

        // Row 1 is Vitamin C. As a guest, the counter first shows the guest warning.
        tapRow(1, 0);
        assertEquals(R.id.pillCounterFragment, destination());
        dialogButton(DialogInterface.BUTTON_POSITIVE); // the guest warning
        assertEquals("1,2", text(R.id.tvSampleMass_pillcounter));
        assertEquals("gram", text(R.id.tv_Unit_SampleMass_pillcounter));
        tap(R.id.btnSetSample_pillcounter);
        // Set Sample with no scale reading sets the mass to 0.00.
        assertEquals("0.00", text(R.id.tvSampleMass_pillcounter));
        tap(R.id.btn_Back_pillcounter);

        tapRow(0, R.id.btTrack);
        assertEquals("0.5", ((EditText) screen().getView().findViewById(R.id.tf_Mass)).getText().toString());
        fillForm("Aspirin", "0.6");
        tap(R.id.btnSave_SampleMass);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        activity.onBackPressed();
        // Back returns to the pill list, which must still have both rows after the edit.
        idle();
        assertEquals(2, rowCount());
        assertEquals("0.6", rows("local_pill_list_merge where name='Aspirin'").get(0).get("mass"));

        tapRow(0, R.id.btDelete);
        assertEquals(1, rowCount());
        activity.onBackPressed();
        idle();
        tap(R.id.btn_pillCounting_welcome);
        // Leaving the list and opening it again reads from the database, so the deleted pill must
        // not come back.
        assertEquals(1, rowCount());
        assertEquals("Vitamin C", rows("local_pill_list_merge").get(0).get("name"));
    }

    /**
     * The file is named by the caller; the gallery path finds it again through that name alone.
     */
    private File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // A plain red picture lets the stored image be checked by one pixel's colour after
        // encoding and decoding.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void openPillForm() {
        startAsGuest();
        tap(R.id.btn_pillCounting_welcome);
        tap(R.id.btn_Addill_pill_list);
    }

    /** The camera picture and the chosen unit are stored with the record. */
    @Test
    public void cameraPictureAndUnitAreStored() throws Exception {
        // On a device DCIM lies in the external storage folder; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // With the camera permission granted, tapping the picture starts the capture intent
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openPillForm();
        tap(R.id.imgView_SampleMass);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The fragment names the file the camera should write. The test puts its own picture there
        // before returning RESULT_OK, so the fragment reads that file.
        File photo = new File(((SampleMassFragment) screen()).getImagePath());
        photo.getParentFile().mkdirs();
        assertTrue(picture("photo.png").renameTo(photo));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        // The kg unit button sets the stored unit to "kg".
        tap(R.id.btn_unit_kg_SampleMass);
        fillForm("Fish oil", "1.1");
        tap(R.id.btnSave_SampleMass);
        HashMap saved = rows("local_pill_list_merge").get(0);
        assertEquals("kg", saved.get("unit"));
        Bitmap stored = SampleMassFragment.decodeBase64((String) saved.get("image"));
        assertNotNull(stored);
        // Thresholds rather than an exact colour allow for changes made by encoding.
        assertTrue(Color.red(stored.getPixel(1, 1)) > 200 && Color.green(stored.getPixel(1, 1)) < 50);

        // A pill without a picture shows the placeholder, also in the row that showed the picture.
        activity.dbManager.executeQuery("insert into local_pill_list_merge(_id,record_id,name,mass,unit,image,unit_sample,isDeleted) "
                + "values('smartcounter-7','smartcounter-7','Zinc','0.3','g','','1','0')");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the delete, the pill without a picture moves to position 0 and may reuse the
        // holder that showed the picture. Its image must be reset to the placeholder.
        tapRow(0, R.id.btDelete);
        assertEquals(R.drawable.no_img_available,
                shadowOf(((ImageView) row(0).itemView.findViewById(R.id.imgView_sml)).getDrawable()).getCreatedFromResId());
    }

    /** Plays the media store: a picture's content URI gives the cached file of that name. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // There is nothing to set up, and returning true marks the provider as created.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Returns one row with one value, the cached file named by the URI's last segment. The
            // projection is expected to ask for one column.
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are not used by these tests and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** On an emulator the gallery is offered, and the picked picture is shown and stored. */
    @Test
    public void emulatorOffersGallery() throws Exception {
        openPillForm();
        pickFromGallery();
        fillForm("Zinc", "0.3");
        tap(R.id.btnSave_SampleMass);
        // A non-empty image column shows the gallery picture was encoded and stored.
        assertFalse(((String) rows("local_pill_list_merge").get(0).get("image")).isEmpty());
    }

    /** On an emulator: taps the form's picture, accepts the gallery and picks a picture by its content URI. */
    private void pickFromGallery() throws Exception {
        // This build fingerprint makes the app act as on an emulator, where tapping the picture
        // asks whether to use the gallery.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/AP/1:userdebug/dev-keys");
        tap(R.id.imgView_SampleMass);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + picture("gallery.png").getName())));
        idle();
    }

    /** A permanent denial of the camera permission shows the settings dialog. */
    @Test
    public void permanentCameraDenialShowsSettingsDialog() {
        openPillForm();
        tap(R.id.imgView_SampleMass);
        // Without a granted permission, Dexter starts its own activity to request it.
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        Activity dexterActivity = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        idle();
        // The denial is delivered to the Dexter activity as if the user had refused. The app then
        // shows its dialog asking the user to open settings.
        dexterActivity.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Need Permissions", ((TextView) ShadowDialog.getLatestDialog().findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** A failing statement reports false and changes nothing; bad number text gives 0. */
    @Test
    public void databaseErrorsAndNumberTextRules() {
        start();
        // Both a missing table and a missing column make executeQuery return false, and no row is
        // written.
        assertFalse(activity.dbManager.executeQuery("insert into no_such_table values(1)"));
        assertFalse(activity.dbManager.executeQuery("insert into local_pill_list_merge(no_column) values(?)", "x"));
        assertEquals(0, rows("local_pill_list_merge").size());
        assertEquals(0f, IDUtilityManager.floatFromString("abc"), 0f);
        // Surrounding spaces are trimmed before parsing, while text that is not a number gives 0.
        assertEquals(2.5f, IDUtilityManager.floatFromString(" 2.5 "), 0f);
    }
}
