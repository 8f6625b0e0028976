// Stand-in for the outside basic device-info library, written from its callers.
package com.dev.lib.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceInfo {
    private static final String PREFS = "device_info";
    private static final String KEY_UUID = "uuid";
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getUUID() {
        synchronized (DeviceInfo.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String uuid = prefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UUID, uuid).commit();
            }
            return uuid;
        }
    }

    public String getDeviceModel(Activity activity) {
        return Build.MODEL;
    }

    public String getAppVersionName(String name, String code) {
        return name + "." + code;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCodeName() {
        return Build.DEVICE;
    }

    public String getTradeMark() {
        return Build.BRAND;
    }
}
