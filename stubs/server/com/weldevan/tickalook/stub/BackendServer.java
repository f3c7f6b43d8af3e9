/*
 * Serves a mock of the app's backend over the JDK HTTP server on the loopback address. /conf.json
 * points the app at /api/, /files/ returns the images, font and pages built at start-up, and any
 * other path gets 404. Each /api/ request is read from form, multipart or query fields. api() then
 * applies the app-version gate and, for calls that need one, the session check before call()
 * dispatches by name. All of this runs under a lock on the server, so the in-memory lists change
 * one request at a time. Answers are JSON envelopes with error code 1 on success, while a thrown
 * Fail becomes its own code and message.
 */
package com.weldevan.tickalook.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's backend, which cannot be had here: the config file at app_conf_url
 * (/conf.json), every ApiManager call under /api/ and the
 * images and tag-icon font under /files/. Members, looks, ticks, comments, follows and activities
 * live in memory; staff content comes from backend-data.json beside this file. Runs on the JDK's
 * HTTP server on localhost, outside Android too:
 *   java stubs/server/com/weldevan/tickalook/stub/BackendServer.java [port]   (default 8765)
 * Tests call start(port) and stop(); each start begins with fresh state.
 */
public class BackendServer implements HttpHandler {

	static final String EMPTY_MD5 = "d41d8cd98f00b204e9800998ecf8427e";
	static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
	static final Pattern MENTION = Pattern.compile("@\\[(\\d+):[^\\]]*\\]");
	static final Set<String> AUTH = Set.of("updatePushToken", "updateMemberLang", "addComment", "delLookComment",
			"reportLookComment", "tickLook", "delLook", "uploadLook", "followUser", "getActivity", "getUserSelfInfo",
			"updateProfile", "updateProfilePicture", "changePass");
	static final Map<String, Long> PERIOD = Map.of("d", 1L, "w", 7L, "m", 30L, "y", 365L);
	private static BackendServer running;
	/** Switches for tests, null = the data file's: the minimum app version (below it every call answers
	 *  9999) and the app version the config announces (AppVersionAndroid Value). */
	public static volatile String minVersion, appVersion;
	/** Switch for tests: the data file's "full" banner opens a full-page ad on every Home start, so
	 *  getBanner leaves it out unless this is set. */
	public static volatile boolean fullBanner;

	static class Member { int id, coverW, coverH; String email = "", pwd = EMPTY_MD5, fbId = "", name = "", username = "",
			type = "M", sex = "", yob = "", country = "", zodiac = "", job = "", desc = "", fbUrl = "", blog = "",
			twitter = "", weibo = "", pic = "avatar.png", cover = "", lang = "en", push = "", uuid = "", lat = "", lon = "";
			String[] setting = { "0", "1", "0", "1" }; }
	static class Look { int id, views; Member owner; String image, desc, sex; long time = now();
			List<Map<String, Object>> tags = new ArrayList<>(); }
	static class Tick { Member by; Look look; long time = now(); }
	static class Comment { int id; Member by; Look look; String msg; long time = now();
			Set<Member> reportedBy = new LinkedHashSet<>(); }
	static class Follow { Member from, to; }
	static class Activity { int id; Member to, from; String type, msg; Look look; Object cause; long time = now(); }
	static class Fail extends RuntimeException { final int code; Fail(int code, String msg) { super(msg); this.code = code; } }

