/*
 * Holds the running Application in a static field, set in onCreate, so code without a Context,
 * such as HttpConfig reading a string resource, can reach it; registerPushq hands a device
 * registration to PushqManager.
 */
package com.velrotro.gpms365;

import android.app.Application;
import android.content.Context;

import tw.com.velrotro.android.pushq.core.PushqManager;

public class AIOApplication extends Application {

    private static AIOApplication mInstance;
    private boolean mIsMainLauncher;
    private boolean mInMain;

    /**
     * Returns null if called before the Application's onCreate has run.
     */
    public static AIOApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public void setIsMainLauncher(boolean isMainLauncher) {
        mIsMainLauncher = isMainLauncher;
    }

    public void setInMain(boolean inMain) {
        mInMain = inMain;
    }

    public void registerPushq(String registerUrl, Context context) {
        PushqManager.getInstance().registerDevice(context, registerUrl);
    }
}
