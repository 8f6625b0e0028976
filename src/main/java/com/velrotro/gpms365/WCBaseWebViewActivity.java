/*
 * Base for activities that host WebViewFragment pages and answer their calls. Full views are
 * WebViewFragments added to R.id.container on the back stack and popped by closeFullView; with
 * nothing to pop, an activity that is not an IMainActivity finishes. Login, tab and multilogin
 * requests become a URL from HttpConfig. That URL goes to gotoMainPage when this activity is an
 * IMainActivity; otherwise MainActivity is started with INTENT_URL and this activity finishes.
 * Fragment and navigation work is posted with runOnUiThread.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.velrotro.gpms365.service.HttpConfig;

public abstract class WCBaseWebViewActivity extends FragmentActivity implements WebViewFragment.WebAppControlListener {

    protected AllInOneController mController = new AllInOneController();

    /**
     * With a null onConfirm the dialog gets only a confirm button that closes it. Otherwise
     * onConfirm runs from the negative button, labelled confirm, because AllInOneController binds
     * a ConfirmDialog there.
     */
    public void showDialog(String msg, boolean cancelable, final Runnable onConfirm) {
        mController.showDialog(this, msg, cancelable, onConfirm == null ? null : new AllInOneController.ConfirmDialog() {
            @Override
            public void confirmDialog() {
                onConfirm.run();
            }

            @Override
            public int getNegativeTitle() {
                return R.string.wc_string_confirm;
            }
        });
    }

    @Override
    public void showFullView(String url, boolean showBackBtn) {
        addFullView(url, false);
    }

    @Override
    public void showFullViewWithHtml(String html, boolean showBackBtn) {
        addFullView(html, true);
    }

    /** Pages call in on the WebView's JavaBridge thread: fragments are made on the main thread */
    private void addFullView(final String page, final boolean isHtml) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, isHtml ? WebViewFragment.getInstance(page, 0, false) : WebViewFragment.getInstance(page))
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    @Override
    public void closeFullView(String result) {
        // Example: after two full views the count is 2, and each closeFullView pops one; a third
        // call finishes a WebViewActivity but does nothing in an IMainActivity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (!(this instanceof IMainActivity)) {
            finish();
        }
    }

    @Override
    public void callLoginView(int tabIndex, String url) {
        openUrlInTab(tabIndex, url);
    }

    @Override
    public void openUrlInTab(int tabIndex, String url) {
        // A relative path is resolved against the current domain by HttpConfig.getWebUrl.
        openMainPage(HttpConfig.getWebUrl(url));
    }

    @Override
    public void multilogin() {
        openMainPage(HttpConfig.getLauncherUrl());
    }

    private void openMainPage(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inside the Runnable, a bare this refers to the anonymous class, hence the
                // qualified this.
                if (WCBaseWebViewActivity.this instanceof IMainActivity) {
                    ((IMainActivity) WCBaseWebViewActivity.this).gotoMainPage(url);
                } else {
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, closing
                    // the activities above it and delivering the intent through onNewIntent
                    // instead of creating a second copy.
                    startActivity(new Intent(WCBaseWebViewActivity.this, MainActivity.class).putExtra("INTENT_URL", url)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            }
        });
    }
}
