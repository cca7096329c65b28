/*
 * Stand-in for the app's backend web service (part of stubs.backend.MobileService): the data it
 * serves. Loads stubs/backend/catalogue.json (apps, developers, news, users), generates the rows
 * the file describes by rule, and turns them into the JSON objects the app's bo classes read.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Catalogue {
	static final long DAY = 24L * 3600 * 1000;

	static final int NEW = 1;
	static final int DROP = 2;
	static final int INCREASE = 3;
	static final int UPDATE = 4;

	static class Dev {
		int id;
		String name, email, website;
		List<App> apps = new ArrayList<App>();
	}

	static class Act {
		App app;
		int type;
		long time;
		double from, to;
		String version;
	}

	static class App {
		int id, ratingCount, downloads, screenshots, likes, clicks, views;
		String title, cat, bundle, video, desc, whatsNew, size;
		double rating;
		boolean banner;
		Dev dev;
		/** newest first */
		List<Act> acts = new ArrayList<Act>();

		double price() {
			return acts.get(0).to;
		}

		String version() {
			return acts.get(0).version;
		}

		boolean isGame() {
			return cat.startsWith("GAME_");
		}

		Act newAct() {
			return acts.get(acts.size() - 1);
		}

		/** price at a time, for the chart */
		double priceAt(long t) {
			for (Act a : acts)
				if (a.time <= t)
					return a.to;
			return Double.NaN;
		}

		/** views in the period: today, week, month, all (a fixed share of the downloads plus this server's views) */
		int views(String timing) {
			int all = downloads / 50 + id % 97 + views;
			if ("today".equals(timing))
				return all / 60 + views;
			if ("week".equals(timing))
				return all / 12 + views;
			if ("month".equals(timing))
				return all / 4 + views;
			return all;
		}
	}

	static class News {
		int id, targetId;
		String type, target, title, message;
		long time;
	}

	static class User {
		String email, username, password, fbId;
		Set<Integer> likes = new HashSet<Integer>();
		/** "App:Price:101", "Artist:New:10" */
		Set<String> alerts = new HashSet<String>();
		Set<Act> seenAlarms = new HashSet<Act>();
	}

	/** the wall clock (java.time, which Robolectric's sandbox leaves alone, unlike System.currentTimeMillis) */
	final long now = java.time.Instant.now().toEpochMilli();
	final Map<Integer, App> apps = new LinkedHashMap<Integer, App>();
	final Map<Integer, Dev> devs = new LinkedHashMap<Integer, Dev>();
	final List<News> news = new ArrayList<News>();
	final List<User> users = new ArrayList<User>();
	/** every activity, newest first */
	final List<Act> acts = new ArrayList<Act>();

	Catalogue() throws Exception {
		InputStream in = Catalogue.class.getResourceAsStream("/stubs/backend/catalogue.json");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		JSONObject json = new JSONObject(buf.toString("UTF-8"));

		JSONArray ds = json.getJSONArray("developers");
		for (int i = 0; i < ds.length(); i++) {
			JSONArray d = ds.getJSONArray(i);
			Dev dev = new Dev();
			dev.id = d.getInt(0);
			dev.name = d.getString(1);
			dev.email = d.getString(2);
			dev.website = d.getString(3);
			devs.put(dev.id, dev);
		}

		JSONArray as = json.getJSONArray("apps");
		for (int i = 0; i < as.length(); i++) {
			JSONObject a = as.getJSONObject(i);
			App app = new App();
			app.id = a.getInt("id");
			app.title = a.getString("t");
			app.dev = devs.get(a.getInt("dev"));
			app.cat = a.getString("cat");
			app.rating = a.getDouble("r");
			app.ratingCount = a.getInt("rc");
			app.downloads = a.getInt("dl");
			app.bundle = a.getString("b");
			app.video = a.optString("vid");
			app.banner = a.optBoolean("bn");
			app.screenshots = a.optInt("ss", 3);
			app.desc = a.optString("desc", null);
			app.whatsNew = a.optString("new", null);
			addApp(app, a.getString("ev"));
		}

		JSONObject g = json.getJSONObject("generated");
		JSONArray adj = g.getJSONArray("adj"), noun = g.getJSONArray("noun"), cats = g.getJSONArray("cats");
		JSONArray prices = g.getJSONArray("prices"), discounts = g.getJSONArray("discounts"), dls = g.getJSONArray("downloads");
		for (int i = 0; i < g.getInt("count"); i++) {
			App app = new App();
			app.id = g.getInt("first") + i;
			app.title = adj.getString(i % adj.length()) + " " + noun.getString(i / adj.length());
			app.dev = devs.get(i % 10 + 1);
			app.cat = cats.getString(i % cats.length());
			app.rating = 3.8 + (i * 7 % 12) / 10.0;
			app.downloads = dls.getInt(i % dls.length());
			app.ratingCount = app.downloads / 40 + i;
			app.bundle = "com.example.generated." + app.title.toLowerCase(Locale.US).replace(' ', '.');
			app.video = "";
			app.banner = i % 4 == 0;
			app.screenshots = 2 + i % 3;
			double price = prices.getDouble(i % prices.length());
			double dropped = Math.round(price * (100 - discounts.getInt(i % discounts.length()))) / 100.0;
			String ev = "N" + (60 + 9 * i) + ":" + price + ":1.0";
			if (i % 3 == 0)
				ev += " U" + (20 + i % 15) + ":1." + (1 + i % 4);
			ev += " D" + (0.35 * i) + ":" + dropped;
			addApp(app, ev);
		}
		Collections.sort(acts, (x, y) -> Long.compare(y.time, x.time));

		JSONArray ns = json.getJSONArray("news");
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			News item = new News();
			item.id = n.getInt("id");
			item.type = n.getString("type");
			item.target = n.getString("target");
			item.targetId = n.optInt("tid");
			item.title = n.getString("title");
			item.message = n.getString("msg");
			item.time = now - (long) (n.getDouble("days") * DAY);
			news.add(item);
		}
		Collections.sort(news, (x, y) -> Long.compare(y.time, x.time));

		JSONArray us = json.getJSONArray("users");
		for (int i = 0; i < us.length(); i++) {
			JSONObject u = us.getJSONObject(i);
			User user = new User();
			user.email = u.getString("email");
			user.username = u.getString("username");
			user.password = u.getString("password");
			JSONArray likes = u.getJSONArray("likes");
			for (int j = 0; j < likes.length(); j++) {
				user.likes.add(likes.getInt(j));
				apps.get(likes.getInt(j)).likes++;
			}
			JSONArray alerts = u.getJSONArray("alerts");
			for (int j = 0; j < alerts.length(); j++)
				user.alerts.add(alerts.getString(j));
			users.add(user);
		}
	}

	/** Reads the events string: N<days>:<price>:<version>, U<days>:<version>, D<days>:<price>, I<days>:<price>. */
	private void addApp(App app, String events) {
		double price = 0;
		String version = "";
		for (String ev : events.trim().split("\\s+")) {
			String[] p = ev.substring(1).split(":");
			Act act = new Act();
			act.app = app;
			act.time = now - (long) (Double.parseDouble(p[0]) * DAY);
			act.from = price;
			switch (ev.charAt(0)) {
			case 'N':
				act.type = NEW;
				price = Double.parseDouble(p[1]);
				version = p[2];
				break;
			case 'U':
				act.type = UPDATE;
				version = p[1];
				break;
			default:
				act.type = ev.charAt(0) == 'D' ? DROP : INCREASE;
				price = Double.parseDouble(p[1]);
			}
			act.to = price;
			act.version = version;
			app.acts.add(0, act);
			acts.add(act);
		}
		if (app.size == null)
			app.size = String.format(Locale.US, "%.1f MB", 2 + (app.id * 37 % 400) / 10.0);
		apps.put(app.id, app);
		app.dev.apps.add(app);
	}

	// JSON the bo classes read ----------------------------------------------------------------

	static String price(double p) {
		return p == 0 ? "Free" : String.format(Locale.US, "$%.2f", p);
	}

	static String date(long t) {
		return "/Date(" + t + ")/";
	}

	/** The list group of a time: Today, Yesterday, This week, Older. */
	String group(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		if (t >= today)
			return "Today";
		if (t >= today - DAY)
			return "Yesterday";
		if (t >= today - 6 * DAY)
			return "This week";
		return "Older";
	}

	int rankMoved(App a) {
		return a.id * 7 % 11 - 5;
	}

	/** BOApp's fields */
	JSONObject app(App a, String base) throws Exception {
		return new JSONObject()
				.put("AppID", a.id)
				.put("Title", a.title)
				.put("Author", a.dev.name)
				.put("IconUrlNoParam", base + "/img/icon/" + a.id)
				.put("Price", a.price())
				.put("FormattedPrice", price(a.price()))
				.put("Rating", a.rating)
				.put("RatingCount", a.ratingCount)
				.put("Category", a.cat)
				.put("Version", a.version())
				.put("Likes", a.likes)
				.put("Rank", 0)
				.put("RankMoved", 0);
	}

	/** BOAppListItem: the app with one of its activities (the price is the one after it) */
	JSONObject listItem(Act act, String base) throws Exception {
		return app(act.app, base)
				.put("Type", act.type)
				.put("Price", act.to)
				.put("FormattedPrice", price(act.to))
				.put("Version", act.version)
				.put("PriceFrom", act.from)
				.put("FormattedPriceFrom", price(act.from))
				.put("Created", date(act.time))
				.put("TimeGroup", group(act.time));
	}

	int alertFlag(Dev d, User u) {
		if (u == null)
			return 0;
		return (u.alerts.contains("Artist:Update:" + d.id) ? 1 : 0) + (u.alerts.contains("Artist:Price:" + d.id) ? 2 : 0)
				+ (u.alerts.contains("Artist:New:" + d.id) ? 4 : 0);
	}

	/** BODeveloper's fields */
	JSONObject developer(JSONObject json, Dev d, User u, String base) throws Exception {
		int alertCount = 0, likeCount = 0;
		for (User other : users)
			if (alertFlag(d, other) != 0)
				alertCount++;
		for (App a : d.apps)
			likeCount += a.likes;
		return json.put("DeveloperID", d.id)
				.put("Author", d.name)
				.put("DeveloperAlertFlag", alertFlag(d, u))
				.put("DeveloperWebsite", d.website)
				.put("DeveloperEmail", d.email)
				.put("AlertCount", alertCount)
				.put("LikeCount", likeCount)
				.put("DeveloperAppCount", d.apps.size());
	}

	JSONObject developerItem(Dev d, User u, String base) throws Exception {
		return developer(new JSONObject().put("IconUrlNoParam", base + "/img/dev/" + d.id), d, u, base);
	}

	/** BOAppDetails */
	JSONObject details(App a, User u, int rank, String base) throws Exception {
		JSONObject json = app(a, base).put("Rank", rank).put("RankMoved", rankMoved(a));
		JSONArray shots = new JSONArray();
		for (int i = 1; i <= a.screenshots; i++)
			shots.put(base + "/img/shot/" + a.id + "_" + i);
		JSONArray acts = new JSONArray();
		for (Act act : a.acts)
			acts.put(new JSONObject()
					.put("Type", act.type)
					.put("PriceFrom", act.from)
					.put("PriceTo", act.to)
					.put("FormattedPriceFrom", price(act.from))
					.put("FormattedPriceTo", price(act.to))
					.put("Version", act.version)
					.put("Created", date(act.time)));
		// the price button: the last price change of the last 30 days, or NEW for two weeks
		String design = "Neutral", value = "";
		for (Act act : a.acts) {
			if (act.time < now - 30 * DAY)
				break;
			if (act.type == DROP || act.type == INCREASE) {
				design = act.type == DROP ? "Green" : "Red";
				value = (act.type == DROP ? "-" : "+") + Math.round(Math.abs(act.from - act.to) * 100 / act.from) + "%";
				break;
			}
		}
		if (value.equals("") && a.newAct().time > now - 14 * DAY)
			value = "NEW";
		String whatsNew = a.whatsNew;
		if (whatsNew == null)
			whatsNew = a.acts.get(0).type == UPDATE ? "Version " + a.version() + ": fixes and small improvements." : "";
		json.put("Screenshots", shots)
				.put("Description", a.desc != null ? a.desc : "<b>" + a.title + "</b> by " + a.dev.name + ".<br/>One of the apps in the "
						+ a.cat.replace('_', ' ').toLowerCase(Locale.US) + " category, downloaded " + a.downloads + " times.")
				.put("WhatsNew", whatsNew)
				.put("InMyList", u != null && (u.alerts.contains("App:Price:" + a.id) || u.alerts.contains("App:Update:" + a.id)))
				.put("InPaList", u != null && u.alerts.contains("App:Price:" + a.id))
				.put("InUpdateList", u != null && u.alerts.contains("App:Update:" + a.id))
				.put("ULike", u != null && u.likes.contains(a.id))
				.put("Compatibility", "Android 4.0 and up")
				.put("MarketURL", "https://play.google.com/store/apps/details?id=" + a.bundle)
				.put("Activities", acts)
				.put("PriceButtonDesignType", design)
				.put("PriceButtonValue", value)
				.put("BannerImage", a.banner ? base + "/img/banner/" + a.id : "")
				.put("VideoURL", a.video.equals("") ? "" : "https://www.youtube.com/watch?v=" + a.video)
				.put("VideoPreviewURL", a.video.equals("") ? "" : base + "/img/video/" + a.id)
				.put("DownloadCount", a.downloads)
				.put("FileSize", a.size);
		return developer(json, a.dev, u, base);
	}

	static final String[] TARGET_TYPES = { "App", "AppDirect", "Url", "UrlInApp", "UrlDirectInApp", "No" };

	/** BONewsItem */
	JSONObject news(News n, String base) throws Exception {
		boolean toApp = n.target.startsWith("App");
		boolean toUrl = n.target.startsWith("Url");
		return new JSONObject()
				.put("NewsID", n.id)
				.put("TargetID", toApp ? n.targetId : 0)
				.put("TargetType", n.target)
				.put("StartDate", date(n.time))
				.put("Title", n.title)
				.put("Message", n.message)
				.put("ContentURL", toUrl ? base + "/news/" + n.id + ".html" : "")
				.put("Group", group(n.time))
				.put("IconUrlNoParam", toApp ? base + "/img/icon/" + n.targetId : base + "/img/news/" + n.id)
				.put("TargetUrl", toUrl ? base + "/news/" + n.id + ".html" : "")
				.put("NewsType", n.type);
	}
}
