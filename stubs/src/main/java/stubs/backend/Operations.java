/*
 * Stand-in for the app's backend web service (part of stubs.backend.MobileService): the
 * operations of Services/Mobile.asmx that the app's APIController calls, done on the catalogue.
 * Each takes the request's JSON body and gives the "d" object Parser reads: Status OK with a
 * Resulttype, Status ERROR with a reason, or Status EMPTY when nothing matches.
 */
package stubs.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.backend.Catalogue.Act;
import stubs.backend.Catalogue.App;
import stubs.backend.Catalogue.Dev;
import stubs.backend.Catalogue.News;
import stubs.backend.Catalogue.User;

class Operations {
	static final String NOT_LOGGED_IN = "Not logged in";
	static final String AD_ID = "stub-ad-0001";

	/** One request: its body and the session's user, which the operation may change. */
	static class Call {
		final JSONObject in;
		final User loggedIn;
		User user;

		Call(JSONObject in, User user) {
			this.in = in;
			this.loggedIn = user;
			this.user = user;
		}

		String s(String key) {
			return in.optString(key, "");
		}
	}

	private final Catalogue cat;
	private final String base;
	/** device id -> the user last logged in on it */
	private final Map<String, User> deviceUsers = new HashMap<String, User>();
	/** device id -> ids of the news it has seen */
	private final Map<String, Set<Integer>> newsSeen = new HashMap<String, Set<Integer>>();
	private final Map<String, String> pushTokens = new HashMap<String, String>();

	Operations(Catalogue cat, String base) {
		this.cat = cat;
		this.base = base;
	}

	// answers ---------------------------------------------------------------------------------

	static JSONObject ok(String resultType) throws Exception {
		return new JSONObject().put("Status", "OK").put("Resulttype", resultType);
	}

