package com.velrotro.gpms365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velrotro.gpms365.games.SlotGameActivity;
import com.velrotro.gpms365.games.SlotGameWithCloseBtActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DeviceKeyStore;

/** Game screens, fingerprint token login, QR scanner, image save and upload, as a page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class GameAndDeviceJobsTest {

    /**
     * Bytes of the data-URI image; the saved DCIM file must hold exactly these.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private MainActivity main;
    /**
     * Set by the file-chooser callback; uploadAnswered tells a null answer apart from no answer at
     * all.
     */
    private Uri[] uploaded;
    private boolean uploadAnswered;

    /**
     * Starts the page server through MainActivityJobsTest, opens MainActivity on a page it serves,
     * and waits for the fragment tagged webView, which later lookups need.
     */
    @Before
    public void startMainWithAPage() throws IOException {
        DeviceKeyStore.install();
        new MainActivityJobsTest().startServer();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("INTENT_URL", "http://127.0.0.1:8365/")).setup().get();
        MainActivityJobsTest.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("webView") != null);
    }

    /**
     * Runs the main looper's queued tasks; runOnUiThread posts, fragment commits and dialog work
     * only take effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending fragment transactions have run, then takes the WebView of the first
     * fragment.
     */
    private static WebView webView(Activity activity) {
        idle();
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.webView);
    }

    private static void navigate(Activity activity, String url) {
        WebView webView = webView(activity);
        // True means the client kept the native URL for the app rather than loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        idle();
    }

    /**
     * Null when the app evaluated nothing, which the negative tests rely on.
     */
    private String lastJs() {
        idle();
        return shadowOf(webView(main)).getLastEvaluatedJavascript();
    }

    private IntentForResult started() {
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * Sets what FingerPrintUtils.canFingerprintAvailable checks: hardware present, the number of
     * enrolled fingerprints and whether the screen lock is secure.
     */
    private ShadowFingerprintManager fingerprintDevice(boolean screenLock, int fingerprints) {
        ShadowFingerprintManager fingerprint = Shadow.extract(main.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(fingerprints);
        shadowOf(main.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(screenLock);
        return fingerprint;
    }

    /**
     * Null when no dialog is showing.
     */
    private String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static boolean fullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void gamesOpenInTheirScreensAndCloseByButtonOrByTheirPage() {
        navigate(main, "native://app/v2/launchgame?game=PT&category=SLOT&keepFull=true&canTurnPage=true&url="
                + Uri.encode("https://game.example.test/slot"));
        // The intent started for a result is used to build the game screen, so its extras are what
        // WebViewActivity reads: full screen and SCREEN_ORIENTATION_SENSOR here.
        IntentForResult started = started();
        assertEquals(5250, started.requestCode);
        Activity game = Robolectric.buildActivity(SlotGameWithCloseBtActivity.class, started.intent).setup().get();
        assertEquals("https://game.example.test/slot", shadowOf(webView(game)).getLastLoadedUrl());
        assertTrue(fullScreen(game));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, game.getRequestedOrientation());
        // The close button is visible only in SlotGameWithCloseBtActivity, and tapping it finishes
        // the game.
        game.findViewById(R.id.btn_close).performClick();
        assertTrue(game.isFinishing());

        navigate(main, "native://app/v2/launchgamebyhtml?game=JDB&category=SLOT&html=" + Uri.encode("<p>slot</p>"));
        // An html parameter reaches WebViewActivity as BUNDLE_HTML, so the page is loaded as data
        // rather than from a URL.
        game = Robolectric.buildActivity(SlotGameActivity.class, started().intent).setup().get();
        assertEquals("<p>slot</p>", shadowOf(webView(game)).getLastLoadData().data);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, game.getRequestedOrientation());
        assertEquals(View.GONE, game.findViewById(R.id.btn_close).getVisibility());
        // No full view is stacked and SlotGameActivity is not an IMainActivity, so closeFullView
        // finishes it.
        navigate(game, "native://webview/closefullview");
        assertTrue(game.isFinishing());

        navigate(main, "native://app/v2/launchjdbcasino?url=" + Uri.encode("https://game.example.test/casino"));
        game = Robolectric.buildActivity(WebViewActivity.class, started().intent).setup().get();
        // The casino WebView starts fully transparent and not full screen, with the orientation
        // left unspecified, as when no orientation extra is given.
        assertEquals(0f, webView(game).getAlpha(), 0f);
        assertFalse(fullScreen(game));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
    }

    @Test
    public void fingerprintTokenLoginGivesThePageItsToken() {
        ShadowFingerprintManager fingerprint = fingerprintDevice(true, 1);
        navigate(main, "native://app/verification?token=T0K3N&callback=onToken");
        // The dialog is a platform DialogFragment, so it sits in getFragmentManager, not in the
        // support manager; resumed in the FINGERPRINT stage, it is listening.
        assertTrue(main.getFragmentManager().findFragmentByTag("myFragment").isResumed());
        DeviceKeyStore.userAuthenticated();
        // Success goes through onResult, which dismisses the dialog and calls onPurchased; the
        // page then receives the token through its named callback.
        fingerprint.authenticationSucceeds();
        assertEquals("onToken(\"T0K3N\")", lastJs());
        assertNull(main.getFragmentManager().findFragmentByTag("myFragment"));
    }

    @Test
    public void qrCodeScannerAnswersThePage() throws Exception {
        // Granted first, so onCreate asks for nothing and onResume opens the camera during
        // setup().
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        navigate(main, "native://app/qrcodescanner?callback=onScan");
        IntentForResult scan = started();
        ActivityController<QRCodeScannerActivity> scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
        // The fake holder does not create a surface by itself, so the test calls surfaceCreated;
        // with the camera already open from onResume, that call starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // mCamera is read by reflection because the activity does not expose it.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The text holds a double quote, to check that it comes back escaped in the JavaScript
        // call.
        BitMatrix code = new QRCodeWriter().encode("PAY\"1024", BarcodeFormat.QR_CODE, size.width, size.height);
        // A preview-sized NV21 frame: width × height luma bytes followed by half as many chroma
        // bytes, e.g. 8 + 4 = 12 bytes for a 4 × 2 frame. Chroma stays 128, and only the luma
        // plane carries the code.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            // Set QR modules get low luma and the rest high luma, so the code reads dark on light.
            for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = (byte) (code.get(x, y) ? 16 : 235);
        }
        // A frame of zero bytes holds no code, so decode throws and the scanner stays open.
        shadowOf(camera).invokePreviewCallback(new byte[nv21.length]);
        assertFalse(scanner.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(scanner.get().isFinishing());
        // onPause must release the camera.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // Hands the scanner's result code and intent back as MainActivity's activity result.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        // The quote inside the text arrives escaped within the JavaScript string.
        assertEquals("onScan(\"PAY\\\"1024\")", lastJs());
    }

    @Test
    public void savingADataImageWritesItIntoDcimAndToasts() throws Exception {
        WebView webView = webView(main);
        // The long-press target is an image whose data URI carries its bytes inline.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP)));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        // The fragment tagged webView builds the context menu, as a long press would.
        main.getSupportFragmentManager().findFragmentByTag("webView").onCreateContextMenu(menu, webView, null);
        assertEquals("Save image", menu.findItem(R.id.saveImage).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.saveImage, 0));

        // Saving finishes asynchronously, so the test polls up to 5 seconds for the toast, idling
        // the looper between 20 ms sleeps.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        // The name is pay- followed by an 8-digit date stamp and a 6-digit time stamp.
        assertTrue(saved[0].getName(), saved[0].getName().matches("pay-\\d{8}_\\d{6}\\.png"));
        assertArrayEquals(PNG, Files.readAllBytes(saved[0].toPath()));

        File dcim = saved[0].getParentFile();
        // A file named qr already sits in DCIM before the second save.
        assertTrue(new File(dcim, "qr").createNewFile());
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1:8365/qr?iscopy=true"));
        menu = new ContextMenuBuilder(main);
        main.getSupportFragmentManager().findFragmentByTag("webView").onCreateContextMenu(menu, webView, null);
        assertTrue(menu.performIdentifierAction(R.id.saveImage, 0));
        // Waits for a file named qr_ plus six digits to appear beside the existing qr file.
        MainActivityJobsTest.waitFor(() -> Arrays.stream(dcim.list()).anyMatch(name -> name.matches("qr_\\d{6}")));
    }

    /** The device's media provider: Android has it scan the file Uri handed to a camera app (targetSdk < 30). */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call with the file Uri of the given path under EXTRA_STREAM, taking the
         * path argument as a file path.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        /**
         * Returns no cursor, so media lookups through query find nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private IntentForResult chooseFileWithACameraApp() {
        // Registered under the media store authority, so calls the platform makes to the media
        // provider land here.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("device.camera", "device.Camera");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds an activity that answers ACTION_IMAGE_CAPTURE, so a camera app is found on the
        // device.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        WebView webView = webView(main);
        // Returning true promises that the callback will be answered later.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                uploaded = value;
                uploadAnswered = true;
            }
        }, null));
        return started();
    }

    private static File photoOf(IntentForResult chooser) {
        // The camera capture is the first initial intent, as ImageUtils.startCameraAndPicker puts
        // it, and its EXTRA_OUTPUT is the photo file.
        Parcelable takePicture = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return new File(((Uri) ((Intent) takePicture).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    @Test
    public void uploadHandsThePageTheCameraPhoto() {
        IntentForResult chooser = chooseFileWithACameraApp();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File photo = photoOf(chooser);
        // Matches FileUtils.createImageFile: the Pictures folder, a JPEG_ date-and-time prefix and
        // a random part from createTempFile.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.getName(), photo.isFile() && photo.getName().matches("JPEG_\\d{8}_\\d{6}_.*\\.jpg"));

        // An OK result with no data intent means the camera was used, so the page gets the photo's
        // file Uri.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, uploaded);

        chooser = chooseFileWithACameraApp();
        // An intent without data is handled the same way, and the photo file is kept.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{Uri.fromFile(photoOf(chooser))}, uploaded);
        assertTrue(photoOf(chooser).isFile());
    }

    @Test
    public void fingerprintLoginWithoutScreenLockSendsToSettings() {
        // With no secure lock, canFingerprintAvailable returns 4 before it looks at fingerprints.
        fingerprintDevice(false, 1);
        navigate(main, "native://app/verification?token=T0K3N&callback=onToken");
        assertEquals("Please set a screen lock in Settings first.", alertMessage());
        // The negative button is the one AllInOneController binds to a ConfirmDialog; here it
        // opens the system Settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(lastJs());
    }

    @Test
    public void fingerprintLoginWithoutEnrolledFingerprintSaysSo() {
        // Lock present but no fingerprints, so canFingerprintAvailable returns 3.
        fingerprintDevice(true, 0);
        navigate(main, "native://app/verification?token=T0K3N&callback=onToken");
        assertEquals("No fingerprint is registered. Please add one in Settings.", alertMessage());
        assertNull(lastJs());
    }

    @Test
    public void failedFingerprintGivesThePageAnEmptyToken() {
        ShadowFingerprintManager fingerprint = fingerprintDevice(true, 1);
        navigate(main, "native://app/verification?token=T0K3N&callback=onToken");
        // onAuthenticationFailed also goes through onResult, passing the crypto object given to
        // setCryptoObject; without a userAuthenticated call, the page gets an empty token.
        fingerprint.authenticationFails();
        assertEquals("onToken(\"\")", lastJs());
    }

    @Test
    public void cancelledScannerGivesNoCallback() {
        // No camera permission is granted in this test, so onCreate asks for it.
        navigate(main, "native://app/qrcodescanner?callback=onScan");
        IntentForResult scan = started();
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The denial finishes the scanner with no result set.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(lastJs());
    }

    @Test
    public void cancelledUploadGivesNullAndRemovesTheTempPhoto() {
        IntentForResult chooser = chooseFileWithACameraApp();
        File photo = photoOf(chooser);
        assertTrue(photo.isFile());
        // Cancelling answers the callback with null and deletes the empty photo file made for the
        // camera.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(uploadAnswered);
        assertNull(uploaded);
        assertFalse(photo.exists());
    }
}
