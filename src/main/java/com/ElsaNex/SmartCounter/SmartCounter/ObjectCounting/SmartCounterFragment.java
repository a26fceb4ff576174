/*
 * Shows live scale readings as a weight in the chosen unit and as a piece count, and lets the user
 * tare, pick a unit, set a sample quantity and derive a per-piece mass from that quantity. The
 * hosting MainActivity pushes readings through the listener methods. Each reading lands in
 * weightInGram, and handleWeightEntry converts it, checks for overload and then calls
 * calculateSampleMass to refresh the count and, if the speaker is on, speak it. The nutridisk and
 * nutriscale scales tare themselves, while other devices use a local gram offset, and every
 * calculation repeats that choice. Buttons open dialogs for unit and quantity, and Save and Select
 * move to sample screens through the navigation controller found in onViewCreated.
 */
package com.ElsaNex.SmartCounter.SmartCounter.ObjectCounting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.ElsaNex.SmartCounter.ActivityListener;
import com.ElsaNex.SmartCounter.Constant;
import com.ElsaNex.SmartCounter.IDUtils.HexUtil;
import com.ElsaNex.SmartCounter.IDUtils.IDUtilityManager;
import com.ElsaNex.SmartCounter.LanguagePicker.LocalizationHelper;
import com.ElsaNex.SmartCounter.MainActivity;
import com.ElsaNex.SmartCounter.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Registered with the activity as its reading and status listener in onCreateView, and also the
 * init callback for the speech engine it creates there.
 */
public class SmartCounterFragment extends Fragment implements ActivityListener, TextToSpeech.OnInitListener {

    View rootView;
    TextView tvUnitSample, tvWeight , tvSampleCount , tvSampleMass , tvUnit , tvConnectStatus;
    ImageButton btnSpeaker , btnMenu , btnBatteryStatus;
    Button btnUnitSample, btnTareZero , btnUnitChange , btnSetSample;

    /**
     * Copied from activity.currentUnitType on every reading; the same index reads the label from
     * unitTypes and selects the conversion case in handleWeightEntry.
     */
    public int currentUnitType;
    /**
     * Text on the unit button, taken from unitTypes and then replaced by a short symbol for the
     * ml, gn, ct, dwt and ozt cases.
     */
    public String currentUnitString;
    /**
     * Latest gross reading in grams; the tare button also overwrites it with tareValue so that the
     * net value reads zero at once.
     */
    float weightInGram;

    MainActivity activity;
    /**
     * Each distinct non-empty device address seen in readings, kept in order of first arrival;
     * only the element at index 0 is ever read back.
     */
    ArrayList<String> arrMac_Address;
    /**
     * Stays empty until a reading with an address arrives from a scale other than nutridisk or
     * nutriscale; after that, readings from any other address are ignored until the view is
     * recreated.
     */
    String current_Connected_Device;


    NavController navController;

    Button btnSave, btnSelect;
    /**
     * Stroke colour for the Save and Select buttons.
     */
    String strThemeColor = "#00B4EB" ;
    RelativeLayout viewUnitSample , viewSampleMass;

    /**
     * Replaced in onCreateView by the localized list, so the position a user picks in the unit
     * dialog matches the label shown here.
     */
    String[] unitTypes = new String[]{"g","kg","lb","oz","ml (water)","ml (milk)"};
    /**
     * Last value shown in the weight field, after tare and unit conversion, so it is not in grams
     * unless grams is selected; gotoSampleMass sends it on.
     */
    float itemWeight;
    /**
     * Gram offset subtracted from readings for devices other than nutridisk and nutriscale; it
     * stays 0 until Tare is pressed with a positive reading.
     */
    float tareValue;
    /**
     * Capacity reported with the latest reading, used only for the SC02 overload check.
     */
    int scale_capacity;

