/*
 * Navigation calls offered by an activity that hosts the main page; WCBaseWebViewActivity checks
 * for this interface to decide between routing a URL in place and finishing.
 */
package com.velrotro.gpms365;

import android.content.Intent;

public interface IMainActivity {
    void startGame(String URL);
    void enterMainPage();
    void gotoMainPage();
    void gotoMainPage(String url);
    void gotoGameHall(Intent intent);
    void gotoStarGame(String gameInfo);
}
