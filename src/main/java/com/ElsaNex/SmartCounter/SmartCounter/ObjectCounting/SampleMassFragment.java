/*
 * Shows a form for adding or editing one sample-mass or pill record, with a name, a mass, a unit
 * (g, kg, lb or oz) and an optional photo. Fragment arguments decide the mode: a new record starts
 * from a passed weight and sample unit, and an existing record is loaded from a JSON string into
 * the fields. The photo comes from the camera, after a permission check, or from the gallery on
 * emulators, and is shown downsampled. On save it is stored as Base64 JPEG text. Save writes SQL
 * through the activity's database manager into the pill tables or the sample-mass tables, chosen
 * by the counter type.
 */
package com.ElsaNex.SmartCounter.SmartCounter.ObjectCounting;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.IDUtils.IDLog;
import com.ElsaNex.SmartCounter.IDUtils.IDUtilityManager;
import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleMassFragment extends Fragment {

    View rootView;
    SharedPreferences preferences;

    MainActivity activity;

    Button btnSave, btnBack;
    EditText tfName, tfMass;
    ImageView imgView;
    /**
     * Path of the image picked or captured in this session; it stays "" until one is chosen, so
     * decodeFile yields null and save keeps the earlier image or none.
     */
    private String selectedImagePath = "";
    /**
     * Request codes passed to startActivityForResult so getImageData can tell a gallery result
     * from a camera result.
     */
    private final int PICK_IMAGE = 1;
    private final int CAPTURE_IMAGE = 2;
    /**
     * True unless the arguments say otherwise; it picks insert versus update in actionSave, and
     * sel_data is only filled when it is false.
     */
    boolean isNew = true;

    /**
     * Carried through unchanged into the weight column; it is set from the arguments or the loaded
     * record, never from the form.
     */
    String weight;
    String sampleUnit;

    Button btn_unit_gram,btn_unit_kg,btn_unit_lb,btn_unit_oz;

    /**
     * Unit code written to the unit column; actionUnitClickSampleMass resets it to "g", "kg", "lb"
     * or "oz" whenever a unit button is applied.
     */
    String strUnit;
    String counter_type;

    /**
     * The record being edited, parsed from the "data_sel" argument; updateMass and
     * updatePillDataDB read its _id and record_id.
     */
    JSONObject sel_data;

    public SampleMassFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated before any findViewById call, and the activity is cast to
        // MainActivity because later code uses its dbManager, isGuestUser and showSettingsDialog.
        rootView = inflater.inflate(R.layout.fragment_sample_mass, container, false);

        activity = (MainActivity) getActivity();
        btnSave = rootView.findViewById(R.id.btnSave_SampleMass);
        btnBack = rootView.findViewById(R.id.btnBack_SampleMass);

        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);

        // setBackgroundColor casts each button's background to GradientDrawable, so both buttons
        // need a shape drawable as their background.
        setBackgroundColor(btnSave, "#9ABA64");
        setBackgroundColor(btnBack, "#4584B9");

        // Defaults for a new record; the argument handling below may replace both.
        strUnit = "g";
        sampleUnit = "1";

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionBack();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSave();
            }
        });

        // One shared listener serves all four unit buttons; actionUnitClickSampleMass tells them
        // apart by comparing the clicked view with each button.
        View.OnClickListener unitClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionUnitClickSampleMass(view);
            }
        };
        for (int unitButtonId : new int[]{R.id.btn_unit_gram_SampleMass, R.id.btn_unit_kg_SampleMass, R.id.btn_unit_lb_SampleMass, R.id.btn_unit_oz_SampleMass}) {
            rootView.findViewById(unitButtonId).setOnClickListener(unitClick);
        }

        tfName = rootView.findViewById(R.id.tf_Name);
        tfMass = rootView.findViewById(R.id.tf_Mass);
        imgView = rootView.findViewById(R.id.imgView_SampleMass);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emulators have no camera, so offer the gallery instead
                if(IDUtilityManager.isEmulator()) {
                    // The dialog cannot be cancelled, so the only way out is OK, which opens the
                    // gallery.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SampleMassFragment.this.activity, R.style.MyAlertDialogStyle);
                    builder.setMessage("Camera is not supported by Device...Press OK to Open Gallery");
                    builder.setCancelable(false);

                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openGallery();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();


                } else {
                    // On a real device the tap goes to the camera path, which checks the camera
                    // permission first.
                    verifyPermissions();
                }

            }
        });

        RelativeLayout relativeLayout = rootView.findViewById(R.id.layout_sampleMass);
        // Any touch on the background layout hides the keyboard; returning false leaves the event
        // unconsumed so it still passes on as normal.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                IDUtilityManager.hideKeyboard(activity);
                return false;
            }
        });

        // Without arguments the fragment stays in new mode with counter_type null and weight
        // unset.
        Bundle args = getArguments();
        if(args != null) {
            isNew = args.getBoolean("isNew", true);
            counter_type = args.getString("counterType");
            if(isNew==false) {
                // A malformed or absent "data_sel" ends in the catch below, leaving the fields
                // that were not yet filled empty.
                String sel_data_str = args.getString("data_sel");
                try {
                    sel_data = new JSONObject(sel_data_str);
                    if(sel_data.has("name")) {
                        tfName.setText(sel_data.getString("name"));
                    }
                    if(sel_data.has("mass")) {
                        tfMass.setText(sel_data.getString("mass"));
                    }
                    if(sel_data.has("weight")) {
                        weight = sel_data.getString("weight");
                    }
                    if(sel_data.has("unit_sample")) {
                        sampleUnit = sel_data.getString("unit_sample");
                    }
                    if(sel_data.has("unit")) {
                        // The unit buttons are looked up here because the fields are otherwise
                        // only set inside actionUnitClickSampleMass, and the comparisons there
                        // need them.
                        btn_unit_gram = rootView.findViewById(R.id.btn_unit_gram_SampleMass);
                        btn_unit_kg = rootView.findViewById(R.id.btn_unit_kg_SampleMass);
                        btn_unit_lb = rootView.findViewById(R.id.btn_unit_lb_SampleMass);
                        btn_unit_oz = rootView.findViewById(R.id.btn_unit_oz_SampleMass);
                        strUnit = sel_data.getString("unit");
                        // Each stored unit is mapped to its button, whose click handler then
                        // rewrites strUnit; for example a stored "gram" becomes "g", and an
                        // unknown value such as "mg" falls back to grams.
                        if(strUnit.equals("gram") || strUnit.equals("g")) {
                            actionUnitClickSampleMass(btn_unit_gram);
                        } else if (strUnit.equals("kg")) {
                            actionUnitClickSampleMass(btn_unit_kg);

                        } else if (strUnit.equals("lb")) {
                            actionUnitClickSampleMass(btn_unit_lb);
                        } else if (strUnit.equals("oz")) {
                            actionUnitClickSampleMass(btn_unit_oz);
                        } else {
                            actionUnitClickSampleMass(btn_unit_gram);
                        }
                    }

                    if(sel_data.has("image")) {
                        // Kept as the fallback image, so an update without a newly picked photo
                        // writes this same Base64 text back.
                        imgBaseString =sel_data.getString("image");
                        // decodeBase64 returns null when the text is not an image, and then the
                        // image view keeps its layout default.
                        Bitmap img = decodeBase64(sel_data.getString("image"));
                        if(img != null) {
                            imgView.setImageBitmap(img);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // New records take the passed weight and sample unit, else "" and "1".
                weight = args.getString("weight", "");
                sampleUnit = args.getString("sampleUnit", "1");
            }
        }

        ////////make layout root view focused now////////
        rootView.setFocusableInTouchMode(true);
        // Giving the root view focus means no text field holds focus when the form first appears.
        rootView.requestFocus();

        return rootView;
    }


    /**
     * setImageUri must run before the camera starts because it records imgPath, which getImageData
     * reads once the capture returns.
     */
    private void openCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The camera writes the full-size photo to this URI, and the read permission flag lets the
        // camera app use it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,setImageUri());

        startActivityForResult(intent,CAPTURE_IMAGE);
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getImageData(requestCode,resultCode,data);
    }

    /**
     * Only the request code is checked; for a gallery pick the returned URI must be non-null,
     * while a capture result is read from the file path saved before launch.
     */
    public void getImageData(int requestCode,int resultCode, Intent data) {

        if (requestCode == PICK_IMAGE) {

            if (null != data && data.getData() != null) {
                // A gallery returns a content URI, whose file path comes from the media store; a
                // file URI holds the path itself.
                Uri uri = data.getData();
                selectedImagePath = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? getAbsolutePath(uri) : uri.getPath();
                imgView.setImageBitmap(decodeFile(selectedImagePath));
            }
        }
        else if (requestCode == CAPTURE_IMAGE)
        {
            // The path comes from imgPath, set by setImageUri when openCamera ran, so a capture
            // result depends on that same fragment instance.
            selectedImagePath = getImagePath();
            Bitmap bitmap = decodeFile(selectedImagePath);

            Uri selectedImageUri = FileProvider.getUriForFile(
                    getContext(),
                    "com.ElsaNex.SmartCounter.provider",
                    new File(selectedImagePath));

            // A downsampled preview is shown first; if reading the full bitmap through the content
            // resolver throws an IOException, that preview stays.
            imgView.setImageBitmap(bitmap);
            Bitmap b;
            try {
                b = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImageUri);

                imgView.setImageBitmap(b);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else {
            // Other request codes are forwarded to the superclass, which onActivityResult has
            // already called once for every code.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Absolute path of the file handed to the camera, written by setImageUri and read through
     * getImagePath.
     */
    String imgPath;
    /**
     * Builds a DCIM file name from the current time in milliseconds, so each capture gets its own
     * file, for example image1700000000000.png.
     */
    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + "image" + new Date().getTime() + ".png");
        Uri imgUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imgUri = FileProvider.getUriForFile(activity, "com.ElsaNex.SmartCounter.provider", file);
        } else {
            imgUri = Uri.fromFile(file);
        }
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }
    public String getImagePath() { return imgPath; }
    /**
     * The first pass reads only the dimensions, the second decodes with a power-of-two sample
     * size. With a 4000x3000 photo the loop stops at scale 32, since 4000/32/2 = 62 is below 70,
     * giving about 125x93 pixels. A missing or empty path gives a null bitmap rather than an
     * exception.
     */
    public  Bitmap decodeFile(String path) {
        try {
            // Read the image bounds first, then decode a downsampled bitmap
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            // The loop keeps doubling scale while halving again would still leave both sides at
            // least 70 pixels, so the shorter side never drops below 70 unless the source is
            // already smaller.
            int requiredSize = 70;
            int scale = 1;
            while (o.outWidth / scale / 2 >= requiredSize &&
                    o.outHeight / scale / 2 >= requiredSize) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the file path of a content URI in the media store DATA column and reads it from the
     * first row; it returns null when the query gives no cursor.
     */
    public String getAbsolutePath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else
            return null;
    }

    /**
     * The color is given as a hex string such as "#9ABA64", and Color.parseColor throws
     * IllegalArgumentException on a malformed one.
     */
    public void setBackgroundColor(Button button, String color) {
        GradientDrawable drawable = (GradientDrawable)button.getBackground();
        drawable.setColor(Color.parseColor(color));
    }

    /**
     * Name is checked before mass, so only the first empty field is reported; nothing is written
     * until both are filled.
     */
    public void actionSave() {

        if(tfName.getText().toString().isEmpty()) {
            IDUtilityManager.showOKAlert(activity, Constant.MSG_ATTENTION, "Please enter name");
        } else if (tfMass.getText().toString().isEmpty()) {
            IDUtilityManager.showOKAlert(activity, Constant.MSG_ATTENTION, "Please enter mass value");
        } else {
            // "Pill_Counter" sends the record to the pill list tables, and any other counter type
            // sends it to the sample mass tables.
            if(counter_type.equals("Pill_Counter")) {
                if (isNew) {
                    savePillDataDB();
                } else {
                    updatePillDataDB();
                }
            } else {
                if (isNew) {
                    saveMass_toLocalDB();
                } else {
                    updateMass();
                }
            }
        }

    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example O'Neil becomes O''Neil. A null stays null, and String.format then writes the
        // text null into the statement.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a new id, timestamp and user id, then inserts the record into the master table (for
     * signed-in users only) and into the merge table. The success alert and the return to the
     * previous screen depend only on the merge insert.
     */
    private void saveMass_toLocalDB() {
        int isDeleted = 0;
        int isUploaded = 0;

        String imgString = "";
        //image compress
        Bitmap bm = decodeFile(selectedImagePath);
        if(bm != null) {
            imgString = encodeToBase64(bm, Bitmap.CompressFormat.JPEG, 80);
        }
        Random random = new Random();
        // A random non-negative long, for example "smartcounter-4511227334196512270", so that ids
        // do not repeat. The same value is written as both _id and record_id.
        long randomNumber = random.nextLong() & Long.MAX_VALUE;
        // The record id doubles as _id, so both columns carry the same value for rows created
        // here.
        String record_id = String.format("smartcounter-%d", randomNumber);
        String string_date = IDUtilityManager.getUTCPosixFormateDate(new Date());
        String user_id = preferences.getString(Constant.App_User_ID,"");
        String string_name = escapeSql(tfName.getText().toString());
        String mass = escapeSql(tfMass.getText().toString());

        //insert master table data
        if(!activity.isGuestUser) {
            // Reached only when the user is not a guest; the master row also carries isUploaded =
            // 0, a column the merge table insert does not set.
            String masterInsertTable = String.format("insert into %s" +
                            "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted,isUploaded) " +
                            "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d,%d)",
                    "local_sample_mass_data", record_id, record_id,
                    string_date, escapeSql(user_id), string_name,
                    mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted, isUploaded);

            if (activity.dbManager.executeQuery(masterInsertTable)) {
                IDLog.d("saveMass_toLocalDB local: success");

            } else {
                IDLog.d("saveMass_toLocalDB local: Error");
            }
        }

        //insert merge table data
        String mergeInsertTable = String.format("insert into %s" +
                        "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) " +
                        "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d)",
                "local_sample_mass_data_merge", record_id, record_id,
                string_date, escapeSql(user_id), string_name,
                mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted);

        // Only when this insert succeeds does the user see the alert and return to the previous
        // screen; on failure the form stays open and the outcome is only logged.
        if (activity.dbManager.executeQuery(mergeInsertTable)) {
            IDLog.d("saveMass_toLocalDB merge: success");
            IDUtilityManager.showOKAlert(activity, Constant.MSG_SUCCESS, "saved successfully");
            actionBack();

        } else {
            IDLog.d("saveMass_toLocalDB merge: Error");
        }
    }
    /**
     * Base64 image of the record being edited, "" for new records; it becomes the image value when
     * no new photo is picked.
     */
    private String imgBaseString="";
    /**
     * Writes an edit in two steps: it inserts a copy of the record, under its existing _id and
     * record_id, into the updating table, then rewrites the matching merge row in place. Unlike
     * saving, it leaves the screen open after success.
     */
    private void updateMass() {
        //image compress
        String imgString = imgBaseString;
        // A newly picked photo replaces the loaded image; otherwise imgBaseString is written back
        // unchanged.
        Bitmap bm = decodeFile(selectedImagePath);
        if( bm != null) {
            imgString = encodeToBase64(bm, Bitmap.CompressFormat.JPEG, 80);
        }

        int isDeleted = 0;
        String _id = null;
        String record_id = null;
        try {
            // Both ids are read before any SQL runs, so a loaded record lacking _id or record_id
            // reaches the catch and writes nothing.
            _id = sel_data.getString("_id");
            record_id = sel_data.getString("record_id");
            String string_date = IDUtilityManager.getUTCPosixFormateDate(new Date());
            String user_id = preferences.getString(Constant.App_User_ID, "");
            String string_name = escapeSql(tfName.getText().toString());
            String mass = escapeSql(tfMass.getText().toString());

            //insert updating table data
            String updatingInsertTable = String.format("insert into %s" +
                            "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) " +
                            "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d)",
                    "local_sample_mass_data_updating", escapeSql(_id), escapeSql(record_id),
                    string_date, escapeSql(user_id), string_name,
                    mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted);

            // The outcome of this insert is only logged; the merge update below runs either way.
            if (activity.dbManager.executeQuery(updatingInsertTable)) {
                IDLog.d("saveRestDBDataToLocal updating: success");

            } else {
                IDLog.d("saveRestDBDataToLocal updating: Error");
            }

            //update merge table data
            String mergeUpdateTable = String.format("UPDATE %s set name='%s',mass='%s',unit='%s',image='%s',unit_sample='%s',weight='%s' " +
                            "WHERE record_id='%s';",
                    "local_sample_mass_data_merge", string_name, mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), escapeSql(record_id));
            // The merge row is found by record_id; the success alert depends only on this
            // statement.
            if (activity.dbManager.executeQuery(mergeUpdateTable)) {
                IDUtilityManager.showOKAlert(activity, Constant.MSG_SUCCESS, "updated successfully");
                IDLog.d("saveMass_toLocalDB merge: success");
            } else {
                IDLog.d("saveMass_toLocalDB merge: Error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Same steps as saveMass_toLocalDB, but with the pill list tables, and the return to the
     * previous screen waits until the user presses OK on the success alert.
     */
    private void savePillDataDB() {
        int isDeleted = 0;
        int isUploaded = 0;

        String imgString = "";
        //image compress
        Bitmap bm = decodeFile(selectedImagePath);
        if(bm != null) {
            imgString = encodeToBase64(bm, Bitmap.CompressFormat.JPEG, 80);
        }
        Random random = new Random();
        // Clearing the sign bit keeps the number non-negative, so every id has the form
        // smartcounter-digits with no minus sign.
        long randomNumber = random.nextLong() & Long.MAX_VALUE;
        String record_id = String.format("smartcounter-%d", randomNumber);
        String string_date = IDUtilityManager.getUTCPosixFormateDate(new Date());
        String user_id = preferences.getString(Constant.App_User_ID,"");
        String string_name = escapeSql(tfName.getText().toString());
        String mass = escapeSql(tfMass.getText().toString());

        //insert master table data
        if(!activity.isGuestUser) {
            // As in saveMass_toLocalDB, the master pill list row is written only for users who are
            // not guests.
            String masterInsertTable = String.format("insert into %s" +
                            "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted,isUploaded) " +
                            "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d,%d)",
                    "local_pill_list", record_id, record_id,
                    string_date, escapeSql(user_id), string_name,
                    mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted, isUploaded);

            if (activity.dbManager.executeQuery(masterInsertTable)) {
                IDLog.d("savePillDataDB local: success");

            } else {
                IDLog.d("savePillDataDB local: Error");
            }
        }

        //insert merge table data
        String mergeInsertTable = String.format("insert into %s" +
                        "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) " +
                        "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d)",
                "local_pill_list_merge", record_id, record_id,
                string_date, escapeSql(user_id), string_name,
                mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted);

        if (activity.dbManager.executeQuery(mergeInsertTable)) {
            IDLog.d("savePillDataDB merge: success");
            // actionBack runs from the dialog button rather than straight away, so the form stays
            // visible behind the alert.
            IDUtilityManager.showOKAlertWithAction(activity, Constant.MSG_SUCCESS, "pill saved successfully",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionBack();
                        }
                    });

        } else {
            IDLog.d("savePillDataDB merge: Error");
        }
    }

    /**
     * Same two steps as updateMass: an insert carrying the record's existing ids, then an update
     * of the pill list merge row matched by record_id, with the loaded image kept unless a new one
     * was picked.
     */
    private void updatePillDataDB() {
        //image compress
        String imgString = imgBaseString;
        Bitmap bm = decodeFile(selectedImagePath);
        if( bm != null) {
            imgString = encodeToBase64(bm, Bitmap.CompressFormat.JPEG, 80);
        }

        int isDeleted = 0;
        String _id = null;
        String record_id = null;
        try {
            // A missing _id or record_id throws here, before either statement is built, so nothing
            // is written.
            _id = sel_data.getString("_id");
            record_id = sel_data.getString("record_id");
            String string_date = IDUtilityManager.getUTCPosixFormateDate(new Date());
            String user_id = preferences.getString(Constant.App_User_ID, "");
            String string_name = escapeSql(tfName.getText().toString());
            String mass = escapeSql(tfMass.getText().toString());

            //insert updating table data
            String updatingInsertTable = String.format("insert into %s" +
                            "(_id,record_id, date,user_id,name,mass,unit,image,unit_sample,weight,isDeleted) " +
                            "values('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%d)",
                    "local_sample_mass_data_updating", escapeSql(_id), escapeSql(record_id),
                    string_date, escapeSql(user_id), string_name,
                    mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), isDeleted);

            if (activity.dbManager.executeQuery(updatingInsertTable)) {
                IDLog.d("saveRestDBDataToLocal updating: success");

            } else {
                IDLog.d("saveRestDBDataToLocal updating: Error");
            }

            //update merge table data
            String mergeUpdateTable = String.format("UPDATE %s set name='%s',mass='%s',unit='%s',image='%s',unit_sample='%s',weight='%s' " +
                            "WHERE record_id='%s';",
                    "local_pill_list_merge", string_name, mass, escapeSql(strUnit), imgString, escapeSql(sampleUnit), escapeSql(weight), escapeSql(record_id));
            // Only this merge update decides whether the success alert appears; the screen stays
            // open afterwards.
            if (activity.dbManager.executeQuery(mergeUpdateTable)) {
                IDUtilityManager.showOKAlert(activity, Constant.MSG_SUCCESS, "updated successfully");
                IDLog.d("updatePillDataDB merge: success");
            } else {
                IDLog.d("updatePillDataDB merge: Error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Base64.DEFAULT inserts line breaks, and decodeBase64 decodes with DEFAULT, which accepts
     * them.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)  {
        // The callers pass JPEG at quality 80, which compresses the image before Base64 makes its
        // text about a third larger than the bytes.
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }
    /**
     * Base64.decode throws IllegalArgumentException on bad Base64, and decodeByteArray returns
     * null when the bytes are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }


    /**
     * Acts as a segmented control: the chosen button gets the selected background and white text,
     * the other three the border background and black text, and strUnit is set to match.
     */
    public void actionUnitClickSampleMass(View v) {
        btn_unit_gram = rootView.findViewById(R.id.btn_unit_gram_SampleMass);
        btn_unit_kg = rootView.findViewById(R.id.btn_unit_kg_SampleMass);
        btn_unit_lb = rootView.findViewById(R.id.btn_unit_lb_SampleMass);
        btn_unit_oz = rootView.findViewById(R.id.btn_unit_oz_SampleMass);

        // Buttons are compared by reference, so a view that is none of the four unit buttons
        // changes neither the styles nor strUnit.
        Button chk_v = (Button)v;
        if(chk_v == btn_unit_gram) {
            btn_unit_gram.setBackgroundResource(R.drawable.segment_bg_selected);
            btn_unit_gram.setTextColor(Color.WHITE);

            btn_unit_kg.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_kg.setTextColor(Color.BLACK);

            btn_unit_lb.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_lb.setTextColor(Color.BLACK);

            btn_unit_oz.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_oz.setTextColor(Color.BLACK);

            strUnit = "g";
        } else if (chk_v == btn_unit_kg) {
            btn_unit_kg.setBackgroundResource(R.drawable.segment_bg_selected);
            btn_unit_kg.setTextColor(Color.WHITE);

            btn_unit_gram.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_gram.setTextColor(Color.BLACK);

            btn_unit_lb.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_lb.setTextColor(Color.BLACK);

            btn_unit_oz.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_oz.setTextColor(Color.BLACK);

            strUnit = "kg";
        } else if (chk_v == btn_unit_lb) {
            btn_unit_lb.setBackgroundResource(R.drawable.segment_bg_selected);
            btn_unit_lb.setTextColor(Color.WHITE);

            btn_unit_gram.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_gram.setTextColor(Color.BLACK);

            btn_unit_kg.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_kg.setTextColor(Color.BLACK);

            btn_unit_oz.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_oz.setTextColor(Color.BLACK);

            strUnit = "lb";
        } else if (chk_v == btn_unit_oz) {
            btn_unit_oz.setBackgroundResource(R.drawable.segment_bg_selected);
            btn_unit_oz.setTextColor(Color.WHITE);

            btn_unit_lb.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_lb.setTextColor(Color.BLACK);

            btn_unit_gram.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_gram.setTextColor(Color.BLACK);

            btn_unit_kg.setBackgroundResource(R.drawable.segment_bg_border);
            btn_unit_kg.setTextColor(Color.BLACK);

            strUnit = "oz";
        }

    }

    /**
     * The keyboard is hidden before the activity handles back, so it does not stay open over the
     * previous screen.
     */
    public void actionBack() {

        IDUtilityManager.hideKeyboard(activity);
        getActivity().onBackPressed();

    }

    /**
     * An existing grant opens the camera at once; otherwise Dexter asks for the permission, and
     * the camera opens only if it is granted.
     */
    private void verifyPermissions() {
        // open the camera directly if the camera permission is already granted

        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestCameraPermission();
        }
    }

    public void requestCameraPermission() {
        // The Dexter listener reacts in three ways: a grant opens the camera, a permanent denial
        // sends the user to the settings dialog, and a plain denial does nothing.
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        openCamera();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {
                            // A permanent denial means the system will not ask again, so the
                            // settings dialog is left as the way to turn the permission on.
                            activity.showSettingsDialog();

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // No rationale is shown; the request simply goes on to the system prompt.
                        token.continuePermissionRequest();
                    }
                }).check();
    }
}
