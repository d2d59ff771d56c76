/*
 * Hosts a single-page web app in a WebView, serves its bundled assets from a virtual https origin,
 * and exposes a JavaScript bridge named Android for network fetches, backup files, speech input,
 * news-feed settings and external links. Bridge calls check their arguments and hand work to one
 * of three executors. Every reply returns through deliver, which calls window.onNative(action,
 * code, ok, payload) on the UI thread. Replies produced before index.html has finished loading are
 * queued and flushed in order once it has. Activity results are routed by request code to backup
 * completion or speech handling.
 */
package app.quavedex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortfolioActivity extends Activity {
    /**
     * Request codes must stay distinct, because onActivityResult and onRequestPermissionsResult
     * tell the flows apart only by these values.
     */
    private static final int SPEECH_REQUEST = 34;
    private static final int EXPORT_REQUEST = 51;
    private static final int IMPORT_REQUEST = 52;
    private static final int NOTIFICATION_REQUEST = 53;
    /**
     * Cap of 4,194,304 bytes shared by downloads, backup imports, exports and the staged backup.
     * copyLimited enforces it on streams and saveBackup on strings.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    private static final String ORIGIN = "https://quavedex.local";
    /**
     * Exact request paths the interceptor will serve. Any other path falls through to the
     * WebView's own loading.
     */
    private static final Set<String> ASSETS = new HashSet<>();

    static {
        ASSETS.add("/index.html");
        ASSETS.add("/theme.css");
        ASSETS.add("/domain.js");
        ASSETS.add("/reports.js");
        ASSETS.add("/records.js");
        ASSETS.add("/market.js");
        ASSETS.add("/suite.js");
        ASSETS.add("/news.js");
        ASSETS.add("/takip.js");
        ASSETS.add("/company.js");
        ASSETS.add("/app.js");
    }

    /**
     * Three threads let up to three fetches run at once. The files executor is a single thread, so
     * staging a backup and copying it out never overlap, and feedWorker likewise runs one feed
     * refresh at a time.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private final ExecutorService feedWorker = Executors.newSingleThreadExecutor();
    /**
     * Holds scripts built by deliver before the page is ready. It is read and written only on the
     * UI thread, so it needs no locking.
     */
    private final ArrayList<String> pendingMessages = new ArrayList<>();
    private WebView browser;
    private boolean pageReady;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(247, 248, 252));
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        browser = new WebView(this);
        browser.setBackgroundColor(Color.rgb(247, 248, 252));
        setContentView(browser);
        // JavaScript and DOM storage are on for the page, while file and content access are off.
        // Assets arrive through shouldInterceptRequest rather than through file URLs.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String address) {
                // Only the main page counts; finishing any other address leaves pageReady false
                // and the queue untouched.
                if (!(ORIGIN + "/index.html").equals(address)) return;
                pageReady = true;
                // Flushing in list order keeps replies in the order deliver produced them, and
                // clearing afterwards stops them from running twice.
                for (String message : pendingMessages) view.evaluateJavascript(message, null);
                pendingMessages.clear();
                openNewsIfRequested();
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                              WebResourceRequest request) {
                // Returning true cancels every navigation the page starts, so the WebView stays on
                // index.html; outside links go through openSource instead.
                return true;
            }

            // Serves the bundled assets under the virtual https origin.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri address = request.getUrl();
                String path = address.getPath();
                // Returning null for anything off the whitelisted scheme, host and path hands the
                // request back to the WebView's default handling.
                if (!"https".equals(address.getScheme())
                        || !"quavedex.local".equals(address.getHost())
                        || !ASSETS.contains(path)) return null;
                // The MIME type comes from the extension alone: .js and .css get their own types,
                // and everything else is served as HTML.
                String type = path.endsWith(".js") ? "text/javascript"
                        : path.endsWith(".css") ? "text/css" : "text/html";
                try {
                    // Dropping the leading slash turns a request path such as /app.js into the
                    // asset name app.js. A missing asset yields null rather than an error.
                    return new android.webkit.WebResourceResponse(
                            type, "UTF-8", getAssets().open(path.substring(1)));
                } catch (IOException ignored) { return null; }
            }
        });
        browser.addJavascriptInterface(new Actions(), "Android");
        browser.loadUrl(ORIGIN + "/index.html");
    }

    /**
     * Builds the call as a script string: JSONObject.quote escapes each text argument into a
     * JavaScript string literal, while ok is inserted as a bare true or false. Any thread may call
     * this, because evaluating or queueing is posted to the UI thread and dropped once the
     * activity is finishing.
     */
    private void deliver(String action, String code, boolean ok, String payload) {
        String message = "window.onNative("
                + JSONObject.quote(action) + ","
                + JSONObject.quote(code) + ","
                + ok + ","
                + JSONObject.quote(payload) + ")";
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (pageReady) browser.evaluateJavascript(message, null);
            else pendingMessages.add(message);
        });
    }

    /**
     * Counts bytes before writing each chunk. A stream of exactly 4,194,304 bytes copies fully,
     * while one more byte throws and the chunk that crosses the limit is never written; target may
     * already hold the earlier chunks.
     */
    private static void copyLimited(InputStream source, OutputStream target) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        for (int count; (count = source.read(buffer)) >= 0;) {
            total += count;
            if (total > MAX_RESPONSE_BYTES) throw new IOException("File too large");
            target.write(buffer, 0, count);
        }
    }

    /**
     * A blocking GET that must run off the UI thread. HttpURLConnection throws IOException for
     * error statuses, which fetch treats like any network failure. The body is always decoded as
     * UTF-8, whatever charset the server names.
     */
    static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Up to 9 seconds to connect and 12 seconds per read, so a dead host fails over to the
            // next address within roughly that time.
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/126 Mobile Safari/537.36");
            connection.setRequestProperty("Accept-Language", "tr-TR,tr;q=0.9,en;q=0.5");
            try (InputStream source = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                copyLimited(source, body);
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs even when reading fails or the size limit is hit.
            connection.disconnect();
        }
    }

    /**
     * Tries the addresses in order on a network thread. The first successful body is delivered
     * with ok true and the loop stops; if every address throws IOException, a single failure with
     * an empty payload is sent. Other exceptions are not caught here.
     */
    private void fetch(String action, String code, String... addresses) {
        network.execute(() -> {
            for (String address : addresses) {
                try {
                    deliver(action, code, true, download(address));
                    return;
                } catch (IOException ignored) { }
            }
            deliver(action, code, false, "");
        });
    }

    /**
     * Accepts an uppercase letter followed by one to seven uppercase letters or digits: THYAO
     * passes, while thyao, A or null are rejected. Callers return silently on rejection, so the
     * page gets no reply.
     */
    private static boolean isCode(String value) {
        return value != null && value.matches("[A-Z][A-Z0-9]{1,7}");
    }

    /**
     * Fixed name in the cache directory, so a new export overwrites any earlier staged copy.
     */
    private File stagedBackup() {
        return new File(getCacheDir(), "pending-portfolio-export.json");
    }

    /**
     * Posts to the UI thread, because callers run on the files executor or the bridge thread. If
     * no picker exists, an export's staged file is removed and the page gets the matching failure
     * action.
     */
    private void chooseBackupFile(int request, String intentAction, String type, String name) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            Intent intent = new Intent(intentAction);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
            try {
                startActivityForResult(intent, request);
            } catch (ActivityNotFoundException requestFailure) {
                if (request == EXPORT_REQUEST) stagedBackup().delete();
                deliver(request == EXPORT_REQUEST ? "backup-save" : "backup-load", "", false,
                        "Bu cihazda bir dosya seçici açılamadı.");
            }
        });
    }

    /**
     * Runs on the UI thread from onActivityResult. Only a content URI with RESULT_OK proceeds;
     * anything else counts as cancellation. The streams are then opened on the files executor,
     * after any staging write queued earlier on that same thread.
     */
    private void completeBackup(int request, int result, Intent response) {
        String action = request == EXPORT_REQUEST ? "backup-save" : "backup-load";
        Uri address = response == null ? null : response.getData();
        if (result != RESULT_OK || address == null || !"content".equals(address.getScheme())) {
            if (request == EXPORT_REQUEST) stagedBackup().delete();
            deliver(action, "", false, "Dosya seçimi iptal edildi.");
            return;
        }
        files.execute(() -> {
            try {
                if (request == EXPORT_REQUEST) {
                    // Export copies the staged file into the chosen document in mode w, and the
                    // size limit applies again here.
                    try (InputStream source = new FileInputStream(stagedBackup());
                         OutputStream output = getContentResolver().openOutputStream(address, "w")) {
                        if (output == null) throw new IOException("No writable document");
                        copyLimited(source, output);
                    }
                    deliver(action, "", true, "Yedek dosyası kaydedildi.");
                } else {
                    // Import reads at most 4,194,304 bytes and hands the text to the page without
                    // parsing it.
                    try (InputStream source = getContentResolver().openInputStream(address);
                         ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                        if (source == null) throw new IOException("No readable document");
                        copyLimited(source, body);
                        deliver(action, "", true,
                                new String(body.toByteArray(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException | SecurityException failure) {
                deliver(action, "", false, request == EXPORT_REQUEST
                        ? "Yedek dosyası yazılamadı." : "Yedek dosyası okunamadı.");
            } finally {
                // Every export outcome, success or failure, removes the staged copy.
                if (request == EXPORT_REQUEST) stagedBackup().delete();
            }
        });
    }

    /**
     * The result of schedule decides both the message and whether a refresh follows. A failed
     * refresh here is swallowed, so the page hears of the refresh only when it succeeds.
     */
    private void applyNotifications(boolean enabled) {
        boolean ok = MarketFeed.schedule(this, enabled);
        deliver("feed-notifications", "", ok, ok
                ? "Haber bildirimleri açıldı."
                : enabled ? "Bildirimler etkinleştirilemedi." : "Haber bildirimleri kapatıldı.");
        if (!ok) return;
        feedWorker.execute(() -> {
            try { deliver("feed", "", true, MarketFeed.refresh(this).toString()); }
            catch (Exception ignored) { }
        });
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != NOTIFICATION_REQUEST) return;
        // An empty results array, which occurs when the request is interrupted, counts as a
        // denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            applyNotifications(true);
        else deliver("feed-notifications", "", false, "Bildirim izni verilmedi.");
    }

    /**
     * Runs after both page load and a new intent, so whichever happens later performs the
     * navigation. Removing the extra stops a repeat; while the page is not ready, the extra is
     * kept for onPageFinished.
     */
    private void openNewsIfRequested() {
        if (!pageReady || !getIntent().getBooleanExtra("open_news", false)) return;
        getIntent().removeExtra("open_news");
        browser.evaluateJavascript("go('news')", null);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets openNewsIfRequested see the new extras.
        setIntent(intent);
        openNewsIfRequested();
    }

    @Override protected void onActivityResult(int request, int result, Intent response) {
        super.onActivityResult(request, result, response);
        if (request == EXPORT_REQUEST || request == IMPORT_REQUEST) {
            completeBackup(request, result, response);
            return;
        }
        if (request != SPEECH_REQUEST) return;
        // Recognizer matches are sent as a JSON array string. A missing array, an empty list or a
        // non-OK result all give the same failure.
        ArrayList<String> matches = response == null ? null
                : response.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (result == RESULT_OK && matches != null && !matches.isEmpty())
            deliver("speech", "", true, new JSONArray(matches).toString());
        else deliver("speech", "", false, "Sesli giriş iptal edildi.");
    }

    @Override public void onBackPressed() {
        // The callback receives the script result serialized as JSON, so only a literal false
        // returned by window.goBack closes the activity. An undefined result arrives as null and
        // keeps it open.
        browser.evaluateJavascript("window.goBack()", outcome -> {
            if ("false".equals(outcome)) super.onBackPressed();
        });
    }

    @Override protected void onDestroy() {
        // shutdown lets queued backup work finish, while shutdownNow interrupts the network and
        // feed threads.
        network.shutdownNow();
        files.shutdown();
        feedWorker.shutdownNow();
        browser.destroy();
        super.onDestroy();
    }

    /**
     * These methods run on a WebView background thread, not the UI thread. Each checks its input,
     * then hands work to an executor or posts to the UI thread.
     */
    public final class Actions {
        @JavascriptInterface public void quotes(String code) {
            if (!isCode(code)) return;
            // Appending .IS forms the symbol. One year of daily data is requested, and the same
            // path is tried on two hosts in turn.
            String path = "/v8/finance/chart/" + code
                    + ".IS?range=1y&interval=1d&events=div%2Csplits";
            fetch("quote", code,
                    "https://query1.finance.yahoo.com" + path,
                    "https://query2.finance.yahoo.com" + path);
        }

        @JavascriptInterface public void quarterly(String code) {
            if (!isCode(code)) return;
            // The window covers the last 730 days in epoch seconds: 730 × 86,400 = 63,072,000
            // seconds before now.
            long end = System.currentTimeMillis() / 1000;
            long start = end - 730L * 24 * 60 * 60;
            String type = "quarterlyTotalRevenue,quarterlyNetIncome,quarterlyTotalAssets,"
                    + "quarterlyStockholdersEquity,quarterlyTotalDebt,"
                    + "quarterlyCashAndCashEquivalents,quarterlyOperatingIncome,"
                    + "quarterlyOrdinarySharesNumber";
            String path = "/ws/fundamentals-timeseries/v1/finance/timeseries/"
                    + code + ".IS?symbol=" + code + ".IS&type=" + type
                    + "&period1=" + start + "&period2=" + end;
            fetch("financial", code,
                    "https://query2.finance.yahoo.com" + path,
                    "https://query1.finance.yahoo.com" + path);
        }

        @JavascriptInterface public void directory() {
            fetch("directory", "", "https://www.kap.org.tr/tr/bist-sirketler");
        }

        @JavascriptInterface public void company(String code, String kap) {
            // kap must be 4 to 110 letters, digits or hyphens, since it is appended to the path
            // without encoding.
            if (!isCode(code) || kap == null || !kap.matches("[a-zA-Z0-9-]{4,110}")) return;
            fetch("company", code, "https://www.kap.org.tr/tr/sirket-bilgileri/genel/" + kap);
        }

        @JavascriptInterface public void benchmark(String name) {
            // Only three names map to a symbol. The name, not the symbol, is echoed as the reply
            // code so the page can match the reply.
            String symbol;
            if ("bist".equals(name)) symbol = "XU100.IS";
            else if ("dollar".equals(name)) symbol = "TRY%3DX";
            else if ("gold".equals(name)) symbol = "GC%3DF";
            else return;
            String path = "/v8/finance/chart/" + symbol + "?range=5y&interval=1d";
            fetch("benchmark", name,
                    "https://query1.finance.yahoo.com" + path,
                    "https://query2.finance.yahoo.com" + path);
        }

        @JavascriptInterface public void feed(String codes, boolean sync) {
            // Targets are stored even when sync is false. Only sync queues an immediate refresh,
            // whose failure is reported.
            MarketFeed.targets(PortfolioActivity.this, codes);
            if (!sync) return;
            feedWorker.execute(() -> {
                try { deliver("feed", "", true, MarketFeed.refresh(PortfolioActivity.this).toString()); }
                catch (Exception ignored) { deliver("feed", "", false, "Haber dizini açılamadı."); }
            });
        }

        @JavascriptInterface public void feedNotifications(boolean enabled, String codes) {
            MarketFeed.targets(PortfolioActivity.this, codes);
            // The permission check and request run on the UI thread. On API 33 and above, an
            // ungranted permission defers enabling to onRequestPermissionsResult, while disabling
            // never asks.
            runOnUiThread(() -> {
                if (enabled && Build.VERSION.SDK_INT >= 33
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_REQUEST);
                } else {
                    applyNotifications(enabled);
                }
            });
        }

        @JavascriptInterface public void saveBackup(String json) {
            // The character count is a quick reject, but UTF-8 can need up to three bytes per
            // char, so the byte length is checked again. For example, 3,000,000 two-byte letters
            // pass the first test but encode to 6,000,000 bytes and fail the second.
            if (json == null || json.length() > MAX_RESPONSE_BYTES) {
                deliver("backup-save", "", false, "Yedek dosyası boyut sınırını aşıyor.");
                return;
            }
            files.execute(() -> {
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_RESPONSE_BYTES) {
                    deliver("backup-save", "", false, "Yedek dosyası boyut sınırını aşıyor.");
                    return;
                }
                // A failed write deletes the partial file, so no truncated staged copy is left
                // behind.
                try (OutputStream file = new FileOutputStream(stagedBackup())) { file.write(bytes); }
                catch (IOException unavailable) {
                    stagedBackup().delete();
                    deliver("backup-save", "", false, "Yedek hazırlanamıyor. Kullanılabilir depolama alanını kontrol et.");
                    return;
                }
                // The date uses the Europe/Istanbul zone in ISO year-month-day form, so the name
                // reflects that calendar day whatever the device's zone.
                String name = "Quavedex-" + LocalDate.now(ZoneId.of("Europe/Istanbul")) + ".json";
                chooseBackupFile(EXPORT_REQUEST, Intent.ACTION_CREATE_DOCUMENT, "application/json", name);
            });
        }

        @JavascriptInterface public void loadBackup() {
            // Any MIME type may be picked, and the text is passed on without parsing here.
            chooseBackupFile(IMPORT_REQUEST, Intent.ACTION_OPEN_DOCUMENT, "*/*", null);
        }

        @JavascriptInterface public void openSource(String address) {
            Uri source = Uri.parse(address);
            String host = source.getHost();
            // Only https links with a host pass. The host is lowercased with Locale.ROOT and
            // compared exactly against two fixed hosts; any other host is left to
            // MarketFeed.allowedSource.
            if (!"https".equals(source.getScheme()) || host == null) return;
            String checked = host.toLowerCase(Locale.ROOT);
            if (!checked.equals("www.kap.org.tr")
                    && !checked.equals("finance.yahoo.com")
                    && !MarketFeed.allowedSource(source)) return;
            runOnUiThread(() -> {
                // Opens in an external app, because the WebView itself cancels all navigation.
                try { startActivity(new Intent(Intent.ACTION_VIEW, source)); }
                catch (ActivityNotFoundException ignored) {
                    deliver("message", "", false, "Kaynak bağlantısını açacak bir tarayıcı bulunamadı.");
                }
            });
        }

        @JavascriptInterface public void speech() {
            runOnUiThread(() -> {
                Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                request.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
                // Up to three candidate transcriptions come back, and all are forwarded to the
                // page as one JSON array.
                request.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                request.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Örn. THYAO 10 lot 280 liradan aldım");
                try { startActivityForResult(request, SPEECH_REQUEST); }
                catch (ActivityNotFoundException unavailable) {
                    deliver("speech", "", false, "Bu cihazda ses tanıma kullanılamıyor.");
                }
            });
        }
    }
}
