package com.velrotro.gpms365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.velrotro.gpms365.core.version.CheckAppVersionResponse;
import com.velrotro.gpms365.model.AppVersionModel;
import com.velrotro.gpms365.service.HttpConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.AppServer;
import tw.com.velrotro.android.pushq.core.PushqManager;

/** The jobs of the main screen, run through MainActivity as Android starts it, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    private static AppServer server;
    /**
     * Matches the port given to AppServer.start, and is what HttpConfig is expected to report once
     * start-up has asked the server.
     */
    private static final String DOMAIN = "http://127.0.0.1:8365/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // Starts the server only when none is running, so the tests after the first reuse the same
        // instance.
        if (server == null) server = AppServer.start(8365);
    }

    /**
     * Polls rather than idling once, because network replies arrive on other threads and only then
     * post work to the main looper.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling first lets work posted since the last try run before the condition is read.
            idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true
            // exactly at the five-second mark still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private MainActivity startAndNavigate() {
        start(new Intent());
        // The loading overlay of activity_main going GONE is taken as the end of start-up, whether
        // it succeeded or not.
        waitFor(() -> mainView(R.id.rl_loading).getVisibility() == View.GONE);
        return activity;
    }

    /** A view of activity_main itself: the pages have views with the same ids */
    private View mainView(int id) {
        // The first child of android.R.id.content is the root of activity_main; only its direct
        // children are scanned, so same-id views inside the pages are never matched, and null
        // comes back if none matches.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == id) return root.getChildAt(i);
        }
        return null;
    }

    private WebViewFragment page() {
        idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Idling first commits pending fragment transactions; the last fragment in the list is
        // taken as the page on top, and an empty list would throw.
        return (WebViewFragment) fragments.get(fragments.size() - 1);
    }

    private WebView webView() {
        return page().getView().findViewById(R.id.webView);
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView());
    }

    private boolean navigate(String url) {
        // True means the app handled the URL itself; false means the WebView would load it, as the
        // last assertion of otherLinksLeaveTheAppOrAreRefused expects for a plain page.
        boolean handled = shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
        return handled;
    }

    private WebViewFragment.JsInterface js() {
        // The bridge object registered under the name "Android", the name pages call it by.
        return (WebViewFragment.JsInterface) shadowWebView().getJavascriptInterface("Android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so assertNull(dialog()) checks that a button closed
        // it.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void startUpAsksTheServerOpensTheLauncherFlowAndRegistersTheDevice() {
        startAndNavigate();
        assertEquals(DOMAIN, HttpConfig.getDomain());
        assertEquals(DOMAIN, HttpConfig.getApiDomain());
        assertEquals(DOMAIN + "intro", shadowWebView().getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
        // The machine number is filled in after the device registers in the background, hence the
        // wait.
        waitFor(() -> !PushqManager.getMachineNo(activity).isEmpty());
    }

    @Test
    public void failedNavigationShowsTheOopsViewAndTappingItAsksAgain() throws IOException {
        // With the server down start-up cannot reach it, which should bring up the oops view;
        // nulling lets startServer bring it back on the same port.
        server.stop();
        server = null;
        start(new Intent());
        View oops = mainView(R.id.oppsIcon);
        waitFor(() -> oops.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mainView(R.id.rl_loading).getVisibility());

        startServer();
        oops.performClick();
        // The click hides the oops view at once, before the retry finishes.
        assertEquals(View.GONE, oops.getVisibility());
        waitFor(() -> mainView(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, oops.getVisibility());
        assertEquals(DOMAIN + "intro", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void introShowsOnceThenTheLauncherAndEnterMainPageOpensTheIndex() {
        startAndNavigate();
        assertTrue(navigate("native://webview/entermainpage"));
        assertEquals(DOMAIN + "index", shadowWebView().getLastLoadedUrl());

        // A fresh activity after a full teardown opens the launcher rather than intro, so the
        // intro is shown only once.
        controller.pause().stop().destroy();
        startAndNavigate();
        assertEquals(DOMAIN + "launcher", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void intentsOpenTheirPageShowTheirMessageAndReturnFromOauth() {
        start(new Intent().putExtra("INTENT_URL", DOMAIN + "news"));
        waitFor(() -> mainView(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals(DOMAIN + "news", shadowWebView().getLastLoadedUrl());
        assertTrue(navigate("native://webview/entermainpage"));
        assertEquals(DOMAIN + "index", shadowWebView().getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("INTENT_URL", DOMAIN + "promo"));
        assertEquals(DOMAIN + "promo", shadowWebView().getLastLoadedUrl());
        // An INTENT_URL on another host is not loaded: the last loaded URL stays the promo page.
        controller.newIntent(new Intent().putExtra("INTENT_URL", "https://example.test/promo"));
        assertEquals(DOMAIN + "promo", shadowWebView().getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("isShowMsgInApp", true).putExtra("alert", "Hello"));
        AlertDialog dialog = dialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // An in-app message offers only the positive button.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(dialog());

        // The oauth deep link maps its path and query onto DOMAIN, both for a running activity
        // here and on a cold start below.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ocms-bs8://index/oauth?state=abc")));
        assertEquals(DOMAIN + "oauth?state=abc", shadowWebView().getLastLoadedUrl());

        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ocms-bs8://index/oauth?state=cold")));
        waitFor(() -> mainView(R.id.rl_loading).getVisibility() == View.GONE);
        assertEquals(DOMAIN + "oauth?state=cold", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void backClosesAFullViewElseAsksBeforeClosingTheApp() {
        startAndNavigate();
        // The target URL is encoded so it survives as one query value.
        assertTrue(navigate("native://webview/openfullview?url=" + Uri.encode(DOMAIN + "full")));
        assertEquals(DOMAIN + "full", shadowWebView().getLastLoadedUrl());
        activity.onBackPressed();
        idle();
        assertEquals(DOMAIN + "intro", shadowWebView().getLastLoadedUrl());

        activity.onBackPressed();
        AlertDialog dialog = dialog();
        assertEquals("Do you want to close Web App?", shadowOf(dialog).getMessage().toString());
        // The positive button is labelled Cancel and keeps the app open; the negative one,
        // Confirm, finishes it.
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = dialog();
        assertEquals("Confirm", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesOpenAndCloseFullViewsAndOpenPathsInTheMainPage() throws InterruptedException {
        startAndNavigate();
        assertTrue(navigate("native://webview/openfullviewwithhtml?html=" + Uri.encode("<p>hi</p>")));
        assertEquals("<p>hi</p>", shadowWebView().getLastLoadData().data);
        assertTrue(navigate("native://webview/closefullview"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        WebViewFragment.JsInterface android = js();
        // The bridge is called from its own thread, as a WebView calls it; join then idle lets the
        // main-thread work it posts run.
        Thread javaBridge = new Thread(() -> android.openFullView(DOMAIN + "js-full"));
        javaBridge.start();
        javaBridge.join();
        idle();
        assertEquals(DOMAIN + "js-full", shadowWebView().getLastLoadedUrl());
        js().closeFullView();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        js().callLoginView(0, "member/login");
        assertEquals(DOMAIN + "member/login", shadowWebView().getLastLoadedUrl());
        js().multilogin();
        assertEquals(DOMAIN + "launcher", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersThePageThroughItsCallback() {
        startAndNavigate();
        navigate("native://app/getappversion?callback=cb");
        // The result is passed as a JSON string to the function named by callback and evaluated in
        // the page.
        assertEquals("cb(\"1.12.187\")", shadowWebView().getLastEvaluatedJavascript());
        navigate("native://app/getuuid?callback=cb");
        String uuid = shadowWebView().getLastEvaluatedJavascript();
        // The UUID is 32 lowercase hex digits, and the second call must give the same value.
        assertTrue(uuid, uuid.matches("cb\\(\"[0-9a-f]{32}\"\\)"));
        navigate("native://app/getuuid?callback=cb");
        assertEquals(uuid, shadowWebView().getLastEvaluatedJavascript());

        // getappinfo embeds the machine number, so registration has to finish first.
        waitFor(() -> !PushqManager.getMachineNo(activity).isEmpty());
        navigate("native://app/getappinfo?callback=info");
        String info = shadowWebView().getLastEvaluatedJavascript();
        assertTrue(info, info.startsWith("info({\"machineNo\":\"" + PushqManager.getMachineNo(activity) + "\""));

        // The value is encoded for the URL; the callback gets the stored text back JSON-escaped,
        // e.g. {"v":1} becomes "{\"v\":1}".
        navigate("native://app/storage?type=set&key=k&value=" + Uri.encode("{\"v\":1}") + "&callback=set");
        assertEquals("set(\"{\\\"v\\\":1}\")", shadowWebView().getLastEvaluatedJavascript());
        navigate("native://app/storage?type=get&key=k&callback=get");
        assertEquals("get(\"{\\\"v\\\":1}\")", shadowWebView().getLastEvaluatedJavascript());

        navigate("native://notify/setenable?enable=false");
        navigate("native://notify/getstatus?callback=st");
        // The notify status comes back as the string "false", not a boolean.
        assertEquals("st(\"false\")", shadowWebView().getLastEvaluatedJavascript());
    }

    @Test
    public void badNativeLinksShowAnAlertOrTheApiErrorDialog() {
        startAndNavigate();
        // A native link missing its url parameter is still handled (true) but shows an alert
        // instead of opening anything.
        assertTrue(navigate("native://webview/openfullview"));
        assertEquals("This link cannot be opened.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(navigate("native://nothing/here"));
        // A native host and path the app does not know produce "API Error." followed by the whole
        // URL.
        assertEquals("API Error.native://nothing/here", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherLinksLeaveTheAppOrAreRefused() {
        startAndNavigate();
        assertTrue(navigate("native://webview/openexternalbrowser?url=" + Uri.encode("https://example.test/")));
        // Links that leave the app show up as activities started on the application.
        assertEquals("https://example.test/", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // isblank=true makes an ordinary https link open outside the app as ACTION_VIEW.
        assertTrue(navigate("https://example.test/page?isblank=true"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());

        assertTrue(navigate("unknownscheme://x"));
        assertEquals("This link cannot be opened.", shadowOf(dialog()).getMessage().toString());
        assertFalse(navigate(DOMAIN + "plain"));
    }

    @Test
    public void pullRefreshIsSwitchedByThePage() {
        startAndNavigate();
        navigate("native://webview/entermainpage");
        View swipe = page().getView().findViewById(R.id.swipeRefreshLayout);
        assertTrue(navigate("native://webview/pullrefresh?enable=false"));
        assertFalse(swipe.isEnabled());
        js().swipeRefresh(true);
        idle();
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void loadingViewHidesOnLoadOrAfterThirtySecondsAndAFailedGamePageOffersReload() {
        startAndNavigate();
        View loading = page().getView().findViewById(R.id.rl_loading);
        shadowWebView().getWebViewClient().onPageStarted(webView(), "https://game.example.test/lobby", null);
        // Idling the main looper for 30 seconds of virtual time hides the loading view even though
        // onPageFinished is never sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, loading.getVisibility());

        // Only errors on registered hosts bring up the oops view; here it hides the WebView, and
        // tapping it shows loading and reloads exactly once.
        WebViewFragment.addCheckDomainError("game.example.test");
        shadowWebView().getWebViewClient().onReceivedError(webView(), -2, "failed", "https://game.example.test/lobby");
        View oops = page().getView().findViewById(R.id.oppsIcon);
        assertEquals(View.VISIBLE, oops.getVisibility());
        assertEquals(View.GONE, webView().getVisibility());
        oops.performClick();
        assertEquals(View.GONE, oops.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(1, shadowWebView().getReloadInvocations());
    }

    @Test
    public void appVersionCheckWaitsForTheApiDomainAndReadsTheAnswer() {
        TestScheduler scheduler = new TestScheduler();
        // Computation-scheduler timers now run on virtual time that advances only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        try {
            HttpConfig.setApiDomain("");
            final int[] asked = {0};
            AppVersionModel.checkoutAppVersion(new AppVersionModel.Callback() {
                // The pre-increment counts each call; the method always answers true.
                public boolean callNewVersionCheck() { return ++asked[0] > 0; }
                public void onSuccess(String message) { }
                public void onError(String message) { }
                public void onUpgrade(String message) { }
                public void onWebMaintenance() { }
            });
            // With an empty API domain five seconds pass with no check; once the domain is set,
            // five more seconds bring exactly one.
            scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
            assertEquals(0, asked[0]);
            HttpConfig.setApiDomain(DOMAIN);
            scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
            assertEquals(1, asked[0]);
        } finally {
            // Resetting in finally gives later code the real schedulers back even when an
            // assertion fails.
            RxJavaPlugins.reset();
        }

        // The entry with mobileOsType 1 supplies the APK URL; its version 1.12.188 is above the
        // 1.12.187 reported by getappversion, and the test expects an update to be needed and
        // common.success to read as status "0000".
        CheckAppVersionResponse response = new Gson().fromJson("{\"code\":\"common.success\",\"data\":["
                + "{\"mobileOsType\":2,\"version\":\"9\",\"downloadUrl\":\"ios\"},"
                + "{\"mobileOsType\":1,\"version\":\"1.12.188\",\"downloadUrl\":\"apk\"}]}", CheckAppVersionResponse.class);
        assertEquals("0000", response.getStatus());
        assertEquals("apk", response.getApkUrl());
        assertTrue(response.isNeedUpdate());
        // A failure code passes through as the status, with no APK URL and no update.
        CheckAppVersionResponse failed = new Gson().fromJson("{\"code\":\"common.error\"}", CheckAppVersionResponse.class);
        assertEquals("common.error", failed.getStatus());
        assertNull(failed.getApkUrl());
        assertFalse(failed.isNeedUpdate());
    }
}
