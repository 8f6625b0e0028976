/*
 * Sets itself up from intent extras. BUNDLE_FULL_SCREEN and BUNDLE_ORIENTATION shape the window. A
 * WebViewFragment is then made from BUNDLE_HTML when present, otherwise from BUNDLE_URL with the
 * BUNDLE_HIDE and BUNDLE_SHOW_LOADING flags.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

public class WebViewActivity extends WCBaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("BUNDLE_FULL_SCREEN", false)) {
            // Window flags are applied before setContentView, while the window is still being set
            // up.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(intent.getIntExtra("BUNDLE_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        setContentView(R.layout.activity_web_view);
        // On recreation the fragment manager restores the old fragment, so adding one again would
        // stack a second page.
        if (savedInstanceState == null) {
            String html = intent.getStringExtra("BUNDLE_HTML");
            // HTML wins when both extras are present; BUNDLE_SHOW_LOADING defaults to true and
            // BUNDLE_HIDE to false.
            WebViewFragment fragment = html != null ? WebViewFragment.getInstance(html, 0, false)
                    : WebViewFragment.getInstance(intent.getStringExtra("BUNDLE_URL"), false, 0,
                    intent.getBooleanExtra("BUNDLE_HIDE", false), intent.getBooleanExtra("BUNDLE_SHOW_LOADING", true));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void enterMainPage() {
        // Leaves this screen and returns to the activity below it.
        finish();
    }

    @Override
    public void startGame(String loginToken) {
    }
}
