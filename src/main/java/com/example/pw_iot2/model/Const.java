/*
 * Shared string constants: a database name, preference keys, web service endpoints, an empty
 * string and the supported language codes.
 */
package com.example.pw_iot2.model;

public class Const {

    public static final String DB_NAME = "belief-db";

    /**
     * Each preference key's value equals its constant's name. Changing a value moves lookups to a
     * different stored key.
     */
    public static final String    PREF_BLE_INFO = "PREF_BLE_INFO";
    public static final String    PREF_PRODUCE_INFO = "PREF_PRODUCE_INFO";
    public static final String PREF_CR12_SET_Hot_race_voltage = "PREF_CR12_SET_Hot_race_voltage";
    public static final String PREF_CR12_SET_WARM_WIND_TEMP = "PREF_CR12_SET_WARM_WIND_TEMP";
    public static final String PREF_USER_SELECTED_LANGUAGE = "PREF_USER_SELECTED_LANGUAGE";
    /**
     * These five endpoints share one host, so a host change means editing each of them.
     */
    public static final String URL_GET_APP_VERSION = "https://www.vendor.example/home/getAppVersion_CH57X";
    public static final String URL_HOST_SOFTWARE_UPGRADE_FILE_NAME = "https://www.vendor.example/home/getFirmvareUpFileName";
    public static final String URL_UPLOAD_SENSOR_DATA = "https://www.vendor.example/home/BleSensorUpdate";
    public static final String URL_GET_DEVICE_ERROR_TXT = "https://www.vendor.example/home/getErrTxt";
    public static final String URL_DOWALOAD_HOST_SOFTWARE_UPGRADE_FILE = "https://www.vendor.example/home/Download";
    public static final String EMPTY = "";
    /**
     * Exactly two codes, so any index into this array must be 0 or 1.
     */
    public static final String[] LANGUAGES = {"zh", "en"};

}
