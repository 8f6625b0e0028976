// Stand-in for the outside hybrid-bridge library, written from its callers.
package tw.com.velrotro.hybrid;

import static tw.com.velrotro.hybrid.WebViewUtils.required;

import android.net.Uri;

/** Serves native://notify/... links. */
public class NotifyUtils {

    public interface Callback {
        void getNotifyStatus(String callbackFunctionName);

        void setNotifyEnable(boolean isEnable);
    }

    private static final String HOST = "notify";

    public boolean isNativeRequest(String url) {
        return WebViewUtils.isLink(url, HOST);
    }

    public void exec(String url, Callback cb) {
        if (!isNativeRequest(url)) throw new IllegalArgumentException("not a notify link: " + url);
        Uri uri = Uri.parse(url);
        switch (WebViewUtils.action(uri)) {
            case "getstatus":
                cb.getNotifyStatus(required(uri, "callback"));
                break;
            case "setenable":
                cb.setNotifyEnable("true".equalsIgnoreCase(required(uri, "enable")));
                break;
            default:
                throw new IllegalArgumentException("unknown notify action: " + url);
        }
    }
}
