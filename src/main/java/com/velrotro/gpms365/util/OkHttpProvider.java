/*
 * Builds a new OkHttpClient on each call, allowing 15 seconds to connect and 30 seconds between
 * reads; other settings stay at the library defaults.
 */
package com.velrotro.gpms365.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpProvider {

    public static OkHttpClient createOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
