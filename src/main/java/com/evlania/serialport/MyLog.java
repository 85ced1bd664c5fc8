/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.evlania.serialport;

import android.util.Log;

/**
 * 日志
 */
public class MyLog {
    private static final String TAG = "SerialPort";

    public static void log(String msg){
        Log.d(TAG, msg);
    }
}
