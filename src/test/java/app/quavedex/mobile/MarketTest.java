package app.quavedex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Quotes, quarterly financials, company directory, company page and benchmarks. */
public class MarketTest extends StandInTest {
    /** Makes a bridge call and returns the one reply it brings, which must be ok. */
    private JSONArray reply(String call, String... arguments) throws Exception {
        // replies waits up to 20 seconds for exactly one reply after this call; slot 2 is the ok
        // flag, and the whole reply becomes the message if it is false.
        JSONArray reply = replies(1, call, arguments).get(0);
        assertTrue(reply.toString(), reply.getBoolean(2));
        return reply;
    }

    private static JSONObject chart(JSONArray reply) throws Exception {
        // The payload is chart JSON text; the first entry of chart.result holds the meta and the
        // timestamps.
        return new JSONObject(reply.getString(3)).getJSONObject("chart").getJSONArray("result").getJSONObject(0);
    }

    @Test public void quotesReplyWithTheOneYearChart() throws Exception {
        JSONArray reply = reply("quotes", "THYAO");
        assertEquals("quote", reply.getString(0));
        assertEquals("THYAO", reply.getString(1));
        JSONObject chart = chart(reply);
        assertEquals("THYAO.IS", chart.getJSONObject("meta").getString("symbol"));
        int days = chart.getJSONArray("timestamp").length();
        // Accepting 365 to 367 points checks for one year of daily data without depending on the
        // exact day count.
        assertTrue(String.valueOf(days), days >= 365 && days <= 367);
    }

    @Test public void quarterlyRepliesWithTheRequestedSeries() throws Exception {
        JSONArray reply = reply("quarterly", "THYAO");
        assertEquals("financial", reply.getString(0));
        JSONArray series = new JSONObject(reply.getString(3)).getJSONObject("timeseries").getJSONArray("result");
        // Eight series come back; the first must be revenue, and the eighth must hold at least
        // eight values.
        assertEquals(8, series.length());
        assertEquals("quarterlyTotalRevenue", series.getJSONObject(0).getJSONObject("meta").getJSONArray("type").getString(0));
        assertTrue(series.getJSONObject(7).getJSONArray("quarterlyOrdinarySharesNumber").length() >= 8);
    }

    @Test public void directoryAndCompanyReplyWithTheKapPages() throws Exception {
        JSONArray directory = reply("directory");
        assertEquals("directory", directory.getString(0));
        assertTrue(directory.getString(3).contains("stub-kap-0002\">ASELS<"));
        JSONArray company = reply("company", "THYAO", "stub-kap-0001");
        assertEquals("company", company.getString(0));
        assertEquals("THYAO", company.getString(1));
        assertTrue(company.getString(3).contains("Türk Hava Yolları"));
    }

    @Test public void benchmarksReplyUnderTheirNameWithFiveYearsOfTheirSymbol() throws Exception {
        String[][] benchmarks = {{"bist", "XU100.IS"}, {"dollar", "TRY=X"}, {"gold", "GC=F"}};
        for (String[] benchmark : benchmarks) {
            JSONArray reply = reply("benchmark", benchmark[0]);
            assertEquals("benchmark", reply.getString(0));
            assertEquals(benchmark[0], reply.getString(1));
            assertEquals(benchmark[1], chart(reply).getJSONObject("meta").getString("symbol"));
            // Five years is checked as more than 5 × 365 = 1825 daily points.
            assertTrue(chart(reply).getJSONArray("timestamp").length() > 5 * 365);
        }
    }

    @Test public void invalidArgumentsBringNoFetchAndNoReply() throws Exception {
        // A lowercase code, a one-letter code, an overlong code, an id that doesn't fit the
        // pattern, an id with a path added, and an unknown benchmark name are each rejected.
        host.call("quotes", "thyao");
        host.call("quotes", "A");
        host.call("quarterly", "THYAO12345");
        host.call("company", "THYAO", "abc");
        host.call("company", "THYAO", "stub-kap-0001/../x");
        host.call("company", "thyao", "stub-kap-0001");
        host.call("benchmark", "euro");
        // No script is recorded on loading, so waiting 1.5 seconds for a first script and seeing
        // none shows that no reply came.
        assertEquals(0, host.scripts(1, 1500).size());
    }

    @Test public void failureOnEveryAddressGivesOneReplyWithEmptyPayload() throws Exception {
        host.call("quotes", "ZZZZ");
        // Up to 20 seconds are allowed, since every address must fail before the reply.
        List<String> scripts = host.scripts(1, 20_000);
        // One more second with no second script shows that the failures bring a single reply.
        assertEquals(1, host.scripts(2, 1000).size());
        assertEquals("[\"quote\",\"ZZZZ\",false,\"\"]", Host.reply(scripts.get(0)).toString());
    }
}
