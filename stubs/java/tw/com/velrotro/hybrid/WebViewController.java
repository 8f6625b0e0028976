// Stand-in for the outside hybrid-bridge library, written from its callers.
package tw.com.velrotro.hybrid;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs scripts in a WebView on the main thread. While paused the scripts are queued and
 * run in order on resume. State is only touched on the main thread.
 */
public class WebViewController {

    private final SoftReference<WebView> mWebViewRef;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Queue<String> mPending = new ArrayDeque<>();
    private boolean mPaused = false;

    public WebViewController(SoftReference<WebView> webViewRef) {
        mWebViewRef = webViewRef;
    }

    public void execJS(final String js) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (webView() == null) return;
                if (mPaused) {
                    mPending.add(js);
                } else {
                    webView().evaluateJavascript(js, null);
                }
            }
        });
    }

    public void onPause() {
        onMain(new Runnable() {
            @Override
            public void run() {
                mPaused = true;
            }
        });
    }

    public void onResume() {
        onMain(new Runnable() {
            @Override
            public void run() {
                mPaused = false;
                String js;
                while ((js = mPending.poll()) != null) {
                    WebView webView = webView();
                    if (webView == null) {
                        mPending.clear();
                        return;
                    }
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    private WebView webView() {
        return mWebViewRef == null ? null : mWebViewRef.get();
    }

    private void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }
}
