// Stand-in for the outside hybrid-bridge library, written from its callers.
package tw.com.velrotro.hybrid;

import static tw.com.velrotro.hybrid.WebViewUtils.required;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves native://app/... links; native://app/v2/... ones go to a {@link NativeV2Utils}. */
public class NativeUtils {

    public enum EGames { JDB, PT, MG }

    public interface Callback extends NativeV2Utils.Callback {
        void getUUID(String callbackFunctionName);

        void getAppVersion(String callbackFunctionName);

        void getAppInfo(@NotNull String callbackFunctionName);

        void launchGame(EGames gameType, Uri uri, Uri link, boolean keepFull);

        void storageResult(@NotNull String type, @NotNull String key, @NotNull String isSecurity,
                           @NotNull String callbackFunctionName, @Nullable String value);

        void verification(@NotNull String title, @NotNull String callbackFunctionName, @NotNull String token);

        void openQRCodeScanner(@NotNull String callbackFunctionName);
    }

    private static final String HOST = "app";
    /** Values stored by native://app/storage, kept for the life of the process. */
    private static final Map<String, String> STORAGE = new ConcurrentHashMap<>();

    private final NativeV2Utils mV2Utils = new NativeV2Utils();

    public boolean isNativeRequest(String url) {
        return WebViewUtils.isLink(url, HOST);
    }

    public void exec(String url, Callback cb) {
        if (!isNativeRequest(url)) throw new IllegalArgumentException("not an app link: " + url);
        if (mV2Utils.isNativeRequest(url)) {
            mV2Utils.exec(url, cb);
            return;
        }
        Uri uri = Uri.parse(url);
        switch (WebViewUtils.action(uri)) {
            case "getuuid":
                cb.getUUID(required(uri, "callback"));
                break;
            case "getappversion":
                cb.getAppVersion(required(uri, "callback"));
                break;
            case "getappinfo":
                cb.getAppInfo(required(uri, "callback"));
                break;
            case "launchgame":
                EGames game = EGames.valueOf(required(uri, "game").toUpperCase(Locale.ROOT));
                cb.launchGame(game, Uri.parse(required(uri, "url")), uri,
                        WebViewUtils.flag(uri, "keepFull"));
                break;
            case "storage":
                storage(uri, cb);
                break;
            case "verification":
                String title = uri.getQueryParameter("title");
                cb.verification(title == null ? "" : title, required(uri, "callback"), required(uri, "token"));
                break;
            case "qrcodescanner":
                cb.openQRCodeScanner(required(uri, "callback"));
                break;
            default:
                throw new IllegalArgumentException("unknown app action: " + url);
        }
    }

    private static void storage(Uri uri, Callback cb) {
        String type = required(uri, "type").toLowerCase(Locale.ROOT);
        String key = required(uri, "key");
        String isSecurity = uri.getQueryParameter("isSecurity");
        String callback = uri.getQueryParameter("callback");
        isSecurity = isSecurity == null ? "" : isSecurity;
        callback = callback == null ? "" : callback;
        if ("set".equals(type)) {
            String value = required(uri, "value");
            STORAGE.put(key, value);
            cb.storageResult(type, key, isSecurity, callback, value);
        } else if ("get".equals(type)) {
            cb.storageResult(type, key, isSecurity, callback, STORAGE.get(key));
        } else {
            throw new IllegalArgumentException("unknown storage type: " + uri);
        }
    }
}