	static JSONObject error(String reason) {
		try {
			return new JSONObject().put("Status", "ERROR").put("reason", reason);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject empty() throws Exception {
		return new JSONObject().put("Status", "EMPTY");
	}

	/** BOResult: Success, Failed, MailUsed */
	static JSONObject result(String resultType, String status) throws Exception {
		return ok(resultType).put("Item", new JSONObject().put("Status", status));
	}

	static JSONObject result(boolean success) throws Exception {
		return result("MobActionResult", success ? "Success" : "Failed");
	}

	/** One page of items (page from 1, appsPerPage), EMPTY when the page holds none. */
	static JSONObject page(List<JSONObject> items, Call c, String resultType) throws Exception {
		int page = Math.max(1, number(c.s("page"), 1));
		int per = Math.max(1, number(c.s("appsPerPage"), 25));
		int from = (page - 1) * per;
		if (from >= items.size())
			return empty();
		JSONArray array = new JSONArray();
		for (int i = from; i < Math.min(items.size(), from + per); i++)
			array.put(items.get(i));
		return ok(resultType).put("Items", array)
				.put("CurrentPage", page)
				.put("TotalPages", (items.size() + per - 1) / per)
				.put("TotalItems", items.size());
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	// filters (the values of the app's filter arrays) -----------------------------------------

	/** priceFilter: all, free, paid */
	static boolean price(String filter, double price) {
		return filter.equals("free") ? price == 0 : filter.equals("paid") ? price > 0 : true;
	}

	/** genre: all, apps, games, or a category (categoryFilter) */
	static boolean genre(String filter, App a) {
		if (filter.equals("") || filter.equals("all"))
			return true;
		if (filter.equals("apps"))
			return !a.isGame();
		if (filter.equals("games"))
			return a.isGame();
		return a.cat.equals(filter);
	}

	/** activityFilter: all, update, new, price (drops) */
	static boolean activity(String filter, Act act) {
		if (filter.equals("update"))
			return act.type == Catalogue.UPDATE;
		if (filter.equals("new"))
			return act.type == Catalogue.NEW;
		if (filter.equals("price"))
			return act.type == Catalogue.DROP;
		return true;
	}

	/** discountFilter: a drop of at least that many percent (other activities pass) */
	static boolean discount(String filter, Act act) {
		if (act.type != Catalogue.DROP || filter.equals(""))
			return true;
		return Math.round((act.from - act.to) * 100 / act.from) >= number(filter, 0);
	}

	/** downloadCountFilter and ratingFilter: at least that many */
	static boolean least(String filter, double value) {
		return filter.equals("") || value >= number(filter, 0);
	}

	/** timing: today, week, month, all */
	long since(String timing) {
		if (timing.equals("today"))
			return cat.now - Catalogue.DAY;
		if (timing.equals("week"))
			return cat.now - 7 * Catalogue.DAY;
		if (timing.equals("month"))
			return cat.now - 30 * Catalogue.DAY;
		return Long.MIN_VALUE;
	}

	// operations ------------------------------------------------------------------------------

	JSONObject call(String op, Call c) throws Exception {
		switch (op) {
		case "ApplicationLaunch":
			return launch(c);
		case "GetActivitiesWithFilter":
			return activities(c);
		case "GetSearchWithFilters":
			return search(c);
		case "GetTopCharts":
			return topCharts(c);
		case "GetCommunityCharts":
			return communityCharts(c);
		case "GetDeveloperCharts":
			return developerCharts(c);
		case "GetDeveloperListing":
			return developerListing(c);
		case "GetAppDetail":
			return details(cat.apps.get(c.in.optInt("appID")), c);
		case "GetAppDetailByBundleID":
			return details(byBundle(c.s("bundleID")), c);
		case "Clikout":
			App clicked = cat.apps.get(c.in.optInt("appID"));
			if (clicked != null)
				clicked.clicks++;
			return result(clicked != null);
		case "Register":
			return register(c);
		case "Login":
			return login(c);
		case "FBLogin":
			return socialLogin(c, "fbstub:");
		case "GoogleLogin":
			return socialLogin(c, "gstub:");
		case "Logout":
			c.user = null;
			return result(true);
		case "LostPassword":
			return result(byEmail(c.s("email")) != null);
		case "ChangeEmail":
			return changeEmail(c);
		case "ChangePassword":
			return changePassword(c);
		case "LikeAdd":
		case "LikeRemove":
			return like(c, op.equals("LikeAdd"));
		case "AlertAddByTargetType":
		case "AlertRemoveByTargetType":
			return alert(c, op.equals("AlertAddByTargetType"));
		case "GetAlertList":
			return alertList(c);
		case "GetDeveloperAlertList":
			return developerAlertList(c);
		case "GetAlarmHistory":
			return alarmHistory(c);
		case "UpdatePushToken":
			if (c.s("token").equals("") || c.s("deviceID").equals(""))
				return result(false);
			pushTokens.put(c.s("deviceID"), c.s("token"));
			return result(true);
		case "GetNewsListing":
			return newsListing(c);
		case "GetNewsDetail":
			for (News n : cat.news)
				if (String.valueOf(n.id).equals(c.s("newsID")))
					return ok("MobNewsListDetailItem").put("Item", cat.news(n, base));
			return empty();
		default:
			return error("Unknown operation " + op);
		}
	}

	private JSONObject launch(Call c) throws Exception {
		String device = c.s("deviceID");
		Set<Integer> seen = newsSeen.get(device);
		int unreadNews = 0;
		for (News n : cat.news)
			if (seen == null || !seen.contains(n.id))
				unreadNews++;
		User user = c.user != null ? c.user : deviceUsers.get(device);
		int unreadAlarms = 0;
		if (user != null)
			for (Act act : alarms(user))
				if (!user.seenAlarms.contains(act))
					unreadAlarms++;
		return ok("MobAppValues").put("Item", new JSONObject()
				.put("AdWhirlID", AD_ID)
				.put("UnreadNewsCount", unreadNews)
				.put("UnreadAlarmsCount", unreadAlarms));
	}

	/** Activities of the last 30 days, newest first. */
	private JSONObject activities(Call c) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Act act : cat.acts) {
			if (act.time < cat.now - 30 * Catalogue.DAY)
				break;
			App a = act.app;
			if (price(c.s("priceFilter"), act.to) && activity(c.s("activityFilter"), act) && genre(c.s("genre"), a)
					&& discount(c.s("discountFilter"), act) && least(c.s("downloadCountFilter"), a.downloads)
					&& least(c.s("ratingFilter"), a.rating))
				items.add(cat.listItem(act, base));
		}
		return page(items, c, "MobActivity");
	}

	private List<App> byDownloads() {
		List<App> apps = new ArrayList<App>(cat.apps.values());
		apps.sort((x, y) -> x.downloads != y.downloads ? y.downloads - x.downloads : Double.compare(y.rating, x.rating));
		return apps;
	}

	/** Apps whose title or developer holds the term, most downloaded first. */
	private JSONObject search(Call c) throws Exception {
		String term = c.s("term").trim().toLowerCase();
		if (term.equals(""))
			return empty();
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (App a : byDownloads())
			if ((a.title.toLowerCase().contains(term) || a.dev.name.toLowerCase().contains(term)) && price(c.s("priceFilter"), a.price())
					&& genre(c.s("genre"), a) && least(c.s("downloadCountFilter"), a.downloads) && least(c.s("ratingFilter"), a.rating))
				items.add(cat.listItem(a.acts.get(0), base));
		return page(items, c, "MobActivity");
	}

	/** Top: all apps; NewComer: apps new in the last 60 days. chartType free, paid or grossing. */
	private JSONObject topCharts(Call c) throws Exception {
		List<App> apps = byDownloads();
		String type = c.s("chartType");
		if (type.equals("grossing"))
			apps.sort((x, y) -> Double.compare(y.price() * y.downloads, x.price() * x.downloads));
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (App a : apps) {
			if (c.s("source").equals("NewComer") && a.newAct().time < cat.now - 60 * Catalogue.DAY)
				continue;
			if ((type.equals("free") && a.price() != 0) || (type.equals("paid") && a.price() == 0) || !genre(c.s("chartGenre"), a))
				continue;
			items.add(cat.listItem(a.acts.get(0), base).put("Rank", items.size() + 1).put("RankMoved", cat.rankMoved(a)));
		}
		return page(items, c, "MobActivity");
	}

	/** Views (in the timing), Likes or Downloads. */
	private JSONObject communityCharts(Call c) throws Exception {
		final String timing = c.s("timing");
		List<App> apps = byDownloads();
		if (c.s("source").equals("Views"))
			apps.sort((x, y) -> y.views(timing) - x.views(timing));
		else if (c.s("source").equals("Likes"))
			apps.sort((x, y) -> y.likes - x.likes);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (App a : apps)
			if (price(c.s("priceFilter"), a.price()) && genre(c.s("genre"), a))
				items.add(cat.listItem(a.acts.get(0), base).put("Rank", items.size() + 1));
		return page(items, c, "MobActivity");
	}

	/** Developers by the views of their apps in the timing. */
	private JSONObject developerCharts(Call c) throws Exception {
		final String timing = c.s("timing");
		List<Dev> devs = new ArrayList<Dev>(cat.devs.values());
		devs.sort((x, y) -> views(y, timing) - views(x, timing));
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Dev d : devs)
			items.add(cat.developerItem(d, c.user, base));
		return page(items, c, "MobDeveloper");
	}

