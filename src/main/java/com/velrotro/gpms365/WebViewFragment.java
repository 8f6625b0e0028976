/*
 * Hosts a WebView that loads either a URL or an HTML string taken from the fragment arguments, and
 * bridges the page to native features. Every navigation passes through shouldOverrideUrlLoading.
 * Requests recognized by the three utility parsers are executed with this fragment as their
 * callback, which launches games, opens or closes full views, reads device data, runs fingerprint
 * checks, opens the QR scanner or changes notification settings. Results go back to the page by
 * running a named JavaScript function through WebViewController. The hosting activity must
 * implement WebAppControlListener, which receives full-view, login, tab and game requests both
 * from these callbacks and from the "Android" JavaScript object. A static host list, shared by all
 * instances, marks game hosts whose load errors show the oops view and may close the full view
 * after errorShowTime.
 */
package com.velrotro.gpms365;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dev.lib.basic.DeviceInfo;
import com.dev.lib.basic.Encryption;
import com.velrotro.gpms365.games.JdbFishMachineGameActivity;
import com.velrotro.gpms365.games.JgGameActivity;
import com.velrotro.gpms365.games.SlotGameActivity;
import com.velrotro.gpms365.games.SlotGameWithCloseBtActivity;
import com.velrotro.gpms365.model.AppVersionModel;
import com.velrotro.gpms365.util.FileUtils;
import com.velrotro.gpms365.util.FingerPrintUtils;
import com.velrotro.gpms365.util.ImageUtils;
import com.jdb.networklibs.download.DownloadListener;
import com.jdb.networklibs.download.TaskCenter;
import com.jdb.networklibs.download.TransferInfo;
import com.jdb.networklibs.download.TransferStatus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrotro.android.pushq.core.PushqManager;
import tw.com.velrotro.hybrid.NativeUtils;
import tw.com.velrotro.hybrid.NativeV2Utils;
import tw.com.velrotro.hybrid.NotifyUtils;
import tw.com.velrotro.hybrid.WebViewController;
import tw.com.velrotro.hybrid.WebViewUtils;

/**
 * The fragment passes itself to each parser's exec call in shouldOverrideUrlLoading, so the
 * Callback methods below are what a recognized page request ends up running.
 */
