// Stand-in for the outside hybrid-bridge library, written from its callers.
package tw.com.velrotro.hybrid;

import android.net.Uri;

import java.util.Locale;

/** Serves native://webview/... links. */
public class WebViewUtils {

    public interface Callback {
        void openFullView(String url, boolean hideRefreshAbleAndMarqueeArea);

        void openFullViewWithHtml(String html, boolean hideRefreshAbleAndMarqueeArea);

        void closeFullView(String jsonData);

        void openExternalBrowser(String url);

        void enterMainPage();

        void setPullRefresh(boolean enable);
    }

    private static final String HOST = "webview";

    public boolean isNativeRequest(String url) {
        return isLink(url, HOST);
    }

    public void exec(String url, Callback cb) {
        if (!isNativeRequest(url)) throw new IllegalArgumentException("not a webview link: " + url);
        Uri uri = Uri.parse(url);
        switch (action(uri)) {
            case "openfullview":
            case "v2/openfullview":
                cb.openFullView(required(uri, "url"), flag(uri, "hideRefreshAbleAndMarqueeArea"));
                break;
            case "openfullviewwithhtml":
                cb.openFullViewWithHtml(required(uri, "html"), flag(uri, "hideRefreshAbleAndMarqueeArea"));
                break;
            case "closefullview":
                cb.closeFullView(uri.getQueryParameter("data"));
                break;
            case "openexternalbrowser":
                cb.openExternalBrowser(required(uri, "url"));
                break;
            case "entermainpage":
                cb.enterMainPage();
                break;
            case "pullrefresh":
                cb.setPullRefresh("true".equalsIgnoreCase(required(uri, "enable")));
                break;
            default:
                throw new IllegalArgumentException("unknown webview action: " + url);
        }
    }

    static boolean isLink(String url, String host) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "native".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost());
    }

    /** The path without its outer slashes, lower-cased. */
    static String action(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.toLowerCase(Locale.ROOT);
    }

    /** An optional boolean: "true" (any case), else false. */
    static boolean flag(Uri uri, String name) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(name));
    }

    static String required(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (value == null) throw new IllegalArgumentException("missing " + name + ": " + uri);
        return value;
    }
}
