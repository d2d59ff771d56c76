package app.quavedex.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.quavedex.stubs.OutsideServers;

/** Tests that run the opened app against the stand-in for the outside servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Recorder.class)
public abstract class StandInTest {
    protected OutsideServers servers;
    protected Host host;

    @Before public void open() throws Exception {
        servers = OutsideServers.start();
        host = new Host();
        host.loadPage();
    }

    @After public void close() throws Exception {
        servers.stop();
    }

    /** Makes a bridge call and returns the replies it brings, once count of them have come. */
    protected List<JSONArray> replies(int count, String call, String... arguments) throws Exception {
        int before = Host.Recorder.scripts.size();
        host.call(call, arguments);
        List<JSONArray> replies = new ArrayList<>();
        for (String script : host.scripts(before + count, 20_000).subList(before, Host.Recorder.scripts.size()))
            replies.add(Host.reply(script));
        assertEquals(replies.toString(), count, replies.size());
        return replies;
    }
}