	final HttpServer http;
	final ExecutorService pool = Executors.newCachedThreadPool();
	final String base, started = date(now());
	final Map<String, Object> data;
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Member> tokens = new HashMap<>();
	final List<String> brandNames = new ArrayList<>();
	// Every list keeps the newest entry first.
	final List<Member> members = new ArrayList<>();
	final List<Look> looks = new ArrayList<>();
	final List<Tick> ticks = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Follow> follows = new ArrayList<>();
	final List<Activity> activities = new ArrayList<>();
	int memberSeq, lookSeq, commentSeq, activitySeq, picSeq;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Backend stand-in: " + running.base + "conf.json");
	}

	/** Starts the server on localhost:port with fresh state, stopping a running one first. */
	public static synchronized void start(int port) throws IOException {
		stop();
		running = new BackendServer(port);
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	BackendServer(int port) throws IOException {
		base = "http://localhost:" + port + "/";
		Path p = Paths.get("stubs/server/backend-data.json");
		InputStream in = Files.exists(p) ? Files.newInputStream(p) : BackendServer.class.getResourceAsStream("/backend-data.json");
		data = map(Json.parse(new String(in.readAllBytes(), UTF_8)));
		in.close();
		for (Map.Entry<String, Object> e : map(data.get("images")).entrySet()) {
			List<Object> s = list(e.getValue());
			files.put(e.getKey(), png(num(s.get(0), 1), num(s.get(1), 1), Integer.parseInt(str(s.get(2)).substring(1), 16)));
		}
		Path font = Paths.get(str(data.get("iconFont")));
		if (Files.exists(font)) files.put(font.getFileName().toString(), Files.readAllBytes(font));
		for (Object o : list(data.get("articles"))) {
			Map<String, Object> a = map(o);
			files.put(str(a.get("link")), ("<html><body><h1>" + a.get("Title") + "</h1><p>" + a.get("SubTitle")
					+ "</p>" + str(a.get("Body")) + "</body></html>").getBytes(UTF_8));
		}
		Map<String, Object> update = map(data.get("update"));
		if (update.get("page") != null) files.put(str(update.get("path")), str(update.get("page")).getBytes(UTF_8));
		for (Object o : list(data.get("brandNames"))) brandNames.add(str(o));
		for (Object o : list(data.get("brands"))) {
			Map<String, Object> b = map(o);
			Member m = new Member();
			m.id = num(b.get("MemberId"), 0);
			m.type = "C";
			m.name = str(b.get("DisplayName"));
			m.username = str(b.get("Username"));
			// A brand with an e-mail and password signs in like a member.
			m.email = str(b.get("Email"));
			if (b.get("Password") != null) m.pwd = md5(str(b.get("Password")));
			m.desc = str(b.get("Description"));
			m.pic = str(b.get("ProfilePath"));
			m.cover = str(b.get("BigImagePath"));
			m.coverW = num(b.get("BigImagePathWidth"), 0);
			m.coverH = num(b.get("BigImagePathHeight"), 0);
			members.add(0, m);
			memberSeq = Math.max(memberSeq, m.id);
		}
		for (Object o : list(data.get("looks"))) {
			Map<String, Object> l = map(o);
			addLook(findMember(str(l.get("MemberId"))), str(l.get("ImagePath")), str(l.get("Description")),
					str(l.get("sex")), list(l.get("tags")));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	/***************************** HTTP *****************************/

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json";
		byte[] in = ex.getRequestBody().readAllBytes(), out = null;
		synchronized (this) {
			if (path.equals("/conf.json")) {
				out = Json.write(obj("base_url", base + "api/", "UpdateDate", started)).getBytes(ISO_8859_1);
			} else if (path.startsWith("/files/")) {
				String name = path.substring(7);
				out = files.get(name);
				type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
						: name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
			} else if (path.startsWith("/api/")) {
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				Map<String, String> p = ct.contains("boundary=") ? multipart(in, ct.substring(ct.indexOf("boundary=") + 9))
						: form(new String(in, UTF_8));
				if (ex.getRequestURI().getRawQuery() != null) p.putAll(form(ex.getRequestURI().getRawQuery()));
				out = Json.write(api(path.substring(5), p)).getBytes(ISO_8859_1);
			}
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return p;
	}

	/** Text parts arrive one byte per char (ISO-8859-1); the file part is kept as such bytes too. */
	static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> p = new HashMap<>();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
			if (m.find()) p.put(m.group(1), part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
		}
		return p;
	}

	Map<String, Object> api(String name, Map<String, String> p) {
		Map<String, Object> up = map(data.get("update"));
		if (!up.isEmpty() && older(get(p, "appVersion"), minVersion != null ? minVersion : str(up.get("minVersion")))) {
			return env(9999, str(up.get("msg")), obj("path", url(str(up.get("path"))), "text", up.get("text"), "cancelText", up.get("cancelText")));
		}
		Member v = tokens.get(get(p, "token"));
		if (v == null && AUTH.contains(name)) return env(3003, "Your session has expired. Please log in again.", null);
		try {
			return call(name, p, v);
		} catch (Fail f) {
			return env(f.code, f.getMessage(), null);
		}
	}

	/***************************** endpoints *****************************/

	Map<String, Object> call(String n, Map<String, String> p, Member v) {
		switch (n) {
		case "talConfigSetup": {
			Map<String, Object> c = copy(data.get("config"));
			Map<String, Object> icon = copy(c.get("ItemsIcon"));
			icon.put("ValueForAndroid", url(str(icon.get("ValueForAndroid"))));
			c.put("ItemsIcon", icon);
			if (appVersion != null) {
				Map<String, Object> version = copy(c.get("AppVersionAndroid"));
				version.put("Value", appVersion);
				c.put("AppVersionAndroid", version);
			}
			return ok(c);
		}
		case "mobileRegister": return register(p);
		case "login": {
			Member m = byEmail(get(p, "email"));
			if (m == null) throw new Fail(2002, "No account uses this e-mail.");
			if (m.pwd.equals(EMPTY_MD5)) throw new Fail(2001, "This account signs in with Facebook.");
			if (!m.pwd.equalsIgnoreCase(get(p, "password"))) throw new Fail(2001, "Wrong password.");
			return session(m, p);
		}
		case "fbConnect": {
			String fb = get(p, "fbID");
			if (fb.isEmpty()) throw new Fail(2001, "Facebook sign-in failed.");
			Member m = byFb(fb), e = byEmail(get(p, "email"));
			if (m != null) return session(m, p);
			return env(3001, "", e != null && e.fbId.isEmpty() ? e.email : "");
		}
		case "fbLinkUp": {
			Member m = byEmail(get(p, "email")), o = byFb(get(p, "fbID"));
			if (m == null) throw new Fail(2002, "No account uses this e-mail.");
			if (m.pwd.equals(EMPTY_MD5) || !m.pwd.equals(md5(get(p, "password")))) throw new Fail(2001, "Wrong password.");
			if (get(p, "fbID").isEmpty() || o != null && o != m) throw new Fail(2001, "This Facebook account belongs to another member.");
			m.fbId = get(p, "fbID");
			return session(m, p);
		}
		case "logout": {
			Member m = tokens.remove(get(p, "token"));
			if (m != null) m.push = "";
			return ok(null);
		}
		case "updatePushToken": v.push = get(p, "pushToken"); return ok(null);
		case "updateMemberLang": v.lang = get(p, "lang"); return ok(null);
		case "changePass": {
			String old = hash(first(p, "oldPassword", "oldPass", "oldPwd", "old_password"));
			String pwd = hash(first(p, "newPassword", "newPass", "newPwd", "new_password"));
			if (!v.pwd.equals(old)) throw new Fail(2001, "Wrong password.");
			if (pwd.equals(EMPTY_MD5)) throw new Fail(2001, "Please enter a new password.");
			v.pwd = pwd;
			return ok(obj());
		}
		case "updateProfile": {
			String name = get(p, "displayName").trim(), email = get(p, "email").trim();
			if (name.isEmpty()) throw new Fail(2001, "Please enter a display name.");
			if (byEmail(email) != null && byEmail(email) != v) throw new Fail(2001, "This e-mail is already registered.");
			v.name = name;
			v.email = email;
			v.yob = get(p, "yearOfBirth");
			v.sex = get(p, "sex");
			v.country = get(p, "country");
			v.zodiac = get(p, "zodiac");
			v.job = get(p, "occupation");
			v.fbUrl = get(p, "profileUrl");
			v.blog = get(p, "blogUrl");
			v.twitter = get(p, "twitter");
			v.weibo = get(p, "weibo");
			v.desc = get(p, "description");
			v.setting[0] = get(p, "postToShare").equals("1") ? "1" : "0";
			v.setting[2] = get(p, "tickToShare").equals("1") ? "1" : "0";
			return ok(null);
		}
		case "updateProfilePicture": {
			v.pic = "member" + v.id + "-" + (++picSeq) + ".jpg";
			files.put(v.pic, image(p));
			return ok(obj("realPath", url(v.pic)));
		}
		case "getUserSelfInfo": return ok(profile(v, v));
		case "getUserPublicInfo": return ok(profile(findMember(get(p, "memberId")), v));
		case "followUser": {
			Member t = findMember(get(p, "requesteeId"));
			if (t == v) throw new Fail(2001, "You cannot follow yourself.");
			String a = get(p, "action").toLowerCase();
			Follow f = follow(v, t);
			boolean on = a.startsWith("un") ? false : a.equals("follow") ? true : f == null;
			if (on && f == null) {
				Follow nf = new Follow();
				nf.from = v;
				nf.to = t;
				follows.add(0, nf);
				addActivity(t, v, "follow", null, nf, "started following you");
			} else if (!on && f != null) {
				follows.remove(f);
				activities.removeIf(x -> x.cause == f);
			}
			return ok(null);
		}
		case "getUserFollowers": return page(followers(findMember(get(p, "memberId"))), p, m -> member(m, v));
		case "getUserFollowing": return page(following(findMember(get(p, "memberId"))), p, m -> member(m, v));
		case "getSuggestUser": {
			String t = get(p, "type").toLowerCase();
			String type = t.contains("brand") || t.contains("corp") || t.equals("c") ? "C" : "M";
			List<Member> l = members.stream().filter(m -> m != v && m.type.equals(type))
					.sorted(Comparator.comparing((Member m) -> follow(v, m) != null)
							.thenComparing(m -> -followers(m).size()).thenComparing(m -> m.id))
					.collect(Collectors.toList());
			return page(l, p, m -> member(m, v));
		}
		case "getAllBrand": return page(brands(), p, m -> member(m, v));
		case "nominateUserSuggestion": {
			String q = get(p, "displayName").trim().toLowerCase();
			List<String> ex = Arrays.asList(get(p, "exclude").split(","));
			List<Member> l = members.stream()
					.filter(m -> m != v && !ex.contains("" + m.id) && m.name.toLowerCase().contains(q))
					.sorted(Comparator.comparing((Member m) -> follow(v, m) == null)
							.thenComparing(m -> !m.name.toLowerCase().startsWith(q)).thenComparing(m -> m.name.toLowerCase()))
					.collect(Collectors.toList());
			return page(l, p, m -> member(m, v));
		}
		case "getMemberRanking": {
			long from = since(get(p, "type"));
			List<Member> r = ranking(from);
			if (get(p, "memberId").isEmpty()) return page(r, p, m -> rankRow(r, m, from, v));
			Member m = findMember(get(p, "memberId"));
			if (!r.contains(m)) throw new Fail(2001, "Brands are not ranked.");
			return ok(rankRow(r, m, from, v));
		}
		case "getMemberRankingRange": {
			long from = since(get(p, "type"));
			List<Member> r = ranking(from);
			int size = num(get(p, "offset"), 20), start = Math.max(0, num(get(p, "rank"), 1) - 1 - size / 2);
			return ok(r.subList(Math.min(start, r.size()), Math.min(start + size, r.size())).stream()
					.map(m -> rankRow(r, m, from, v)).collect(Collectors.toList()));
		}
		case "uploadLook": {
			String tags = get(p, "tags");
			Look l = addLook(v, "look" + (lookSeq + 1) + ".jpg", get(p, "description"), get(p, "sex"),
					tags.isEmpty() ? List.of() : list(Json.parse(tags)));
			files.put(l.image, image(p));
			for (Member m : mentioned(l.desc)) addActivity(m, v, "mention", l, l, "mentioned you in a look");
			return ok(obj("TheLookId", l.id));
		}
		case "delLook": {
			Look l = findLook(get(p, "theLookId"));
			if (l.owner != v) throw new Fail(2003, "You can only delete your own looks.");
			looks.remove(l);
			ticks.removeIf(t -> t.look == l);
			comments.removeIf(c -> c.look == l);
			activities.removeIf(a -> a.look == l);
			return ok(null);
		}
		case "getLookIndex": return page(feed(get(p, "filter"), v), p, l -> look(l, v));
		case "getLookDetail": {
			Look l = findLook(get(p, "theLookId"));
			l.views++;
			Map<String, Object> d = obj("tags", l.tags, "looktickers", ticksOf(l).stream().map(t -> member(t.by, v))
					.collect(Collectors.toList()), "lookinfo", look(l, v));
			List<Look> ctx = context(get(p, "filter"), get(p, "keyword"), v);
			int i = ctx.indexOf(l);
			if (i > 0) d.put("prevLook", obj("TheLookId", ctx.get(i - 1).id));
			if (i >= 0 && i < ctx.size() - 1) d.put("nextLook", obj("TheLookId", ctx.get(i + 1).id));
			return ok(d);
		}
		case "getUserLook": return page(looksOf(findMember(get(p, "memberId"))), p, l -> look(l, v));
		case "getUserTickedLook": return page(tickedBy(findMember(get(p, "memberId"))), p, l -> look(l, v));
		case "getRelatedLook": {
			List<Look> l = looksOf(findMember(get(p, "memberId")));
			l.removeIf(x -> ("" + x.id).equals(get(p, "excludeTheLookId")));
			return page(l, p, x -> look(x, null));
		}
		case "tickLook": {
			Look l = findLook(get(p, "theLookId"));
			String a = get(p, "action").toLowerCase();
			Tick t = ticksOf(l).stream().filter(x -> x.by == v).findFirst().orElse(null);
			boolean on = a.equals("tick") || a.equals("1") || a.equals("true") ? true
					: a.startsWith("un") || a.equals("0") || a.equals("false") ? false : t == null;
			if (on && t == null) {
				Tick nt = new Tick();
				nt.by = v;
				nt.look = l;
				ticks.add(0, nt);
				addActivity(l.owner, v, "tick", l, nt, "ticked your look");
			} else if (!on && t != null) {
				ticks.remove(t);
				activities.removeIf(x -> x.cause == t);
			}
			return ok(on ? "1" : "0");
		}
		case "getLookComment": return page(commentsOf(findLook(get(p, "theLookId"))), p, c -> comment(c, v));
		case "addComment": {
			Look l = findLook(get(p, "theLookId"));
			if (get(p, "comment").trim().isEmpty()) throw new Fail(2001, "Please write a comment.");
			if (l.owner.setting[1].equals("0") && l.owner != v) throw new Fail(2003, "Comments are turned off for this look.");
			Comment c = new Comment();
			c.id = ++commentSeq;
			c.by = v;
			c.look = l;
			c.msg = get(p, "comment").trim();
			comments.add(0, c);
			addActivity(l.owner, v, "comment", l, c, "commented on your look");
			for (Member m : mentioned(c.msg)) addActivity(m, v, "mention", l, c, "mentioned you in a comment");
			return ok(comment(c, v));
		}
		case "delLookComment": {
			Comment c = findComment(get(p, "theLookCommentId"));
			if (c.by != v && c.look.owner != v) throw new Fail(2003, "You cannot delete this comment.");
			comments.remove(c);
			activities.removeIf(a -> a.cause == c);
			return ok(null);
		}
		case "reportLookComment": {
			Comment c = findComment(get(p, "theLookCommentId"));
			if (!c.reportedBy.add(v)) throw new Fail(2001, "You have already reported this comment.");
			return ok(null);
		}
		case "getActivity": {
			List<Activity> l = activities.stream().filter(a -> a.to == v).collect(Collectors.toList());
			return page(l, p, this::activity);
		}
		case "getHighLightIndex": {
			List<Map<String, Object>> arts = articles(), parties = parties(null);
			List<Map.Entry<String, List<Look>>> tags = tagIndex();
			Map<String, Object> r = ok(null);
			r.put("articleIndex", obj("items", first(arts, 5, this::article), "totalArticle", arts.size(),
					"totalPage", (arts.size() + 19) / 20));
			r.put("hghLightParties", section(parties, this::party));
			r.put("popularParties", obj("items", first(tags, 5, e -> popParty(e, null)), "total", tags.size()));
			r.put("highlightBrand", section(brands(), m -> member(m, null)));
			r.put("mostTickedLook", section(feed("most_tick", null), l -> look(l, null)));
			r.put("editorsPick", section(feed("weekly_editor_pick", null), l -> look(l, null)));
			return r;
		}
		case "getArticleIndex": {
			Map<String, Object> r = page(articles(), p, this::article);
			r.put("totalPage", "" + (articles().size() + num(get(p, "offset"), 20) - 1) / num(get(p, "offset"), 20));
			return r;
		}
		case "getArticleDetail":
			return ok(articles().stream().filter(a -> str(a.get("ArticleId")).equals(get(p, "articleId"))).findFirst()
					.map(this::article).orElseThrow(() -> new Fail(2002, "Article not found.")));
		case "getPopularParties": return page(tagIndex(), p, e -> popParty(e, v));
		case "getHighLightParties": return page(parties(null), p, this::party);
		case "getUserParties": return page(parties(findMember(get(p, "memberId"))), p, this::party);
		case "getHighLightPartyDetail": {
			Map<String, Object> d = list(data.get("parties")).stream().map(BackendServer::map)
					.filter(x -> str(x.get("HighlightPartyId")).equals(get(p, "highlightPartyId"))).findFirst()
					.orElseThrow(() -> new Fail(2002, "Party not found."));
			List<Look> l = tagged(str(d.get("Title")));
			Map<String, Object> r = party(d);
			r.put("look", obj("items", first(l, 20, x -> look(x, null)), "total", "" + l.size()));
			return ok(r);
		}
		case "getSuggestionParty": {
			Set<String> s = new LinkedHashSet<>();
			for (Map<String, Object> x : parties(null)) s.add("#" + strip(str(x.get("Title"))).toLowerCase());
			for (Map.Entry<String, List<Look>> e : tagIndex()) s.add("#" + e.getKey());
			return page(new ArrayList<>(s), p, x -> x);
		}
		case "getSuggestionBrandTag":
			return ok(brandNames.stream().map(x -> obj("Name", x)).collect(Collectors.toList()));
		case "getLookItemTag": return ok(data.get("itemTags"));
		case "getGeneralTag": {
			Object l = map(data.get("generalTags")).get(get(p, "type"));
			if (l == null) throw new Fail(2001, "Unknown list.");
			return ok(l);
		}
		case "getBanner": return ok(list(data.get("banners")).stream()
				.filter(b -> fullBanner || !"full".equals(map(b).get("Type"))).collect(Collectors.toList()));
		case "search": return search(p, v);
		case "searchItem": {
			List<Look> l = looks.stream().filter(x -> x.tags.stream().anyMatch(t -> str(t.get("BrandMasterId"))
					.equals(get(p, "brandMasterId")) && str(t.get("TheLookItemMasterId")).equals(get(p, "theLookItemMasterId"))))
					.collect(Collectors.toList());
			return page(l, p, x -> look(x, v));
		}
		}
		throw new Fail(2004, "Unknown call " + n + ".");
	}

	Map<String, Object> register(Map<String, String> p) {
		String email = get(p, "email").trim(), fb = get(p, "fbID"), name = get(p, "displayName").trim();
		Member same = byEmail(email);
		if (same != null && same.fbId.isEmpty()) return env(3001, "", same.email);
		if (same != null) throw new Fail(2001, "This e-mail is already registered.");
		if (email.isEmpty() && fb.isEmpty()) throw new Fail(2001, "Please enter your e-mail.");
		if (!fb.isEmpty() && byFb(fb) != null) throw new Fail(2001, "This Facebook account is already registered.");
		if (name.isEmpty()) throw new Fail(2001, "Please enter a display name.");
		Member m = new Member();
		m.id = ++memberSeq;
		m.email = email;
		m.pwd = get(p, "password").isEmpty() ? EMPTY_MD5 : get(p, "password").toLowerCase();
		m.fbId = fb;
		m.name = name;
		m.username = email.contains("@") ? email.substring(0, email.indexOf('@')) : "member" + m.id;
		m.sex = get(p, "sex");
		members.add(0, m);
		return session(m, p);
	}

	Map<String, Object> session(Member m, Map<String, String> p) {
		m.lang = p.getOrDefault("language", m.lang);
		m.push = p.getOrDefault("pushToken", m.push);
		m.uuid = p.getOrDefault("UUID", m.uuid);
		m.lat = p.getOrDefault("latitude", m.lat);
		m.lon = p.getOrDefault("longitude", m.lon);
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, m);
		return ok(obj("token", t, "user", member(m, m)));
	}

	Map<String, Object> search(Map<String, String> p, Member v) {
		String t = get(p, "type").toLowerCase(), k = strip(get(p, "keyword").trim()).toLowerCase();
		if (k.isEmpty()) throw new Fail(2001, "Please enter a keyword.");
		if (t.contains("term")) {
			List<Map.Entry<String, List<Look>>> tags = tagIndex();
			tags.removeIf(e -> !e.getKey().contains(k));
			Map<String, Object> items = new LinkedHashMap<>();
			for (Map.Entry<String, List<Look>> e : slice(tags, p)) {
				items.put(e.getKey(), obj("total", "" + e.getValue().size(), "items", first(e.getValue(), 3, l -> look(l, v))));
			}
			Map<String, Object> r = ok(items);
			r.put("total", "" + tags.size());
			return r;
		}
		if (t.contains("hash") || t.contains("tag") || t.contains("part")) return page(tagged(k), p, l -> look(l, v));
		if (t.contains("art")) {
			List<Map<String, Object>> l = articles();
			l.removeIf(a -> !(str(a.get("Title")) + "\n" + str(a.get("SubTitle"))).toLowerCase().contains(k));
			return page(l, p, this::article);
		}
		if (t.contains("look")) return page(searchLooks(k), p, x -> look(x, v));
		String type = t.contains("brand") || t.contains("corp") ? "C" : "M";
		List<Member> l = members.stream().filter(m -> m.type.equals(type) && m.name.toLowerCase().contains(k))
				.collect(Collectors.toList());
		return page(l, p, m -> member(m, v));
	}

	/***************************** state *****************************/

	Look addLook(Member owner, String image, String desc, String sex, List<Object> tags) {
		Look l = new Look();
		l.id = ++lookSeq;
		l.owner = owner;
		l.image = image;
		l.desc = desc;
		l.sex = sex.isEmpty() ? null : sex;
		for (Object o : tags) {
			Map<String, Object> t = map(o);
			String brand = str(t.get("brand")).trim(), group = "", item = "", font = "";
			int type = num(t.get("type"), -1), b = -1;
			for (Map.Entry<String, Object> g : map(data.get("itemTags")).entrySet()) {
				for (Object i : list(g.getValue())) {
					if (num(map(i).get("ItemId"), -1) == type && type >= 0) {
						group = g.getKey();
						item = str(map(i).get("Name"));
						font = str(map(i).get("Font"));
					}
				}
			}
			for (int i = 0; i < brandNames.size(); i++) if (brandNames.get(i).equalsIgnoreCase(brand)) b = i;
			if (b < 0 && !brand.isEmpty()) {
				brandNames.add(brand);
				b = brandNames.size() - 1;
			}
			l.tags.add(obj("PosX", str(t.get("x")), "PosY", str(t.get("y")), "Dir", "right".equals(t.get("dir")) ? "right" : "left",
					"TheLookItemMasterId", group.isEmpty() ? "" : type, "ItemName", item, "Group", group,
					"BrandMasterId", b < 0 ? "" : b + 1, "BrandName", brand, "Color", str(t.get("color")),
					"ParentFont", font, "TheLookItemLink", str(t.get("url"))));
		}
		looks.add(0, l);
		return l;
	}

	void addActivity(Member to, Member from, String type, Look look, Object cause, String msg) {
		if (to == from) return;
		Activity a = new Activity();
		a.id = ++activitySeq;
		a.to = to;
		a.from = from;
		a.type = type;
		a.look = look;
		a.cause = cause;
		a.msg = msg;
		activities.add(0, a);
	}

	/** Members named by mention markup (member_info_regular "@[id:name]") in the text. */
	List<Member> mentioned(String text) {
		Set<Member> s = new LinkedHashSet<>();
		for (Matcher m = MENTION.matcher(text); m.find();) s.add(byId(m.group(1)));
		s.remove(null);
		return new ArrayList<>(s);
	}

	Member byId(String id) {
		return members.stream().filter(m -> ("" + m.id).equals(id)).findFirst().orElse(null);
	}

	Member findMember(String id) {
		Member m = byId(id);
		if (m == null) throw new Fail(2002, "Member not found.");
		return m;
	}

	Look findLook(String id) {
		return looks.stream().filter(l -> ("" + l.id).equals(id)).findFirst().orElseThrow(() -> new Fail(2002, "Look not found."));
	}

	Comment findComment(String id) {
		return comments.stream().filter(c -> ("" + c.id).equals(id)).findFirst().orElseThrow(() -> new Fail(2002, "Comment not found."));
	}

	Member byEmail(String email) {
		return members.stream().filter(m -> !email.trim().isEmpty() && m.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	Member byFb(String fb) {
		return members.stream().filter(m -> !fb.isEmpty() && m.fbId.equals(fb)).findFirst().orElse(null);
	}

	Follow follow(Member from, Member to) {
		return follows.stream().filter(f -> f.from == from && f.to == to).findFirst().orElse(null);
	}

	List<Member> followers(Member m) {
		return follows.stream().filter(f -> f.to == m).map(f -> f.from).collect(Collectors.toList());
	}

	List<Member> following(Member m) {
		return follows.stream().filter(f -> f.from == m).map(f -> f.to).collect(Collectors.toList());
	}

	List<Member> brands() {
		return members.stream().filter(m -> m.type.equals("C")).sorted(Comparator.comparing(m -> m.id)).collect(Collectors.toList());
	}

	List<Look> looksOf(Member m) {
		return looks.stream().filter(l -> l.owner == m).collect(Collectors.toList());
	}

	List<Tick> ticksOf(Look l) {
		return ticks.stream().filter(t -> t.look == l).collect(Collectors.toList());
	}

	List<Look> tickedBy(Member m) {
		return ticks.stream().filter(t -> t.by == m).map(t -> t.look).collect(Collectors.toList());
	}

	List<Comment> commentsOf(Look l) {
		return comments.stream().filter(c -> c.look == l).collect(Collectors.toList());
	}

	/** Home menu filters (all, following, men, women) and the most_tick / weekly_editor_pick lists. */
	List<Look> feed(String filter, Member v) {
		String f = filter.toLowerCase();
		if (f.startsWith("follow")) return looks.stream().filter(l -> follow(v, l.owner) != null).collect(Collectors.toList());
		if (f.contains("women") || f.contains("female") || f.contains("girl")) {
			return looks.stream().filter(l -> female(sex(l))).collect(Collectors.toList());
		}
		if (f.contains("men") || f.contains("male") || f.contains("guy")) {
			return looks.stream().filter(l -> !sex(l).isEmpty() && !female(sex(l))).collect(Collectors.toList());
		}
		if (f.contains("tick")) {
			return looks.stream().sorted(Comparator.comparing(l -> -ticksOf(l).size())).collect(Collectors.toList());
		}
		if (f.contains("editor") || f.contains("pick")) {
			return list(data.get("editorsPick")).stream().map(id -> looks.stream().filter(l -> l.id == num(id, 0))
					.findFirst().orElse(null)).filter(l -> l != null).collect(Collectors.toList());
		}
		return new ArrayList<>(looks);
	}

	/** The list a detail screen was opened from, for its prevLook / nextLook. */
	List<Look> context(String filter, String keyword, Member v) {
		switch (filter) {
		case "self_look": case "related_look": return looksOf(byId(keyword));
		case "my_tick": return tickedBy(byId(keyword));
		case "search_look": return searchLooks(strip(keyword.trim()).toLowerCase());
		case "hashtag_look": return tagged(keyword);
		case "": case "scheme": case "corporate": return List.of();
		default: return feed(filter, v);
		}
	}

	/** Looks whose description, tag brand or tag item contains k (lower-case). */
	List<Look> searchLooks(String k) {
		return looks.stream().filter(x -> x.desc.toLowerCase().contains(k) || x.tags.stream().anyMatch(g ->
				(str(g.get("BrandName")) + "\n" + str(g.get("ItemName"))).toLowerCase().contains(k))).collect(Collectors.toList());
	}

	static boolean female(String sex) {
		String s = sex.toLowerCase();
		return s.startsWith("f") || s.contains("women") || s.contains("girl");
	}

	static String sex(Look l) {
		return l.sex != null ? l.sex : l.owner.sex;
	}

	static Set<String> hashtags(String text) {
		Set<String> s = new LinkedHashSet<>();
		for (Matcher m = HASHTAG.matcher(text); m.find();) s.add(m.group(1).toLowerCase());
		return s;
	}

	List<Look> tagged(String tag) {
		String t = strip(tag.trim()).toLowerCase();
		return looks.stream().filter(l -> hashtags(l.desc).contains(t)).collect(Collectors.toList());
	}

	/** Hashtags of all descriptions with their looks (newest first), most used first. */
	List<Map.Entry<String, List<Look>>> tagIndex() {
		Map<String, List<Look>> m = new LinkedHashMap<>();
		for (Look l : looks) for (String t : hashtags(l.desc)) m.computeIfAbsent(t, k -> new ArrayList<>()).add(l);
		List<Map.Entry<String, List<Look>>> r = new ArrayList<>(m.entrySet());
		r.sort(Comparator.comparing(e -> -e.getValue().size()));
		return r;
	}

	List<Map<String, Object>> parties(Member owner) {
		return list(data.get("parties")).stream().map(BackendServer::map)
				.filter(x -> owner == null ? num(x.get("IsActive"), 0) == 1 : str(x.get("MemberId")).equals("" + owner.id))
				.collect(Collectors.toList());
	}

	List<Map<String, Object>> articles() {
		return list(data.get("articles")).stream().map(BackendServer::map).filter(a -> num(a.get("IsActive"), 0) == 1)
				.sorted(Comparator.comparing((Map<String, Object> a) -> str(a.get("PostDate"))).reversed())
				.collect(Collectors.toList());
	}

	static long since(String type) {
		return PERIOD.containsKey(type) ? now() - PERIOD.get(type) * 86400000L : 0;
	}

	int score(Member m, long from) {
		return (int) ticks.stream().filter(t -> t.look.owner == m && t.time >= from).count();
	}

	/** Members (no brands) by ticks earned since from, then followers, then id. */
	List<Member> ranking(long from) {
		return members.stream().filter(m -> m.type.equals("M")).sorted(Comparator.comparing((Member m) -> -score(m, from))
				.thenComparing(m -> -followers(m).size()).thenComparing(m -> m.id)).collect(Collectors.toList());
	}

	/***************************** output shapes *****************************/

	String url(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : base + "files/" + name;
	}

	Map<String, Object> look(Look l, Member v) {
		Member o = l.owner;
		return obj("TheLookId", l.id, "MemberId", o.id, "Username", o.username, "DisplayName", o.name,
				"ProfilePath", url(o.pic), "Sex", sex(l), "ImagePath", url(l.image), "Description", l.desc,
				"Ticked", ticksOf(l).stream().anyMatch(t -> t.by == v && v != null), "NoOfView", l.views,
				"NoOfTick", ticksOf(l).size(), "NoOfComment", commentsOf(l).size(), "CreateDate", date(l.time),
				"allowDelete", o == v);
	}

	/** Member, FollowItem, Ticker and suggestion rows all take this one shape. */
	Map<String, Object> member(Member m, Member v) {
		String age = m.yob.matches("\\d{4}") ? "" + (Integer.parseInt(date(now()).substring(0, 4)) - Integer.parseInt(m.yob)) : "";
		Map<String, Object> r = obj("MemberId", m.id, "DisplayName", m.name, "MemberType", m.type, "Username", m.username,
				"ProfilePath", url(m.pic), "Description", m.desc, "Age", age, "BlogUrl", m.blog, "Weibo", m.weibo,
				"Twitter", m.twitter, "ProfileUrl", m.fbUrl, "Country", m.country, "Occupation", m.job, "Sex", m.sex,
				"Followed", follow(v, m) != null && v != null, "setting", obj("self_post_look", m.setting[0],
						"allow_comment", m.setting[1], "self_ticked_look", m.setting[2], "is_news_notify", m.setting[3]),
				"NoOfLook", looksOf(m).size(), "NoOfTick", score(m, 0), "NoOfFollower", followers(m).size(),
				"YearOfBirth", m.yob, "Zodiac", m.zodiac, "allowEditPass", !m.pwd.equals(EMPTY_MD5));
		if (m == v) r.put("Email", m.email);
		if (!m.cover.isEmpty()) {
			r.put("BigImagePath", url(m.cover));
			r.put("BigImagePathWidth", m.coverW);
			r.put("BigImagePathHeight", m.coverH);
		}
		return r;
	}

	Map<String, Object> rankRow(List<Member> ranking, Member m, long from, Member v) {
		Map<String, Object> r = member(m, v);
		r.put("Rank", "" + (ranking.indexOf(m) + 1));
		r.put("Score", "" + score(m, from));
		return r;
	}

	Map<String, Object> comment(Comment c, Member v) {
		return obj("TheLookCommentId", c.id, "MemberId", c.by.id, "Username", c.by.username, "DisplayName", c.by.name,
				"ProfilePath", url(c.by.pic), "Message", c.msg, "CreateDate", date(c.time),
				"allowDelete", c.by == v || c.look.owner == v ? 1 : 0);
	}

	Map<String, Object> activity(Activity a) {
		Map<String, Object> r = obj("ActivityId", a.id, "CreateDate", date(a.time), "DisplayMessage", a.from.name + " " + a.msg,
				"MemberId", a.from.id, "DisplayName", a.from.name, "Message", a.msg, "TheLookId", a.look == null ? "" : a.look.id,
				"Sex", a.from.sex, "Type", a.type, "Username", a.from.username, "ProfilePath", url(a.from.pic));
		if (a.look != null) r.put("LookData", obj("TheLookId", a.look.id, "ImagePath", url(a.look.image)));
		return r;
	}

	Map<String, Object> profile(Member m, Member v) {
		Map<String, Object> r = obj("look", section(looksOf(m), l -> look(l, v)), "lookticked", section(tickedBy(m), l -> look(l, v)),
				"following", section(following(m), x -> member(x, v)), "follower", section(followers(m), x -> member(x, v)),
				"info", member(m, v));
		if (m.type.equals("C")) r.put("parties", section(parties(m), this::party));
		return r;
	}

	Map<String, Object> party(Map<String, Object> d) {
		Map<String, Object> r = copy(d);
		r.put("ImagePath", url(str(d.get("ImagePath"))));
		return r;
	}

	/** The article as the API gives it: its page's body stays on the page. */
	Map<String, Object> article(Map<String, Object> d) {
		Map<String, Object> r = copy(d);
		r.remove("Body");
		r.put("ImagePath", url(str(d.get("ImagePath"))));
		r.put("link", url(str(d.get("link"))));
		return r;
	}

	Map<String, Object> popParty(Map.Entry<String, List<Look>> e, Member v) {
		Map<String, Object> hl = list(data.get("parties")).stream().map(BackendServer::map)
				.filter(x -> strip(str(x.get("Title"))).equalsIgnoreCase(e.getKey())).findFirst().orElse(null);
		return obj("Tag", e.getKey(), "name", hl == null ? "#" + e.getKey() : hl.get("Title"),
				"highlightPartyId", hl == null ? "-1" : str(hl.get("HighlightPartyId")), "items", first(e.getValue(), 3, l -> look(l, v)));
	}

	/***************************** helpers *****************************/

	static Map<String, Object> env(int code, String msg, Object items) {
		Map<String, Object> r = obj("error", obj("code", code, "msg", msg));
		if (items != null) r.put("items", items);
		return r;
	}

	static Map<String, Object> ok(Object items) {
		return env(1, "", items);
	}

	static <T> List<T> slice(List<T> all, Map<String, String> p) {
		int n = Math.max(1, num(get(p, "offset"), 20)), pg = Math.max(1, num(get(p, "page"), 1));
		return all.subList(Math.min(all.size(), (pg - 1) * n), Math.min(all.size(), pg * n));
	}

	/** One page (page from 1, offset = page size) of all, with the full count as total. */
	static <T> Map<String, Object> page(List<T> all, Map<String, String> p, Function<T, Object> f) {
		Map<String, Object> r = ok(slice(all, p).stream().map(f).collect(Collectors.toList()));
		r.put("total", "" + all.size());
		return r;
	}

	static <T> Map<String, Object> section(List<T> all, Function<T, Object> f) {
		return obj("items", first(all, 10, f), "total", all.size());
	}

	static <T> List<Object> first(List<T> all, int n, Function<T, Object> f) {
		return all.stream().limit(n).map(f).collect(Collectors.toList());
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	static Map<String, Object> copy(Object o) {
		return new LinkedHashMap<>(map(o));
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static int num(Object o, int def) {
		try {
			return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String get(Map<String, String> p, String key) {
		return p.getOrDefault(key, "");
	}

	static String first(Map<String, String> p, String... keys) {
		for (String k : keys) if (p.containsKey(k)) return p.get(k);
		return "";
	}

	static String strip(String tag) {
		return tag.startsWith("#") ? tag.substring(1) : tag;
	}

	byte[] image(Map<String, String> p) {
		if (get(p, "image").isEmpty()) throw new Fail(2001, "Please attach a photo.");
		return get(p, "image").getBytes(ISO_8859_1);
	}

	/** True when version a is lower than b (dot-separated numbers). */
	static boolean older(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
			if (c != 0) return c < 0;
		}
		return false;
	}

	/** MD5 as lower-case hex; a value that already is 32 hex digits is taken as such. */
	static String hash(String s) {
		return s.matches("[0-9a-fA-F]{32}") ? s.toLowerCase() : md5(s);
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** A PNG of w x h pixels in one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) z.write(row);
		}
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
		byte[] td = ByteBuffer.allocate(4 + d.length).put(type.getBytes(ISO_8859_1)).put(d).array();
		CRC32 crc = new CRC32();
		crc.update(td);
		out.writeBytes(ByteBuffer.allocate(4).putInt(d.length).array());
		out.writeBytes(td);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A small JSON reader (objects become LinkedHashMaps) and an ASCII-only writer. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			return new Json(s).value();
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					i++;
					m.put(k, value());
					ws();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') return l;
				}
			}
			if (c == '"') return string();
			int st = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String t = s.substring(st, i);
			if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
			if (t.equals("null")) return null;
			return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++;
			for (char c; (c = s.charAt(i++)) != '"';) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("bfnrt".indexOf(c) >= 0) {
						c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				b.append(c);
			}
			return b.toString();
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(b, o);
			return b.toString();
		}

		/** null is written as "" (the app reads JSON null as the text "null"). */
		private static void write(StringBuilder b, Object o) {
			if (o instanceof Map) {
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (b.charAt(b.length() - 1) != '{') b.append(',');
					quote(b, e.getKey().toString());
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (o instanceof Collection) {
				b.append('[');
				for (Object x : (Collection<?>) o) {
					if (b.charAt(b.length() - 1) != '[') b.append(',');
					write(b, x);
				}
				b.append(']');
			} else if (o instanceof Number || o instanceof Boolean) {
				b.append(o);
			} else {
				quote(b, o == null ? "" : o.toString());
			}
		}

		private static void quote(StringBuilder b, String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
