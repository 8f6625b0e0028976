/*
 * Interprets the server's version reply: a status code plus a list of per-OS entries. The link and
 * update checks use only the first entry whose type is 1, comparing its version string with
 * AppVersionModel.getAppVersion().
 */
package com.velrotro.gpms365.core.version;

import com.google.gson.annotations.SerializedName;
import com.velrotro.gpms365.model.AppVersionModel;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckAppVersionResponse implements Serializable {

    @SerializedName("code")
    private String code;

    @SerializedName("data")
    private ArrayList<DeviceVersion> data;

    public String getStatus() {
        // "common.success" is mapped to "0000"; any other code passes through unchanged.
        return code.equals("common.success") ? "0000" : code;
    }

    public String getApkUrl() {
        if (data != null && data.size() > 0) {
            for (DeviceVersion deviceVersion : data) {
                if (deviceVersion.type == 1) {
                    return deviceVersion.apkUrl;
                }
            }
        }
        return null;
    }

    public boolean isNeedUpdate() {
        if (data != null && data.size() > 0) {
            for (DeviceVersion deviceVersion : data) {
                if (deviceVersion.type == 1) {
                    // This is plain string inequality, not ordering, so a server "1.12.186"
                    // against local "1.12.187" also returns true.
                    return !deviceVersion.version.equals(AppVersionModel.getAppVersion());
                }
            }
        }
        // An empty or null list, or no type-1 entry, means no update.
        return false;
    }

    public static class DeviceVersion {
        @SerializedName("mobileOsType")
        public int type;

        @SerializedName("version")
        public String version;

        @SerializedName("downloadUrl")
        public String apkUrl;
    }
}
