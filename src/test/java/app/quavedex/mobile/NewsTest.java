package app.quavedex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The news feed, its notifications, the background job and the notification tap. */
public class NewsTest extends StandInTest {

    /**
     * Flattens each row to "code kind effect title | publisher" so that a whole feed compares as
     * one list.
     */
    private static List<String> rows(JSONObject feed) throws Exception {
        List<String> rows = new ArrayList<>();
        JSONArray items = feed.getJSONArray("rows");
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            rows.add(row.getString("code") + " " + row.getString("kind") + " " + row.getString("effect")
                    + " " + row.getString("title") + " | " + row.getString("publisher"));
        }
        return rows;
    }

    @Test public void feedStoresOnlyValidTargets() throws Exception {
        String longName = "N".repeat(130);
        // Only the first target is kept; the lowercase code, the one-letter code, the overlong
        // code with no name and the bare number are dropped.
        replies(0, "feed", "[{\"code\":\"THYAO\",\"name\":\"" + longName + "\"},{\"code\":\"x1\",\"name\":\"a\"},"
                + "{\"code\":\"A\",\"name\":\"b\"},{\"code\":\"ASELS1234\"},5]", "false");
        // The stored name is cut to its first 100 of the 130 characters.
        String stored = "[{\"code\":\"THYAO\",\"name\":\"" + longName.substring(0, 100) + "\"}]";
        assertEquals(stored, MarketFeed.prefs(host.activity).getString("targets", null));
        // A targets value that is not an array leaves the stored list as it was.
        replies(0, "feed", "{\"code\":\"ASELS\"}", "false");
        assertEquals(stored, MarketFeed.prefs(host.activity).getString("targets", null));
    }

    @Test public void syncedFeedBuildsRowsFromTheNewsSearch() throws Exception {
        JSONArray reply = replies(1, "feed", "[{\"code\":\"THYAO\",\"name\":\"Türk Hava Yolları\"},"
                + "{\"code\":\"ASELS\",\"name\":\"\"}]", "true").get(0);
        assertEquals("feed", reply.getString(0));
        assertTrue(reply.getBoolean(2));
        // KAP rows come first, then the other news; the story naming both codes gives one row
        // under each code.
        assertEquals(List.of(
                "THYAO KAP Olumlu THYAO yeni sipariş için Airbus ile görüştü | KAP",
                "ASELS KAP Olumlu ASELS sözleşme imzaladı | KAP",
                "THYAO Haber Olumsuz THYAO hisselerinde sert düşüş | Borsa Gündem",
                "THYAO Duyum Nötr THYAO için yeni hat iddiası | Ekonomi Haber",
                "THYAO Haber Olumlu THYAO ve ASELS ihracat anlaşması imzaladı | Piyasa",
                "ASELS Haber Olumlu THYAO ve ASELS ihracat anlaşması imzaladı | Piyasa"),
                rows(new JSONObject(reply.getString(3))));

        // Once ASELS has a name, its search also finds a story titled only by that name: seven
        // rows, the second being that story.
        JSONObject named = new JSONObject(replies(1, "feed", "[{\"code\":\"ASELS\",\"name\":\"Aselsan\"}]", "true")
                .get(0).getString(3));
        assertEquals(7, named.getJSONArray("rows").length());
        assertEquals("ASELS Haber Olumlu Aselsan yeni sipariş aldı | Savunma Haber", rows(named).get(1));
    }

    @Test public void refreshReusesTheStoredPayloadAndFallsBackToItWhenEveryQueryFails() throws Exception {
        String targets = "[{\"code\":\"THYAO\",\"name\":\"\"}]";
        String first = replies(1, "feed", targets, "true").get(0).getString(3);
        // With the servers stopped, the same targets bring back the stored payload unchanged.
        servers.stop();
        assertEquals(first, replies(1, "feed", targets, "true").get(0).getString(3));

        // A changed name still brings a reply once every query fails: the stored rows, with an
        // error text added.
        JSONObject fallback = new JSONObject(replies(1, "feed", "[{\"code\":\"THYAO\",\"name\":\"THY\"}]", "true")
                .get(0).getString(3));
        assertEquals("Haber dizinine erişilemedi. Son kaydedilen haberler gösteriliyor.", fallback.getString("error"));
        assertEquals(rows(new JSONObject(first)), rows(fallback));
    }

    @Test public void notificationsAskForPermissionThenScheduleTheJobOrCancelIt() throws Exception {
        JobScheduler scheduler = host.activity.getSystemService(JobScheduler.class);
        String targets = "[{\"code\":\"ASELS\",\"name\":\"\"}]";
        // Turning notifications on first asks for POST_NOTIFICATIONS; nothing replies until the
        // prompt is answered.
        replies(0, "feedNotifications", "true", targets);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // A denial gives a failed reply and schedules no job.
        host.permit(false);
        assertEquals("[\"feed-notifications\",\"\",false,\"Bildirim izni verilmedi.\"]",
                Host.reply(host.scripts(1, 2000).get(0)).toString());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        replies(0, "feedNotifications", "true", targets);
        host.permit(true);
        // Three scripts in all: the earlier denial, the reply that notifications are on, and a
        // feed reply from the sync that follows.
        List<String> scripts = host.scripts(3, 20_000);
        assertEquals("[\"feed-notifications\",\"\",true,\"Haber bildirimleri açıldı.\"]", Host.reply(scripts.get(1)).toString());
        assertEquals("feed", Host.reply(scripts.get(2)).getString(0));
        // The job has id 315, runs every 30 × 60,000 = 1,800,000 ms, persists and is served by
        // PortfolioNewsJob.
        JobInfo job = scheduler.getPendingJob(315);
        assertEquals(30 * 60_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(PortfolioNewsJob.class.getName(), job.getService().getClassName());

        // Turning notifications off replies at once with ok false and removes the job.
        JSONArray off = replies(1, "feedNotifications", "false", targets).get(0);
        assertEquals("[\"feed-notifications\",\"\",false,\"Haber bildirimleri kapatıldı.\"]", off.toString());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test public void jobNotifiesNewRecentItemsOfSeededCodesAndTheTapOpensTheNews() throws Exception {
        // Before notifications are on, the job reports no work, so host.job returns without
        // waiting.
        assertFalse(host.job());
        replies(0, "feedNotifications", "true", "[{\"code\":\"ASELS\",\"name\":\"\"},{\"code\":\"GARAN\",\"name\":\"\"}]");
        host.permit(true);
        host.scripts(2, 20_000);
        // The first run after enabling does work but posts nothing for the codes it is first
        // given.
        assertTrue(host.job());
        List<Notification> posted = shadowOf(host.notifications).getAllNotifications();
        assertEquals(0, posted.size());

        // Giving GARAN a name through feed lets the next run find one new recent item, posted with
        // the item's title as its text.
        replies(0, "feed", "[{\"code\":\"ASELS\",\"name\":\"\"},{\"code\":\"GARAN\",\"name\":\"Garanti\"}]", "false");
        assertTrue(host.job());
        posted = shadowOf(host.notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Garanti BBVA kredi kampanyası", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Naming ASELS as well brings four more items, which makes five notifications, four of
        // them titled for ASELS news.
        replies(0, "feed", "[{\"code\":\"ASELS\",\"name\":\"Aselsan\"},{\"code\":\"GARAN\",\"name\":\"Garanti\"}]", "false");
        assertTrue(host.job());
        posted = shadowOf(host.notifications).getAllNotifications();
        assertEquals(5, posted.size());
        assertEquals(4, posted.stream().filter(n -> "ASELS · Haber".equals(n.extras.getString(Notification.EXTRA_TITLE))).count());

        int before = Host.Recorder.scripts.size();
        host.tap();
        host.client().onPageFinished(host.webView(), Host.PAGE);
        // The tap's intent reaches the running activity; once the page finishes, exactly one
        // script follows, and it opens the news view.
        assertEquals(List.of("go('news')"), host.scripts(before + 2, 500).subList(before, Host.Recorder.scripts.size()));
    }

    @Test public void tapBeforeThePageIsReadyOpensTheNewsOnceItIs() throws Exception {
        // A fresh Host whose page has not been loaded yet.
        Host fresh = new Host();
        fresh.controller.newIntent(new Intent(fresh.activity, PortfolioActivity.class).putExtra("open_news", true));
        // The news request waits while the page is not ready, so no script comes.
        assertEquals(0, fresh.scripts(1, 200).size());
        fresh.loadPage();
        fresh.client().onPageFinished(fresh.webView(), Host.PAGE);
        // loadPage and the extra onPageFinished both finish the page, yet the news view is opened
        // only once.
        assertEquals(List.of("go('news')"), fresh.scripts(2, 500));
    }
}
