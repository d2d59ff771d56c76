/*
 * Drives the launched app through Host to check the bridge calls that reach the device: backup
 * save and load through document pickers, source links, speech entry and the back key. Each test
 * makes a bridge call and uses started() to catch the intent the activity launches. It then
 * answers that intent through Host (pick, cancel, say or a raw activity result) and reads the
 * page's reply with last(). Each reply is a window.onNative script whose arguments are the action,
 * a code, an ok flag and a payload.
 */
package app.quavedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Backup export and import, source links, speech entry and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Recorder.class)
public class DeviceTest {
    /**
     * Each test gets fresh files that play the documents a picker hands back, and JUnit removes
     * them afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before public void open() {
        host = new Host();
        // Finishes the page load; until it does, the activity holds its replies back and last()
        // would time out.
        host.loadPage();
    }

    /** The reply of the last script, once count scripts have come. */
    private String last(int count) throws Exception {
        // Host.scripts counts every script recorded since the Host was built, so count is the
        // running total within the test: the second reply in a test is read with last(2).
        List<String> scripts = host.scripts(count, 5000);
        assertEquals(count, scripts.size());
        return Host.reply(scripts.get(count - 1)).toString();
    }

    /** The newest intent the activity started, once one has come within a second; else null. */
    private Intent started() throws Exception {
        Intent started = null;
        // Polls for up to a second because the start may be posted from the bridge thread;
        // scripts(0, 0) only runs the main looper once, without waiting for any script.
        for (long end = System.currentTimeMillis() + 1000; started == null && System.currentTimeMillis() < end; ) {
            host.scripts(0, 0);
            // Drains the started-activity queue so the newest intent wins and older ones don't
            // carry into the next call.
            for (Intent next; (next = shadowOf(host.activity).getNextStartedActivity()) != null; ) started = next;
            if (started == null) Thread.sleep(20);
        }
        return started;
    }

    @Test public void exportWritesTheStagedTextToTheChosenDocument() throws Exception {
        // The activity stages the text in this cache file before the picker opens, and writes it
        // out once a document is chosen.
        File staged = new File(host.activity.getCacheDir(), "pending-portfolio-export.json");
        String json = "[{\"code\":\"THYAO\",\"name\":\"Türk Hava Yolları\"}]";
        host.call("saveBackup", json);
        Intent picker = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Quavedex-" + LocalDate.now(ZoneId.of("Europe/Istanbul")) + ".json",
                picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(staged.exists());
        File chosen = folder.newFile();
        // For a create-document request, pick registers an output stream on the chosen file, so
        // the activity's write lands in it.
        host.pick(chosen);
        assertEquals("[\"backup-save\",\"\",true,\"Yedek dosyası kaydedildi.\"]", last(1));
        assertEquals(json, new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
        // The files thread removes the staged copy just after it hands the reply on.
        for (long end = System.currentTimeMillis() + 2000; staged.exists() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertFalse(staged.exists());

        host.call("saveBackup", json);
        started();
        // A cancelled picker gives a failed reply and must still remove the staged copy.
        host.cancel();
        assertEquals("[\"backup-save\",\"\",false,\"Dosya seçimi iptal edildi.\"]", last(2));
        assertFalse(staged.exists());

        // 3,000,000 two-byte characters make 6,000,000 UTF-8 bytes; the call is refused before any
        // picker starts, so started() waits its full second and returns null.
        host.call("saveBackup", "ş".repeat(3_000_000));
        assertEquals("[\"backup-save\",\"\",false,\"Yedek dosyası boyut sınırını aşıyor.\"]", last(3));
        assertNull(started());
    }

    @Test public void importHandsTheChosenDocumentsTextToThePage() throws Exception {
        host.call("loadBackup");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().getAction());
        File chosen = folder.newFile();
        Files.write(chosen.toPath(), "[{\"code\":\"ASELS\"}]".getBytes(StandardCharsets.UTF_8));
        host.pick(chosen);
        // The file's text comes back as the payload string, so its quotes are escaped inside the
        // reply array.
        assertEquals("[\"backup-load\",\"\",true,\"[{\\\"code\\\":\\\"ASELS\\\"}]\"]", last(1));

        host.call("loadBackup");
        started();
        // Answers with a file URI instead of the content URI that pick registers; the activity
        // gives the same reply as for a cancelled choice.
        shadowOf(host.activity).callOnActivityResult(host.pending().requestCode,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals("[\"backup-load\",\"\",false,\"Dosya seçimi iptal edildi.\"]", last(2));
    }

    @Test public void sourceLinksOpenOnlyForTheKnownHosts() throws Exception {
        String[] opened = {"https://www.kap.org.tr/tr/Bildirim/1", "https://finance.yahoo.com/quote/THYAO.IS",
                "https://news.google.com/rss/articles/abc"};
        for (String address : opened) {
            host.call("openSource", address);
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(address, view.getDataString());
        }
        // Plain http, a look-alike host with an extra suffix, another path on an allowed host and
        // a javascript: address must each start nothing.
        for (String address : new String[]{"http://www.kap.org.tr/tr", "https://kap.org.tr.example/",
                "https://news.google.com/rss/search?q=x", "javascript:alert(1)"}) {
            host.call("openSource", address);
            assertNull(address, started());
        }
    }

    @Test public void speechStartsTheTurkishRecognizerAndForwardsItsResults() throws Exception {
        host.call("speech");
        Intent recognizer = started();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // The recognizer is asked for Turkish and for at most three candidates.
        assertEquals("tr-TR", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(3, recognizer.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        host.say("thyao on lot", "tayo");
        // The candidates arrive as one JSON array string in the payload, in the order the
        // recognizer gave them.
        assertEquals("[\"speech\",\"\",true,\"[\\\"thyao on lot\\\",\\\"tayo\\\"]\"]", last(1));

        host.call("speech");
        started();
        host.cancel();
        assertEquals("[\"speech\",\"\",false,\"Sesli giriş iptal edildi.\"]", last(2));
    }

    @Test public void backClosesTheActivityOnlyWhenThePageAnswersFalse() {
        // back presses the key and answers the page's goBack script through the recorded callback;
        // neither true nor null finishes the activity.
        host.back("true");
        host.back("null");
        assertFalse(host.activity.isFinishing());
        host.back("false");
        assertTrue(host.activity.isFinishing());
    }
}
