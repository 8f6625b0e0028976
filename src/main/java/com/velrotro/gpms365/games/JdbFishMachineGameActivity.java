/*
 * Runs exactly as WebViewActivity; only the class it is started as differs.
 */
package com.velrotro.gpms365.games;

import com.velrotro.gpms365.WebViewActivity;

public class JdbFishMachineGameActivity extends WebViewActivity {
}
