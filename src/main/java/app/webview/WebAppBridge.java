/*
 * Exposes methods to page JavaScript through @JavascriptInterface. These calls arrive on a WebView
 * background thread, so each method that touches the UI hands a task to runOnUiThread. Every
 * method except setPullEnabled first checks the activity's onOwnSite flag and, when it is false,
 * returns with no effect, or with an empty string in getTokens. Tokens are kept in a private
 * SharedPreferences file: getTokens reads them as one JSON object, and saveTokens either writes
 * them through TokenStore or removes them together.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import auth.TokenStore;
import kotlin.text.StringsKt;

import uz.birinchishop.reklamachi.MainActivity;

/** JS ko'prik: FAQAT o'z saytimizga. Boshqa saytda (setPullEnabled'dan tashqari) hammasi no-op bo'ladi —
 *  ya'ni tokenni tashqi saytga/o'g'riga bermaymiz. */
public final class WebAppBridge {
    public final MainActivity activity;
    public WebAppBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public final void shareText(String title, String text, String url) {
        if (!activity.onOwnSite) return;
        // Faqat matn va havola ajratiladi (sarlavha aralashmasin).
        List<String> candidates = Arrays.asList(text, url);
        List<String> parts = new ArrayList<>();
        for (String s : candidates) {
            if (!StringsKt.isBlank(s)) parts.add(s);
        }
        // For example, text "Sale" and url "u" give "Sale\nu", and a blank text gives just "u";
        // the title goes to ShareTask separately.
        String body = String.join("\n", parts);
        if (StringsKt.isBlank(body)) return;
        activity.runOnUiThread(new ShareTask(activity, title, body, 0));
    }
    @JavascriptInterface public final void setPullEnabled(boolean enabled) { activity.pullEnabled = enabled; }
    @JavascriptInterface public final void setBarColors(String top, String bottom) {
        if (!activity.onOwnSite) return;
        // A top colour is required. An unparsable bottom colour falls back to the top one, so both
        // bars get the same colour.
        Integer topC = MainActivity.parseCssColor(top, activity);
        if (topC == null) return;
        int topColor = topC;
        Integer bottomC = MainActivity.parseCssColor(bottom, activity);
        int bottomColor = bottomC != null ? bottomC : topColor;
        activity.runOnUiThread(new ScrimColorUpdater(activity, topColor, bottomColor));
    }
    @JavascriptInterface public final String getTokens() throws JSONException {
        // Returns an empty string, not null, when off-site or when either token is missing or
        // empty, so the page gets a single no-tokens value.
        if (!activity.onOwnSite) return "";
        SharedPreferences prefs = activity.getSharedPreferences("reklamachi_tokens", Context.MODE_PRIVATE);
        String access = prefs.getString("accessToken", null);
        if (access == null || access.length() == 0) return "";
        String refresh = prefs.getString("refreshToken", null);
        if (refresh == null || refresh.length() == 0) return "";
        JSONObject tokens = new JSONObject().put("accessToken", access).put("refreshToken", refresh);
        String user = prefs.getString("user", null);
        // The user key is always present in the JSON, as an empty string when nothing is stored.
        tokens.put("user", user != null && user.length() != 0 ? user : "");
        return tokens.toString();
    }
    @JavascriptInterface public final void saveTokens(String access, String refresh, String user) {
        if (!activity.onOwnSite) return;
        SharedPreferences prefs = activity.getSharedPreferences("reklamachi_tokens", Context.MODE_PRIVATE);
        // An empty access or refresh token clears all three keys together; only a full pair is
        // stored.
        if (access.length() == 0 || refresh.length() == 0) {
            prefs.edit().remove("accessToken").remove("refreshToken").remove("user").apply();
        } else {
            // TokenStore writes them with savedAt, the save time in epoch milliseconds.
            TokenStore.INSTANCE.saveTokens(activity, access, refresh, user);
        }
    }
    @JavascriptInterface public final void saveBase64(String name, String mime, String base64) {
        if (!activity.onOwnSite) return;
        activity.runOnUiThread(new BackgroundTask(activity, base64, name, mime, 0));
    }
    @JavascriptInterface public final void downloadUrl(String url, String name) {
        if (!activity.onOwnSite) return;
        // Reuses ShareTask with code 1, passing url and name in the slots that shareText uses for
        // title and body.
        activity.runOnUiThread(new ShareTask(activity, url, name, 1));
    }
    @JavascriptInterface public final void printPage() {
        if (!activity.onOwnSite) return;
        activity.runOnUiThread(new ActionRunnable(0, activity));
    }
    @JavascriptInterface public final void copyText(String text) {
        // Empty text is ignored, in the same way as an off-site call.
        if (!activity.onOwnSite || text.length() == 0) return;
        activity.runOnUiThread(new ToastOrClipTask(activity, text, 1));
    }
}