    TextToSpeech tts;
    /**
     * Last phrase spoken, so the same phrase is not repeated twice in a row.
     */
    String prev_tts;
    /**
     * Count announced last; speech fires only when the rounded count differs from it.
     */
    int prev_units_count;
    /**
     * Holds the saved unit choice and the voice speed and gender.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_smart_counter, container, false);

        // The fragment expects MainActivity as its host, and the cast throws for any other
        // activity.
        activity = (MainActivity) getActivity();        

        btnSpeaker = rootView.findViewById(R.id.btnSpeakerMode_counter);
        tvUnitSample = rootView.findViewById(R.id.tvUnitSample);
        tvSampleCount = rootView.findViewById(R.id.tv_sampleCount);
        tvSampleMass = rootView.findViewById(R.id.tvSampleMass);
        tvUnit = rootView.findViewById(R.id.tv_Unit_SampleMass);
        viewUnitSample = rootView.findViewById(R.id.view_unitSample);
        viewSampleMass = rootView.findViewById(R.id.view_SampleMass);

        btnSave =  rootView.findViewById(R.id.btn_Save_SmartCounter);
        btnSelect =  rootView.findViewById(R.id.btn_Select_SmartCounter);

        btnUnitSample = rootView.findViewById(R.id.btnUnitSample_counter);
        btnTareZero = rootView.findViewById(R.id.btnTareZero_counter);
        btnSetSample = rootView.findViewById(R.id.btnSetSample_counter);

        btnMenu = rootView.findViewById(R.id.btnMenu_counter);
        btnUnitChange = rootView.findViewById(R.id.btnUnitChange_smartcounter);
        btnBatteryStatus = rootView.findViewById(R.id.btn_batterystatus_smartcounter);
        tvConnectStatus = rootView.findViewById(R.id.tvTitle_Alert_info);
        tvWeight = rootView.findViewById(R.id.tvWeightReading_Info);
        // The quantity starts at 1 and the count at 0, so actionSampleMassSmartCounter has a
        // divisor before the user enters one.
        tvUnitSample.setText("1");
        tvSampleCount.setText("0");

        // The device latch is reset each time the view is built, so a new view accepts the first
        // scale heard again.
        arrMac_Address = new ArrayList<>();
        current_Connected_Device = "";


        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);

        // Created here and shut down in onDestroyView; onInit sets its language once the engine
        // reports ready.
        tts = new TextToSpeech(activity, this);
        prev_tts = "";
        prev_units_count = 0;

        // Eleven localized labels in the order the unit dialog lists them, so that the picked
        // position and the switch in handleWeightEntry refer to the same unit.
        unitTypes = new String[]{
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_GRAM),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_KG),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_LB),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_OZ),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_FLOZ),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_ML_WATER),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_ML_MILK),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_GN),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_CT),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_DWT),
                LocalizationHelper.getLocalizedString(activity,R.string.UNIT_OZT),
        };

        // set button property
        setRoundedDrawable(btnSave,strThemeColor);
        setRoundedDrawable(btnSelect,strThemeColor);

        // Orange frame around the quantity field and grey frame around the sample mass field.
        setBorderLayout(viewUnitSample, "#FE9053");
        setBorderLayout(viewSampleMass, "#7F7F7F");

        if (activity != null){
            updateBlueToothStatus(activity.isConnected);
        }

        // Paints a weight and count before any notification arrives.
        handleWeightEntry();

        updateBlueToothStatus(activity.isConnected);

        if (activity != null) {
            // After this call the activity delivers readings to notificationWeightReadingUpdate
            // and status changes to updateBlueToothStatus.
            activity.setActivityListener(this);
        }


        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Found here and not in onCreateView because the view must be attached to the navigation
        // host; the guest alert and both navigation buttons depend on it.
        navController = Navigation.findNavController(view);

        // check Speaker
        if(activity.isSpeakerEnabled){
            if (btnSpeaker != null)btnSpeaker.setImageResource(R.drawable.speaker_active);
        }

        // Toggles the shared flag that calculateSampleMass checks before speaking a count.
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!activity.isSpeakerEnabled){
                    activity.isSpeakerEnabled = true;
                    if (btnSpeaker != null)btnSpeaker.setImageResource(R.drawable.speaker_active);
                } else {
                    activity.isSpeakerEnabled = false;
                    if (btnSpeaker != null)btnSpeaker.setImageResource(R.drawable.speaker_noactive);
                }
            }
        });

        // Menu Button Click
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // For other devices, a positive reading becomes the offset: tapping at 120.5 g sets
        // tareValue to 120.5, so the net reads 0 and a later 130.5 g shows 10.0. A zero or
        // negative reading clears the offset to 0.
        btnTareZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for Tare
                if (activity.deviceConnected.equals("nutridisk") || activity.deviceConnected.equals("nutriscale"))
                {
                    // These scales tare themselves, so their later readings arrive already net and
                    // tareValue is never subtracted for them.
                    activity.sendBTCommand("tare");
                }
                else
                {
                    if ((weightInGram < 0) || (weightInGram == 0))
                    {
                        tareValue = 0;
                    }
                    else
                    {
                        tareValue = weightInGram;
                    }
                }
                // The net reading shows zero until the next scale notification replaces it.
                weightInGram = tareValue;
                handleWeightEntry();


                // On an emulator, with no scale attached, a fixed SC02 packet and a dummy address
                // are fed through the activity's SC02 parser so that the screen receives a
                // reading.
                if (IDUtilityManager.isEmulator())
                {
                    // emulator for SC02
                    activity.deviceConnected = "SC02";
                    byte[] bData = HexUtil.hexStringToBytes("CA100F02020003E85A00050050FB198AB0F6D5");
                    activity.sc02ScaleReadValueForCharacteristic(bData, "00:00:00:01");

                }

            }
        });

        btnUnitChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the unit list dialog.
                actionUnitChangeSmartCounter(btnUnitChange);
            }
        });

        btnUnitSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialog that sets the sample quantity.
                actionUnitSampleSmartCounter(btnUnitSample);
            }
        });

        btnSetSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Derives the per-piece mass from the current net weight and the sample quantity.
                actionSampleMassSmartCounter(btnSetSample);
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the sample mass screen with the current reading.
                gotoSampleMass();
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the list of saved samples.
                gotoSampleList();
            }
        });

        tvWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Matches any device name containing nutridisk or nutriscale, while the tare button
        // matches the exact names.
        btnBatteryStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action for battery status
                if (activity.deviceConnected.contains("nutridisk") || activity.deviceConnected.contains("nutriscale"))
                {
                    activity.sendBTCommand("battery");
                }
                else
                {
                    IDUtilityManager.showOKAlert(activity, Constant.MSG_ATTENTION, "Battery Status is not supported with this scale. Please check the battery indicator on display of the scale.");
                }
            }
        });

        // SET Keyboard Focus
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();


        // The guest warning appears at most once per activity instance, because the flag is kept
        // on the activity.
        if (activity.isGuestUser && !activity.isGuestUser_AlertPresented) {
            showAlertGuestUser();
        }


    }

    /**
     * The flag is set as soon as the dialog is shown, whichever button is later pressed, so
     * dismissing the dialog by other means also counts as presented.
     */
    void showAlertGuestUser() {
        // show alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.MyAlertDialogStyle);
        // set title
        alertDialogBuilder.setTitle(Constant.MSG_WARNING);
        // set dialog message
        alertDialogBuilder
                .setMessage("Data will only be saved locally, no back up service will be provided.")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // close the dialog box and go back to login
                        dialog.dismiss();
                        // Cancel leaves guest mode by returning to the login screen.
                        navController.navigate(R.id.loginFragment);
                    }
                });

        // show it
        alertDialogBuilder.show();
        activity.isGuestUser_AlertPresented = true;
    }


    @Override
    public void notificationBatteryStatusUpdate(int batteryStatus) {
    }

    @Override
    public void notificationWeightReadingUpdate(float weightReading_inGrams, String deviceAddress, int deviceCapacity) {

        if (activity != null)
        {
            if (this.currentUnitType < unitTypes.length)
            {
                if (unitTypes != null)
                {
                    // Get Unit from activity
                    this.currentUnitType = activity.currentUnitType;
                    this.currentUnitString = unitTypes[this.currentUnitType];
                }
            }

            // For weight capacity
            scale_capacity = deviceCapacity;

            if ( deviceAddress != null )
            {
                if (deviceAddress.length() > 0)
                {
                    // Duplicates are skipped, so the list grows only with new addresses.
                    if (!arrMac_Address.contains(deviceAddress)) {
                        arrMac_Address.add(deviceAddress);
                    }
                }
            }

            // Readings from nutridisk and nutriscale are always taken, whatever address they come
            // with.
            if ( (activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale")) )
            {
                weightInGram = weightReading_inGrams;
                handleWeightEntry();
            }
            else
            {
                // The first address seen is latched: with readings from A and then B, A is latched
                // by the first and B's readings are dropped. A reading with a null or empty
                // address before any address is known is ignored.
                if ( current_Connected_Device.length() == 0 ) {

                    if (arrMac_Address.size() > 0)
                    {
                        current_Connected_Device = arrMac_Address.get(0);
                        weightInGram = weightReading_inGrams;
                        handleWeightEntry();
                    }
                }
                else if (current_Connected_Device.equals(deviceAddress))
                {
                    weightInGram = weightReading_inGrams;
                    handleWeightEntry();
                }
            }
            // The connection label is refreshed on every reading, including dropped ones.
            updateBlueToothStatus(activity.isConnected);

        }
    }

    /**
     * Turns weightInGram into the displayed weight: subtract the tare offset if the device uses
     * one, convert to the selected unit, format, and replace the text with overload when the gross
     * reading exceeds the device limit. It then stores the shown value in itemWeight and
     * recomputes the count.
     */
    public void handleWeightEntry() {


        String displayString = "";
        String unitName = "gram";
        // Starts as gross grams; the offset is removed below only for devices without their own
        // tare.
        float actualVal = weightInGram;

        if (activity != null) {
            currentUnitType = activity.currentUnitType;
            if (currentUnitType<unitTypes.length)
            {
                if (unitTypes!=null)
                {
                    currentUnitString = unitTypes[currentUnitType];
                }
            }
        } else {
            currentUnitString = unitTypes[currentUnitType];
        }

        if ( !(activity.deviceConnected.equals("nutridisk")) && !(activity.deviceConnected.equals("nutriscale")) )
        {
            actualVal = weightInGram - tareValue;
        }

        // In Gram
        switch (currentUnitType) {
            case Constant.UNIT_GRAM:
                // grams
            {
                // Nutridisk and nutriscale keep this integer form, which truncates, so 12.7 g
                // shows as 12.
                displayString = String.format("%d", (int) actualVal);
                tvUnit.setText("gram");

                if ( (activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale")) )
                {
                    // No need to reset decimal point
                }
                else
                {
                    // readingDecimal sets the precision for other scales: 12.7 g shows as 12.70
                    // with 2 and as 13 with 0 or any value not listed.
                    if (activity.readingDecimal == 1)
                    {
                        displayString = String.format("%.1f", actualVal);
                    }
                    else if (activity.readingDecimal == 2)
                    {
                        displayString = String.format("%.2f", actualVal);
                    }
                    else if (activity.readingDecimal == 3)
                    {
                        displayString = String.format("%.3f", actualVal);
                    }
                    else
                    {
                        displayString = String.format("%.0f", actualVal);
                    }
                }
            }
            break;
            case Constant.UNIT_KG:
                // kilograms
            {
                // 500 g shows as 0.500.
                actualVal = actualVal/1000.0f;
                displayString = String.format("%.3f", actualVal);
                tvUnit.setText("kg");
                unitName = "kilogram";
            }
            break;
            case Constant.UNIT_LB:
                // pounds
            {
                // 1000 g gives 2.2046, shown as 2.205.
                actualVal = (float)(actualVal * 0.0022046 );
                displayString = String.format("%.3f", actualVal);
                tvUnit.setText("lb");
                unitName = "pound";
            }
            break;
            case Constant.UNIT_OZ:
                // ounces
            {
                // 100 g gives 3.5274, shown as 3.527.
                actualVal = (float)(actualVal * 0.035274 );
                displayString = String.format("%.3f", actualVal);
                tvUnit.setText("oz");
                unitName = "ounce";
            }
            break;
            case Constant.Unit_FLOZ:
                // fl oz
            {

                // 100 g gives 3.3814, shown as 3.381.
                actualVal = (float)(actualVal * 0.033814 );
                displayString = String.format("%.3f", actualVal);
                unitName = "fluid ounce";
            }
            break;
            case Constant.UnitTypeML_Water:
                // ml (water)
            {
                // Water is treated as one gram per millilitre, so the value is formatted exactly
                // like grams.
                displayString = String.format("%d", (int) actualVal);

                if ( (activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale")) )
                {
                    // No need to reset decimal point
                }
                else
                {
                    if (activity.readingDecimal == 1)
                    {
                        displayString = String.format("%.1f", actualVal);
                    }
                    else if (activity.readingDecimal == 2)
                    {
                        displayString = String.format("%.2f", actualVal);
                    }
                    else if (activity.readingDecimal == 3)
                    {
                        displayString = String.format("%.3f", actualVal);
                    }
                    else
                    {
                        displayString = String.format("%.0f", actualVal);
                    }
                }
                currentUnitString = "ml";
                unitName = "mililitre water";
            }
            break;
            case Constant.UnitTypeML_Milk:
                // ml (milk)
            {
                // Divides by the milk density constant; readingDecimal 1 gives one decimal and
                // every other setting gives two.
                actualVal = actualVal / Constant.UnitValueML_Milk;  // vol = mass / density
                displayString = String.format("%.2f", actualVal);

                if (activity.readingDecimal == 1)
                {
                    displayString = String.format("%.1f", actualVal);
                }
                else
                {
                    displayString = String.format("%.2f", actualVal);
                }
                currentUnitString = "ml";
                unitName = "mililitre milk";
            }
            break;
            case Constant.UnitTypeGN:
            {
                // 1 g gives about 15.432 gn.
                actualVal = (float)(actualVal / 0.0647989 );
                displayString = String.format("%.3f", actualVal);
                currentUnitString = "gn";
                unitName = "grain";
            }
            break;
            case Constant.UnitTypeCT:
            {
                // 1 g gives 5.000 ct.
                actualVal = (float)(actualVal / 0.200 );
                displayString = String.format("%.3f", actualVal);
                currentUnitString = "ct";
                unitName = "carat";
            }
            break;
            case Constant.UnitTypeDWT:
            {
                // 31.1035 g gives 20.000 dwt.
                actualVal = (float)(actualVal / 1.55517 );
                displayString = String.format("%.3f", actualVal);
                currentUnitString = "dwt";
                unitName = "pennyweight";
            }
            break;
            case Constant.UnitTypeOZT:
            {
                // 31.1035 g gives 1.000 ozt.
                actualVal = (float)(actualVal / 31.1035 );
                displayString = String.format("%.3f", actualVal);
                currentUnitString = "ozt";
                unitName = "troy ounce";
            }
            break;
            // A unit index without a case shows 0 and stores 0 in itemWeight.
            default:
                displayString = "0";
                unitName = "";
                actualVal = 0;
                break;
        }

        // The limit checks test the gross weightInGram, not the tared value, so a tare does not
        // raise the limit: 15001 g on smartchef01 shows overload.
        if ( activity.deviceConnected.equals("smartchef01") )
        {
            if (weightInGram > 15000)
            {
                displayString = "overload";
            }
        }
        else if ( activity.deviceConnected.equals("SC02"))
        {
            // The reading is rounded first: with a capacity of 1000, 1000.4 g rounds to 1000 and
            // is shown, while 1000.5 g rounds to 1001 and shows overload.
            if (Math.round(weightInGram) > scale_capacity)
            {
                displayString = "overload";
            }
        }
        else
        {
            // Other scales take their limit from their resolution: 4999 g at 0 decimals, 3000 g at
            // 1, 500 g at 2. At 3 or more decimals there is no limit.
            if (activity.readingDecimal == 0)
            {
                if (weightInGram > 4999)
                {
                    displayString = "overload";
                }
            }
            else if (activity.readingDecimal == 1)
            {
                if (weightInGram > 3000)
                {
                    displayString = "overload";
                }
            }
            else if (activity.readingDecimal == 2)
            {
                if (weightInGram > 500)
                {
                    displayString = "overload";
                }
            }
        }
        // Keeps the converted number even when the text says overload.
        itemWeight = actualVal;
        tvWeight.setText(displayString);
        // The unit button shows the label or symbol set above.
        btnUnitChange.setText(currentUnitString);

        if ( !unitName.isEmpty() )
        {
        }
        // The count is recomputed after every weight change.
        calculateSampleMass();

    }

    /**
     * The piece count is the tared weight divided by the per-piece mass shown in tvSampleMass. For
     * example, a tared 250 g with a sample mass of 2.50 gives 100. The sample mass is set in grams,
     * so the count divides the tared grams whatever unit is shown.
     */
    private void calculateSampleMass()
    {

        // Uses the same net rule as handleWeightEntry, but always in grams, whatever unit is
        // displayed.
        float actual_tareVal = weightInGram;
        if ( (activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale")) )
        {
            // No Need to reset Tare value
        }
        else
        {
            actual_tareVal = weightInGram - tareValue;
        }


        // The per-piece mass is read back from its text field, which actionSampleMassSmartCounter
        // fills in.
        String strSampleWeight = tvSampleMass.getText().toString();
        float sampleWeight = IDUtilityManager.floatFromString(strSampleWeight);
        float sampleCount = 0;
        // With no sample mass set, or a mass of 0, the count stays 0.
        if ( sampleWeight != 0 )
        {
            sampleCount = actual_tareVal / sampleWeight;
        }
            // Rounds half up: 99.5 pieces show as 100 and 99.4 as 99.
            int rounded = Math.round(sampleCount);
            tvSampleCount.setText( String.valueOf(rounded) );

        // Same device limits as handleWeightEntry, so the count and the weight show overload
        // together.
        if ( activity.deviceConnected.equals("smartchef01") )
        {
            if (weightInGram > 15000)
            {
                tvSampleCount.setText("overload");
            }
        }
        else if ( activity.deviceConnected.equals("SC02"))
        {
            if (Math.round(weightInGram) > scale_capacity)
            {
                tvSampleCount.setText("overload");
            }
        }
        else if (activity.readingDecimal == 0)
        {
            if (weightInGram > 4999)
            {
                tvSampleCount.setText("overload");
            }
        }
        else if (activity.readingDecimal == 1)
        {
            if (weightInGram > 3000)
            {
                tvSampleCount.setText("overload");
            }
        }
        else if (activity.readingDecimal == 2)
        {
            if (weightInGram > 500)
            {
                tvSampleCount.setText("overload");
            }
        }

        // Speaks only when the rounded count differs from the last one announced, so a steady load
        // is not repeated.
        if (activity.isSpeakerEnabled)
        {
            String units = "unit";
            // Counts of 0 and 1 use the singular, so 1 is spoken as 1 unit and 3 as 3 units.
            if ( (rounded == 0) || (rounded == 1) )
            {
                units = "unit";
            }
            else
            {
                units = "units";
            }
            if ( prev_units_count != rounded)
            {
                String strText = String.format("%d %s",rounded,units);
                textToSpeech(strText); // Speaker
                prev_units_count = rounded;
            }
            else
            {
                prev_units_count = rounded;
            }
        }

    }

    // update the bluetooth status
    @Override
    public void updateBlueToothStatus(Boolean _isConnected)
    {
        // The Boolean is unboxed here, so a null value throws.
        if ( _isConnected )
        {
            tvConnectStatus.setText(R.string.CONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleConnect);
        }
        else
        {
            tvConnectStatus.setText(R.string.DISCONNECTED);
            tvConnectStatus.setBackgroundResource(R.color.colorScaleDisconnect);
        }
    }


    /**
     * Lists the localized units and passes the tapped position on as the new unit. The dialog
     * window is sized to its content and centred before it is shown.
     */
    public void actionUnitChangeSmartCounter(View view) {

        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_select_unitlist, null);
        dialogBuilder.setView(dialogView);

        final ListView listView = dialogView.findViewById(R.id.listview);
        final Button buttoncancellist = dialogView.findViewById(R.id.buttoncancellist);

        // Define the contents
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, unitTypes));
        final AlertDialog alertDialog = dialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER );
        buttoncancellist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel Button
                alertDialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Store the last selected unit
                SharedPreferences.Editor editor = preferences.edit();
                // commit writes the position to storage before the next line runs, under a key
                // that holds the list index rather than a label.
                editor.putInt("com.ElsaNex.SmartCounter_last_unit",position);
                editor.commit();

                // The position goes to the activity; handleWeightEntry reads the unit back from
                // activity.currentUnitType on the next redraw.
                activity.convertUnit(position, true, "");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The sample quantity is clamped to at least 1, and empty input or text that is no number
     * becomes 1. A decimal is cut to its whole part.
     */
    public void actionUnitSampleSmartCounter(View view) {

        // Alert Dlaog to present UI
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View promptView = getLayoutInflater().inflate(R.layout.alert_textfield, null);
        final EditText mText = promptView.findViewById(R.id.tfText_Alert);
        final TextView tvTitle = promptView.findViewById(R.id.tvTitle_Alert_info);
        final Button btnOk = promptView.findViewById(R.id.btnOK_Alert);
        final Button btnCancel = promptView.findViewById(R.id.btnCancel_Alert);
        tvTitle.setText("Sample Quantity");

        alertDialog.setView(promptView);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mText.getText().toString().isEmpty()){
                    String strText = mText.getText().toString();
                    int val =  0 ;
                    // Input 2.9 becomes 2, and 0.5 or 1 becomes 1.
                    if ( IDUtilityManager.floatFromString(strText) > 1 ) {
                        val = (int) IDUtilityManager.floatFromString(strText);
                    } else {
                        val = 1;
                    }
                    // Set UI values
                    tvUnitSample.setText(String.format("%d", val));
                } else{
                    tvUnitSample.setText("1");
                }
                // Redraws the count right away instead of waiting for the next reading.
                calculateSampleMass();

                dialog.dismiss();

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Divides the current net grams by the sample quantity to get the mass of one piece; 250 g
     * with a quantity of 100 gives 2.50. The count field itself is updated on the next reading.
     */
    public void actionSampleMassSmartCounter(View view) {


        String strUnitSample = tvUnitSample.getText().toString();
        float actualWeight = weightInGram;
        if ( (activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale")) )
        {
            // No Need to reset Tare value
        }
        else
        {
            actualWeight = weightInGram - tareValue;
        }

        // Calculate units
        float refSample_weight = IDUtilityManager.floatFromString(strUnitSample);
        // A quantity of 0 makes this infinite, or NaN when the weight is also 0, and the check
        // below stores 0 instead.
        float sample_mass = actualWeight / refSample_weight;
        if (Float.isNaN(sample_mass) || Float.isInfinite(sample_mass)) {
            sample_mass = 0;
        }
        // This is formatted to two decimals with a point in every locale, because calculateSampleMass
        // and the next Set read the text back as a number.
        tvSampleMass.setText(String.format(Locale.US, "%.2f", sample_mass)); // UI

    }

    /**
     * Sends the shown weight, in the selected unit and not in grams, and the quantity text as
     * strings, together with flags marking a new object-counter sample.
     */
    public void gotoSampleMass() {
        String strUnitSample = tvUnitSample.getText().toString(); // UI
        if ( strUnitSample.contains(",") ) {
            strUnitSample.replace(",", "");
        }

        Bundle bundle = new Bundle();
        bundle.putString("weight", String.valueOf(itemWeight)); //weight
        bundle.putString("sampleUnit", strUnitSample);
        bundle.putBoolean("isNew", true);
        // Tells the next screen which counter the sample came from.
        bundle.putString("counterType", "Object_Counter");

        navController.navigate(R.id.action_smartCounterFragment_to_sampleMassFragment , bundle);
    }

    public void gotoSampleList() {
        navController.navigate(R.id.action_smartCounterFragment_to_sampleMassListFragment);
    }

    /**
     * Requires a GradientDrawable background, or the cast throws. Draws a 4-pixel stroke in the
     * given colour, rounds the corners to an 80-pixel radius and sets the text to grey.
     */
    public static void setRoundedDrawable(Button btn , String colorString) {
        GradientDrawable drawable = (GradientDrawable) btn.getBackground();
        drawable.setStroke(4,Color.parseColor(colorString));
        drawable.setCornerRadius(80);
        btn.setTextColor(Color.parseColor("#AAAAAA"));
    }

    /**
     * Also requires a GradientDrawable background; only the 5-pixel stroke colour is changed.
     */
    public void setBorderLayout(RelativeLayout view , String colorString) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        drawable.setStroke(5,Color.parseColor(colorString));
    }

    /**
     * Whole seconds, truncated toward zero: 1999 ms gives 1, and the result is negative when d2
     * comes before d1.
     */
    public long secondsBetween(Date d1, Date d2){
        return ((d2.getTime() - d1.getTime()) / 1000 );
    }

    /**
     * Speech rate defaults to 0.80 and gender defaults to "Female" when nothing is stored.
     */
    public void textToSpeech(String text) {
        // Getting speed & Gender from preferences.
        float speed = preferences.getFloat(Constant.VOICE_SPEED, 0.80f);
        // The voice settings are read from preferences on every call, so changes on a settings
        // screen apply to the next count spoken.
        String gender = preferences.getString(Constant.VOICE_GENDER, "Female");

        // Setting speed & Gender of TTS.
        tts.setSpeechRate(speed);
        // On API 21 and later, a named local voice of the chosen gender is built for the default
        // locale; if the engine cannot use it, only a log line is written.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Voice v;
            if (gender.equals("Male")) {
                Set<String> maleFeatures = new HashSet<>();
                maleFeatures.add("male");
                v = new Voice("en-us-x-sfg#male_2-local", Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, maleFeatures);
            } else {
                Set<String> femaleFeatures = new HashSet<>();
                femaleFeatures.add("female");
                v = new Voice("en-us-x-sfg#female_2-local", Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, femaleFeatures);
            }
            int result = tts.setVoice(v);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        }
        if (tts != null )
        {
            // QUEUE_FLUSH cuts off any phrase still being spoken, so rapid count changes speak
            // only the latest one.
            if (!prev_tts.equals(text)){
                // Reading text
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    // Below API 21, a new engine is made before speaking, and it reports back to
                    // onInit.
                    tts = new TextToSpeech(activity, this);
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
                prev_tts = text;
            } else {
                prev_tts = text;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The speech engine made in onCreateView is released with the view.
        tts.shutdown();
    }

    /**
     * Once the engine is ready, the device's default locale is set as its language; any failure is
     * only logged.
     */
    @Override
    public void onInit(int status) {
        // Setting up text to speech
        if (status == TextToSpeech.SUCCESS) {
            //Setting speech Language
            if (tts != null) {
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "This Language is not supported");
                }
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }



}
