package com.belronia.volumemonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;

public class PermissionCheckUtils {

    public static String PHONE_NUMBER = "";
    public static TelephonyManager mTelephonyManager;
    public static final int MY_PERMISSION_REQUEST_PHONE = 1001;

    public static void PermissionCheck(Context context, Activity activity) {

        String perms[] = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO
        };

        // permission Check
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Both permissions are requested together if either one is missing; the answer arrives
            // in the activity's onRequestPermissionsResult under request code 1001.
            if(PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PermissionChecker.PERMISSION_GRANTED
            || PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity, perms, MY_PERMISSION_REQUEST_PHONE);
            }
        }

    }

    public static void getTelephonyManager(Context context) {//permission Check

        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // From API 23 on, the number is read only when READ_PHONE_STATE is granted, leaving
        // PHONE_NUMBER unchanged otherwise; earlier levels read it unconditionally.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
                PHONE_NUMBER = mTelephonyManager.getLine1Number();
            }
        } else {

            PHONE_NUMBER = mTelephonyManager.getLine1Number();

        }
    }

    /**
     * Any exception from the telephony lookup is caught and printed, so callers see no exception.
     */
    @SuppressLint("MissingPermission")
    public static String getPhoneNumber(Context context) {

        String phoneNumber = "";
        try{

            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = mTelephonyManager.getLine1Number();
            if(phoneNumber == ""){
                phoneNumber = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // A missing or empty number both end as null, so callers only need a null check.
        if(phoneNumber == null || phoneNumber.isEmpty()){
            phoneNumber = null;
        }

        return phoneNumber;
    }

}