	private static int views(Dev d, String timing) {
		int views = 0;
		for (App a : d.apps)
			views += a.views(timing);
		return views;
	}

	private JSONObject developerListing(Call c) throws Exception {
		Dev dev = cat.devs.get(c.in.optInt("developerID"));
		if (dev == null)
			return empty();
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (App a : byDownloads())
			if (a.dev == dev)
				items.add(cat.listItem(a.acts.get(0), base));
		return page(items, c, "MobActivity");
	}

	private App byBundle(String bundle) {
		for (App a : cat.apps.values())
			if (a.bundle.equals(bundle))
				return a;
		return null;
	}

	/** The rank is the place among the 50 most downloaded apps, else 0. */
	private JSONObject details(App a, Call c) throws Exception {
		if (a == null)
			return empty();
		a.views++;
		int rank = byDownloads().indexOf(a) + 1;
		return ok("MobAppDetail").put("Item", cat.details(a, c.user, rank <= 50 ? rank : 0, base));
	}

	// users -----------------------------------------------------------------------------------

	private User byEmail(String email) {
		for (User u : cat.users)
			if (u.email != null && u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	private static boolean validEmail(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private JSONObject register(Call c) throws Exception {
		String email = c.s("email").trim();
		if (!validEmail(email) || c.s("password").equals(""))
			return result(false);
		if (byEmail(email) != null)
			return result("MobActionResult", "MailUsed");
		User u = new User();
		u.email = email;
		u.username = c.s("username");
		u.password = c.s("password");
		cat.users.add(u);
		return result(true);
	}

	/** username is the e-mail address or the user name. */
	private JSONObject login(Call c) throws Exception {
		String name = c.s("username").trim();
		for (User u : cat.users)
			if (u.password != null && (name.equalsIgnoreCase(u.email) || name.equals(u.username)) && u.password.equals(c.s("password"))) {
				loggedIn(c, u);
				return result("MobLoginResult", "Success");
			}
		return result("MobLoginResult", "Failed");
	}

	/** Facebook tokens "fbstub:<uid>", Google tokens "gstub:<account name>"; a new user on first login. */
	private JSONObject socialLogin(Call c, String prefix) throws Exception {
		String token = c.s("token");
		String id = token.startsWith(prefix) ? token.substring(prefix.length()).trim() : "";
		if (id.equals(""))
			return result("MobLoginResult", "Failed");
		User user = null;
		if (prefix.equals("gstub:"))
			user = byEmail(id);
		else
			for (User u : cat.users)
				if (id.equals(u.fbId))
					user = u;
		if (user == null) {
			user = new User();
			if (prefix.equals("gstub:"))
				user.email = id;
			else
				user.fbId = id;
			user.username = id;
			cat.users.add(user);
		}
		loggedIn(c, user);
		return result("MobLoginResult", "Success");
	}

	private void loggedIn(Call c, User u) {
		c.user = u;
		if (!c.s("deviceID").equals(""))
			deviceUsers.put(c.s("deviceID"), u);
	}

	private JSONObject changeEmail(Call c) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		String email = c.s("email").trim();
		if (!validEmail(email))
			return result(false);
		User other = byEmail(email);
		if (other != null && other != c.user)
			return result("MobActionResult", "MailUsed");
		c.user.email = email;
		return result(true);
	}

	private JSONObject changePassword(Call c) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		if (c.user.password == null || !c.user.password.equals(c.s("oldPassword")) || c.s("newPassword").equals(""))
			return result(false);
		c.user.password = c.s("newPassword");
		return result(true);
	}

	// likes and alerts ------------------------------------------------------------------------

	private JSONObject like(Call c, boolean add) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		App a = cat.apps.get(c.in.optInt("appID"));
		if (a == null)
			return error("Unknown app " + c.in.optInt("appID"));
		boolean changed = add ? c.user.likes.add(a.id) : c.user.likes.remove(a.id);
		if (changed)
			a.likes += add ? 1 : -1;
		return result(changed);
	}

