/*
 * Static store of the server domain, the API domain and the page URLs. initWebUrl turns a JSON
 * object of relative paths under intro, launcher, index and registerDevice into absolute URLs,
 * resolved against the domain current at that moment, so setDomain must come first. Every value
 * starts as an empty string, and each getter returns it unchanged until it is set.
 */
package com.velrotro.gpms365.service;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.velrotro.gpms365.AIOApplication;
import com.velrotro.gpms365.R;

import okhttp3.HttpUrl;

public class HttpConfig {

    private static String mDomain = "";
    private static String mApiDomain = "";
    private static String mIntroUrl = "";
    private static String mLauncherUrl = "";
    private static String mIndexUrl = "";
    private static String mRegisterDevice = "";

    /** The app's server, from the setting navigation_url */
    public static String getNavigationUrl() {
        return AIOApplication.getInstance().getString(R.string.navigation_url);
    }

    public static String getDomain() {
        return mDomain;
    }

    public static void setDomain(String domain) {
        mDomain = domain;
    }

    public static String getApiDomain() {
        return mApiDomain;
    }

    public static void setApiDomain(String apiDomain) {
        mApiDomain = apiDomain;
    }

    public static void initWebUrl(JsonObject weburl) {
        // A missing key yields "", which makes getWebUrl return the plain domain.
        mIntroUrl = getWebUrl(getPath(weburl, "intro"));
        mLauncherUrl = getWebUrl(getPath(weburl, "launcher"));
        mIndexUrl = getWebUrl(getPath(weburl, "index"));
        mRegisterDevice = getWebUrl(getPath(weburl, "registerDevice"));
    }

    private static String getPath(JsonObject weburl, String key) {
        // A null weburl or a missing key gives ""; a JSON object or null value under the key makes
        // getAsString throw.
        return weburl != null && weburl.has(key) ? weburl.get(key).getAsString() : "";
    }

    /** A path of the web site joined to the domain; no path gives the domain itself */
    public static String getWebUrl(String path) {
        // parse gives null for an empty or non-http(s) domain, and then the domain string itself
        // is returned.
        HttpUrl domain = HttpUrl.parse(mDomain);
        // Follows URL resolution rules. With a domain ending in /app/, index.html resolves to
        // /app/index.html and /index.html resolves to the root. Without the trailing slash,
        // index.html replaces app.
        HttpUrl url = domain == null || TextUtils.isEmpty(path) ? null : domain.resolve(path);
        return url == null ? mDomain : url.toString();
    }

    public static String getIntroUrl() {
        return mIntroUrl;
    }

    public static String getLauncherUrl() {
        return mLauncherUrl;
    }

    public static String getIndexUrl() {
        return mIndexUrl;
    }

    public static String getRegisterDevice() {
        return mRegisterDevice;
    }
}
