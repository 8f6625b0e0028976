/*
 * Picks the first page and passes its URL from HttpConfig to the callback: the intro page when
 * isOpenIntroView returns true, otherwise the launcher page. enterMainPageFromWebView opens the
 * index page. All three URLs are empty strings until HttpConfig.initWebUrl has run.
 */
package com.velrotro.gpms365;

import com.velrotro.gpms365.service.HttpConfig;

public class LauncherController {

    public interface Callback {
        boolean isOpenIntroView();
        void onOpenIntroView(String localUrl);
        void onOpenIndexView(String localUrl);
        void onOpenLauncherView(String localUrl);
    }

    private final Callback mCallback;

    public LauncherController(Callback callback) {
        mCallback = callback;
    }

    public void startLauncher() {
        if (mCallback.isOpenIntroView()) {
            mCallback.onOpenIntroView(HttpConfig.getIntroUrl());
        } else {
            mCallback.onOpenLauncherView(HttpConfig.getLauncherUrl());
        }
    }

    public void enterMainPageFromWebView() {
        mCallback.onOpenIndexView(HttpConfig.getIndexUrl());
    }
}
