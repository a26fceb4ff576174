/*
 * Shows a live scale reading and counts identical items by dividing the net weight by a sample
 * mass. The host activity pushes each reading into notificationWeightReadingUpdate, which picks
 * one scale to follow, stores the gram value and calls handleWeightEntry. That method converts the
 * weight to the selected unit, formats it, flags overload and then calls calculateSampleMass,
 * which shows the rounded count and can speak it through textToSpeech. Tare is done by the scale
 * itself for nutridisk and nutriscale, and otherwise kept in tareValue and subtracted locally. The
 * sample mass comes from the navigation arguments or from the set-sample button, and the unit,
 * decimals, device type and speaker flag are all read from fields of the host activity.
 */
package com.ElsaNex.SmartCounter.SmartCounter.PillCounting;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PillCounterFragment extends Fragment implements ActivityListener , TextToSpeech.OnInitListener {
    /**
     * weightInGram is the last gross reading in grams, tareValue the local tare in grams (only
     * subtracted for scales other than nutridisk and nutriscale), and itemWeight the net weight
     * after conversion to the selected unit.
     */
    float tareValue, weightInGram, itemWeight;
    /**
     * Scale capacity reported with the last reading; for SC02 the rounded gram weight is compared
     * against it to show overload.
     */
    int scale_capacity;
    View rootView;
    Button btnTareZero, btnBack , btnSetSample, btnUnitChange;
    ImageButton btnMenu, btnBatteryStatus, btnSpeaker;

    NavController navController;
    RelativeLayout viewSampleMass;
    TextView tvMassUnit, tvSampleMass, tvWeight, tvConnectStatus, tvSampleCount;
    /**
     * Index into strUnitList and the case value of the unit switch in handleWeightEntry, copied
     * from the activity before each use.
     */
    public int currentUnitType;
    public String currentUnitString;
    private SharedPreferences preferences;
    /**
     * Distinct, non-empty MAC addresses in the order they were first seen; the first entry becomes
     * the followed scale.
     */
    ArrayList<String> arrMac_Address;
    /**
     * The six-entry default list is replaced in onCreateView by eleven localized labels, and a
     * label's index is what the unit picker saves and passes to convertUnit.
     */
    String strThemeColor = "#00B4EB", current_Connected_Device, prev_tts, strUnitList[] = {"g", "kg", "lb", "oz", "ml (water)", "ml (milk)"};

    MainActivity activity;

    /**
     * Speech engine created in onCreateView and shut down in onDestroyView; prev_tts holds the
     * last phrase spoken so the same phrase is not repeated.
     */
    TextToSpeech tts;
    /**
     * Last spoken item count, so the count is only spoken when it changes.
     */
    int prev_units_count;
    public PillCounterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_pill_counter, container, false);
        // The host must be a MainActivity, because readings, units, decimals and the speaker flag
        // all come from its fields.
        activity = (MainActivity)getActivity();

        tvSampleMass = rootView.findViewById(R.id.tvSampleMass_pillcounter);
        tvMassUnit = rootView.findViewById(R.id.tv_Unit_SampleMass_pillcounter);
        viewSampleMass = rootView.findViewById(R.id.view_SampleMass_pillcounter);
        btnTareZero = rootView.findViewById(R.id.btnTareZero_pillcounter);
        btnSetSample = rootView.findViewById(R.id.btnSetSample_pillcounter);
        btnMenu = rootView.findViewById(R.id.btnMenu_pillcounter);
        btnUnitChange = rootView.findViewById(R.id.btnUnitChange_pillcounter);
        btnBatteryStatus = rootView.findViewById(R.id.btn_batterystatus_pillcounter);
        tvConnectStatus = rootView.findViewById(R.id.tvTitle_Alert_info_pillcounter);
        tvWeight = rootView.findViewById(R.id.tvWeightReading_Info_pillcounter);
        btnBack = rootView.findViewById(R.id.btn_Back_pillcounter);
        btnSpeaker = rootView.findViewById(R.id.btnSpeakerMode_pillcounter);
        tvSampleCount = rootView.findViewById(R.id.tvSampleCount_pillcounter);
        // The count reads zero until the first call to calculateSampleMass.
        tvSampleCount.setText("0");

        arrMac_Address = new ArrayList<>();
        // An empty string means no scale has been chosen yet; notificationWeightReadingUpdate
        // fills it from the first MAC it sees.
        current_Connected_Device = "";

        preferences = activity.getSharedPreferences(Constant.APP_PREF, Context.MODE_PRIVATE);
        tts = new TextToSpeech(activity, this);
        prev_tts = "";
        prev_units_count = 0;
        // These labels fill the unit picker and appear on btnUnitChange, so their order has to
        // match the unit indexes the activity uses.
        strUnitList = new String[]{
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_GRAM), //units: gram, kg, lb, oz
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_KG), //units: gram, kg, lb, oz
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_LB), //units: gram, kg, lb, oz
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_OZ), //units: gram, kg, lb, oz
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_FLOZ), //units: fl. oz (water), ml (milk)
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_ML_WATER), //units: fl. oz (water), ml (milk)
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_ML_MILK), //units: fl. oz (water), ml (milk)
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_GN), //units: gn, ct, dwt, ozt
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_CT), //units: gn, ct, dwt, ozt
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_DWT), //units: gn, ct, dwt, ozt
                LocalizationHelper.getLocalizedString(activity, R.string.UNIT_OZT)}; //units: gn, ct, dwt, ozt

        // setBorderLayout casts the background, so this layout needs a GradientDrawable
        // background.
        setBorderLayout(this.viewSampleMass, "#7F7F7F");

        // The sample mass from the arguments has to be in place before handleWeightEntry runs,
        // because that call ends in calculateSampleMass, which reads it.
        loadData();

        if(activity != null)
            updateBlueToothStatus(activity.isConnected);

        // With weightInGram still zero, this draws the initial reading and a count of zero.
        handleWeightEntry();

        updateBlueToothStatus(activity.isConnected);
        if (activity != null){
            // Registering as listener is what routes later weight, battery and connection updates
            // from the activity to this fragment.
            activity.setActivityListener(this);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller is looked up from the created view and is used by the back button and by
        // the guest alert's Cancel button.
        navController = Navigation.findNavController(view);

        // The speaker icon follows the activity-wide flag, so the setting is kept when this
        // fragment is recreated.
        if(activity.isSpeakerEnabled){
            if(btnSpeaker != null)
                btnSpeaker.setImageResource(R.drawable.speaker_active);
        }
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the shared flag that calculateSampleMass checks before it speaks the
                // count.
                if(activity.isSpeakerEnabled == false) {
                    activity.isSpeakerEnabled = true;
                    if(btnSpeaker != null)
                        btnSpeaker.setImageResource(R.drawable.speaker_active);
                } else {
                    activity.isSpeakerEnabled = false;
                    if(btnSpeaker != null)
                        btnSpeaker.setImageResource(R.drawable.speaker_noactive);
                }
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        btnTareZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nutridisk and nutriscale are tared on the device by a text command; for other
                // scales the current gross weight becomes tareValue, and a zero or negative
                // reading resets the tare to zero.
                if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))){
                    activity.sendBTCommand("tare"); //Send BT Command with ASCII "tare"
                } else {
                    if((weightInGram < 0) || (weightInGram == 0)) {
                        tareValue = 0;
                    } else {
                        tareValue = weightInGram;
                    }
                }
                // For local tare this makes net weight zero at once; e.g. a 250 g reading gives
                // tareValue 250 and shows 0, and a later 300 g reading shows 50.
                weightInGram = tareValue;	           //Display a net weight of zero
                handleWeightEntry();
                // On an emulator a fixed packet is fed through the SC02 parsing path with a
                // placeholder address, so the screen can be driven without a scale.
                if (IDUtilityManager.isEmulator()){
                    // emulation
                    String strHexData = "CA100F02020003E85A00050050FB198AB0F6D5";
                    byte[] packetData = HexUtil.hexStringToBytes(strHexData);
                    activity.deviceConnected = "SC02";
                    activity.sc02ScaleReadValueForCharacteristic(packetData, "00:00:00:01");
                }
            }
        });
        btnUnitChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the unit picker; the chosen unit reaches this screen through
                // activity.currentUnitType.
                actionUnitChangeSmartCounter(btnUnitChange);
            }
        });
        btnSetSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the current net weight into the sample-mass field.
                actionSampleMassSmartCounter(btnSetSample);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigateUp();
            }
        });

        tvWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnBatteryStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Only nutridisk and nutriscale are asked for battery level over Bluetooth; any
                // other device gets an information alert instead.
                if((!activity.deviceConnected.contains("nutridisk")) && (!activity.deviceConnected.contains("nutriscale"))) {

                    String strMessage = "Battery Status is not supported with this scale. Please check the battery indicator on display of the scale.";
                    IDUtilityManager.showOKAlert(activity, Constant.MSG_ATTENTION, strMessage);
                } else {
                    activity.sendBTCommand("battery");
                }
            }
        });

        // Gives the root view focus once the view is set up.
        rootView.setFocusableInTouchMode( true );
        rootView.requestFocus();

        // The activity-wide flag limits the guest warning to one showing, even across fragment
        // recreation.
        if(activity.isGuestUser == true && activity.isGuestUser_AlertPresented == false){
            showAlertGuestUser();
        }
    }

    /**
     * Reads the "data_counter" argument as JSON: "mass" is copied as text into the sample-mass
     * field, which calculateSampleMass later parses, and "unit" is shown with "g" and "gram" both
     * shown as "gram". On a JSON error the stack trace is printed and the fields keep their
     * current text.
     */
    void loadData(){
        Bundle arguments = getArguments();
        if (arguments != null) {
            String data_counter = arguments.getString("data_counter");
            try {
                JSONObject jsonObject = new JSONObject(data_counter);
                if(jsonObject.has("mass")) {
                    String mass = jsonObject.getString("mass");
                    tvSampleMass.setText(mass);
                }
                if(jsonObject.has("unit")){
                    String unit = jsonObject.getString("unit");
                    if(unit.equals("gram") || unit.equals("g")) {
                        tvMassUnit.setText("gram");
                    } else {
                        tvMassUnit.setText(unit);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * OK keeps the user on this screen, while Cancel closes the dialog and navigates to the login
     * screen.
     */
    void showAlertGuestUser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(Constant.MSG_WARNING);
        builder.setMessage("Data will only be saved locally, no back up service will be provided.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                navController.navigate(R.id.loginFragment);
            }
        });
        builder.show();

        // The flag is set as soon as the dialog is shown, not when it is answered, so leaving it
        // open still counts as presented.
        activity.isGuestUser_AlertPresented = true;
    }
    /**
     * Called by the activity for each reading; it records the sender's MAC, decides whether this
     * reading drives the display, and refreshes the connection label.
     */
    @Override
    public void notificationWeightReadingUpdate(float newWeightInGram, String _macAddress, int _scaleCapacity) {

        if(activity != null) {
            if((currentUnitType < strUnitList.length) && strUnitList != null)
            {
                currentUnitType = activity.currentUnitType;
                currentUnitString = strUnitList[currentUnitType];
            }

            // Capacity is taken from every reading, even one from a scale that is not followed.
            scale_capacity = _scaleCapacity;

            // Readings with a null or empty MAC are not added, so they cannot select a scale.
            if(_macAddress != null && _macAddress.length() > 0 && (!arrMac_Address.contains(_macAddress))){
                arrMac_Address.add(_macAddress);
            }

            // nutridisk and nutriscale readings are always shown. For other scales a reading is
            // shown only while current_Connected_Device is empty and the list has an entry, or when
            // current_Connected_Device equals the sender's MAC.
            if ((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))){
                weightInGram = newWeightInGram;
                handleWeightEntry();
            } else {
                // The first MAC ever recorded is locked in; e.g. if scale A reports first and then
                // scale B, A is followed and B's readings are dropped until the fragment is
                // rebuilt.
                if (current_Connected_Device.length() == 0 && arrMac_Address.size() > 0) {
                    current_Connected_Device = arrMac_Address.get(0);
                    weightInGram = newWeightInGram;
                    handleWeightEntry();
                } else {
                    if (current_Connected_Device.equals(_macAddress)) {
                        weightInGram = newWeightInGram;
                        handleWeightEntry();
                    }
                }
            }

            // The connection label is refreshed on every reading, whether or not that reading was
            // displayed.
            updateBlueToothStatus(activity.isConnected);
        }
    }

    /**
     * Converts the gross reading to the selected unit, formats it, replaces it with "overload"
     * past a limit, updates the reading and unit button, then recomputes the count.
     */
    public void handleWeightEntry()
    {
        String strWeight = "";
        if(activity != null)
        {
            // The unit type is pulled from the activity on every call, so a change made through
            // convertUnit shows up on the next reading.
            currentUnitType = activity.currentUnitType;
            if((currentUnitType < strUnitList.length) && strUnitList != null)
            {
                currentUnitString = strUnitList[currentUnitType];
            }
        } else {
            currentUnitString = strUnitList[currentUnitType];
        }
        String strTTS = "";
        // nutridisk and nutriscale send weights already tared on the device, so only other scales
        // subtract the local tareValue.
        float displayWeight = weightInGram;


        if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))) {

        } else {
            displayWeight = weightInGram - tareValue;
        }

        switch (currentUnitType) {
            case Constant.UNIT_GRAM:    //g
                // nutridisk and nutriscale show whole grams by truncation; other scales use
                // readingDecimal, where 1 to 3 picks that many decimals and any other value none,
                // so a net 12.5 g shows "12" on a nutridisk but "13" with readingDecimal 0.
                strWeight = String.format("%d", (int) displayWeight);

                tvMassUnit.setText("gram");

                if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))) {

                } else {
                    if (activity.readingDecimal == 1) {
                        strWeight = String.format("%.1f", displayWeight);
                    } else if (activity.readingDecimal ==2){
                        strWeight = String.format("%.2f", displayWeight);
                    } else if (activity.readingDecimal ==3){
                        strWeight = String.format("%.3f", displayWeight);
                    } else {
                        strWeight = String.format("%.0f", displayWeight);
                    }
                }
                strTTS = "gram";
                break;
            case Constant.UNIT_KG:    //kg
                // Grams to kilograms with three decimals; e.g. 1500 g shows "1.500".
                displayWeight = displayWeight / 1000;
                strWeight = String.format("%.3f", displayWeight);
                tvMassUnit.setText("kg");
                strTTS = "kilogram";
                break;
            case Constant.UNIT_LB:    //lb
                // Multiplies grams by pounds per gram; e.g. 453.6 g shows "1.000".
                displayWeight = (float)(displayWeight*0.00220460);
                strWeight = String.format("%.3f", displayWeight);
                tvMassUnit.setText("lb");
                strTTS = "pound";
                break;
            case Constant.UNIT_OZ:    //oz
                // Multiplies grams by ounces per gram; e.g. 100 g shows "3.527".
                displayWeight = (float)(displayWeight*0.035274);
                strWeight = String.format("%.3f", displayWeight);
                tvMassUnit.setText("oz");
                strTTS = "ounce";
                break;
            case Constant.Unit_FLOZ:    //fl. oz(water)
                // Multiplies by fluid ounces per gram of water; e.g. 100 g shows "3.381".
                displayWeight = (float)(displayWeight*0.033814);
                strWeight = String.format("%.3f", displayWeight);

                strTTS = "fluid ounce";
                break;
            // One gram of water is taken as one millilitre, so the value is not scaled and follows
            // the same decimal rules as grams.
            case Constant.UnitTypeML_Water:    //ml (water)
                strWeight = String.format("%d", (int) displayWeight);
                if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))) {

                } else {
                    if (activity.readingDecimal==1) {
                        strWeight = String.format("%.1f", displayWeight);
                    } else if (activity.readingDecimal ==2){
                        strWeight = String.format("%.2f", displayWeight);
                    } else if (activity.readingDecimal ==3){
                        strWeight = String.format("%.3f", displayWeight);
                    } else {
                        strWeight = String.format("%.0f", displayWeight);
                    }
                }
                currentUnitString = "ml";
                strTTS = "mililitre water";

                break;
            case Constant.UnitTypeML_Milk:    //ml (milk)
                // Grams are divided by Constant.UnitValueML_Milk; readingDecimal 1 gives one
                // decimal and any other value gives two.
                displayWeight = displayWeight/ Constant.UnitValueML_Milk;
                strWeight = String.format("%.2f", displayWeight);

                if (activity.readingDecimal==1) {
                    strWeight = String.format("%.1f", displayWeight);
                } else {
                    strWeight = String.format("%.2f", displayWeight);
                }
                currentUnitString = "ml";
                strTTS = "mililitre milk";

                break;
            case Constant.UnitTypeGN:    //gn
                // The remaining units divide by grams per unit; e.g. 1 g is 15.432 gn, 5.000 ct,
                // 0.643 dwt, and 31.1035 g is 1.000 ozt.
                displayWeight = (float)(displayWeight / 0.0647989);
                strWeight = String.format("%.3f", displayWeight);
                currentUnitString = "gn";
                strTTS = "grain";
                break;
            case Constant.UnitTypeCT:    //ct
                displayWeight = (float)(displayWeight/0.2);
                strWeight = String.format("%.3f", displayWeight);
                currentUnitString = "ct";
                strTTS = "carat";
                break;
            case Constant.UnitTypeDWT:    //dwt
                displayWeight = (float)(displayWeight/1.55517);
                strWeight = String.format("%.3f", displayWeight);
                currentUnitString = "dwt";
                strTTS = "pennyweight";
                break;
            case Constant.UnitTypeOZT:    //ozt
                displayWeight = (float)(displayWeight/31.1035);
                strWeight = String.format("%.3f", displayWeight);
                currentUnitString = "ozt";
                strTTS = "troy ounce";
                break;

            // An unknown unit type shows "0" and leaves itemWeight at zero, so the count also
            // reads zero.
            default:
                strWeight = "0";
                displayWeight = 0;
                break;
        }

        // Overload is judged on the gross gram reading, with tare not subtracted: above 15000 g
        // for smartchef01, above the reported capacity for SC02, and otherwise above 4999, 3000 or
        // 500 g for readingDecimal 0, 1 or 2. No limit applies for readingDecimal 3 or above.
        if(activity.deviceConnected.equals("smartchef01")) {
            if (weightInGram > 15000) {
                strWeight = "overload";
            }
        } else if(activity.deviceConnected.equals("SC02")) {
            if(Math.round(weightInGram) > scale_capacity)
            {
                strWeight = "overload";
            }
        } else {
            if (activity.readingDecimal == 0){
                if (weightInGram > 4999){
                    strWeight = "overload";
                }

            } else if (activity.readingDecimal == 1){
                if (weightInGram > 3000){
                    strWeight = "overload";
                }
            } else if (activity.readingDecimal == 2){
                if (weightInGram > 500){
                    strWeight = "overload";
                }
            }
        }

        // Only the text is replaced on overload; the converted value is still kept and counted.
        itemWeight  = displayWeight;
        tvWeight.setText(strWeight);
        btnUnitChange.setText(currentUnitString);
        if (strTTS.isEmpty()){

        }
        calculateSampleMass();
    }
    /**
     * Count = net weight in the selected unit ÷ sample mass, rounded to the nearest whole item. g,
     * kg, lb and oz are recomputed from grams here, while every other unit falls back to
     * itemWeight from handleWeightEntry. E.g. a net 250 g with sample mass "2.50" in grams gives
     * 100.
     */
    private void calculateSampleMass(){
        float calculated_weight_value = itemWeight;

        float total_weight = weightInGram;
        if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))) {
        } else {
            total_weight = weightInGram - tareValue;
        }

        switch (currentUnitType){
            case Constant.UNIT_GRAM: // g
                calculated_weight_value = total_weight;
                break;
            case Constant.UNIT_KG: // kg
                calculated_weight_value = total_weight/1000;
                break;
            case Constant.UNIT_LB: //lb
                calculated_weight_value = (float)(total_weight*0.0022046);
                break;
            case Constant.UNIT_OZ://oz
                calculated_weight_value = (float)(total_weight*0.035274);
                break;
            default:
                break;
        }

        // The sample mass is taken as a number in the selected unit; a zero value leaves the count
        // at zero instead of dividing by zero.
        float sample_mass = IDUtilityManager.floatFromString(tvSampleMass.getText().toString());
        float sample_number = 0;
        if (sample_mass != 0){
            sample_number = calculated_weight_value / sample_mass;
        }
        // Math.round rounds half up, so 99.5 gives 100 and 99.4 gives 99.
        long sample_number_rounded = Math.round(sample_number);

        tvSampleCount.setText(String.valueOf(sample_number_rounded));


        // Counts are spoken only when they differ from the last count, with "unit" for 0 or 1 and
        // "units" otherwise; e.g. going from 4 to 5 speaks "5 units".
        if (activity.isSpeakerEnabled){
            String units = "unit";
            if (sample_number_rounded == 0 || sample_number_rounded ==1){

            } else {
                units = units + "s";
            }
            if (prev_units_count != sample_number_rounded){
                textToSpeech(String.format("%d %s", sample_number_rounded, units));
                prev_units_count = (int)sample_number_rounded;
            }else {
                prev_units_count = (int)sample_number_rounded;
            }
        }
    }
    @Override
    public void notificationBatteryStatusUpdate(int batteryLevel) {

    }

    /**
     * Switches the status label's text and background between the connected and disconnected
     * resources.
     */
    @Override
    public void updateBlueToothStatus(Boolean flag){
        if(flag == true)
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
     * Shows the unit list in a dialog. A tap stores the index under the last-unit preference key,
     * using commit so it is written before returning, hands it to activity.convertUnit, and closes
     * the dialog. Cancel closes it without change.
     */
    public void actionUnitChangeSmartCounter(View view)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_select_unitlist, null);
        dialogBuilder.setView(dialogView);

        ListView listView = dialogView.findViewById(R.id.listview);
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, strUnitList);
        listView.setAdapter(adapter);


        final AlertDialog alertDialog = dialogBuilder.create();
        // The window is sized and centred before show, so the dialog opens at its content size.
        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("com.ElsaNex.SmartCounter_last_unit", position);
                editor.commit();

                activity.convertUnit(position, true, "");
                alertDialog.dismiss();
            }
        });
        Button buttoncancellist = dialogView.findViewById(R.id.buttoncancellist);
        buttoncancellist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Writes the current net weight in grams, with two decimals, as the sample mass; e.g. one 2.5
     * g item on a tared scale gives "2.50", and a later 250 g reading then counts 100.
     */
    public void actionSampleMassSmartCounter(View view)
    {
        float fCurrentValue = weightInGram;

        if((activity.deviceConnected.equals("nutridisk")) || (activity.deviceConnected.equals("nutriscale"))) {
        } else {
            fCurrentValue = weightInGram - tareValue;
        }
        float fDifferenceValue = fCurrentValue / 1;

        // Keeps "NaN" or "Infinity" out of the sample-mass field, and writes a point in every
        // locale, since that text is parsed back as a number.
        if(Float.isNaN(fDifferenceValue) || Float.isInfinite(fDifferenceValue)) {
            fDifferenceValue = 0;
        }
        String strDifferenceValue = String.format(Locale.US, "%.2f", fDifferenceValue);
        tvSampleMass.setText(strDifferenceValue);
    }

    /**
     * The button's background has to be a GradientDrawable or the cast throws; it gets a 4-pixel
     * border in the given colour, an 80-pixel corner radius and grey text.
     */
    public static void setRoundedDrawable(Button btnCtrl, String strBorderColor)
    {
        GradientDrawable drawable = (GradientDrawable) btnCtrl.getBackground();
        drawable.setStroke(4, Color.parseColor(strBorderColor));    // Border color
        drawable.setCornerRadius(80);                               // Border radius
        btnCtrl.setTextColor(Color.parseColor("#AAAAAA"));
    }

    /**
     * Sets a 5-pixel border in the given colour on the layout's GradientDrawable background.
     */
    public void setBorderLayout(RelativeLayout layoutCtrl, String strBorderColor)
    {
        GradientDrawable drawable = (GradientDrawable) layoutCtrl.getBackground();
        drawable.setStroke(5, Color.parseColor(strBorderColor));
    }

    /**
     * Milliseconds between the two dates divided by 1000, truncated toward zero; e.g. 2500 ms
     * gives 2, and a dateTo before dateFrom gives a negative result.
     */
    public long secondsBetween(Date dateFrom, Date dateTo) {
        long different = dateTo.getTime() - dateFrom.getTime();

        return different / 1000;
    }

    /**
     * Speaks a phrase using the rate and voice gender saved in preferences, defaulting to 0.8 and
     * "Female", with the voice built for the device's default locale. QUEUE_FLUSH drops anything
     * still queued, so only the newest count is heard.
     */
    public void textToSpeech(String text){
        float speech_speed = preferences.getFloat(Constant.VOICE_SPEED, 0.8f);
        String voice_gender = preferences.getString(Constant.VOICE_GENDER, "Female");
        tts.setSpeechRate(speech_speed);

        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (voice_gender.equals("Male")){
                Set<String> features = new HashSet<>();
                features.add("male");
                Voice v = new Voice("en-us-x-sfg#male_2-local",
                        Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);
                result = tts.setVoice(v);
            } else{
                Set<String> features = new HashSet<>();
                features.add("female");
                Voice v = new Voice("en-us-x-sfg#female_2-local",
                        Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, features);

                result = tts.setVoice(v);
            }

            // A failed voice selection is only logged, and speaking continues with whatever voice
            // the engine has.
            if (result == TextToSpeech.LANG_MISSING_DATA || result ==
                    TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        }
        if (tts != null){
            // A phrase identical to the previous one is skipped, so a steady count is not spoken
            // again.
            if (!prev_tts.equals(text)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    // Below Lollipop a fresh engine is created for each phrase before speak is
                    // called.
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
     * Runs after each engine built with this listener has started; the language is set to the
     * device default, and failures are only logged.
     */
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            // Set the language to the device's default locale.
            // Note that a language may not be available, and the result will indicate this.
            if (tts != null) {
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language is not supported.
                    Log.e("TTS", "This Language is not supported");
                }
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }
}
