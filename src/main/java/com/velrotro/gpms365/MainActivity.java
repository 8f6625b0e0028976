/*
 * Fetches a navigation JSON over HTTP when the activity is created, stores its release domain and
 * web URLs in HttpConfig, then shows either a page taken from the start intent or the launcher
 * page in a WebViewFragment inside R.id.container. checkBundle inspects the start and later
 * intents for an in-app message, an /oauth deep link rebuilt on the API domain, or an INTENT_URL
 * extra kept only when its host matches the configured domain. A failed fetch shows a retry icon.
 * LauncherController and IMainActivity calls all swap the fragment in the same container. A
 * separate fingerprint path on API 23+ generates AES keystore keys, shows an authentication
 * dialog, and reports whether encrypting a fixed message succeeded to a VerificationCallback.
 */
package com.velrotro.gpms365;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotro.gpms365.service.HttpConfig;
import com.velrotro.gpms365.util.FingerPrintUtils;
import com.velrotro.gpms365.util.OkHttpProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jdb.networklibs.WebError;
import com.jdb.networklibs.WebServiceListener;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for network results, launcher callbacks, navigation requests from web pages
 * and clicks on the retry icon, so all of these arrive here on the UI thread or are posted to it.
 */
public class MainActivity extends WCBaseWebViewActivity implements WebServiceListener<JsonObject>, LauncherController.Callback, IMainActivity, View.OnClickListener {

    /**
     * Receives true only when tryEncrypt's doFinal returned bytes without throwing, and false when
     * encryption failed with a padding or block size error.
     */
    public interface VerificationCallback {
        void onResult(boolean b);
    }


    private String TAG=MainActivity.class.getSimpleName();
    private LauncherController mLauncher;
    /**
     * Absence of this preference reads as true, so a fresh install counts as a first open until
     * setIsFirstOpen(false) is stored.
     */
    private static final String PREF_KEY_IS_FIRST_OPEN="PREF_KEY_IS_FIRST_OPEN";
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private WebViewFragment webFragment;
    /**
     * Every assignment to PageType in this class sets TYPE_MAIN, which is the value checkBundle
     * requires before loading a URL at once.
     */
    final int TYPE_MAIN=1;
    final int TYPE_STARTGAME=2;
    /**
     * Page to open from an intent; checkBundle clears it to an empty string when its host does not
     * match the configured domain.
     */
    private  String NotifyUrl;
    private int PageType=TYPE_MAIN;
    /**
     * Request code passed to startActivityForResult when opening the game hall activity.
     */
    private final int REQUEST_GAMEHALL=777;
    private TextView tv_pushyToken;

    /**
     * Set by verificationTokenLogin and read by tryEncrypt; it stays set, so a later encryption
     * reports to the same callback.
     */
    private VerificationCallback mVerificationCallback;
    /**
     * Fixed plaintext that the fingerprint-authorized cipher encrypts; the result proves the key
     * could be used.
     */
    public static final String SECRET_MESSAGE = "Very secret message";
    /**
     * Alias of the key created with invalidation on new fingerprint enrollment turned on.
     */
    static final String DEFAULT_KEY_NAME = "default_key";
    /**
     * Alias of the key that, on API 24 and above, survives new fingerprint enrollments.
     */
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";

    /**
     *載入失敗的icon_webview_loading_failed
     */
    private View oppsView;
    private View rl_loading;

