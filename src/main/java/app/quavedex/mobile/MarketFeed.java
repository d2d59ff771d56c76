/*
 * Keeps a cached list of Google News RSS headlines about a user-chosen set of stock codes, and
 * posts notifications for new ones. targets stores a filtered code list and schedule stores the
 * enabled flag and registers a periodic job. refresh queries the feed in groups of codes, turns
 * each RSS item into rows through parse and addItem, and merges in recent cached rows. It then
 * writes the payload, the seen ids and the seeded codes back to the same preferences. A code can
 * trigger notifications only after an earlier refresh where all of its queries succeeded, so the
 * first fetch for a new code stays silent.
 */
package app.quavedex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Xml;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class MarketFeed {
	private static final String CHANNEL = "portfolio_market_news";
	/**
	 * INTERVAL is the 30-minute job period. CACHE_WINDOW is the 5 minutes during which refresh
	 * reuses the stored payload.
	 */
	private static final long INTERVAL = 30 * 60_000L, CACHE_WINDOW = 5 * 60_000L;
	/**
	 * JOB is the job id used both to schedule and to cancel. QUERY_GROUP is the number of codes
	 * combined into one search query.
	 */
	private static final int JOB = 315, QUERY_GROUP = 8;

	private MarketFeed() {
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("market-feed", Context.MODE_PRIVATE);
	}

	/**
	 * Both the stored flag and the system-level notification setting must be on, because the user
	 * can turn notifications off outside the app while the flag stays true.
	 */
	static boolean enabled(Context context) {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		return prefs(context).getBoolean("enabled", false) && notifications.areNotificationsEnabled();
	}

	/**
	 * Returns whether notifications are active after the call. Disabling always clears the flag
	 * and cancels the job.
	 */
	static boolean schedule(Context context, boolean enabled) {
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		if (!enabled) {
			prefs(context).edit().putBoolean("enabled", false).apply();
			scheduler.cancel(JOB);
			return false;
		}

		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Portföy haberleri", NotificationManager.IMPORTANCE_DEFAULT));
		// When notifications are blocked at system level, this returns false without touching the
		// stored flag or the job.
		if (!notifications.areNotificationsEnabled()) return false;

		JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, PortfolioNewsJob.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setPeriodic(INTERVAL)
				.setPersisted(true)
				.build();
		// The parameter is reused, so the stored flag records whether the scheduler accepted the
		// job.
		enabled = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
		prefs(context).edit().putBoolean("enabled", enabled).apply();
		return enabled;
	}

	/**
	 * Input that is not a valid JSON array throws, and the catch below leaves the stored targets
	 * unchanged.
	 */
	static void targets(Context context, String value) {
		try {
			JSONArray input = new JSONArray(value);
			JSONArray cleaned = new JSONArray();
			for (int i = 0; i < input.length(); i += 1) {
				JSONObject item = input.optJSONObject(i);
				if (item == null) continue;
				String code = item.optString("code");
				// The code must be an uppercase letter followed by 1 to 7 uppercase letters or
				// digits. For example "THYAO" passes, while "X" and "a1" are skipped.
				if (!code.matches("[A-Z][A-Z0-9]{1,7}")) continue;
				String name = item.optString("name");
				if (name.length() > 100) name = name.substring(0, 100);
				cleaned.put(new JSONObject().put("code", code).put("name", name));
			}
			prefs(context).edit().putString("targets", cleaned.toString()).apply();
		} catch (JSONException ignored) {
		}
	}
	/**
	 * addItem uses this to drop any item whose link is not an https news.google.com article path.
	 */
	static boolean allowedSource(Uri uri) {
		String host = uri.getHost();
		return "https".equals(uri.getScheme()) && host != null && host.equalsIgnoreCase("news.google.com") && uri.getPath() != null && uri.getPath().startsWith("/rss/articles/");
	}

	/**
	 * The notifications flag is recomputed on every read, because it can change outside the app.
	 */
	static JSONObject cached(Context context) throws JSONException {
		return new JSONObject(prefs(context).getString("payload", "{}"))
				.put("notifications", enabled(context));
	}

	static synchronized JSONObject refresh(Context context) throws JSONException {
		SharedPreferences prefs = prefs(context);
		String targetsJson = prefs.getString("targets", "[]");
		JSONArray targets = new JSONArray(targetsJson);
		// With no targets, an empty result is returned and nothing is stored.
		if (targets.length() == 0) return new JSONObject().put("rows", new JSONArray()).put("notifications", enabled(context));
		// The cache is reused only when the serialized targets string is identical and the last
		// successful refresh was under five minutes ago.
		if (targetsJson.equals(prefs.getString("last-targets", "")) && System.currentTimeMillis() - prefs.getLong("last-success", 0L) < CACHE_WINDOW) return cached(context);

		LinkedHashMap<String, JSONObject> collected = new LinkedHashMap<>();
		Set<String> requestedCodes = new HashSet<>(), successfulCodes = new HashSet<>();
		boolean sawSuccessfulQuery = false, sawFailedQuery = false;
		// For 20 targets the offsets are 0, 8 and 16, which gives groups of 8, 8 and 4 codes.
		for (int offset = 0; offset < targets.length(); offset += QUERY_GROUP) {
			JSONArray group = new JSONArray();
			List<String> symbols = new ArrayList<>();
			Set<String> groupedCodes = new HashSet<>();
			for (int i = offset; i < Math.min(offset + QUERY_GROUP, targets.length()); i += 1) {
				JSONObject target = targets.getJSONObject(i);
				String code = target.getString("code");
				requestedCodes.add(code);
				groupedCodes.add(code);
				group.put(target);
				symbols.add("\"" + code + "\"");
			}
			// For two codes this produces ("THYAO" OR "ASELS") when:7d.
			String terms = "(" + String.join(" OR ", symbols) + ") when:7d";
			boolean groupComplete = true;
			// Each group sends two queries: one limited to kap.org.tr and one excluding it. Rows
			// are keyed by id, so an article found by both queries is kept once.
			for (String query : new String[] { terms + " site:kap.org.tr", terms + " -site:kap.org.tr" }) {
				// An interrupted thread gets the cached payload, and no state is written.
				if (Thread.currentThread().isInterrupted()) return cached(context);
				try {
					String url = "https://news.google.com/rss/search?q="
							+ URLEncoder.encode(query, StandardCharsets.UTF_8.name()) + "&hl=tr&gl=TR&ceid=TR%3Atr";
					for (JSONObject item : parse(PortfolioActivity.download(url), group)) collected.put(item.getString("id"), item);
					sawSuccessfulQuery = true;
				} catch (Exception ignored) {
					groupComplete = false;
					sawFailedQuery = true;
				}
			}
			// Tüm sorguları başarılı olan kodlar sonraki yenilemelerde bildirim alabilir.
			if (groupComplete) successfulCodes.addAll(groupedCodes);
		}
		// When every query failed, the stored state is left as it was and the cached rows come
		// back with an error message.
		if (!sawSuccessfulQuery) return cached(context).put("error", "Haber dizinine erişilemedi. Son kaydedilen haberler gösteriliyor.");

		// Cached rows are merged back only if their code is still requested and they are under
		// seven days old. putIfAbsent lets the freshly fetched copy win.
		JSONArray cachedRows = cached(context).optJSONArray("rows");
		if (cachedRows != null) {
			for (int i = 0; i < cachedRows.length(); i += 1) {
				JSONObject item = cachedRows.optJSONObject(i);
				if (item == null || !requestedCodes.contains(item.optString("code"))
						|| item.optLong("time") < System.currentTimeMillis() - 7L * 24 * 60 * 60_000L) continue;
				collected.putIfAbsent(item.optString("id"), item);
			}
		}

		List<JSONObject> fetched = new ArrayList<>(collected.values());
		fetched.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("time")).reversed());
		// seen holds the row ids from the previous payload. At the end it is replaced by seenNow,
		// the ids of this run's rows.
		Set<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<>()));
		Set<String> seededCodes = new HashSet<>(prefs.getStringSet("seeded-codes", new HashSet<>()));
		// Codes no longer targeted are removed. A code that is added again must pass another fully
		// successful refresh before it can notify.
		seededCodes.retainAll(requestedCodes);
		JSONArray rows = new JSONArray();
		Set<String> seenNow = new HashSet<>();
		int notified = 0;
		// At most the 120 newest rows are kept.
		for (int i = 0; i < Math.min(120, fetched.size()); i += 1) {
			JSONObject item = fetched.get(i);
			String id = item.getString("id");
			seenNow.add(id);
			rows.put(item);

			// Each refresh posts at most four notifications. Each must be for a code seeded before
			// this run, with an unseen id and published within the last 24 hours. successfulCodes
			// are added only after this loop, so a code's first complete refresh seeds it without
			// notifying.
			if (enabled(context) && seededCodes.contains(item.optString("code")) && !seen.contains(id) && notified < 4
					&& item.optLong("time") >= System.currentTimeMillis() - 24L * 60 * 60_000L) {
				notify(context, item);
				notified += 1;
			}
		}

		// The time is formatted as day.month hour:minute in Istanbul time.
		String updated = DateTimeFormatter.ofPattern("dd.MM HH:mm").format(ZonedDateTime.now(ZoneId.of("Europe/Istanbul")));
		JSONObject payload = new JSONObject()
				.put("rows", rows)
				.put("updated", updated)
				.put("notifications", enabled(context));
		// When only some queries failed, the results are still stored, together with a warning.
		if (sawFailedQuery) payload.put("error", "Bazı haber sorguları tamamlanamadı.");
		seededCodes.addAll(successfulCodes);
		prefs.edit().putString("payload", payload.toString()).putString("last-targets", targetsJson).putLong("last-success", System.currentTimeMillis())
				.putStringSet("seen", seenNow).putStringSet("seeded-codes", seededCodes).apply();
		return payload;
	}

	/**
	 * Strips HTML markup and entities, then collapses runs of whitespace into single spaces.
	 */
	private static String plain(String value) {
		return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim().replaceAll("\\s+", " ");
	}

	private static String normalize(String value) {
		String normalized = Normalizer.normalize(value.toLowerCase(Locale.forLanguageTag("tr-TR")).replace('ı', 'i'), Normalizer.Form.NFD);
		return normalized.replaceAll("\\p{M}", "");
	}

	private static boolean matches(String text, String code, String name) {
		// The code must stand as a whole token. For example "ASELS hisse" matches, but "aselsan"
		// does not, because the next character is a letter.
		boolean wordMatch = Pattern.compile("(?<![a-z0-9])" + Pattern.quote(normalize(code)) + "(?![a-z0-9])").matcher(normalize(text)).find();
		if (wordMatch) return true;

		String companyName = normalize(name);
		// The company name is used as a fallback only when its normalized form has at least 4
		// characters.
		return companyName.length() >= 4 && Pattern.compile("(?<![a-z0-9])" + Pattern.quote(companyName) + "(?![a-z0-9])").matcher(normalize(text)).find();
	}
	private static String crop(String value, int limit) {
		// Cropped values end with an ellipsis, so their length is limit plus one.
		return value.length() > limit ? value.substring(0, limit) + "…" : value;
	}

	private static String effect(String title) {
		String value = normalize(title);
		// Negative keywords are checked first, so a title containing both kinds is marked Olumsuz.
		if (value.matches(".*\\b(iptal|durduruldu|dusus|zarar|ceza|dusurdu)\\b.*")) return "Olumsuz";
		if (value.matches(".*\\b(sozlesme imzaladi|yeni siparis|karini artirdi|ihracat anlasmasi)\\b.*")) return "Olumlu";
		return "Nötr";
	}

	static List<JSONObject> parse(String xml, JSONArray targets) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Document type declarations are not processed.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
		parser.setInput(new StringReader(xml));
		ArrayList<JSONObject> rows = new ArrayList<>();
		Map<String, String> item = null;
		String source = "";
		// Only title, link, source and pubDate inside an item are captured. Tags outside an item,
		// such as the channel title, are ignored.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG && "item".equals(name)) {
				item = new LinkedHashMap<>();
				source = "";
			} else if (event == XmlPullParser.START_TAG && item != null && ("title".equals(name) || "link".equals(name) || "source".equals(name) || "pubDate".equals(name))) {
				// The url attribute can be absent, leaving source null. addItem then treats the
				// item as non-KAP.
				if ("source".equals(name)) source = parser.getAttributeValue(null, "url");
				// nextText moves the parser to the element's end tag before the loop calls next.
				item.put(name, parser.nextText());
			} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
				addItem(rows, item, source, targets);
				item = null;
			}
		}
		return rows;
	}

	private static void addItem(List<JSONObject> rows, Map<String, String> raw, String source, JSONArray targets) throws JSONException {
		String title = plain(raw.getOrDefault("title", ""));
		String publisher = plain(raw.getOrDefault("source", ""));
		String url = raw.getOrDefault("link", "");
		if (!allowedSource(Uri.parse(url)) || title.isEmpty()) return;
		String sourceHost = source == null ? null : Uri.parse(source).getHost();
		boolean kap = "kap.org.tr".equals(sourceHost) || "www.kap.org.tr".equals(sourceHost);
		String sourceLabel = " - " + publisher;
		// Feed titles end with " - Publisher", and that suffix is removed here. For example "Title
		// - Publisher" becomes "Title".
		if (title.endsWith(sourceLabel)) title = title.substring(0, title.length() - sourceLabel.length());
		String normalizedTitle = normalize(title);
		boolean rumor = !kap && normalizedTitle.matches(".*\\b(iddia|iddiasi|soylenti|soylentisi|duyum)\\b.*");
		long time;
		try {
			// An item whose pubDate is missing or not RFC 1123 is dropped.
			time = ZonedDateTime.parse(raw.getOrDefault("pubDate", ""), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException ignored) {
			return;
		}
		// One row is added for each matching target. Because the id is code:url, an article that
		// mentions two codes yields two rows.
		for (int i = 0; i < targets.length(); i += 1) {
			JSONObject target = targets.getJSONObject(i);
			String code = target.getString("code");
			if (!matches(title, code, target.optString("name"))) continue;
			rows.add(new JSONObject().put("id", code + ":" + url).put("code", code).put("title", crop(title, 220))
					.put("publisher", crop(publisher, 60)).put("kind", kap ? "KAP" : rumor ? "Duyum" : "Haber")
					.put("effect", rumor ? "Nötr" : effect(title)).put("summary", "").put("time", time).put("url", url));
		}
	}

	private static void notify(Context context, JSONObject news) {
		Intent open = new Intent(context, PortfolioActivity.class).putExtra("open_news", true);
		// Every notification shares request code 913, so they all use one PendingIntent that opens
		// the activity with open_news set.
		PendingIntent pending = PendingIntent.getActivity(context, 913, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.quavedex)
				.setContentTitle(news.optString("code") + " · " + news.optString("kind"))
				.setContentText(news.optString("title"))
				.setStyle(new Notification.BigTextStyle().bigText(news.optString("title")))
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		try {
			// The notification id is derived from the row id's hash, so the same row replaces its
			// earlier notification. A SecurityException from a missing posting permission is
			// swallowed.
			context.getSystemService(NotificationManager.class).notify(news.optString("id").hashCode(), notification);
		} catch (SecurityException ignored) {
		}
	}
}
