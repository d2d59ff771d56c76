/*
 * The phone's part under Robolectric, shared by the start and the tests. It launches
 * PortfolioActivity from the launcher intent and plays the WebView (finishes loading index.html
 * through the activity's own WebViewClient, makes the page's bridge calls on a bridge thread) and
 * the system (answers pickers, the recognizer, the permission prompt, the back key's script, a
 * notification tap, a job run). It records what the activity evaluates, starts and posts.
 */
package app.quavedex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

final class Host {
    /** Records every script the WebView is asked to evaluate, with its callback. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        static ValueCallback<String> lastCallback;

        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            lastCallback = callback;
        }
    }

    static final String PAGE = "https://quavedex.local/index.html";
    final ActivityController<PortfolioActivity> controller;
    final PortfolioActivity activity;
    final NotificationManager notifications;
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private int scriptsSeen, notificationsSeen;

    /** Opens the app as the launcher does; the page is not loaded yet. */
    Host() {
        Recorder.scripts.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PortfolioActivity.class);
        controller = Robolectric.buildActivity(PortfolioActivity.class, launcher).setup();
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    WebView webView() {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** What the activity's own interceptor serves for an address, as the WebView asks it. */
    WebResourceResponse serve(String address) {
        return client().shouldInterceptRequest(webView(), new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return address.endsWith(".html"); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Finishes loading the page the activity asked for: its files through the interceptor, then onPageFinished. */
    void loadPage() {
        String address = shadowOf(webView()).getLastLoadedUrl();
        if (serve(address) == null || serve(address.replace("index.html", "app.js")) == null)
            throw new IllegalStateException("the page is not served: " + address);
        client().onPageFinished(webView(), address);
    }

    /** Makes a page's bridge call on the bridge thread, as the WebView does. */
    void call(String name, String... arguments) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            Object[] values = new Object[arguments.length];
            for (int i = 0; i < values.length; i++)
                values[i] = method.getParameterTypes()[i] == boolean.class
                        ? Boolean.parseBoolean(arguments[i]) : arguments[i];
            bridgeThread.submit(() -> method.invoke(bridge, values)).get();
            return;
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + arguments.length + " arguments");
    }

    /** Runs the main thread until count scripts in all have come, or the time is up; returns them all. */
    List<String> scripts(int count, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Recorder.scripts.size() >= count || System.currentTimeMillis() > end)
                return new ArrayList<>(Recorder.scripts);
        }
    }

    /** The action, code, ok and payload of a window.onNative script. */
    static JSONArray reply(String script) throws JSONException {
        return new JSONArray("[" + script.substring("window.onNative(".length(), script.length() - 1) + "]");
    }

    /** Runs the main thread until nothing new has come for quietMillis; returns what came. */
    List<String> settle(long quietMillis) throws InterruptedException {
        List<String> news = new ArrayList<>();
        long quietSince = System.currentTimeMillis();
        for (long end = quietSince + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean fresh = false;
            for (; scriptsSeen < Recorder.scripts.size(); scriptsSeen++, fresh = true)
                news.add("script: " + Recorder.scripts.get(scriptsSeen));
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; fresh = true)
                news.add("intent: " + started + " " + started.getExtras());
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            for (; notificationsSeen < posted.size(); notificationsSeen++, fresh = true)
                news.add("notification: " + posted.get(notificationsSeen).extras.get(Notification.EXTRA_TITLE)
                        + " | " + posted.get(notificationsSeen).extras.get(Notification.EXTRA_TEXT));
            if (fresh) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > quietMillis) break;
        }
        return news;
    }

    /** The newest request that waits for a result. */
    ShadowActivity.IntentForResult pending() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("nothing waits for a result");
        return request;
    }

    /** Answers the pending document picker with a content URI whose stream is file. */
    void pick(File file) throws Exception {
        ShadowActivity.IntentForResult request = pending();
        Uri document = Uri.parse("content://app.quavedex.host.documents/" + Uri.encode(file.getName()));
        if (Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction()))
            shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(file));
        else shadowOf(activity.getContentResolver()).registerInputStream(document, new FileInputStream(file));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(document));
    }

    void cancel() {
        shadowOf(activity).callOnActivityResult(pending().requestCode, Activity.RESULT_CANCELED, null);
    }

    /** Answers the speech recognizer with these candidates. */
    void say(String... candidates) {
        Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(candidates)));
        shadowOf(activity).callOnActivityResult(pending().requestCode, Activity.RESULT_OK, results);
    }

    /** Answers the permission prompt as the system's permission controller does. */
    void permit(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission was asked for");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** Presses back and answers the page's window.goBack() with value. */
    void back(String value) {
        activity.onBackPressed();
        Recorder.lastCallback.onReceiveValue(value);
    }

    /** Taps the newest notification: its intent goes to the running singleTask activity. */
    void tap() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        if (posted.isEmpty()) throw new IllegalStateException("no notification to tap");
        controller.newIntent(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
    }

    /** Runs PortfolioNewsJob as the scheduler would; returns what onStartJob returned. */
    boolean job() throws InterruptedException {
        ServiceController<PortfolioNewsJob> service = Robolectric.buildService(PortfolioNewsJob.class).create();
        boolean working = service.get().onStartJob(null);
        for (long end = System.currentTimeMillis() + 60_000;
             working && !shadowOf(service.get()).getIsJobFinished() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        service.destroy();
        return working;
    }
}
