/*
 * Collects the app's constants: numeric unit codes with factors for the regional units, key and
 * message strings, request codes, handler message and connection-state codes, and Bluetooth state
 * strings. Nothing here is computed. Several groups reuse the same numbers, so a value only has
 * meaning within its own group.
 */
package com.ElsaNex.SmartCounter;

import java.util.UUID;

public class Constant {

    public static final String MANUAL_WEIGHT_ENTRY = "Manual_Weight_Entry";
    public static final int MANUAL_WEIGHT_Count = 0;
    public static final Boolean FORCE_UPDATE_APP = true;
    public static final String PACKAGE_NAME = "com.ElsaNex.SmartCounter";
    public static final String is_Location_Info_Alert_Show = "is_Location_Info_Alert_Show";
    /**
     * Unit codes run from 0 to 19 with no gaps, Unit_FLOZ included, so a new unit takes the next
     * free number. The same numbers recur among the handler, read and state codes below.
     */
    public static final int UNIT_GRAM = 0;
    public static final int UNIT_KG = 1;
    public static final int UNIT_LB = 2;
    public static final int UNIT_OZ = 3;
    public static final int Unit_FLOZ = 4;

    public static final int UnitTypeML_Water = 5;
    public static final int UnitTypeML_Milk = 6;
    /**
     * These public static String fields are not final, so any code can reassign them at run time
     * and change the value that every later reader sees.
     */
    public static String App_RestDB_User_ID = "App_RestDB_User_ID";
    public static String App_User_ID = "App_User_ID";
    public static String App_User_Email = "App_User_Email";
    public static String App_User_RememberMe = "App_User_RememberMe";
    public static String App_User_Password = "App_User_Password";
    /**
     * A colour in #RRGGBB hex form rather than a key; it is also non-final.
     */
    public static String App_ColorTheme = "#21A1C8";
    public static final int UnitTypeGN = 7;
    public static final int UnitTypeCT = 8; // CT
    public static final int UnitTypeDWT = 9; // pennyweight
    public static final int UnitTypeOZT = 10; // Troy oz
    public static final int UnitTypeMoney_Continental = 11;
    public static final int UnitTypeMoney_Taiwan = 12;
    public static final int UnitTypeMoney_HongKong = 13;
    public static final int UnitTypeTwo_Continental = 14;
    public static final int UnitTypeTwo_Taiwan = 15;
    public static final int UnitTypeTwo_HongKong = 16;
    public static final int UnitTypeJin_Continental = 17; //斤
    public static final int UnitTypeJin_Taiwan = 18; //斤
    public static final int UnitTypeJin_HongKong = 19; //斤
    /**
     * The factors pair by name with unit codes 11 to 19 and with UnitTypeML_Milk. Codes and
     * factors are separate fields, so a new unit needs both.
     */
    public static final float UnitValueJin_Continental = 500f;
    public static final float UnitValueJin_Taiwan = 600f;
    public static final float UnitValueJin_HongKong = 604.7898f;
    public static final float UnitValueTwo_Continental = 50f;
    public static final float UnitValueTwo_Taiwan = 37.5f;
    public static final float UnitValueTwo_HongKong = 37.8f;
    public static final float UnitValueMoney_Continental = 5f;
    public static final float UnitValueMoney_Taiwan = 3.75f;
    public static final float UnitValueMoney_HongKong = 3.78f; // HongKong
    public static final float UnitValueML_Milk = 1.035f;
    public static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 20;
    /**
     * Request codes 20, 21 and 30 differ from each other, so results for these requests can be
     * told apart by code.
     */
    public static final int REQUEST_ENABLE_BT = 21;
    public static String APP_PREF = "App_Pref";
    public static String PREF_COUNTRY = "CountrySel";
    public static String PREF_PREVENTAUTOLOCK = "PreventAutoLock";
    /**
     * CountryAdapter reads this key from the "smartchefPref" preferences file; a stored value of
     * "ww" switches the region picker to its alternate list.
     */
    public static String PREF_LOGIN = "smartChefCompanyLoginSel";
    public static String PREF_LANG = "LanguageSel";
    public static String PREF_LANG_CODE = "LanguageSel_Code";
    public static String sample_mass_data_download_date = "sample_mass_data_download_date";
    public static String Login_Time = "Login_Time";
    public static String Login_Type = "Login_Type";
    public static String TEXT_COMING_SOON = "coming soon!";
    public static String TEXT_LOG = "IDLog!";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String MSG_ATTENTION = "Attention!";
    public static String MSG_WARNING = "Warning!";
    public static String MSG_ERROR = "Error!";
    public static String MSG_SUCCESS = "Success!";
    public static String MSG_REQUIREMENT = "Requirement";
    public static String MSG_INTERNET = "We need Internet connection for the App";
    public static String MSG_PUTFOODITEMFIRST = "Please input food item(s) first";
    public static String MSG_TELLFOODITEMISFIRST = "Please tell us what is the food item";
    public static String SELECT_SAMPLE_MASS = "SELECT_SAMPLE_MASS";
    /**
     * Parsed once at class load. UUID.fromString throws IllegalArgumentException on a malformed
     * string, which would fail class initialisation.
     */
    public static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Handler message types
    public static final int MESSAGE_STATE_CHANGE = 0;
    /**
     * The codes 0 to 4 have the same values as UNIT_GRAM through Unit_FLOZ, so they should only be
     * compared with handler message types.
     */
    public static final int MESSAGE_READ = 1;
    public static final int MESSAGE_WRITE = 2;
    public static final int MESSAGE_DEVICE_NAME = 3;
    public static final int MESSAGE_TOAST = 4;
    public static String VOICE_SPEED = "VOICE_SPEED";
    public static String VOICE_GENDER = "VOICE_GENDER";
    public static String VOICE_GENDER_IDENTIFIER = "VOICE_GENDER_IDENTIFIER";
    // Read message types
    public static final int MSG_READ = 14;
    /**
     * MSG_READ and MSG_READ_DONE (14 and 15) have the same values as UnitTypeTwo_Continental and
     * UnitTypeTwo_Taiwan.
     */
    public static final int MSG_READ_DONE = 15;

    /**
     * The states 16 to 19 follow directly after the read codes, so none of the six read and state
     * codes collide with each other.
     */
    public static final int STATE_NONE = 16;       // we're doing nothing
    public static final int STATE_LISTEN = 17;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 18; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 19;  // now connected to a remote device


    // Handler message key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    public static final int REQUEST_DISCOVERY = 30;



    // Bluetooth state keys
    public  static final  String BT_CONNECTED = "bt_connected";
    /**
     * Each BT_ and BTLE_ string is different, and BTLE_CONNECTFAIL has no BT_ counterpart.
     */
    public  static final  String BT_CONNECTING = "bt_connecting";
    public  static final  String BT_READYTOCONNECT = "bt_readytoconnect";
    public  static final  String BT_READYTOFINDDEVICE = "bt_readytofinddevice";
    public  static final  String BT_WAIT = "bt_wait";

    public  static final  String BTLE_CONNECTED = "btle_connected";
    public  static final  String BTLE_CONNECTING = "btle_connecting";
    public  static final  String BTLE_CONNECTFAIL= "btle_connectfail";
    public  static final  String BTLE_READYTOCONNECT = "btle_readytoconnect";
    public  static final  String BTLE_READYTOFINDDEVICE = "btle_readytofinddevice";
    public  static final  String BTLE_WAIT = "btle_wait";

}
