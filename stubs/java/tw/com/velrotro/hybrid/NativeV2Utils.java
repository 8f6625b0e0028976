// Stand-in for the outside hybrid-bridge library, written from its callers.
package tw.com.velrotro.hybrid;

import static tw.com.velrotro.hybrid.WebViewUtils.flag;
import static tw.com.velrotro.hybrid.WebViewUtils.required;

import android.net.Uri;

import java.util.Locale;

/** Serves native://app/v2/... links. */
public class NativeV2Utils {

    public enum EGames { JDB, JG, ISB, PT, MG }

    public enum ECategory { SLOT, FISH, CASINO }

    public interface Callback {
        void launchGame(EGames gameType, ECategory category, Uri url, boolean keepFull, boolean canTurnPage);

        void launchGameByHtmlCode(EGames gameType, ECategory category, String html, boolean keepFull, boolean canTurnPage);

        void launchSlotGameByNativeV2(EGames gameType, Uri uri, Uri fallback, boolean extendWebView, boolean gameViewTool);

        void launchJdbCasinoGameByNativeV2(Uri uri, boolean extendWebView);

        void launchJdbFishMachineGameByNativeV2(Uri uri, boolean extendWebView);
    }

    private static final String HOST = "app";

    public boolean isNativeRequest(String url) {
        return WebViewUtils.isLink(url, HOST) && (WebViewUtils.action(Uri.parse(url)) + "/").startsWith("v2/");
    }

    public void exec(String url, Callback cb) {
        if (!isNativeRequest(url)) throw new IllegalArgumentException("not an app v2 link: " + url);
        Uri uri = Uri.parse(url);
        switch (WebViewUtils.action(uri)) {
            case "v2/launchgame":
                cb.launchGame(game(uri), category(uri), Uri.parse(required(uri, "url")),
                        flag(uri, "keepFull"), flag(uri, "canTurnPage"));
                break;
            case "v2/launchgamebyhtml":
                cb.launchGameByHtmlCode(game(uri), category(uri), required(uri, "html"),
                        flag(uri, "keepFull"), flag(uri, "canTurnPage"));
                break;
            case "v2/launchslotgame":
                String fallback = uri.getQueryParameter("fallback");
                cb.launchSlotGameByNativeV2(game(uri), Uri.parse(required(uri, "url")),
                        fallback == null ? null : Uri.parse(fallback),
                        flag(uri, "extendWebView"), flag(uri, "gameViewTool"));
                break;
            case "v2/launchjdbcasino":
                cb.launchJdbCasinoGameByNativeV2(Uri.parse(required(uri, "url")), flag(uri, "extendWebView"));
                break;
            case "v2/launchjdbfishmachine":
                cb.launchJdbFishMachineGameByNativeV2(Uri.parse(required(uri, "url")), flag(uri, "extendWebView"));
                break;
            default:
                throw new IllegalArgumentException("unknown app v2 action: " + url);
        }
    }

    private static EGames game(Uri uri) {
        return EGames.valueOf(required(uri, "game").toUpperCase(Locale.ROOT));
    }

    private static ECategory category(Uri uri) {
        return ECategory.valueOf(required(uri, "category").toUpperCase(Locale.ROOT));
    }
}