    /**
     * Both the keystore and the generator are assigned only in initFingerPrint, so createKey and
     * initCipher depend on it having run first.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private View fl_gh;

    /**
     * Holds the cipher and key alias that showFingerPrintFragment uses; it is assigned only inside
     * initFingerPrint.
     */
    private PurchaseButtonClickListener mVerification;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        // Views are looked up before the request starts because onRequestSuccess and
        // onRequestFailed both change their visibility.
        rl_loading=findViewById(R.id.rl_loading);
        oppsView=findViewById(R.id.oppsIcon);
        oppsView.setOnClickListener(this);
        tv_pushyToken=findViewById(R.id.tv_pushyToken);
        // Cleared again in onDestroy, so the application can tell whether this launcher activity
        // is alive.
        AIOApplication.getInstance().setIsMainLauncher(true);
        if(getIntent()!=null){
            Log.d(TAG, "getIntent()!= null");
        }else{
            Log.d(TAG, "getIntent()== null");
        }
        fl_gh = findViewById(R.id.fl_gh);
        // The controller is built before the fetch starts, because onRequestSuccess ends in
        // showLauncherView, which calls mLauncher.startLauncher.
        initialLauncher();
        requestInitialData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        if(intent!=null){
            Log.d(TAG, "intent!= null");
            // For an already running activity the URL may be loaded straight into the current
            // fragment; before the navigation answer there is no fragment, so it is only stored.
            checkBundle(intent);
        }else{
            Log.d(TAG, "intent== null");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the failure icon registers this activity as its click listener.
        if(v.getId() == R.id.oppsIcon ){
            reloadInitialData();
        }
    }
    /**
     * Runs the blocking OkHttp call on a new thread, since network access on the main thread is
     * refused, then posts exactly one of onRequestSuccess or onRequestFailed back with
     * runOnUiThread because both touch views and fragments.
     */
    private void requestInitialData() {
        Request request = new Request.Builder()
                .url(HttpConfig.getNavigationUrl())
                .get()
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = OkHttpProvider.createOkHttpClient();
                    Response response = client.newCall(request).execute();
                    Log.d(TAG, response.toString());
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        // The body must be non-empty and parse as a JSON object or array; a
                        // top-level array passes here but getAsJsonObject then throws, so it ends
                        // in the catch block as a failure with code -1.
                        if (!body.isEmpty() && isJSONValid(body)) {
                            final JsonObject res = new JsonParser().parse(body).getAsJsonObject();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onRequestSuccess(res);
                                }
                            });
                            return;
                        }
                    }
                    // Reached for a non-2xx status, a missing body, or an empty or non-JSON body;
                    // the failure carries the HTTP message and status, for example 404 for a
                    // missing page.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRequestFailed(new WebError(response.message(), response.code()));
                        }
                    });

                } catch (Exception e) {
                    // Network and parse exceptions report code -1 so they can be told apart from
                    // real HTTP status codes.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRequestFailed(new WebError(e.getMessage(), -1));
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Tries org.json as an object first and as an array second: "[1,2]" fails as an object and
     * passes as an array, while "abc" fails both and returns false; null or empty returns false
     * without parsing.
     */
    public boolean isJSONValid(String test) {
        if (TextUtils.isEmpty(test)) {
            return false;
        }
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
    private void reloadInitialData() {
        // onRequestSuccess and onRequestFailed both hide the spinner again, so each retry ends
        // with either the page or the icon showing.
        oppsView.setVisibility(View.GONE);
        rl_loading.setVisibility(View.VISIBLE);
        requestInitialData();
    }


    /**
     * Returns true when the caller should open NotifyUrl: always for a matching /oauth link, even
     * if the URL could not be rebuilt, and otherwise only when INTENT_URL survived the host check.
     */
    private boolean checkBundle(Intent i){
        Log.d(TAG, "checkBundle");
        boolean isGoGH = false;

        // An in-app message from the alert extra is shown as a dialog before any navigation is
        // decided.
        if (i.getBooleanExtra("isShowMsgInApp", false)) {
            String msg = i.getStringExtra("alert");
            mController.showDialog(this, msg, false, null);
        }

        // Deep link shape accepted here: path exactly /oauth and a non-empty state query
        // parameter.
        if (i.getData() != null && i.getData().getPath().equals("/oauth") && !TextUtils.isEmpty(i.getData().getQueryParameter("state"))) {
            Log.d(TAG, "intent.getData().getPath() => " + i.getData().getPath());
            if (!TextUtils.isEmpty(HttpConfig.getApiDomain()) && !TextUtils.isEmpty(i.getData().toString())) {
                // The literal scheme and host prefix is swapped for the API domain, keeping the
                // path and query, so the page loads from the configured server.
                String url = i.getData().toString()
                        .replace("ocms-bs8://index/", HttpConfig.getApiDomain());
                HttpUrl httpUrl = HttpUrl.parse(url);
                // Parsing and rebuilding through OkHttp normalizes the URL before it is stored in
                // NotifyUrl.
                httpUrl = httpUrl.newBuilder().build();

                NotifyUrl = httpUrl.url().toString();
                // With no fragment yet, the URL is only stored; onRequestSuccess opens it through
                // gotoMainPage.
                if (webFragment != null) webFragment.loadUrl(NotifyUrl);

            }
            return true;
        }

        Bundle bundle=i.getExtras();
        if(bundle!=null) {
            Log.d(TAG, "bundle != null");
            NotifyUrl  = bundle.getString("INTENT_URL",""); //超連結
            HttpUrl notifyUrl = HttpUrl.parse(NotifyUrl), domain = HttpUrl.parse(HttpConfig.getDomain());
            // On the start intent this runs from onRequestSuccess after setDomain, so the domain
            // is known; a URL on the same host is kept, while another host, an unparseable URL or
            // an unset domain clears it.
            if (notifyUrl == null || domain == null || !notifyUrl.host().equals(domain.host())) NotifyUrl = ""; // only the app's own pages
            isGoGH = !TextUtils.isEmpty(NotifyUrl);


            Log.d(TAG, "NotifyUrl is "+NotifyUrl);

            // Only loads at once when the main page is showing; otherwise the URL stays in
            // NotifyUrl.
            if (PageType == TYPE_MAIN) {
                Log.d(TAG, "PageType == TYPE_MAIN");
                if (webFragment != null && !TextUtils.isEmpty(NotifyUrl)) {
                    webFragment.loadUrl(NotifyUrl);
                }
            }else{
                Log.d(TAG, "PageType is "+PageType);
            }

            // Clearing the extra means a second check of the same intent finds an empty URL and
            // returns false, so the page opens only once.
            i.putExtra("INTENT_URL", "");
        }
        return isGoGH;
    }


    private void initialLauncher() {
        mLauncher = new LauncherController(this);
    }

    @Override
    public boolean isOpenIntroView() {
        // getPreferences uses a file private to this activity, so the flag is not shared with
        // other activities.
        return getPreferences(MODE_PRIVATE).getBoolean(PREF_KEY_IS_FIRST_OPEN,true);
    }

    private void setIsFirstOpen(boolean status){
        getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_KEY_IS_FIRST_OPEN,status).apply();
    }

    @Override
    public void startGame(String URL) {
        gotoStarGame(URL);
    }

    @Override
    public void enterMainPage() {
        mLauncher.enterMainPageFromWebView();
    }

    private String nowUrl;

    @Override
    public void onRequestSuccess(JsonObject t) {
        // Expects a domain object with a release string and a weburl object in the response.
        String releaseDomain=t.getAsJsonObject("domain").get("release").getAsString();
        HttpConfig.setDomain(releaseDomain);
        // The same release domain serves as both the page domain and the API domain, and must be
        // set before checkBundle's host check and the launcher URL comparison below.
        HttpConfig.setApiDomain(releaseDomain);
        HttpConfig.initWebUrl(t.getAsJsonObject("weburl"));
        // the start intent's page needs the domain, so it opens once the navigation answer is in
        if(getIntent()!=null && checkBundle(getIntent())){
            gotoMainPage(NotifyUrl);
        }else{
            showLauncherView();
        }
        ((AIOApplication) getApplication()).registerPushq(HttpConfig.getRegisterDevice(),this);
        rl_loading.setVisibility(View.GONE);
    }

    private void showLauncherView(){
        String launcherUrl = HttpConfig.getLauncherUrl();
        // When the launcher URL equals the bare domain no fragment is added and webFragment keeps
        // its previous value, yet the launcher controller is still started.
        if (!launcherUrl.equals(HttpConfig.getDomain())) {
            webFragment = WebViewFragment.getInstance(launcherUrl);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, webFragment, "webView")
                    .commit();
        }
        PageType=TYPE_MAIN;
        mLauncher.startLauncher();
    }


    @Override
    public void onRequestFailed(WebError e) {
        // Swaps the spinner for the retry icon; a tap on it calls reloadInitialData.
        rl_loading.setVisibility(View.GONE);
        oppsView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onOpenIntroView(String localUrl) {
        // Reuses a fragment tagged webView if present; a new one is tagged index instead, so a
        // later call will not find it under webView and creates another.
        if(getSupportFragmentManager().findFragmentByTag("webView") == null) {
            webFragment = WebViewFragment.getInstance(localUrl);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, webFragment, "index");
            fragmentTransaction.commit();
            PageType = TYPE_MAIN;
        } else {
            ((WebViewFragment)getSupportFragmentManager().findFragmentByTag("webView")).loadUrl(localUrl);
        }

        // Stored after the intro opens, so isOpenIntroView returns false from then on.
        setIsFirstOpen(false);
    }

    @Override
    public void onOpenIndexView(String localUrl) {
        webFragment = WebViewFragment.getInstance(localUrl, true);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, webFragment, "index");
        fragmentTransaction.commit();
        PageType = TYPE_MAIN;
    }

    @Override
    public void onOpenLauncherView(String localUrl) {
        // The passed local URL is ignored; the launcher URL from HttpConfig is opened instead.
        gotoMainPage(HttpConfig.getLauncherUrl());
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "getSupportFragmentManager().getBackStackEntryCount() => " + getSupportFragmentManager().getBackStackEntryCount());
        // Fragment back stack entries are popped first; only with an empty stack does back ask for
        // confirmation, whose confirm action finishes the activity and whose cancel action does
        // nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            mController.showDialog(this, String.format(getString(R.string.wc_string_check_close_app), getString(R.string.app_name)), false, new AllInOneController.ConfirmDialog() {
                @Override
                public void confirmDialog() {
                    MainActivity.this.finish();
                }

                @Override
                public int getNegativeTitle() {
                    return R.string.wc_string_confirm;
                }
            }, new AllInOneController.CancelDialog() {
                @Override
                public void cancelDialog() {
                }

                @Override
                public int getPositiveTitle() {
                    return R.string.wc_string_cancel;
                }
            });
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        AIOApplication.getInstance().setInMain(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        AIOApplication.getInstance().setIsMainLauncher(false);
        AIOApplication.getInstance().setInMain(false);
        // Killing the process ends it at once, so the flags are cleared before it and the lines
        // after it are not expected to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public void gotoMainPage() {
        gotoMainPage(HttpConfig.getLauncherUrl());
    }

    @Override
    public void gotoMainPage(String url){
        // Always builds a new fragment tagged webView, the tag onOpenIntroView looks for,
        // replacing whatever the container held.
        webFragment=WebViewFragment.getInstance(url);
        FragmentTransaction fragTransaction= getSupportFragmentManager().beginTransaction();
        fragTransaction.replace(R.id.container, webFragment, "webView");
        fragTransaction.commit();
        PageType=TYPE_MAIN;
    }

    @Override
    public void gotoGameHall(Intent intent) {
        startActivityForResult(intent, REQUEST_GAMEHALL);
        // Marked as not in main until onResume sets the flag true again when this activity returns
        // to the foreground.
        AIOApplication.getInstance().setInMain(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void gotoStarGame(String gameInfo) {

    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initFingerPrint(){
        // Set up the crypto object for later. The object will be authenticated by use
        // of the fingerprint.
        try {
            // Keystore, generator and ciphers are created again on every call, and any failure
            // here becomes an unchecked exception.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        try {
            mKeyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        Cipher defaultCipher;
        Cipher cipherNotInvalidated;
        try {
            // AES/CBC/PKCS7 must match the block mode and padding given in createKey, or
            // initCipher cannot use the stored key.
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipherNotInvalidated = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);


        // On API 24 and above a listener for the non-invalidated key is built first, but the
        // unconditional assignment below replaces it, so after this method mVerification always
        // uses DEFAULT_KEY_NAME.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mVerification = new PurchaseButtonClickListener(
                    cipherNotInvalidated, KEY_NAME_NOT_INVALIDATED);
        }

        // Set up the keys
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);

        mVerification = new PurchaseButtonClickListener(defaultCipher, DEFAULT_KEY_NAME);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        // The enrolling flow for fingerprint. This is where you ask the user to set up fingerprint
        // for your flow. Use of keys is necessary if you need to know if the set of
        // enrolled fingerprints has changed.
        try {
            // Loading with null initializes the Android keystore, which must happen before keys
            // are generated or read.
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7) ;
            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the key
            // keeps the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            // Checked keystore errors are rethrown unchecked, so a failure stops the fingerprint
            // setup.
            throw new RuntimeException(e);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onPurchased(boolean withFingerprint,
                            @Nullable FingerprintManager.CryptoObject cryptoObject) {
        // A CryptoObject is required when withFingerprint is true; the password path shows the
        // confirmation without calling the verification callback, which only tryEncrypt calls.
        if (withFingerprint) {
            // If the user has authenticated with fingerprint, verify that using cryptography and
            // then show the confirmation message.
            tryEncrypt(cryptoObject.getCipher());
        } else {
            // Authentication happened with backup password. Just show the confirmation message.
            showConfirmation(null);
        }
    }

    /**
     * Tries to encrypt some data with the generated key from {@link #createKey} which only works
     * if the user has just authenticated via fingerprint.
     */
    private void tryEncrypt(Cipher cipher) {
        // Stays false unless doFinal returns, so any encryption error reports false to the
        // callback.
        boolean success = false;
        try {
            byte[] encrypted = cipher.doFinal(SECRET_MESSAGE.getBytes());
            showConfirmation(encrypted);
            success = (encrypted!= null);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Toast.makeText(this, "Failed to encrypt the data with the generated key." +
                    " Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to encrypt the data with the generated key." + e.getMessage());
        }

        // The callback receives both outcomes; when none was registered the result is dropped.
        if(mVerificationCallback != null){
            mVerificationCallback.onResult(success);
        }
    }

    /**
     * Proceed the purchase operation
     */
    private class PurchaseButtonClickListener  {

        /**
         * Cipher and alias are stored unchanged and only initialized when the dialog is requested.
         */
        Cipher mCipher;
        String mKeyName;

        PurchaseButtonClickListener(Cipher cipher, String keyName) {
            mCipher = cipher;
            mKeyName = keyName;

        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        public void showFingerPrintFragment() {
            // Both branches show the same dialog with the same CryptoObject and differ only in
            // stage; the second branch passes a cipher whose initialization failed.
            if (initCipher(mCipher, mKeyName)) {
                // Show the fingerprint dialog. The user has the option to use the fingerprint with
                // crypto, or you can fall back to using a server-side verified password.
                FingerprintAuthenticationDialogFragment fragment
                        = new   FingerprintAuthenticationDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                fragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
                fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
            } else {
                // This happens if the lock screen has been disabled or or a fingerprint got
                // enrolled. Thus show the dialog to authenticate with their password first
                // and ask the user if they want to authenticate with fingerprints in the
                // future
                FingerprintAuthenticationDialogFragment fragment
                        = new   FingerprintAuthenticationDialogFragment();
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                fragment.setStage(
                        FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
                fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
            }
        }


    }

    private void showConfirmation( byte[] encrypted ) {
    }


    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey}
     * method.
     *
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after key generation, or if a fingerprint got enrolled after key
     * generation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // The key is read by alias for encryption; a key invalidated since creation yields
            // false, while any other keystore or key error becomes an unchecked exception.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void verificationTokenLogin(VerificationCallback callback){
        // The callback is stored first so tryEncrypt can report to it after the dialog completes.
        mVerificationCallback = callback;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Keys and mVerification are set up only on supported devices, and the dialog below
            // relies on mVerification set by initFingerPrint.
            if(FingerPrintUtils.isDeviceSupported(getApplicationContext())){
                initFingerPrint();
            }
        }

        mVerification.showFingerPrintFragment();
    }


}
