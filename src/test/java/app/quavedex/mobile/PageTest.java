package app.quavedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Opening the app loads the page with its bridge, and replies wait for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Recorder.class)
public class PageTest {
    @Test public void launchLoadsThePageWithTheBridgeAndFlushesQueuedRepliesInOrder() throws Exception {
        Host host = new Host();
        assertEquals(Host.PAGE, shadowOf(host.webView()).getLastLoadedUrl());
        assertNotNull(shadowOf(host.webView()).getJavascriptInterface("Android"));

        // settle runs the looper until the recognizer start is recorded, so cancel has a pending
        // request to answer.
        host.call("speech");
        host.settle(100);
        host.cancel();
        // 4 × 1024 × 1024 + 1 = 4,194,305 one-byte characters exceed the backup size limit, so the
        // second reply is that refusal.
        host.call("saveBackup", "x".repeat(4 * 1024 * 1024 + 1));
        // A finished load of app.js doesn't count as the page being ready.
        host.client().onPageFinished(host.webView(), "https://quavedex.local/app.js");
        assertEquals(0, host.scripts(2, 300).size());

        host.loadPage();
        assertEquals(2, host.scripts(2, 300).size());
        assertEquals("speech", Host.reply(Host.Recorder.scripts.get(0)).getString(0));
        assertEquals("Yedek dosyası boyut sınırını aşıyor.", Host.reply(Host.Recorder.scripts.get(1)).getString(3));
    }

    @Test public void servesOnlyTheListedAssetsOfItsOwnOrigin() throws Exception {
        Host host = new Host();
        WebResourceResponse page = host.serve(Host.PAGE);
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));
        WebResourceResponse script = host.serve("https://quavedex.local/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(new String(script.getData().readAllBytes(), StandardCharsets.UTF_8).contains("window.onNative"));

        // Another host, plain http, and unlisted files on the app origin are all left unserved.
        assertNull(host.serve("https://example.com/index.html"));
        assertNull(host.serve("http://quavedex.local/index.html"));
        assertNull(host.serve("https://quavedex.local/secret.json"));
        assertNull(host.serve("https://quavedex.local/theme.css"));
    }
}
