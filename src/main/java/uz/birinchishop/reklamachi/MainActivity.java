/*
 * Hosts a single WebView that shows the store dashboard as an app and connects the page to native
 * Android features. onCreate configures the WebView, registers a JavaScript bridge and a
 * document-start script, then loads either a deep link taken from the launching intent or the
 * start page. The injected script routes token storage, sharing, clipboard, printing, downloads,
 * pull-to-refresh and system-bar colours back to native code through the bridge. Static helpers
 * build file-chooser intents, parse page colours, name and save downloaded files, and decide
 * whether a URL belongs to the site. Instance fields hold UI and WebView state that the separate
 * client, callback and bridge objects read and write through the activity reference they are
 * given.
 */
package uz.birinchishop.reklamachi;

import app.webview.BackPressCallback;
import app.webview.BrowserChromeClient;
import app.webview.DownloadStarter;
import app.webview.LongClickHandler;
import app.webview.MainActivityCallbacks;
import app.webview.OfflineRetryListener;
import app.webview.PageWebViewClient;
import app.webview.ScriptInjector;
import app.webview.ToastOrClipTask;
import app.webview.WebAppBridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedDispatcherKt;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Most fields are public so that the helper objects built in onCreate, which each receive this
 * activity, can reach the views and shared state directly.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Static and volatile so it can be read without an activity instance and from any thread;
     * onResume sets it and onPause clears it.
     */
    public static volatile boolean isResumed = false;

    /**
     * Loaded only when the launching intent carries no usable site URL and there is no saved
     * state.
     */
    private static final String START_URL = "https://store.example/dashboard";

    /**
     * Sentinel stored in pendingId when nothing is pending.
     */
    private static final int PENDING_NONE = -1;

    public SwipeRefreshLayout swipeLayout;
    public ProgressBar progressBar;
    public View offlineView;
    public FrameLayout fullscreenContainer;
    public BrowserChromeClient chromeClient;
    public View rootView, contentRoot, topScrim, bottomScrim;
    /**
     * A value of 0 means no colour is set, and updateSystemBars then leaves that scrim untouched;
     * onCreate seeds both values from the app status bar colour.
     */
    public int topScrimColor, bottomScrimColor;
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by createFileChooserIntent to the file the camera should write into, and reset to null
     * when that file or URI could not be prepared.
     */
    public Uri cameraImageUri;
    public boolean isOffline;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public Function0<Unit> statusBarHelper;
    /**
     * Volatile because updateOwnSiteFlag may write it on a different thread from the one that reads
     * it.
     */
    public volatile boolean onOwnSite;
    public WebView webView;

    /**
     * Starts true.
     */
    public volatile boolean pullEnabled = true;
    public int pendingId = PENDING_NONE;
    /**
     * A download parked until the storage permission is granted; null when none.
     */
    public Function0<Unit> pendingAction;
    /**
     * The requested orientation saved while a fullscreen video shows.
     */
    public int originalOrientation;

    /**
     * All three launchers are registered at field initialisation so that registration happens
     * before the activity is started, as the activity result API requires. The same callback class
     * is reused here with a different integer argument for each registration.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new MainActivityCallbacks(this, 3));

    /**
     * The result is ignored; the request is made once from onCreate on API 33 and later, and the
     * app carries on whether or not it is granted.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> { /* javob ahamiyatsiz */ });

    public final ActivityResultLauncher<String> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new MainActivityCallbacks(this, 4));

    /**
     * Runs at document start in every matching frame and returns at once if the bridge is absent
     * or window.__rkBridgeReady is already set, so it installs only once per page. It copies
     * stored tokens from the bridge into localStorage when INJECT_TOKENS is truthy, and it wraps
     * Storage.setItem and removeItem so that any change to the three token keys is pushed back
     * through saveTokens. It then adds share, clipboard and print fallbacks, turns download links
     * and anchor clicks into native saves, switches pull-to-refresh on each touch, and once a
     * second reports the top and bottom background colours, sending them only when they change.
     */
    public final String documentStartScript = "(function() {\n" +
            "  var B = window.ReklamachiBridge;\n" +
            "  if (!B) return;\n" +
            "  if (window.__rkBridgeReady) return;\n" +
            "  window.__rkBridgeReady = true;\n" +
            "  var INJECT_TOKENS = __INJECT__;\n\n" +
            "  function sync() {\n" +
            "    try {\n" +
            "      B.saveTokens(\n" +
            "        localStorage.getItem('accessToken') || '',\n" +
            "        localStorage.getItem('refreshToken') || '',\n" +
            "        localStorage.getItem('user') || ''\n" +
            "      );\n" +
            "    } catch (e) {}\n" +
            "  }\n" +
            "  try {\n" +
            "    var t = INJECT_TOKENS ? B.getTokens() : '';\n" +
            "    if (t) {\n" +
            "      t = JSON.parse(t);\n" +
            "      if (t.accessToken) {\n" +
            "        localStorage.setItem('accessToken', t.accessToken);\n" +
            "        localStorage.setItem('refreshToken', t.refreshToken);\n" +
            "        if (t.user) localStorage.setItem('user', t.user);\n" +
            "      }\n" +
            "    }\n" +
            "  } catch (e) {}\n" +
            "  var origSet = Storage.prototype.setItem;\n" +
            "  var origRemove = Storage.prototype.removeItem;\n" +
            "  var keys = ['accessToken', 'refreshToken', 'user'];\n" +
            "  Storage.prototype.setItem = function(k, v) {\n" +
            "    origSet.apply(this, arguments);\n" +
            "    if (keys.indexOf(k) !== -1) sync();\n" +
            "  };\n" +
            "  Storage.prototype.removeItem = function(k) {\n" +
            "    origRemove.apply(this, arguments);\n" +
            "    if (keys.indexOf(k) !== -1) sync();\n" +
            "  };\n\n" +
            "  // --- Ulashish (reels \"Ulashish\" tugmasi) ---\n" +
            "  try {\n" +
            "    if (!navigator.share) {\n" +
            "      navigator.share = function(d) {\n" +
            "        d = d || {};\n" +
            "        try {\n" +
            "          B.shareText(String(d.title || ''), String(d.text || ''), String(d.url || ''));\n" +
            "          return Promise.resolve();\n" +
            "        } catch (e) { return Promise.reject(e); }\n" +
            "      };\n" +
            "      if (!navigator.canShare) navigator.canShare = function() { return true; };\n" +
            "    }\n" +
            "  } catch (e) {}\n\n" +
            "  // --- Nusxalash (referal havolasi, link nusxasi) ---\n" +
            "  try {\n" +
            "    if (!navigator.clipboard || !navigator.clipboard.writeText) {\n" +
            "      var cb = navigator.clipboard || {};\n" +
            "      cb.writeText = function(txt) {\n" +
            "        try { B.copyText(String(txt)); return Promise.resolve(); }\n" +
            "        catch (e) { return Promise.reject(e); }\n" +
            "      };\n" +
            "      if (!cb.readText) cb.readText = function() { return Promise.resolve(''); };\n" +
            "      try { navigator.clipboard = cb; }\n" +
            "      catch (e) { Object.defineProperty(navigator, 'clipboard', { value: cb, configurable: true }); }\n" +
            "    }\n" +
            "  } catch (e) {}\n\n" +
            "  // --- Chop etish (oferta sahifalaridagi \"Chop etish\" tugmasi) ---\n" +
            "  try {\n" +
            "    window.print = function() { try { B.printPage(); } catch (e) {} };\n" +
            "  } catch (e) {}\n\n" +
            "  // --- Fayl yuklab olish (blob:, data: va <a download>) ---\n" +
            "  function nativeSave(href, name) {\n" +
            "    if (!href) return;\n" +
            "    if (/^https?:/i.test(href)) { try { B.downloadUrl(href, name || ''); } catch (e) {} return; }\n" +
            "    try {\n" +
            "      fetch(href).then(function(r) { return r.blob(); }).then(function(b) {\n" +
            "        var fr = new FileReader();\n" +
            "        fr.onload = function() {\n" +
            "          var s = String(fr.result || '');\n" +
            "          var i = s.indexOf(',');\n" +
            "          if (i === -1) return;\n" +
            "          try { B.saveBase64(name || 'fayl', b.type || '', s.slice(i + 1)); } catch (e) {}\n" +
            "        };\n" +
            "        fr.readAsDataURL(b);\n" +
            "      }).catch(function() {});\n" +
            "    } catch (e) {}\n" +
            "  }\n" +
            "  document.addEventListener('click', function(e) {\n" +
            "    var el = e.target;\n" +
            "    var a = (el && el.closest) ? el.closest('a[download]') : null;\n" +
            "    if (!a || !a.getAttribute('href')) return;\n" +
            "    e.preventDefault();\n" +
            "    nativeSave(a.href, a.getAttribute('download'));\n" +
            "  }, true);\n" +
            "  try {\n" +
            "    var origClick = HTMLAnchorElement.prototype.click;\n" +
            "    HTMLAnchorElement.prototype.click = function() {\n" +
            "      try {\n" +
            "        var d = this.getAttribute('download');\n" +
            "        if (d !== null && this.href) { nativeSave(this.href, d); return; }\n" +
            "      } catch (e) {}\n" +
            "      return origClick.apply(this, arguments);\n" +
            "    };\n" +
            "  } catch (e) {}\n\n" +
            "  // --- \"Tortib yangilash\" boshqaruvi ---\n" +
            "  var pullOn = true;\n" +
            "  function setPull(v) {\n" +
            "    if (v === pullOn) return;\n" +
            "    pullOn = v;\n" +
            "    try { B.setPullEnabled(v); } catch (e) {}\n" +
            "  }\n" +
            "  function overlayOpen() {\n" +
            "    try {\n" +
            "      if (!document.body) return false;\n" +
            "      return getComputedStyle(document.body).overflow === 'hidden' ||\n" +
            "             getComputedStyle(document.documentElement).overflow === 'hidden';\n" +
            "    } catch (e) { return false; }\n" +
            "  }\n" +
            "  // Barmoq shu elementga tekkanda \"tortib yangilash\" ishlamasligi kerakmi:\n" +
            "  //  - ichki suriladigan qatlam (reels, uzun ro'yxat) \u2014 pastga surish\n" +
            "  //    sahifani yangilamasin, ro'yxatni sursin\n" +
            "  //  - qotirilgan (position: fixed) qatlam \u2014 pastdagi navigatsiya\n" +
            "  //    paneli ustidan pastga tortish yangilashni boshlamasin\n" +
            "  function blocksPull(el) {\n" +
            "    var n = 0;\n" +
            "    while (el && el.nodeType === 1 && el !== document.body && el !== document.documentElement && n < 25) {\n" +
            "      try {\n" +
            "        var st = getComputedStyle(el);\n" +
            "        if (st.position === 'fixed') return true;\n" +
            "        if (st.overflowY === 'auto' || st.overflowY === 'scroll') {\n" +
            "          if (el.scrollTop > 0 || el.scrollHeight > el.clientHeight + 4) return true;\n" +
            "        }\n" +
            "      } catch (e) {}\n" +
            "      el = el.parentElement;\n" +
            "      n++;\n" +
            "    }\n" +
            "    return false;\n" +
            "  }\n" +
            "  document.addEventListener('touchstart', function(e) {\n" +
            "    setPull(!overlayOpen() && !blocksPull(e.target));\n" +
            "  }, true);\n" +
            "  document.addEventListener('DOMContentLoaded', function() {\n" +
            "    try {\n" +
            "      var mo = new MutationObserver(function() { if (overlayOpen()) setPull(false); });\n" +
            "      mo.observe(document.body, { attributes: true, attributeFilter: ['style', 'class'] });\n" +
            "    } catch (e) {}\n" +
            "  });\n\n" +
            "  // --- Tizim tasmalari ortidagi fon ---\n" +
            "  // Ilova oynasi chetdan chetga chizilgani uchun soat turgan tasma va\n" +
            "  // pastdagi tugmalar tasmasi ortini native o'zi bo'yaydi. Rangni\n" +
            "  // sahifadan o'qib beramiz \u2014 shunda kunduzgi/tungi rejim ham, reels'ning\n" +
            "  // qora ekrani ham o'zi mos tushadi.\n" +
            "  function bgAt(y) {\n" +
            "    try {\n" +
            "      var el = document.elementFromPoint(Math.floor(window.innerWidth / 2), y);\n" +
            "      while (el && el.nodeType === 1) {\n" +
            "        var c = getComputedStyle(el).backgroundColor;\n" +
            "        if (c && c !== 'transparent' && !/,\\s*0(\\.0+)?\\s*\\)$/.test(c)) return c;\n" +
            "        el = el.parentElement;\n" +
            "      }\n" +
            "    } catch (e) {}\n" +
            "    try { return getComputedStyle(document.body).backgroundColor; } catch (e) { return ''; }\n" +
            "  }\n" +
            "  var lastBars = '';\n" +
            "  function pushBars() {\n" +
            "    if (document.hidden || !document.body) return;\n" +
            "    try {\n" +
            "      var top = bgAt(2);\n" +
            "      var bottom = bgAt(Math.max(2, window.innerHeight - 3));\n" +
            "      if (!top) return;\n" +
            "      var key = top + '|' + bottom;\n" +
            "      if (key === lastBars) return;\n" +
            "      lastBars = key;\n" +
            "      B.setBarColors(top, bottom || top);\n" +
            "    } catch (e) {}\n" +
            "  }\n" +
            "  document.addEventListener('DOMContentLoaded', pushBars);\n" +
            "  window.addEventListener('load', pushBars);\n" +
            "  // Mavzu almashishi, sahifadan sahifaga o'tish, modal ochilishi \u2014\n" +
            "  // hammasini bitta yengil tekshiruv bilan kuzatib boramiz\n" +
            "  setInterval(pushBars, 1000);\n" +
            "})();";

    /**
     * The lazy providers compute their script on first use. onCreate registers
     * documentStartScriptProvider's value, not the raw documentStartScript string, so whatever
     * ScriptInjector produces is what the page actually runs.
     */
    public final Lazy<String> documentStartScriptProvider = LazyKt.lazy(new ScriptInjector(this, 0));

    public final Lazy<String> fallbackScriptProvider = LazyKt.lazy(new ScriptInjector(this, 1));

    // Fayl tanlash oynasi; rasm yoki video kerak bo'lsa kamera varianti ham qo'shiladi
    public static final Intent createFileChooserIntent(MainActivity activity, WebChromeClient.FileChooserParams params) {
        // Starts from the WebView's own chooser intent and wraps it in a system chooser only when
        // at least one capture intent was added.
        Intent intent = params.createIntent();
        String[] acceptTypes = params.getAcceptTypes();
        String accept;
        if (acceptTypes != null) {
            // Joins the accepted MIME types, for example image/png and image/jpeg become
            // "image/png,image/jpeg", so that a single contains check covers every entry.
            accept = String.join(",", acceptTypes).toLowerCase(Locale.ROOT);
        } else {
            accept = "";
        }
        // An empty or blank accept list counts as accepting both images and video.
        boolean wantsImage = StringsKt.isBlank(accept) || accept.contains("image");
        boolean wantsVideo = StringsKt.isBlank(accept) || accept.contains("video");
        ArrayList<Intent> extraIntents = new ArrayList<>();
        if (wantsImage) {
            Intent captureIntent = null;
            try {
                // The photo is written to a timestamped file under cache/captures and shared
                // through the FileProvider URI with read and write grants, so the camera app can
                // write to it without storage permission.
                File dir = new File(activity.getCacheDir(), "captures");
                dir.mkdirs();
                File file = new File(dir, "cap_" + System.currentTimeMillis() + ".jpg");
                // cameraImageUri is assigned here, before the check for a camera app, so it also
                // holds a value when no camera activity resolves.
                Uri uri = activity.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (capture.resolveActivity(activity.getPackageManager()) != null) {
                    captureIntent = capture;
                }
            } catch (Exception e) {
                activity.cameraImageUri = null;
            }
            if (captureIntent != null) {
                extraIntents.add(captureIntent);
            }
        }
        if (wantsVideo && !wantsImage) {
            extraIntents.add(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        }
        if (!extraIntents.isEmpty()) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            chooser.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.file_chooser_title));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
            intent = chooser;
        }
        return intent;
    }

    // CSS rangini (#... yoki rgb(...)/rgba(...)) Color qiymatiga aylantiradi
    public static final Integer parseCssColor(String value, MainActivity activity) {
        // Returns null for anything it cannot read, so callers must handle a missing colour.
        String color = StringsKt.trim((CharSequence) value).toString();
        if (color.length() == 0) {
            return null;
        }
        // Hex forms go straight to Color.parseColor, which throws on malformed input; that
        // exception becomes null.
        if (color.startsWith("#")) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // Takes the text between the first '(' and the following ')'. A keyword such as
        // "transparent" has no '(' and yields an empty string, so it returns null.
        String inner = StringsKt.substringAfter(color, '(', "");
        int close = inner.indexOf(')');
        if (close != -1) {
            inner = inner.substring(0, close);
        }
        if (inner.length() == 0) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        // Splits on commas, spaces and slashes and drops blanks, so both "rgb(10, 20, 30)" and
        // "rgb(10 20 30 / 50%)" give 10, 20, 30 as the first three parts; any alpha part is
        // ignored.
        for (String part : StringsKt.split(inner, new char[]{',', ' ', '/'}, false, 0)) {
            if (!StringsKt.isBlank(part)) {
                parts.add(part);
            }
        }
        if (parts.size() < 3) {
            return null;
        }
        Float red = StringsKt.toFloatOrNull(parts.get(0));
        if (red == null) {
            return null;
        }
        // Each channel is truncated to an int and capped at 255. For example, "rgba(300.7, 128, 0,
        // 0.5)" becomes Color.rgb(255, 128, 0), a fully opaque colour.
        int r = (int) red.floatValue();
        Float green = StringsKt.toFloatOrNull(parts.get(1));
        if (green == null) {
            return null;
        }
        int g = (int) green.floatValue();
        Float blue = StringsKt.toFloatOrNull(parts.get(2));
        if (blue == null) {
            return null;
        }
        int b = (int) blue.floatValue();
        return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    // Yo'ldan fayl nomini ajratib, taqiqlangan belgilarni almashtiradi va kengaytma qo'shadi
    public static final String makeFileName(MainActivity activity, String name, String mimeType) {
        // Keeps only the part after the last '/', or the whole name if it has none.
        String baseName = StringsKt.substringAfterLast(name, '/', name);
        Pattern pattern = Pattern.compile("[\\\\:*?\"<>|]");
        // Replaces backslash, colon, asterisk, question mark, double quote, angle brackets and
        // pipe with '_'. For example, "docs/report:v1" becomes "report_v1".
        String cleaned = pattern.matcher(baseName).replaceAll("_");
        String fileName = StringsKt.trim((CharSequence) cleaned).toString();
        // An empty or all-blank result falls back to a timestamped name, so the saved file always
        // has a name.
        if (StringsKt.isBlank(fileName)) {
            fileName = "fayl_" + System.currentTimeMillis();
        }
        // An extension is added only when the name has no dot at all. "report_v1" with
        // application/pdf becomes "report_v1.pdf", while "a.b" is kept as it is whatever the MIME
        // type is. An unknown MIME type leaves the name without an extension.
        if (fileName.indexOf('.') < 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }
        return fileName;
    }

    // Baytlarni umumiy "Downloads" papkasiga yozadi
    public static final void saveToDownloads(MainActivity activity, String fileName, String mimeType, byte[] data) {
        try {
            // On API 29 and later the file goes through MediaStore into the shared Downloads
            // collection, so no storage permission is needed. Older versions write straight into
            // the public Downloads directory with a file stream.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                if (!StringsKt.isBlank(mimeType)) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = activity.getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    // Throwing here sends a failed insert into the catch below, so the user sees
                    // the failure message instead of the success message.
                    throw new IllegalStateException("insert failed");
                }
                OutputStream out = activity.getContentResolver().openOutputStream(uri);
                if (out != null) {
                    try (OutputStream stream = out) {
                        stream.write(data);
                    }
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                try (FileOutputStream stream = new FileOutputStream(new File(dir, fileName))) {
                    stream.write(data);
                }
            }
            // Any exception in either branch is caught, and exactly one message is shown, through
            // showToast, so this may be called off the UI thread.
            activity.showToast(activity.getString(R.string.file_saved, fileName));
        } catch (Exception e) {
            activity.showToast(activity.getString(R.string.file_save_failed));
        }
    }

    public static final void updateOwnSiteFlag(String url, MainActivity activity) {
        String host;
        if (url != null) {
            host = Uri.parse(url).getHost();
        } else {
            host = null;
        }
        // Matches the site host itself or any subdomain of it. The leading dot in the suffix check
        // means a host that only ends with the same letters, without a dot before them, does not
        // match. A null URL or a URL without a host sets false.
        activity.onOwnSite = "store.example".equals(host) || host != null && host.endsWith(".store.example");
    }

    public static boolean isSiteUri(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Only http and https count, so intent:, blob: or other schemes are never treated as site
        // pages even when their host matches.
        return Arrays.asList("http", "https").contains(uri.getScheme())
                && (host.equals("store.example") || host.endsWith(".store.example"));
    }

    // Rang ochiq bo'lsa (yorqinlik 160 dan yuqori) true
    public static boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        // Uses the weighted brightness 0.299R + 0.587G + 0.114B. White gives 255 and is light;
        // mid-grey 128 gives 128 and is dark; pure yellow (255, 255, 0) gives about 225.9 and is
        // light.
        return Color.blue(color) * 0.114 + (green * 0.587 + red * 0.299) > 160.0;
    }

    public static String getUrlFromIntent(Intent intent) {
        String url;
        // The custom OPEN_URL extra takes priority. The intent's data string is read only when
        // that extra is missing.
        if (intent == null || (url = intent.getStringExtra("uz.birinchishop.reklamachi.OPEN_URL")) == null) {
            if (intent != null) {
                url = intent.getDataString();
            } else {
                url = null;
            }
            if (url == null) {
                return null;
            }
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return null;
        }
        // Whichever source supplied the URL, it is returned only if it points at the site over
        // http or https; anything else yields null, so callers fall back to their default.
        if (isSiteUri(uri)) {
            return uri.toString();
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate, as the splash screen library
        // requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.root);
        contentRoot = findViewById(R.id.loading);

        topScrim = findViewById(R.id.top_bar_area);
        // The two scrim views sit behind the status bar and the navigation bar. updateSystemBars
        // paints them, and their heights decide whether the icon appearance is changed.
        bottomScrim = findViewById(R.id.center_area_now);

        webView = findViewById(R.id.webview);
        swipeLayout = findViewById(R.id.swipe);
        progressBar = findViewById(R.id.progress);
        offlineView = findViewById(R.id.offline);
        fullscreenContainer = findViewById(R.id.fullscreen);

        int barColor = getColor(R.color.app_status_bar);
        bottomScrimColor = barColor;
        topScrimColor = barColor;

        // Window insets are handled on the root view by the shared callback class.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new MainActivityCallbacks(this, 0));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);            // telefon kengligiga moslash
        // File and content URL access is turned off, while JavaScript and DOM storage are turned
        // on, because the injected script depends on localStorage.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        // Adds a suffix to the default user agent so the site can recognise requests that come
        // from the app.
        settings.setUserAgentString(settings.getUserAgentString() + " StoreApp/1.2");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        // The name given here must match window.ReklamachiBridge in the injected script. If they
        // differ, the script finds no bridge and returns without doing anything.
        webView.addJavascriptInterface(new WebAppBridge(this), "ReklamachiBridge");

        // The script is registered only when the WebView supports document-start scripts, and only
        // for the site's https origin, so other origins loaded in the WebView never get the bridge
        // hooks.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                    webView, documentStartScriptProvider.getValue(), Collections.singleton("https://store.example"));
        }

        if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        webView.setWebViewClient(new PageWebViewClient(this));

        chromeClient = new BrowserChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        webView.setDownloadListener(new DownloadStarter(this));

        webView.setOnLongClickListener(new LongClickHandler(this));

        swipeLayout.setOnRefreshListener(new MainActivityCallbacks(this, 1));
        swipeLayout.setOnChildScrollUpCallback(new MainActivityCallbacks(this, 2));

        findViewById(R.id.btn_retry).setOnClickListener(new OfflineRetryListener(this));

        OnBackPressedDispatcherKt.addCallback(getOnBackPressedDispatcher(), this, true, new BackPressCallback(this));

        // When the activity is recreated, restoreState brings back history and the current page;
        // a site URL in the current intent is loaded only if nothing was restored. With no saved
        // state, the intent URL or the start page is loaded.
        if (savedInstanceState != null) {
            WebBackForwardList restored = webView.restoreState(savedInstanceState);
            String deepLink = getUrlFromIntent(getIntent());
            if (deepLink != null && restored == null) webView.loadUrl(deepLink);
        } else {
            String firstUrl = getUrlFromIntent(getIntent());
            webView.loadUrl(firstUrl != null ? firstUrl : START_URL);
        }
    }

    @Override public final void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest intent, which matters if the
        // activity is later recreated.
        setIntent(intent);
        String url = getUrlFromIntent(intent);
        // A valid deep link clears the offline screen before loading, so the new page is not
        // hidden behind the offline view.
        if (url != null) { isOffline = false; offlineView.setVisibility(View.GONE); swipeLayout.setVisibility(View.VISIBLE); webView.loadUrl(url); }
    }
    @Override public final void onResume() { super.onResume(); isResumed = true; webView.onResume(); }
    /**
     * Cookies are flushed on pause so the session is written to persistent storage before the
     * process can be killed in the background.
     */
    @Override public final void onPause() { super.onPause(); isResumed = false; webView.onPause(); CookieManager.getInstance().flush(); }
    /**
     * The WebView is destroyed before super.onDestroy, while the activity is still valid.
     */
    @Override public final void onDestroy() { webView.destroy(); super.onDestroy(); }
    @Override public final void onSaveInstanceState(@NonNull Bundle outState) { super.onSaveInstanceState(outState); webView.saveState(outState); }

    // Tizim tasmalari ortini saqlangan ranglar bilan bo'yaydi va belgilarni ochiq/to'q qiladi
    public final void updateSystemBars() {
        int top = topScrimColor;
        // A colour of 0 is treated as unset and leaves the scrim's current background in place.
        if (top != 0) {
            topScrim.setBackgroundColor(top);
        }
        int bottom = bottomScrimColor;
        if (bottom != 0) {
            bottomScrim.setBackgroundColor(bottom);
        }
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, rootView);
        // The icon appearance is changed only when the scrim has a positive layout height, so a
        // bar with no inset does not have its icon contrast changed. Light icons are chosen for
        // dark colours and dark icons for light ones, using isLightColor.
        if (topScrimColor != 0 && topScrim.getLayoutParams().height > 0) {
            controller.setAppearanceLightStatusBars(isLightColor(topScrimColor));
        }
        if (bottomScrimColor != 0 && bottomScrim.getLayoutParams().height > 0) {
            controller.setAppearanceLightNavigationBars(isLightColor(bottomScrimColor));
        }
    }

    // Havolani tashqi ilovada ochadi; intent: havolalarida browser_fallback_url ham sinab ko'riladi
    public final void openExternalLink(Uri uri) {
        Intent intent;
        if ("intent".equals(uri.getScheme())) {
            intent = null;
            try {
                // intent: links are parsed into a real Intent, and the component and selector are
                // cleared so the system resolves the target from the action and data, not from an
                // explicit class named in the link. A parse failure falls through to the "no app"
                // message.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (Exception e) {
                intent = null;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        if (intent == null) {
            showToast(getString(R.string.no_app_to_open));
            return;
        }
        // NEW_TASK is set so the external app opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, a browser_fallback_url extra carried by an
            // intent: link is tried in a plain VIEW intent. Only when that is also missing, blank
            // or fails is the "no app" message shown.
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null && !StringsKt.isBlank(fallbackUrl)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
                    return;
                } catch (Exception ignored) {
                }
            }
            showToast(getString(R.string.no_app_to_open));
        }
    }

    public final void showToast(String message) {
        // Posted through runOnUiThread so it is safe to call from bridge or background threads;
        // the work itself is done by ToastOrClipTask with the message.
        runOnUiThread(new ToastOrClipTask(this, message, 0));
    }
}