	/** targetType App (type Price, Update; appID an app) or Artist (type Price, Update, New; appID a developer) */
	private JSONObject alert(Call c, boolean add) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		String target = c.s("targetType"), type = c.s("type");
		int id = c.in.optInt("appID");
		boolean valid = target.equals("App") ? cat.apps.containsKey(id) && (type.equals("Price") || type.equals("Update"))
				: target.equals("Artist") && cat.devs.containsKey(id) && (type.equals("Price") || type.equals("Update") || type.equals("New"));
		if (!valid)
			return result(false);
		String key = target + ":" + type + ":" + id;
		return result(add ? c.user.alerts.add(key) : c.user.alerts.remove(key));
	}

	private JSONObject alertList(Call c) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Act act : cat.acts)
			if (act == act.app.acts.get(0) && c.user.alerts.contains("App:" + c.s("alertType") + ":" + act.app.id))
				items.add(cat.listItem(act, base));
		return page(items, c, "MobActivity");
	}

	private JSONObject developerAlertList(Call c) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Dev d : cat.devs.values())
			if (cat.alertFlag(d, c.user) != 0)
				items.add(cat.developerItem(d, c.user, base));
		return page(items, c, "MobDeveloper");
	}

	/** The alarms of a user: the activities of the last 60 days its alerts ask for, newest first. */
	private List<Act> alarms(User u) {
		List<Act> alarms = new ArrayList<Act>();
		for (Act act : cat.acts) {
			if (act.time < cat.now - 60 * Catalogue.DAY)
				break;
			String type = act.type == Catalogue.DROP ? "Price" : act.type == Catalogue.UPDATE ? "Update" : act.type == Catalogue.NEW ? "New" : null;
			if (type != null && (u.alerts.contains("App:" + type + ":" + act.app.id) || u.alerts.contains("Artist:" + type + ":" + act.app.dev.id)))
				alarms.add(act);
		}
		return alarms;
	}

	/** Showing the history marks every alarm seen. */
	private JSONObject alarmHistory(Call c) throws Exception {
		if (c.user == null)
			return error(NOT_LOGGED_IN);
		List<JSONObject> items = new ArrayList<JSONObject>();
		List<Act> alarms = alarms(c.user);
		for (Act act : alarms)
			if (price(c.s("priceFilter"), act.to) && activity(c.s("activityFilter"), act))
				items.add(cat.listItem(act, base));
		c.user.seenAlarms.addAll(alarms);
		return page(items, c, "MobActivity");
	}

	// news ------------------------------------------------------------------------------------

	/** Listing the news marks them read for the device. */
	private JSONObject newsListing(Call c) throws Exception {
		Set<Integer> seen = newsSeen.get(c.s("deviceID"));
		if (seen == null)
			newsSeen.put(c.s("deviceID"), seen = new HashSet<Integer>());
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (News n : cat.news) {
			items.add(cat.news(n, base));
			seen.add(n.id);
		}
		return page(items, c, "MobNewsListItem");
	}

	String newsPage(int id) {
		for (News n : cat.news)
			if (n.id == id)
				return "<html><head><title>" + n.title + "</title></head><body><h1>" + n.title + "</h1>" + n.message + "</body></html>";
		return null;
	}

	int clicks(int appId) {
		return cat.apps.get(appId).clicks;
	}

	byte[] chart(int appId, int w, int h, int days) throws Exception {
		App a = cat.apps.get(appId);
		return a == null ? null : Pictures.chart(a, java.time.Instant.now().toEpochMilli(), w, h, days);
	}
}