public class WebViewFragment extends BaseFragment implements View.OnClickListener, WebViewUtils.Callback, NativeUtils.Callback,
        NotifyUtils.Callback {

    private static  final String LOG_TAG = "WebView";

    /**
     * The host activity must implement this interface, because onAttach throws otherwise. When
     * these methods are reached through WebAppInterface they run on the WebView's JavaScript
     * thread rather than the main thread, since only swipeRefresh posts itself to the main looper.
     */
    public interface WebAppControlListener{
        public void showFullView(String url, boolean showBackBtn);
        public void showFullViewWithHtml(String html, boolean showBackBtn);
        public void closeFullView(String result);
        void callLoginView(int tabIndex, String url);
        void openUrlInTab(int tabIndex, String url);
        void enterMainPage();
        void multilogin();
        void startGame(String loginToken);
    }

    /**
     * initWebView registers an instance of this class under the JavaScript name "Android". All its
     * bridge methods are inherited from WebAppInterface, and it reaches the activity only through
     * a SoftReference.
     */
    public class JsInterface extends WebAppInterface {
        SoftReference<Activity> mRef = null;
        public JsInterface(Activity activity) {
            super();
            mRef = new SoftReference<>(activity);
        }
    }


    /**
     * Created in onCreateView, which first destroys any earlier instance when the view is rebuilt;
     * onDetach destroys it finally.
     */
    private WebView mWebView;
    /**
     * oppsView stays null when the oops view is disabled, so every use of it checks for null
     * first; rl_loading is always looked up.
     */
    private View rl_loading,oppsView;
    /**
     * Seeded from BUNDLE_BOOLEAN_REFRESH in initSwipeView and changed later by setPullRefresh. The
     * scroll listener enables swipe only while this is true and the page sits at the top.
     */
    private boolean mUserSettingCanRefresh;
    /**
     * Bound to the thread that creates the fragment; the download listener posts the finish toast
     * through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Static and created lazily, so it is shared by every instance and lasts as long as the
     * process. It holds the hosts of launched games, and onError reacts only to failures on these
     * hosts.
     */
    private static ArrayList<String> mCheckDomainError = null;
    /**
     * Adds a host once; adding the same host twice leaves a single entry. A null host from
     * Uri.getHost() can also be stored once, because ArrayList.contains accepts null.
     */
    public static void addCheckDomainError(String host){
        if(mCheckDomainError == null) mCheckDomainError = new ArrayList<>();
        if(!mCheckDomainError.contains(host)){
            mCheckDomainError.add(host);
        }
    }

    /**
     * Returns false until the first host has been added, so before any game launch a load error
     * never shows the oops view.
     */
    public static boolean needCheckDomain(String host){
        return mCheckDomainError != null && mCheckDomainError.contains(host);
    }

    @Keep
    private class WebAppInterface{

        /**
         * Bound to the main looper, so work posted here can touch views even though bridge calls
         * arrive on the JavaScript thread.
         */
        private Handler mHandle = new Handler(Looper.getMainLooper());

        @JavascriptInterface
        public void swipeRefresh(final boolean enable){
            Log.d(LOG_TAG, "swipeRefresh " + enable);
            // The refresh layout is a view, so enabling or disabling it is moved onto the main
            // thread instead of being done on the bridge thread.
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    setPullRefresh(enable);
                }
            });
        }

        @JavascriptInterface
        public void openFullView(String url){
            Log.d(LOG_TAG, "openFullView " + url);
            // The page cannot ask for a back button through this path; showBackBtn is always
            // false.
            mListener.showFullView(url,false);
        }

        @JavascriptInterface
        public void openFullViewWithHtml(String html){
            Log.d(LOG_TAG, "openFullViewWithHtml " + html);
            mListener.showFullViewWithHtml(html,false);
        }

        @JavascriptInterface
        public void closeFullView(){
            Log.d(LOG_TAG, "closeFullView ");
            // Clearing iframe mode lets later load errors show the oops view again.
            isIframeMode = false;
            mListener.closeFullView(null);
        }

        @JavascriptInterface
        public void callLoginView(int tabIndex, String url){
            Log.d(LOG_TAG, "callLoginView, tabIndex="+ tabIndex + ", url="+ url);
            // A leading slash is added, so "member/login" reaches the listener as "/member/login".
            mListener.callLoginView(tabIndex, "/" + url);
        }

        @JavascriptInterface
        public void openUrlInTab(int tabIndex, String url){
            Log.d(LOG_TAG, "openUrlInTab, tabIndex="+ tabIndex + ", url="+ url);
            // Adds the same leading slash as callLoginView before handing the path to the
            // listener.
            mListener.openUrlInTab(tabIndex, "/" + url);
        }

        @JavascriptInterface
        public void multilogin(){
            mListener.multilogin();
        }

        @JavascriptInterface
        public void startGameAction(String loginToken){
            mListener.startGame(loginToken);
        }

    }

    /**
     * Request code for the file chooser; onActivityResult matches it to route the result to the
     * pending upload callback.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 52013;
    /**
     * Request code for the QR scanner started by openQRCodeScanner; its result is handled in
     * onActivityResult.
     */
    private static final int QRCODE_SCANNER_REQUEST_CODE = 52014;
    private static final String BUNDLE_STRING_URL = "BUNDLE_STRING_URL";
    private static final String BUNDLE_STRING_HTML = "BUNDLE_STRING_HTML";
    private static final String BUNDLE_BOOLEAN_REFRESH = "BUNDLE_BOOLEAN_REFRESH";
    private static final String BUNDLE_BOOLEAN_ISHTML = "BUNDLE_BOOLEAN_ISHTML"; // is html 不是 url
    private static final String BUNDLE_LONG_SHOW_TIME = "BUNDLE_LONG_SHOW_TIME";
    private static final String BUNDLE_IS_HIDE = "BUNDLE_IS_HIDE";
    private static final String BUNDLE_IS_SHOW_OOPS_VIEW = "BUNDLE_IS_SHOW_OOPS_VIEW";
    /**
     * openQRCodeScanner stores the JavaScript callback name under this key, and onActivityResult
     * reads it back from the result intent's extras under the same key, so the page is answered
     * only if the result carries it.
     */
    private static final String BUNDLE_KEY_CALLBACK_FUNCTION_NAME = "CallbackFuncName";

    /**
     * Plain URL page with pull refresh off and no auto-close delay.
     */
    public static WebViewFragment getInstance(String url){
        return getInstance(url,false);
    }

    /**
     * Goes through the three-argument overload, which leaves out the hide and oops keys, so
     * onCreate falls back to not hidden and oops view shown.
     */
    public static WebViewFragment getInstance(String url, boolean isPullRefresh){
        return getInstance(url,isPullRefresh,0);
    }

    /**
     * The only factory that sets the hide and oops flags. errorShowTime is kept only when
     * isShowOopsView is true; otherwise onCreate forces it to 0.
     */
    public static WebViewFragment getInstance(String url, boolean isPullRefresh, long errorShowTime, boolean isHide, boolean isShowOopsView){
        Bundle data = new Bundle();
        data.putString(BUNDLE_STRING_URL,url);
        data.putBoolean(BUNDLE_BOOLEAN_REFRESH,isPullRefresh);
        data.putLong(BUNDLE_LONG_SHOW_TIME, errorShowTime);
        data.putBoolean(BUNDLE_IS_HIDE, isHide);
        data.putBoolean(BUNDLE_IS_SHOW_OOPS_VIEW, isShowOopsView);
        WebViewFragment mFragment = new WebViewFragment();
        mFragment.setArguments(data);
        return mFragment;
    }

    /**
     * Same as the five-argument form without the hide and oops keys, so their defaults apply.
     */
    public static WebViewFragment getInstance(String url, boolean isPullRefresh, long errorShowTime){
        Bundle data = new Bundle();
        data.putString(BUNDLE_STRING_URL,url);
        data.putBoolean(BUNDLE_BOOLEAN_REFRESH,isPullRefresh);
        data.putLong(BUNDLE_LONG_SHOW_TIME, errorShowTime);
        WebViewFragment mFragment = new WebViewFragment();
        mFragment.setArguments(data);
        return mFragment;
    }

    /**
     * The parameter order (String, long, boolean) differs from the URL overload (String, boolean,
     * long), and that order is what selects the HTML variant. The ISHTML flag makes initWebView
     * call loadData instead of loadUrl.
     */
    public static WebViewFragment getInstance(String html, long errorShowTime, boolean isPullRefresh){
        Bundle data = new Bundle();
        data.putString(BUNDLE_STRING_HTML,html);
        data.putBoolean(BUNDLE_BOOLEAN_REFRESH,isPullRefresh);
        data.putLong(BUNDLE_LONG_SHOW_TIME, errorShowTime);
        data.putBoolean(BUNDLE_BOOLEAN_ISHTML, true);
        WebViewFragment mFragment = new WebViewFragment();
        mFragment.setArguments(data);
        return mFragment;
    }

    private boolean mIsHtml;
    private String mHtml;
    private String mUrl;
    /**
     * The three parsers are created in initWebView and consulted in order in
     * shouldOverrideUrlLoading.
     */
    private WebViewUtils mUtils = null;
    private NativeUtils mAppUtils = null;
    private NotifyUtils mNotifyUtils = null;
    /**
     * Created in onStart, after the first load has already begun; the callbacks that call execJS
     * on it depend on onStart having run.
     */
    private WebViewController mWebViewController = null;

    /**
     * When set, the WebView gets alpha 0 in onCreateView, so it still loads and runs scripts while
     * invisible.
     */
    private boolean mIsHide = false;
    private boolean mIsShowOopsView = true;
    /**
     * Delay (ms) after a load error before the full view is closed; 0 keeps it open
     */
    private long errorShowTime;

    /**
     * File path of the photo a camera app should write. openImageChooserActivity sets it, and
     * onActivityResult reads it and clears it through removeTempPhotoFile.
     */
    private String mCameraPhotoPath = null;
    /**
     * Set by onShowFileChooser. The WebView expects exactly one onReceiveValue per callback, so
     * onActivityResult always answers it and then clears it.
     */
    protected ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * Single-Uri callback used by the openFileChooser overloads; answered and cleared in
     * onActivityResult only when mFilePathCallback is null.
     */
    protected ValueCallback<Uri> mUploadMessage = null;
    /**
     * True while a SlotGameActivity launched without page turning is open; onError then leaves the
     * oops view hidden. closeFullView in either path sets it back to false.
     */
    protected Boolean isIframeMode = false;

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * WebAppControlListener, so later listener calls can assume it is present until onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebAppControlListener) {
            mListener = (WebAppControlListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement WebAppControlListener");
        }
    }

    /**
     * Set to null in onDetach; the delayed close posted by onError checks for null and isAdded
     * before using it.
     */
    private WebAppControlListener mListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be built through one
        // of the getInstance overloads.
        mIsHtml = getArguments().getBoolean(BUNDLE_BOOLEAN_ISHTML, false);
        mHtml = getArguments().getString(BUNDLE_STRING_HTML,"");
        mUrl = getArguments().getString(BUNDLE_STRING_URL,"");
        mIsHide = getArguments().getBoolean(BUNDLE_IS_HIDE,false);
        mIsShowOopsView = getArguments().getBoolean(BUNDLE_IS_SHOW_OOPS_VIEW, true);
        // With the oops view off the delay is forced to 0, so getInstance(url, true, 3000, false,
        // false) never schedules the auto-close.
        errorShowTime = mIsShowOopsView ? getArguments().getLong(BUNDLE_LONG_SHOW_TIME, 0) : 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // The fragment can outlive its view, so a WebView left from an earlier view is destroyed
        // before a new one is inflated.
        if(mWebView != null) mWebView.destroy();
        View mContentView = inflater.inflate(R.layout.fragment_transparent_web, container, false);
        mWebView = mContentView.findViewById(R.id.webView);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Registering is what lets a long press reach onCreateContextMenu and offer the save-image
        // item.
        registerForContextMenu(mWebView);

        // Alpha 0 keeps the view laid out and loading while invisible, unlike GONE.
        if(mIsHide)
            mWebView.setAlpha(0);

        /** 設定 Loading 畫面 */
        rl_loading = mContentView.findViewById(R.id.rl_loading);

        // Looked up and given a click listener only when enabled; otherwise oppsView stays null
        // and onError and reloadWebView skip it.
        if (mIsShowOopsView) {
            /** 設定 oopsView 畫面 */
            oppsView = mContentView.findViewById(R.id.oppsIcon);
            oppsView.setOnClickListener(this);
        }

        // This is a static WebView setting, so it turns off remote content debugging for every
        // WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        return mContentView;
    }



    @Override
    public void getNotifyStatus(String callbackFunctionName) {
        boolean isEnable = PushqManager.getInstance().isNotifyEnable(this.mContext);
        // The boolean is wrapped in quotes, so the page receives a string such as cb("true")
        // rather than a boolean.
        mWebViewController.execJS(callbackFunctionName + "(\"" + isEnable + "\")");
    }

    @Override
    public void setNotifyEnable(boolean isEnable) {
        PushqManager.getInstance().setNotifyEnable(this.mContext, isEnable);
    }

    /**
     * gType and fallback are not used. The host is recorded before the game starts so that load
     * errors from that host are watched; a null or empty uri starts nothing and sends no reply.
     */
    @Override
    public void launchSlotGameByNativeV2(NativeV2Utils.EGames gType, Uri uri, Uri fallback, boolean extendWebView, boolean gameViewTool) {
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            WebViewFragment.addCheckDomainError(uri.getHost());
            startNewSlotGameActivity(uri.toString(), extendWebView, gameViewTool);
        }
    }

    /**
     * Expects a non-null uri, since getHost() is called before any check. The game opens in
     * WebViewActivity hidden with a loading view and is started from the activity, so the result
     * goes to the activity, not to this fragment.
     */
    @Override
    public void launchJdbCasinoGameByNativeV2(Uri uri, boolean extendWebView) {
        WebViewFragment.addCheckDomainError(uri.getHost());
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("BUNDLE_URL", uri.toString());
        intent.putExtra("BUNDLE_HIDE", true);
        intent.putExtra("BUNDLE_SHOW_LOADING", true);
        getActivity().startActivityForResult(intent, 5250);
    }

    /**
     * Same guard and host registration as the slot launcher, then hands off to
     * startJdbFishMachineGameActivity.
     */
    @Override
    public void launchJdbFishMachineGameByNativeV2(Uri uri, boolean extendWebView) {
        if (uri != null && !TextUtils.isEmpty(uri.toString())) {
            WebViewFragment.addCheckDomainError(uri.getHost());
            startJdbFishMachineGameActivity(uri.toString(), extendWebView);
        }
    }

    /**
     * Requests for either open-full-view path get a "link cannot be opened" alert and the view
     * stays open. Any other rejected request shows an API error dialog whose dismissal closes the
     * full view. Outside MainActivity no dialog is shown and the full view closes at once.
     */
    public void onHybridError(Uri uri) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            if (uri.toString().startsWith("native://webview/openfullview") || uri.toString().startsWith("native://webview/v2/openfullview")) {
                showAlertDialog(getString(R.string.wc_string_link_is_not_open), null);
            } else {
                ((MainActivity) getActivity()).showDialog("API Error." + uri.toString(), false, new Runnable() {
                    public void run() {
                        WebViewFragment.this.closeFullView(null);
                    }
                });
            }
        } else {
            this.closeFullView(null);
        }
    }

    /**
     * Does nothing unless the host is MainActivity, so messages sent through here are dropped in
     * any other host.
     */
    private void showAlertDialog(String msg, Runnable runnable) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDialog(msg, false, runnable);
        }

    }

    /**
     * mSwipeRefreshLayout is assigned in initSwipeView during onViewCreated, so this must not run
     * before the view exists. The stored flag is what the scroll listener reads later.
     */
    @Override
    public void setPullRefresh(boolean enable) {
        mUserSettingCanRefresh = enable;
        mSwipeRefreshLayout.setEnabled(enable);
    }

    @Override
    public void launchGame(NativeV2Utils.EGames gametype, NativeV2Utils.ECategory category, Uri url, boolean keepFull, boolean canTurnPage) {
        // Every game type records the host before launching, so later load errors from it trigger
        // onError handling.
        WebViewFragment.addCheckDomainError(url.getHost());

        if (gametype == NativeV2Utils.EGames.JG) {
            Intent mIntent = new Intent(this.getActivity(), JgGameActivity.class);
            mIntent.putExtra("BUNDLE_URL", url.toString());
            mIntent.putExtra("BUNDLE_FULL_SCREEN", true);
            // keepFull selects sensor-driven rotation; otherwise the orientation ignores the
            // sensor.
            mIntent.putExtra("BUNDLE_ORIENTATION", keepFull ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            this.getActivity().startActivityForResult(mIntent, 5250);
        } else if (gametype == NativeV2Utils.EGames.ISB){
           this.startNewSlotGameActivity(url.toString()+"&allowFullScreen=false", keepFull, canTurnPage);
        } else {
            this.startNewSlotGameActivity(url.toString(), keepFull, canTurnPage);
        }
    }

    /**
     * Chooses the activity the same way startNewSlotGameActivity does but passes HTML instead of a
     * URL. It records no host and does not set iframe mode, so load errors from this content are
     * not watched.
     */
    @Override
    public void launchGameByHtmlCode(NativeV2Utils.EGames gametype, NativeV2Utils.ECategory category, String html, boolean keepFull, boolean canTurnPage) {
        Intent intent;
        if(canTurnPage){
            intent = new Intent(this.getActivity(), SlotGameWithCloseBtActivity.class);
        }else{
            intent = new Intent(this.getActivity(), SlotGameActivity.class);
        }
        intent.putExtra("BUNDLE_HTML", html);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        intent.putExtra("BUNDLE_ORIENTATION", keepFull ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        this.getActivity().startActivityForResult(intent, 5250);
    }

    @Override
    public void storageResult(@NotNull String type, @NotNull String key, @NotNull String isSecurity, @NotNull String callbackFuntionName, @org.jetbrains.annotations.Nullable String value) {
        if (!callbackFuntionName.isEmpty()) {
            // String.valueOf turns a null value into the text "null", and JSONObject.quote escapes
            // it into a JavaScript string literal, so a value a"b reaches the page as cb("a\"b").
            this.mWebViewController.execJS(callbackFuntionName + "(" + JSONObject.quote(String.valueOf(value)) + ")");
        }

    }

    @RequiresApi(
            api = Build.VERSION_CODES.M
    )
    @Override
    public void verification(@NotNull String title, @NotNull final String callbackFunctionName, @NotNull final String token) {
        // An empty token returns without calling back, so the page gets no answer in that case.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        int errorStatus = FingerPrintUtils.canFingerprintAvailable(getContext());
        // Only statuses 0, 3 and 4 are handled; any other status from canFingerprintAvailable does
        // nothing and the page receives no callback.
        switch (errorStatus) {
            case 4:
                // no screen lock set
                showAlertDialog(getString(R.string.msg_please_enable_screen_lock), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
                break;
            case 3:
                // no fingerprint registered
                showAlertDialog(getString(R.string.msg_not_register_any_fingerprint), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
                break;
            case 0:
                // fingerprint available
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).verificationTokenLogin(new MainActivity.VerificationCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (!callbackFunctionName.isEmpty()) {
                                // Success sends the original token back; failure sends an empty
                                // string, e.g. cb("") instead of cb("abc").
                                WebViewFragment.this.mWebViewController.execJS(callbackFunctionName + "(\"" + (success ? token : "") + "\")");
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void openQRCodeScanner(@NotNull String callbackFunctionName) {
        Intent intent = new Intent(getActivity(), QRCodeScannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_CALLBACK_FUNCTION_NAME, callbackFunctionName);
        intent.putExtras(bundle);
        // Started from the fragment rather than the activity, so the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(intent, QRCODE_SCANNER_REQUEST_CODE);
    }

    /**
     * Matches known emulator values in the Build properties; a single match returns true. The
     * result is only reported to the page as isLikeEmulator and is not used to block anything
     * here.
     */
    private boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    @Override
    public void getAppInfo(@NotNull final String callbackFuntionName) {
        DeviceInfo deviceInfo = new DeviceInfo(mContext);
        // Filled field by field inside one try block; if a step throws, the fields already added
        // are still sent, so the page can receive a partial object.
        final JSONObject output = new JSONObject();
        try {
            output.put("machineNo", PushqManager.getMachineNo(mContext));
            String version = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
            output.put("deviceType", deviceInfo.getDeviceModel(requireActivity()));
            output.put("appVersion", deviceInfo.getAppVersionName(AppVersionModel.getAppVersion(), version));
            output.put("osVersion", deviceInfo.getSystemVersion());
            output.put("model", deviceInfo.getCodeName());
            output.put("tradeMark", deviceInfo.getTradeMark());
            output.put("isLikeEmulator", isEmulator());

        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }

        Log.d (TAG, "callback func name:" + callbackFuntionName);

        if (!TextUtils.isEmpty(callbackFuntionName)) {
            // The object is inserted as a JavaScript object literal, not a quoted string, e.g.
            // cb({"machineNo":"...","isLikeEmulator":false}).
            this.mWebViewController.execJS(callbackFuntionName + "(" + output.toString() + ")");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the oops icon is wired to this listener, so any other id is ignored.
        switch (id) {
            case R.id.oppsIcon:
                reloadWebView();
                break;
        }
    }

    /**
     * Reverses what onError did: hides the oops icon, shows the loading view, reloads and makes
     * the WebView visible again after it was set to GONE.
     */
    private void reloadWebView() {
        if (oppsView != null) {
            oppsView.setVisibility(View.GONE);
        }
        rl_loading.setVisibility(View.VISIBLE);
        mWebView.reload();
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initWebView runs before initSwipeView, but the WebView clients only touch
        // mSwipeRefreshLayout in later callbacks, by which time initSwipeView has assigned it.
        initWebView(mWebView);
        initSwipeView(view);
    }

    /**
     * An http image offers the save item only when its URL contains this marker; non-http images,
     * such as data URIs, always offer it.
     */
    private final String IMAGE_URL_PARM = "iscopy=true";
    /**
     * A link whose URL contains this marker is opened in an external browser instead of inside the
     * WebView.
     */
    private final String BLANK_URL_PARM = "isblank=true";

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Read when the menu is built; the listener uses this same result later, so the save acts
        // on the image that was long-pressed.
        final WebView.HitTestResult result = mWebView.getHitTestResult();
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.saveImage){
                    // Images are saved to the public DCIM folder, which is created if it does not
                    // exist.
                    File destinationFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if(!destinationFolder.exists()) destinationFolder.mkdirs();
                    TransferInfo info = new TransferInfo(1);
                    info.setLocalPath(destinationFolder.getAbsolutePath());
                    if (result.getExtra().startsWith("http") || result.getExtra().startsWith("https")) {
                        info.setTransferPath(result.getExtra());
                        Uri uri = Uri.parse(result.getExtra());
                        info.setFileName(uri.getLastPathSegment());
                    } else {
                        // Any other value is treated as a data URI and split on commas.
                        // "data:image/png;base64,AAAA" gives a header and a payload: the header
                        // names the file and the payload becomes the transfer path. If the split
                        // does not give exactly two parts, the first part is used under the fixed
                        // name qrcode.png.
                        String[] splitData = result.getExtra().split("[,]");
                        if (splitData.length != 2) {
                            info.setFileName("qrcode.png");
                            info.setTransferPath(splitData[0]);
                        } else {
                            String fileName = convertImageName(splitData[0]);
                            info.setFileName(fileName);
                            info.setTransferPath(splitData[1]);
                        }
                    }

                    // Renames before queueing, so an existing file with the same name is not
                    // overwritten.
                    checkFileExist(info);

                    TaskCenter mCenter = TaskCenter.getInstance();
                    // Registers the fragment's listener, so a successful download shows the finish
                    // toast.
                    mCenter.setNotificationMediator(WebViewFragment.this.listener);
                    mCenter.addDownloadTask(info);
                    return true;
                }
                return false;
            }

            // Checks once: if "photo.png" exists it becomes "photo_HHmmss.png" with the current
            // time. The cut is at the first dot, so "a.b.png" becomes "a_HHmmss.b.png", and a name
            // without a dot gets the time at the end. The new name is not checked again.
            private void checkFileExist(TransferInfo info) {
                String path = String.format("%s%s%s", info.getLocalPath(), File.separator, info.getFileName());
                File file = new File(path);
                if (file.exists()) {
                    int end = info.getFileName().indexOf(".");
                    if (end < 0) end = info.getFileName().length();
                    String title = info.getFileName().substring(0, end);
                    String appendix = info.getFileName().substring(end, info.getFileName().length());
                    String add = new SimpleDateFormat("HHmmss", Locale.ENGLISH).format(new Date());
                    String fileName = String.format("%s_%s%s", title, add, appendix);
                    info.setFileName(fileName);
                }
            }

            // Splits the header on "/" and takes the second piece, so "data:image/png;base64"
            // gives "png;base64", which is cut at ";" to "png", giving "pay-yyyyMMdd_HHmmss.png".
            // The header must contain "/", otherwise indexing urlPiece[1] throws.
            private String convertImageName(String url){
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
                String[] urlPiece = url.split("[/]");
                url = urlPiece[1];
                int end = url.indexOf(';');
                if(end != -1){
                    url = url.substring(0, end);
                }
                String mDate = formatter.format(new Date());
                return "pay-" + mDate + "." + url;
            }
        };

        // Only image hit types get a menu item; links and text get none.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Menu options for an image.
            if (result.getExtra().contains(IMAGE_URL_PARM) || !result.getExtra().startsWith("http")) {
                menu.add(0, R.id.saveImage, 0, R.string.wc_download_img)
                        .setOnMenuItemClickListener(listener);
            }
        }
    }

    /**
     * With refresh off, the layout is disabled and no refresh listener is set. With refresh on, a
     * pull stops the spinner at once and reloads, and the loading view shows progress instead.
     */
    private void initSwipeView(View view) {
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mUserSettingCanRefresh = getArguments().getBoolean(BUNDLE_BOOLEAN_REFRESH,false);
        if (mUserSettingCanRefresh) {
            mSwipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mWebView.reload();
                        }
                    }
            );
        } else {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created only once and reused across later starts; it holds the WebView through a
        // SoftReference.
        if (mWebViewController == null) {
            mWebViewController = new WebViewController(new SoftReference<WebView>(mWebView));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The controller is paused before the WebView here and resumed after it in onResume, so
        // the two calls mirror each other.
        mWebViewController.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebViewController.onResume();
    }

    /**
     * The WebView is not released here; onCreateView or onDetach destroys it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private SwipeRefreshLayout mSwipeRefreshLayout;

    public void loadUrl(String url){
        // Calls made before the fragment is added or before the view exists are ignored silently.
        if(isAdded() && mWebView != null) mWebView.loadUrl(url);
    }

    public void loadHtml(String html){
        // loadData is given a null encoding, so the HTML is not treated as base64.
        if(isAdded() && mWebView != null) mWebView.loadData(html, "text/html", null);
    }

    /**
     * Below Android M a helper builds a combined camera and picker intent. From M on, a camera
     * intent is added only when a camera activity resolves and the photo file could be created,
     * and it is offered next to a GET_CONTENT image picker in a chooser. Either way
     * mCameraPhotoPath records where a captured photo will be, for onActivityResult.
     */
    public void openImageChooserActivity() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                File imageFile = FileUtils.createImageFile();
                Uri fromFile = Uri.fromFile(imageFile);
                mCameraPhotoPath = fromFile.getPath();

                intent = ImageUtils.startCameraAndPicker(getActivity(), fromFile, "Image From：");
            } catch (IOException e) {
                Log.e(TAG, "Unable to create Image File", e);
                intent = ImageUtils.startImagePicker("Image From：");
            }
            // If no image file could be created, the fallback is a picker-only intent, which is
            // still started with the file request code.
            startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = FileUtils.createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri fromFile = Uri.fromFile(photoFile);
                    mCameraPhotoPath = fromFile.getPath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fromFile);
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // With no camera intent the chooser gets an empty array, so only the image picker is
            // offered.
            Intent[] intentArray = (takePictureIntent != null) ? new Intent[]{takePictureIntent} : new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }
    }



    /**
     * Sets up the chrome client, settings, scroll listener, WebView client, user agent, JavaScript
     * bridge and cookies, and only then starts the load, so the first request already uses all of
     * them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(final WebView webView) {

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebChromeClient(new WebChromeClient() {

            // Any pending callback is answered with null first, because the WebView requires each
            // callback to be answered before another chooser opens. Returning true tells the
            // WebView the chooser is handled here.
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePath;
                openImageChooserActivity();
                return true;
            }

            // Older WebView versions look up these openFileChooser overloads by name; each stores
            // the single-Uri callback that onActivityResult answers.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e("HWLog", "SDK >= 4.1, SDK < 5.0 Choose Image: uploadFile=>" + uploadMsg + " acceptType=>" + acceptType + " capture=>" + capture);
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }
        });

        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        // A fixed 100 percent keeps page text from following the system font scale.
        mWebSettings.setTextZoom(100);

        // Registered only when refresh was on at creation. Swipe stays enabled only at scroll
        // position 0, so pulling down mid-page scrolls the page instead of refreshing.
        if (getArguments().getBoolean(BUNDLE_BOOLEAN_REFRESH,false)) {
            webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if(webView.getScrollY() == 0 && mUserSettingCanRefresh)
                        mSwipeRefreshLayout.setEnabled(true);
                    else
                        mSwipeRefreshLayout.setEnabled(false);
                }
            });

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, an https page may not load http subresources.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Fresh parser instances are made for each initialization and used only by
        // shouldOverrideUrlLoading below.
        mUtils = new WebViewUtils();
        mAppUtils = new NativeUtils();
        mNotifyUtils = new NotifyUtils();
        webView.setWebViewClient(
                new WebViewClient() {

                    // Runs the loading timeout on the thread that builds the client; onPageStarted
                    // resets it for each page.
                    private Handler mHandler = new Handler();

                    // Hides the loading view if the page is still loading after the timeout
                    private Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // If the page finished first, the loading view is already hidden and
                            // the timer does nothing.
                            if(rl_loading.getVisibility() == View.VISIBLE){
                                Toast.makeText(mContext,"Loading...",Toast.LENGTH_LONG).show();
                                showLoadingView(false);
                            }
                        }
                    };

                    // The message is only written to the log; no dialog is shown. handler.cancel()
                    // stops the load, so a page with any certificate error does not load.
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        int errorCode = error.getPrimaryError();
                        String message = "SSL Certificate error.";
                        switch (errorCode) {
                            case SslError.SSL_NOTYETVALID:
                                message = "The certificate is not yet valid.";
                                break;
                            case SslError.SSL_EXPIRED:
                                message = "The certificate has expired.";
                                break;
                            case SslError.SSL_IDMISMATCH:
                                message = "The certificate Hostname mismatch.";
                                break;
                            case SslError.SSL_UNTRUSTED:
                                message = "The certificate authority is not trusted.";
                                break;
                        }
                        message += "\"SSL Certificate Error\" Do you want to continue anyway?..";
                        Log.e(TAG,message);
                        handler.cancel();
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "shouldOverrideUrlLoading " + url);

                        Uri uri = Uri.parse(url);
                        try {
                            if (mUtils.isNativeRequest(url)) {
                                mUtils.exec(url, WebViewFragment.this);
                                return true;
                            }else if(mAppUtils.isNativeRequest(url)) {
                              mAppUtils.exec(url, WebViewFragment.this);
                              return true;
                            }else if (mNotifyUtils.isNativeRequest(url)) {
                                mNotifyUtils.exec(url, WebViewFragment.this);
                                return true;
                            }else if(url.startsWith("native://")){
                                throw new IllegalArgumentException();
                            }

                        }catch(IllegalArgumentException e){
                            onHybridError(uri);
                            return true;
                        }


                        // A URL without a scheme makes Objects.requireNonNull throw here.
                        if (Objects.requireNonNull(uri.getScheme()).startsWith("intent")) {
                            // 自訂Scheme 處理方式
                            try {

                                // Clearing the component and selector and adding BROWSABLE means
                                // the link cannot target a named component; only activities that
                                // accept browser links can match. The start goes through the
                                // Application context, which is why FLAG_ACTIVITY_NEW_TASK is
                                // added. If parsing fails, control falls through to the non-http
                                // branch below.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                getActivity().getApplication().startActivity(intent);
                                return true;
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }

                        //都不是 http，則默認瀏覽器開啟
                        if (!Objects.requireNonNull(uri.getScheme()).startsWith("http")) {
                            try {
                                PackageManager packageManager = getActivity().getPackageManager();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                if (browserIntent.resolveActivity(packageManager) != null) {
                                    startActivity(browserIntent);
                                } else {
                                    showAlertDialog(getString(R.string.wc_string_link_is_not_open), null);
                                }
                                return true;
                            } catch (ActivityNotFoundException anfe) {
                                Log.d("TAG", "此連結無法開啟");
                                anfe.printStackTrace();
                                return false;
                            }
                        }

                        // Checked only after the scheme tests, so it applies to http and https
                        // links only.
                        if (url.contains(BLANK_URL_PARM)) {
                            startNewTaskBrowser(uri);
                            return true;
                        }

                        // let the WebView load the url itself
                        return false;
                    }


                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);

                        // Cancelling first keeps a single timer running, belonging to the newest
                        // page.
                        mHandler.removeCallbacks(mRunnable);
                        view.setBackgroundColor(Color.TRANSPARENT);
                        showLoadingView(true);

                        // 1000 * 30 = 30000 ms, so a page still loading after 30 seconds gets a
                        // toast and its loading view is hidden.
                        mHandler.postDelayed(mRunnable, 1000 * 30);
                    }



                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Stops a pull-refresh spinner left running by a reload started elsewhere,
                        // and hides the loading view.
                        mSwipeRefreshLayout.setRefreshing(false);
                        showLoadingView(false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }else{
                            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                    }

                    // Only logs; HTTP status errors do not show the oops view or close anything.
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                        Log.e("TAG", "onReceivedHttpError - " + request.getMethod() + " " + request.getUrl()
                                        + "\n response: " + errorResponse.getStatusCode() + " " + errorResponse.getData());
                    }

                    // Both onReceivedError overloads end in onError, so subresource and main-frame
                    // failures get the same handling.
                    @SuppressWarnings("deprecation")
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        if (!request.isForMainFrame()) // super hands main-frame errors to the method below
                            onError(view, request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        onError(view, failingUrl, errorCode, description);
                    }

                    // The error code and description are dropped; only the failing URL decides
                    // what happens.
                    private void onError(WebView view, String failingUrl, int errorCode, String description) {
                        onError(view, failingUrl);
                    }

                    // Reacts only to hosts recorded by the game launchers, and ignores
                    // speedtest.png requests. In iframe mode it returns before hiding the WebView,
                    // which also skips the close timer. Otherwise the oops icon replaces the
                    // WebView, and with an errorShowTime of 3000 the full view closes 3 seconds
                    // later if the fragment is still attached. Any exception, for example from
                    // parsing, is logged and swallowed.
                    private void onError(WebView view, String failingUrl){
                        try {
                            Uri uri = Uri.parse(failingUrl);
                            if(needCheckDomain(uri.getHost())){
                                if(uri.toString().contains("speedtest.png")) return;
                                if(oppsView != null){
                                    if (isIframeMode) {
                                        Log.d(LOG_TAG, " this is isIframeMode oppsView!!!");
                                        return;
                                    }
                                    oppsView.setVisibility(View.VISIBLE);
                                    view.setVisibility(View.GONE);
                                }
                                if (errorShowTime != 0) {
                                    // A new Handler on the current thread, which for WebView
                                    // callbacks is the main thread, so the delayed close runs
                                    // there.
                                    Handler mHandler = new Handler();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (mListener != null && isAdded()) {
                                                mListener.closeFullView(null);
                                            }
                                        }
                                    }, errorShowTime);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // The default agent is extended twice: first with a fixed suffix, then with the app's
        // hybrid identifiers built from the already extended string.
        mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " /JDBApp");
        String customUserAgent = mWebSettings.getUserAgentString() + " NativeApp/Android Hybrid v1.14.0 applicationId/com.velrotro.gpms365.bs8 appScheme/ocms-bs8";
        if (FingerPrintUtils.isDeviceSupported(getContext())) {
            // Added only on devices where fingerprint hardware is supported, so the page can tell
            // whether to offer the token login.
            customUserAgent += " TokenLogin";
        }
        mWebSettings.setUserAgentString(customUserAgent);
        // The page reaches the bridge as window.Android.
        webView.addJavascriptInterface(new JsInterface(getActivity()), "Android");

        // For URLs containing one specific host, an iOS-style token is appended to the user agent.
        if (mUrl.contains("mobile22.gameassists.co.uk")) {
            mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " (iPhone; CPU iPhone OS 10_3_3 like Mac OS X)");
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies must be turned on explicitly from Lollipop on; this is done per
        // WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // A static setting that allows cookies for file: URLs in every WebView of the process.
        CookieManager.setAcceptFileSchemeCookies(true);

        // Loading comes last so that every client and setting above applies to the first request.
        if (!mIsHtml)
            webView.loadUrl(mUrl);
        else
            webView.loadData(mHtml, "text/html", null);
    }

    /**
     * Started through the Application context, which is why FLAG_ACTIVITY_NEW_TASK is needed;
     * MULTIPLE_TASK opens it in a separate task.
     */
    private void startNewTaskBrowser(Uri uri) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            getActivity().getApplication().startActivity(browserIntent);
    }

    /**
     * With page turning allowed, the game opens in the activity with a close button. Otherwise
     * iframe mode is set first, so load errors stay hidden until closeFullView clears it. Started
     * from the activity, so the result goes to the activity.
     */
    private  void startNewSlotGameActivity(String url, boolean keepFull, boolean canTurnPage){
        Intent intent;
        if(canTurnPage){
            intent = new Intent(this.getActivity(), SlotGameWithCloseBtActivity.class);
        }else{
            isIframeMode = true;
            intent = new Intent(this.getActivity(), SlotGameActivity.class);

        }
        intent.putExtra("BUNDLE_URL", url);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        intent.putExtra("BUNDLE_ORIENTATION", keepFull? ActivityInfo.SCREEN_ORIENTATION_SENSOR:ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        this.getActivity().startActivityForResult(intent, 5250);
    }

    /**
     * Same extras as the slot launcher, but always in the fish machine activity and without
     * touching iframe mode.
     */
    private void startJdbFishMachineGameActivity(String url, boolean keepFull) {
        Intent intent = new Intent(this.getActivity(), JdbFishMachineGameActivity.class);
        intent.putExtra("BUNDLE_URL", url);
        intent.putExtra("BUNDLE_FULL_SCREEN", true);
        intent.putExtra("BUNDLE_ORIENTATION", keepFull ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        this.getActivity().startActivityForResult(intent, 5250);
    }


    private void showLoadingView(boolean show) {
        rl_loading.setVisibility(show? View.VISIBLE:View.GONE);
    }


    /**
     * The jsonData argument goes to the listener in place of a URL, and the flag is passed as
     * showBackBtn.
     */
    @Override
    public void openFullView(String jsonData, boolean hideRefreshAbleAndMarqueeArea) {
        Log.d(LOG_TAG, "openFullView " + jsonData + " showBackBtn " + hideRefreshAbleAndMarqueeArea);
        mListener.showFullView(jsonData, hideRefreshAbleAndMarqueeArea);
    }

    @Override
    public void openFullViewWithHtml(String jsonData, boolean hideRefreshAbleAndMarqueeArea) {
        Log.d(LOG_TAG, "openFullViewWithHtml " + jsonData + " showBackBtn " + hideRefreshAbleAndMarqueeArea);
        mListener.showFullViewWithHtml(jsonData, hideRefreshAbleAndMarqueeArea);
    }

    @Override
    public void openExternalBrowser(String url) {
        // Opens the URL in a new task outside the app through the same helper the blank marker
        // uses.
        startNewTaskBrowser(Uri.parse(url));
    }

    @Override
    public void closeFullView(String jsonData) {
        Log.d(LOG_TAG, "closeFullView ");
        // Also reached from onHybridError and the delayed close in onError; in each case iframe
        // mode ends with the full view.
        isIframeMode = false;
        mListener.closeFullView(jsonData);
    }

    @Override
    public void enterMainPage() {
        Log.d(LOG_TAG, "enterMainPage ");
        mListener.enterMainPage();
    }

    /**
     * Hyphens are removed from the device UUID and the app id string is appended before hashing,
     * e.g. "12-ab" becomes "12ab" followed by the app id. The page gets the hash as a quoted
     * string.
     */
    @Override
    public void getUUID(final String callbackFuntionName) {
        DeviceInfo deviceInfo = new DeviceInfo(mContext);
        final String bundleId = "com.velrotro.gpms365.bs8";
        String key = deviceInfo.getUUID().replace("-", "") + bundleId;
        String uuid = Encryption.getInstance().MD5(key);
        this.mWebViewController.execJS(callbackFuntionName + "(\"" + uuid + "\")");
    }

    @Override
    public void getAppVersion(final String callbackFuntionName) {
        // The version is placed inside quotes without escaping, so the page receives it as a
        // string argument.
        this.mWebViewController.execJS(callbackFuntionName + "(\"" + AppVersionModel.getAppVersion() + "\")");
    }


    /**
     * For JDB the gType query parameter is read from url, but the game itself launches from uri.
     * gType 1, 2 or 3 opens the casino WebView; any other value, or none, opens the slot activity
     * with page turning. Only the casino path records the host. Enum values without a case do
     * nothing.
     */
    @Override
    public void launchGame(NativeUtils.EGames gameType, Uri uri, Uri url, boolean keepFull) {
        switch (gameType) {
            case JDB:
                String gType = url.getQueryParameter("gType");
                if (!TextUtils.isEmpty(gType) && (gType.equalsIgnoreCase("1") || gType.equalsIgnoreCase("2") || gType.equalsIgnoreCase("3"))) {
                    this.launchJdbCasinoGameByNativeV2(uri, keepFull);
                } else {
                    this.startNewSlotGameActivity(uri.toString(), keepFull, true);
                }
                break;
            case PT:
                this.startNewSlotGameActivity(uri.toString(), keepFull, true);
                break;
            case MG:
                this.startNewSlotGameActivity(uri.toString(), keepFull, true);
                break;
        }
    }

    @Override
    public void onDetach() {
        // removeAllViews runs before destroy so no child views remain attached to the destroyed
        // WebView.
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        // Clearing the listener here means the delayed close posted by onError does nothing after
        // detach.
        mListener = null;
        super.onDetach();
    }

    /**
     * When both callbacks are set, the multi-Uri one wins. RESULT_OK with data returns the picked
     * item and deletes the unused camera file; RESULT_OK without data returns the camera file; any
     * other result deletes it and returns null, which the WebView treats as cancel. Either way the
     * callback is answered once and cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            Uri[] results = null;
            Uri result = null;
            if (mFilePathCallback != null) {
                final boolean isCapture = resultCode == Activity.RESULT_OK;
                if (isCapture) {
                    if(intent != null && intent.getData() != null) { // Chooser > Picker
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                        removeTempPhotoFile();
                    } else if (mCameraPhotoPath != null) { // Chooser > Camera
                        results = new Uri[]{Uri.fromFile(new File(mCameraPhotoPath))};
                    }
                } else {
                    removeTempPhotoFile();
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }else if(mUploadMessage != null){
                final boolean isCapture = resultCode == Activity.RESULT_OK;
                if (isCapture) {
                    if(intent != null && intent.getData() != null){
                        // The single-Uri path turns the content Uri into a file Uri through
                        // FileUtils instead of passing the data string on.
                        result = Uri.fromFile(FileUtils.getFilePathFromContentUri(mContext, intent));
                        removeTempPhotoFile();
                    }else if(!TextUtils.isEmpty(mCameraPhotoPath)){
                        result = Uri.fromFile(new File(mCameraPhotoPath));
                    }
                } else {
                    removeTempPhotoFile();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }else if(requestCode == QRCODE_SCANNER_REQUEST_CODE ){
            // A cancelled or empty scan sends nothing to the page.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String qrCodeJsonData = intent.getStringExtra("SCANNER_RESULT_DATA");
                String callbackFunctionName = null;
                if (intent.getExtras() != null) {
                    callbackFunctionName = intent.getExtras().getString(BUNDLE_KEY_CALLBACK_FUNCTION_NAME, "");
                }
                Log.d (TAG, "callback func name:" + callbackFunctionName);

                if (!TextUtils.isEmpty(callbackFunctionName)) {
                    // The scan data is quoted as a string literal, so {"a":1} reaches the page as
                    // cb("{\"a\":1}") and the page has to parse it itself.
                    this.mWebViewController.execJS(callbackFunctionName + "(" + JSONObject.quote(qrCodeJsonData) + ")");
                }
            }
        }else {
            // Request codes not handled here, including the games' 5250, are passed on to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Deletes only an existing regular file, and clears the path in every case so a later result
     * cannot reuse it.
     */
    private void removeTempPhotoFile(){
        if(!TextUtils.isEmpty(mCameraPhotoPath)) {
            File photo = new File(mCameraPhotoPath);
            if (photo.exists() && photo.isFile()) photo.delete();
        }
        mCameraPhotoPath = null;
    }

    /**
     * Only a Success status posts the toast. Posting through mHandler moves it onto the thread
     * that created the fragment.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void sendMessage(TransferInfo info) {
            if(info.getStatus() == TransferStatus.Success) {
                mHandler.post(downloadedRunnable);
            }
        }
    };

    /**
     * Uses mContext, so the toast depends on the context BaseFragment holds when the download
     * finishes.
     */
    Runnable downloadedRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(mContext, R.string.wc_download_finish, Toast.LENGTH_SHORT).show();
        }
    };
}
