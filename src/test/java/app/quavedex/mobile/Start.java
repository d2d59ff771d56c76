/*
 * The start: mvn -q test -Dtest=Start -Dcalls=FILE. It starts the stand-in for the outside
 * servers, launches PortfolioActivity under Robolectric, finishes loading its page and then runs
 * the calls file, one tab-separated step a line (see README.md). After each step it prints every
 * script the activity evaluates, every intent it starts, every notification posted, and whether
 * the activity has finished.
 */
package app.quavedex.mobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.quavedex.stubs.OutsideServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Recorder.class)
public class Start {
    @Test public void run() throws Exception {
        String calls = System.getProperty("calls");
        OutsideServers servers = OutsideServers.start();
        try {
            Host host = new Host();
            System.out.println("> open the app: " + Host.PAGE);
            host.loadPage();
            print(host);
            if (calls == null) return;
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] step = line.split("\t");
                String[] rest = Arrays.copyOfRange(step, 1, step.length);
                System.out.println("> " + String.join(" ", step));
                try {
                    switch (step[0]) {
                        case "pick": host.pick(new File(step[1])); break;
                        case "cancel": host.cancel(); break;
                        case "say": host.say(rest); break;
                        case "grant": host.permit(true); break;
                        case "deny": host.permit(false); break;
                        case "back": host.back(step[1]); break;
                        case "tap": host.tap(); break;
                        case "job": System.out.println("job: onStartJob returned " + host.job()); break;
                        default: host.call(step[0], rest);
                    }
                } catch (RuntimeException refused) {
                    System.out.println("step not done: " + refused.getMessage());
                }
                print(host);
            }
        } finally {
            servers.stop();
        }
    }

    private static void print(Host host) throws InterruptedException {
        for (String line : host.settle(1500))
            System.out.println(line.length() > 2000 ? line.substring(0, 2000) + "… (" + line.length() + " characters)" : line);
        System.out.println("finished: " + host.activity.isFinishing());
    }
}
