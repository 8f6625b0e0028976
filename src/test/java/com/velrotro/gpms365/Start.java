package com.velrotro.gpms365;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import standin.AppServer;
import standin.DeviceKeyStore;

/**
 * The app's start, Robolectric being the host: launches the app as Android would, then reads what pages, the user and
 * the device do from standard input, one command a line (see README), and prints what the app does after each step.
 * Not a test: main() uses JUnit only to boot Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Cam.class})
public class Start {
    static final Queue<String> EV = new ConcurrentLinkedQueue<>(); // news from callbacks, printed in order
    static final Set<String> FAILING = ConcurrentHashMap.newKeySet();
    static final Map<String, String> MEDIA = new ConcurrentHashMap<>(); // content Uri -> file, by the media scanner
    static Camera camera;

    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0001", args));
        Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The browser engine: a load runs the client's page callbacks on the main thread; scripts are printed. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @RealObject WebView real;
        String shown = "", last = "about:blank";

        @Implementation protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) { EV.add("js: " + url.substring(11)); return; }
            super.loadUrl(url, headers);
            load(shown = last = url);
        }
        @Implementation protected void loadData(String data, String mime, String enc) {
            super.loadData(data, mime, enc);
            shown = "html " + data;
            load(last = "data:" + mime + "," + data);
        }
        @Implementation protected void reload() { super.reload(); load(last); }
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) { super.evaluateJavascript(js, cb); EV.add("js: " + js); }
        private void load(String url) {
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient c = getWebViewClient();
                if (c == null || wasDestroyCalled()) return;
                c.onPageStarted(real, url, null);
                if (FAILING.contains(url)) c.onReceivedError(real, -2, "net::ERR_FAILED", url); else c.onPageFinished(real, url);
            });
        }
    }

    /** Remembers the camera the app opened, for "qr". */
    @Implements(Camera.class)
    public static class Cam extends ShadowCamera {
        @Implementation protected static Camera open(int id) { return camera = ShadowCamera.open(id); }
        @Implementation protected static Camera open() { return camera = ShadowCamera.open(); }
    }

    /** The device's media scanner: a file handed to another app gets a content Uri. */
    public static class Media extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Uri uri = Uri.parse("content://media/external/images/media/" + (MEDIA.size() + 1));
            MEDIA.put(uri.toString(), path);
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, uri);
            return b;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    record Screen(ActivityController<? extends Activity> ctl, Activity caller, Intent started) {}

    final Deque<Screen> stack = new ArrayDeque<>(); // the app's screens, top first
    final Set<Thread> known = new HashSet<>();
    Application app;
    File sdcard;
    IntentForResult chooser; // the file chooser the app started, and for whom
    Activity chooserCaller;
    ContextMenuBuilder menu;
    Dialog dialog;
    String page;
    int logs, toasts, lines;
    Map<String, Long> files = new TreeMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppServer server = AppServer.start(Uri.parse(app.getString(R.string.navigation_url)).getPort());
        // The device: a keystore, a fingerprint sensor with a finger, a screen lock, a camera, storage, a media
        DeviceKeyStore.install(); // scanner, a camera app and a dialer.
        ShadowFingerprintManager fp = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Path sd = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        sdcard = sd.toFile();
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        ShadowContentResolver.registerProviderInternal(media.authority, Robolectric.buildContentProvider(Media.class).create(media).get());
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), dialer = new IntentFilter(Intent.ACTION_VIEW);
        dialer.addDataScheme("tel");
        for (IntentFilter f : List.of(camera, dialer)) {
            ComponentName c = new ComponentName(f == camera ? "device.camera" : "device.dialer", "device.App");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        known.addAll(Thread.getAllStackTraces().keySet());
        String args = System.getProperty("start.args", "");
        Intent start = intent(args.isEmpty() ? List.of() : Arrays.asList(args.split("\u0001")));
        System.out.println("> launch" + fmt(start));
        try { stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, start).setup(), null, null)); } catch (Throwable e) { say(error(e)); }
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if ((line = line.trim()).isEmpty()) continue;
            System.out.println(line.startsWith("#") ? line : "> " + line);
            if (line.startsWith("#")) continue;
            try { command(line); } catch (Throwable e) { say(error(e)); }
            settle();
        }
        server.stop();
    }

    void command(String line) throws Throwable {
        List<String> w = new ArrayList<>(); // the words; "a b" is one
        for (Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(line); m.find(); ) w.add(m.group().replace("\"", ""));
        String c = w.get(0), arg = line.substring(c.length()).trim();
        Activity top = top();
        WebView wv = webView();
        if (line.matches("[a-zA-Z][a-zA-Z0-9+.-]*:\\S*")) { // the page navigates
            if (!wv.getWebViewClient().shouldOverrideUrlLoading(wv, line)) wv.loadUrl(line);
        } else if (c.equals("js")) js(shadowOf(wv).getJavascriptInterface("Android"), w.subList(1, w.size()));
        else if (c.equals("back")) top.onBackPressed();
        else if (c.equals("click")) click(arg);
        else if (c.equals("dialog") && dialog instanceof AlertDialog d && d.isShowing())
            d.getButton(arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        else if (c.equals("intent")) open(new IntentForResult(intent(w.subList(1, w.size())).setClass(app, MainActivity.class), -1));
        else if (c.equals("fail")) FAILING.add(arg);
        else if (c.equals("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
        else if (c.equals("longpress")) {
            shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, arg));
            wv.createContextMenu(menu = new ContextMenuBuilder(top));
            StringBuilder b = new StringBuilder(menu.size() == 0 ? " (none)" : "");
            for (int i = 0; i < menu.size(); i++) b.append(" [").append(menu.getItem(i).getTitle()).append("]");
            say("menu:" + b);
        } else if (line.equals("save image") && menu != null) menu.performIdentifierAction(R.id.saveImage, 0);
        else if (c.equals("file")) shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, u -> say("page gets files: " + Arrays.toString(u)), null);
        else if (c.equals("pick") && chooser != null) pick(arg);
        else if (c.equals("fingerprint")) {
            ShadowFingerprintManager fp = Shadow.extract(app.getSystemService(FingerprintManager.class));
            if (arg.equals("ok")) { DeviceKeyStore.userAuthenticated(); fp.authenticationSucceeds(); } else fp.authenticationFails();
        } else if (c.equals("qr") && camera != null && !shadowOf(camera).isReleased()) qr(arg);
        else if (c.equals("finish")) {
            if (!arg.isEmpty()) top.setResult(arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(top).getResultIntent());
            close();
        } else say("? (no such command, or nothing to do it on)");
    }

    /** The page calls the bridge, on a background thread as in a WebView; only @JavascriptInterface methods. */
    void js(Object bridge, List<String> a) throws Throwable {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(a.get(0)) || m.getParameterCount() != a.size() - 1 || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] v = new Object[a.size() - 1];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < v.length; i++) v[i] = types[i] == int.class ? (Object) Integer.valueOf(a.get(i + 1)) : types[i] == boolean.class ? (Object) Boolean.valueOf(a.get(i + 1)) : a.get(i + 1);
            m.setAccessible(true);
            Throwable[] err = {null};
            Thread t = new Thread(() -> { try { m.invoke(bridge, v); } catch (Throwable e) { err[0] = e; } }, "JavaBridge");
            t.start();
            t.join();
            if (err[0] != null) throw err[0];
            return;
        }
        say("? no @JavascriptInterface method " + a.get(0) + " with " + (a.size() - 1) + " arguments");
    }

    void click(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View hit = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), id, null, true) : null;
        if (hit == null) hit = find(top().getWindow().getDecorView(), id, null, true);
        if (hit == null) say("? no view " + name); else hit.performClick();
    }

    /** Answers the file chooser: a picked Uri, the camera (it writes the photo where the app asked), or cancel. */
    void pick(String arg) throws Exception {
        Intent data = null;
        if (arg.equals("camera"))
            for (Parcelable p : chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                Uri out = ((Intent) p).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (out != null) try (OutputStream o = new FileOutputStream(MEDIA.getOrDefault(out.toString(), out.getPath()))) {
                    o.write(new byte[]{-1, -40, -1, -39});
                }
            }
        else if (!arg.equals("cancel")) data = new Intent().setData(Uri.parse(arg));
        shadowOf(chooserCaller).receiveResult(chooser.intent, arg.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        chooser = null;
    }

    /** The camera sees a QR code: an NV21 preview frame (Y plane black and white, UV plane grey). */
    void qr(String text) throws Exception {
        Camera.Size s = camera.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s.width, s.height);
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, s.width * s.height, nv21.length, (byte) 128);
        for (int y = 0; y < s.height; y++)
            for (int x = 0; x < s.width; x++) nv21[y * s.width + x] = (byte) (m.get(x, y) ? 16 : 235);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Starts a screen of the app; a singleTask or CLEAR_TOP one already there gets the intent instead. */
    void open(IntentForResult s) throws Exception {
        Class<? extends Activity> cls = Class.forName(s.intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean clearTop = app.getPackageManager().getActivityInfo(s.intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (s.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (Screen x : stack)
            if (clearTop && x.ctl().get().getClass() == cls) {
                while (stack.peek() != x) close();
                x.ctl().newIntent(s.intent);
                return;
            }
        Screen below = stack.peek();
        below.ctl().pause();
        stack.push(new Screen(Robolectric.buildActivity(cls, s.intent).setup(), s.requestCode >= 0 ? below.ctl().get() : null, s.intent));
        below.ctl().stop();
    }

    /** Finishes the top screen and hands its result to the screen that asked for it. */
    void close() {
        Screen x = stack.pop();
        Activity a = x.ctl().get();
        if (!a.isFinishing()) a.finish();
        x.ctl().pause();
        if (!stack.isEmpty()) {
            stack.peek().ctl().restart();
            if (x.caller() != null) {
                int code = shadowOf(a).getResultCode();
                say("result to " + name(x.caller()) + ": " + (code == Activity.RESULT_OK ? "OK" : "CANCELED") + fmt(shadowOf(a).getResultIntent()));
                shadowOf(x.caller()).receiveResult(x.started(), code, shadowOf(a).getResultIntent());
            }
            stack.peek().ctl().resume();
        }
        x.ctl().stop().destroy();
        say("closed " + name(a) + (stack.isEmpty() ? ": the app has ended" : ""));
    }

    /** Idles the main looper, plays the host (screens started and finished) and prints news until all is quiet. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 10_000; // a thread of the app still alive then is taken as long-lived
        for (int quiet = 0; quiet < 6 && !stack.isEmpty(); Thread.sleep(50)) {
            boolean news, busy = false;
            try {
                shadowOf(Looper.getMainLooper()).idle();
                news = report() | host() | report();
            } catch (Throwable e) { say(error(e)); news = true; }
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= !t.isDaemon() && !known.contains(t);
            if (System.currentTimeMillis() > end) { known.addAll(Thread.getAllStackTraces().keySet()); busy = false; }
            quiet = news || busy ? 0 : quiet + 1;
        }
    }

    boolean host() throws Exception {
        boolean news = false;
        for (IntentForResult s; !stack.isEmpty() && (s = shadowOf(top()).getNextStartedActivityForResult()) != null; news = true) {
            say("start" + fmt(s.intent) + (s.requestCode >= 0 ? " for result " + s.requestCode : ""));
            ComponentName c = s.intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) open(s);
            else if (Intent.ACTION_CHOOSER.equals(s.intent.getAction())) { chooser = s; chooserCaller = top(); }
        }
        for (; !stack.isEmpty() && top().isFinishing(); news = true) close();
        return news;
    }

    void say(String s) { System.out.println("  " + s); lines++; }

    /** Prints what is new: log lines, scripts run, toasts, a dialog, files, the page shown. */
    boolean report() {
        int before = lines;
        List<ShadowLog.LogItem> all = ShadowLog.getLogs();
        for (ShadowLog.LogItem l; logs < all.size(); logs++)
            if (!String.valueOf((l = all.get(logs)).tag).matches("LifecycleMonitor|OverlayConfig|WindowOnBackDispatcher|ActivityThread|Choreographer"))
                say("log " + "VDIWEA".charAt(Math.max(0, Math.min(5, l.type - 2))) + "/" + l.tag + ": " + l.msg + (l.throwable == null ? "" : " " + l.throwable));
        for (String e; (e = EV.poll()) != null; ) say(e);
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) say("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != dialog && d.isShowing()) say("dialog:" + texts(d.getWindow().getDecorView(), new StringBuilder()));
        dialog = d;
        Map<String, Long> now = new TreeMap<>();
        Deque<File> todo = new ArrayDeque<>(List.of(sdcard));
        for (File f; (f = todo.poll()) != null; )
            if (f.isDirectory()) todo.addAll(Arrays.asList(Objects.requireNonNull(f.listFiles())));
            else now.put("sdcard/" + sdcard.toPath().relativize(f.toPath()), f.length() << 20 | f.lastModified() & 0xfffff);
        now.forEach((k, v) -> { if (!v.equals(files.get(k))) say("file " + k + " (" + (v >> 20) + " bytes)"); });
        files.keySet().forEach(k -> { if (!now.containsKey(k)) say("file deleted: " + k); });
        files = now;
        WebView wv = stack.isEmpty() ? null : webView();
        String p = wv == null ? "(none)" : ((Page) Shadow.extract(wv)).shown + (wv.isShown() ? "" : " (not shown)");
        if (!stack.isEmpty() && !p.equals(page)) say(("page " + name(top()) + ": " + (page = p)).replaceAll("\\s+", " "));
        return lines != before;
    }

    Activity top() { return stack.peek().ctl().get(); }

    /** The top screen's WebView that the user sees: the last one drawn, else the last one there. */
    WebView webView() {
        View root = top().getWindow().getDecorView(), v = find(root, 0, WebView.class, true);
        return (WebView) (v != null ? v : find(root, 0, WebView.class, false));
    }

    static View find(View v, int id, Class<?> type, boolean shown) {
        View hit = (type == null ? v.getId() == id : type.isInstance(v)) && (!shown || v.isShown()) ? v : null;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) { View h = find(g.getChildAt(i), id, type, shown); if (h != null) hit = h; }
        return hit;
    }

    static StringBuilder texts(View v, StringBuilder b) {
        if (v instanceof TextView t && v.isShown() && t.length() > 0) b.append(v instanceof Button ? " [" + t.getText() + "]" : " " + t.getText());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
        return b;
    }

    /** A start intent: KEY=VALUE is an extra ("true"/"false" are booleans), another arg with "://" the data URI. */
    static Intent intent(List<String> args) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String a : args) {
            String k = a.replaceAll("=.*", ""), v = a.substring(Math.min(a.length(), k.length() + 1));
            if (!a.matches("[\\w.]+=.*")) { if (a.contains("://")) i.setAction(Intent.ACTION_VIEW).setData(Uri.parse(a)).removeCategory(Intent.CATEGORY_LAUNCHER); }
            else if (v.matches("true|false")) i.putExtra(k, Boolean.parseBoolean(v));
            else i.putExtra(k, v);
        }
        return i;
    }

    static String name(Object o) { return o.getClass().getSimpleName(); }

    /** An intent as " Class-or-action [package=P] [data] key=value...", intents in extras in braces. */
    static String fmt(Intent i) {
        if (i == null) return "";
        String s = i.getComponent() != null ? " " + i.getComponent().getClassName().replaceAll(".*\\.", "") : i.getAction() != null ? " " + i.getAction() : "";
        s += (i.getPackage() != null ? " package=" + i.getPackage() : "") + (i.getData() != null ? " " + i.getData() : "");
        Bundle x = i.getExtras();
        for (String k : x == null ? Set.<String>of() : new TreeSet<>(x.keySet())) s += " " + k + "=" + value(x.get(k));
        return s;
    }

    static String value(Object v) {
        if (v instanceof Intent i) return "{" + fmt(i).trim() + "}";
        return v instanceof Object[] a ? Arrays.stream(a).map(Start::value).toList().toString() : String.valueOf(v);
    }

    /** An error, with the first frame of the app (or of its outside libraries) that it went through. */
    static String error(Throwable e) {
        while (e instanceof InvocationTargetException && e.getCause() != null) e = e.getCause();
        if (System.getenv("START_TRACE") != null) e.printStackTrace(System.out);
        return "! " + e + Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().matches("(com\\.velrotro|tw\\.com|standin|com\\.jdb|com\\.dev)\\..*")
                && !f.getClassName().startsWith(Start.class.getName())).findFirst().map(f -> " at " + f).orElse("");
    }
}
