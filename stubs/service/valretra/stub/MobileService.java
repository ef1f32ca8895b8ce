// Stands in for the real mobile service (which can't be had here): the paths the app calls, over HTTP on 127.0.0.1, with state from seed.json kept in memory.
package valretra.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import valretra.stub.Seed.Alert;
import valretra.stub.Seed.Event;
import valretra.stub.Seed.Link;
import valretra.stub.Seed.Site;
import valretra.stub.Seed.Status;
import valretra.stub.Seed.Trigger;
import valretra.stub.Seed.User;

public class MobileService {
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Map<String, Object> INVALID = obj("Error_Message", "Invalid Session", "Error_Number", 2);
	private static final Set<String> PENDING_OK = Set.of("Get2FAEmails", "Send2FACode", "Verify2FACode", "Logout");
	// Sort columns (oB) 1-7 as indexes into a trigger row: name, status, then the five figures shown
	private static final int[] TREND_COLS = {0, 3, 6, 8, 10, 12, 13}, PERF_COLS = {0, 3, 6, 7, 9, 10, 12};
	private static final String[] ICONS = {"trigger", "url", "workspace"};

	private static class Session {
		final User user;
		boolean pending;
		String code;

		Session(User user) {
			this.user = user;
			pending = user.twoFactor;
		}
	}

	private final HttpServer server;
	private final Seed seed = Seed.load();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<String[]> outbox = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, BiFunction<Session, Map<String, String>, Object>> routes = new HashMap<>();

	private MobileService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		routes.put("useragreement", (s, q) -> {
			s.user.agreed = true;
			return ok();
		});
		routes.put("Validate", (s, q) -> ok());
		routes.put("Logout", (s, q) -> {
			sessions.values().remove(s);
			return ok();
		});
		routes.put("Get2FAEmails", this::emails);
		routes.put("Send2FACode", this::sendCode);
		routes.put("Verify2FACode", this::verifyCode);
		routes.put("Gaugeslist", (s, q) -> {
			List<Object> list = new ArrayList<>();
			for (int id : s.user.gauges) {
				list.add(gauge(seed.trigger(String.valueOf(id))));
			}
			return list;
		});
		routes.put("GaugeDetail", this::gaugeDetail);
		routes.put("MapCoords", this::mapCoords);
		routes.put("GetIncidentDetails", (s, q) -> incident(seed.events.get(q.get("EventID"))));
		routes.put("EventListV2", this::eventList);
		routes.put("GaugesListGet", this::gaugeSetupList);
		routes.put("Gaugessetup", this::gaugeSetup);
		routes.put("Triggers", this::triggers);
		routes.put("GaugeAdd", (s, q) -> addOrRemove(s.user, q.get("TID"), true));
		routes.put("GaugeRemove", (s, q) -> addOrRemove(s.user, q.get("TID"), false));
		routes.put("GetFunctionKeys", this::links);
		routes.put("FunctionKeySave", this::saveLink);
		routes.put("FunctionKeyRemove", (s, q) -> {
			List<String> ids = Arrays.asList(q.getOrDefault("UniqueID", "").split(","));
			s.user.links.removeIf(l -> ids.contains(l.id));
			return ok();
		});
		routes.put("UpdateFunctionKeys", (s, q) -> {
			List<String> ids = Arrays.asList(q.getOrDefault("UniqueIDs", "").split(","));
			s.user.links.sort(Comparator.comparingInt(l -> ids.contains(l.id) ? ids.indexOf(l.id) : ids.size()));
			return ok();
		});
		routes.put("GetURL", (s, q) -> {
			Trigger t = seed.trigger(q.get("TID"));
			return t == null ? msg("Trigger not found.") : obj("Error_Message", "", "URL", host() + "/fw_mobile/trigger?tid=" + t.id);
		});
		routes.put("GetTriggerName", (s, q) -> {
			Trigger t = seed.trigger(q.get("TID"));
			return obj("Error_Message", t == null ? "Trigger not found." : "", "RowData", t == null ? List.of() : List.of(idName(t)));
		});
		routes.put("TriggerSearch", (s, q) -> {
			List<Object> rows = new ArrayList<>();
			for (Trigger t : seed.triggers) {
				if (contains(t.name, q.get("Keywords"))) {
					rows.add(idName(t));
				}
			}
			return obj("Error_Message", rows.isEmpty() ? "No trigger matches." : "", "RowData", rows);
		});
		routes.put("AlertList", this::alertList);
		routes.put("AlertDetails", this::alertDetail);
	}

	/** Starts a service on 127.0.0.1 (port 0: a free one) with a fresh copy of the seed. */
	public static MobileService start(int port) {
		try {
			MobileService s = new MobileService(port);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		System.out.println(start(Integer.getInteger("valretra.service.port", 0)).baseUrl());
	}

	public String baseUrl() {
		return host() + "/fw_mobile/mobileservice.svc/";
	}

	public void stop() {
		server.stop(0);
	}

	/** {address, code} of every two-factor code sent so far. */
	public synchronized List<String[]> outbox() {
		return new ArrayList<>(outbox);
	}

	private String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Object reply = answer(path.substring(path.lastIndexOf('/') + 1), query(ex.getRequestURI().getRawQuery()));
		boolean html = reply instanceof String;
		byte[] body = (reply == null ? "Not found" : html ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The reply to one call: a String is an HTML page, null an unknown path, anything else JSON. */
	private synchronized Object answer(String name, Map<String, String> q) {
		if (name.equals("login")) {
			return login(q);
		}
		BiFunction<Session, Map<String, String>, Object> route = routes.get(name);
		if (route == null) {
			return null;
		}
		Session s = sessions.get(q.containsKey("GUID") ? q.get("GUID") : q.get("guid"));
		if (s == null || s.pending && !PENDING_OK.contains(name)) {
			return name.equals("Gaugeslist") ? List.of(INVALID) : INVALID;
		}
		try {
			return route.apply(s, q);
		} catch (RuntimeException e) {
			return msg("Bad request: " + e);
		}
	}

	private Object login(Map<String, String> q) {
		User u = seed.user(q.get("user"));
		boolean match = u != null && u.pass.equals(q.get("pass"));
		String guid = null;
		if (match && u.disabled.isEmpty()) {
			guid = UUID.randomUUID().toString();
			sessions.put(guid, new Session(u));
		}
		return obj("Error_Message", match ? u.disabled : "", "GUID", guid, "UserFlag", match && u.agreed ? "1" : "0",
				"Cobrand_URL", "", "MessageToUser", guid != null ? u.message : "", "UserAgreementID", seed.agreementId,
				"UserAgreement", seed.agreement, "DemoMode", false, "Basic2FA", guid != null && u.twoFactor);
	}

	private Object emails(Session s, Map<String, String> q) {
		List<Object> list = new ArrayList<>();
		for (String[] e : s.user.emails) {
			list.add(obj("EmailGUID", emailGuid(e), "EmailAddress", e[0], "EmailAlias", e[1], "EmailOrder", list.size() + 1));
		}
		return obj("Error_Number", 0, "Error_Message", "", "List", list);
	}

	private Object sendCode(Session s, Map<String, String> q) {
		for (String[] e : s.user.emails) {
			if (emailGuid(e).equals(q.get("EmailGUID"))) {
				s.code = String.format("%06d", random.nextInt(1000000));
				System.out.println(e[0] + " " + s.code);
				outbox.add(new String[] {e[0], s.code});
				return obj("Error_Number", 0, "Error_Message", "");
			}
		}
		return obj("Error_Number", 1, "Error_Message", "Unknown email address.");
	}

	private Object verifyCode(Session s, Map<String, String> q) {
		if (s.code == null || !s.code.equals(q.get("Code"))) {
			return obj("Error_Number", 1, "Error_Message", "The code is not correct.");
		}
		s.pending = false;
		s.code = null;
		return obj("Error_Number", 0, "Error_Message", "");
	}

	private static String emailGuid(String[] email) {
		return UUID.nameUUIDFromBytes(email[0].getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static Map<String, Object> gauge(Trigger t) {
		Status st = t.status(t.value);
		return obj("Error_Message", "", "g_TID", String.valueOf(t.id), "g_Name", t.name, "g_Status_Text", st.name(),
				"g_Status_BackColor", st.back, "g_Status_ForeColor", st.fore, "g_UsePerformance", t.perf,
				"g_Value", num(t.value), "g_Min", num(t.min), "g_Max", num(t.max), "g_Unit", t.unit,
				"g_Rate_CUE", num(t.rates[0]), "g_Rate_MTD", num(t.rates[1]), "g_Rate_YTD", num(t.rates[2]));
	}

	private Object gaugeDetail(Session s, Map<String, String> q) {
		Trigger t = seed.trigger(q.get("TID"));
		if (t == null) {
			return msg("Trigger not found.");
		}
		List<String> names = new ArrayList<>();
		double[] box = {90, -90, 180, -180};
		for (Site site : t.sites) {
			names.add(site.name);
			box[0] = Math.min(box[0], site.lat);
			box[1] = Math.max(box[1], site.lat);
			box[2] = Math.min(box[2], site.lon);
			box[3] = Math.max(box[3], site.lon);
		}
		String last = t.log.isEmpty() ? "" : " at " + t.log.get(t.log.size() - 1).time;
		List<Object> rows = new ArrayList<>();
		for (String row : new String[] {"Site:" + String.join(", ", names), "Last Reading:" + num(t.value) + " " + t.unit + last,
				"Warning Level:" + num(t.warn) + " " + t.unit, "Alarm Level:" + num(t.alarm) + " " + t.unit,
				"Trigger Comments:" + t.comments, "Report:" + host() + "/fw_mobile/report?tid=" + t.id}) {
			rows.add(obj("g_Data", row));
		}
		return obj("Error_Message", "", "g_GE", gauge(t), "g_GDL", rows,
				"g_MinMaxLatLon", obj("RowData", List.of(num(box[0]), num(box[1]), num(box[2]), num(box[3]))));
	}

	/** One pin per site, coloured by the status of the site's latest event (the trigger's value when it has none). */
	private Object mapCoords(Session s, Map<String, String> q) {
		Trigger t = seed.trigger(q.get("TID"));
		if (t == null) {
			return msg("Trigger not found.");
		}
		List<Object> pins = new ArrayList<>();
		for (Site site : t.sites) {
			Event last = null;
			for (Event e : t.log) {
				last = e.site.equals(site.name) ? e : last;
			}
			double v = last == null ? t.value : last.value;
			Status st = t.status(v);
			String bubble = GSON.toJson(List.of(List.of("Site", site.name), List.of("Value", num(v) + " " + t.unit),
					List.of("Status", st.name()), List.of("Last Event", last == null ? "-" : last.time)));
			pins.add(obj("PinColor", st.pin, "Bubble", bubble, "EventID", last == null ? "0" : last.id,
					"Latitude", num(site.lat), "Longitude", num(site.lon)));
		}
		return obj("Error_Message", "", "ViewGroupID", t.log.isEmpty() ? 0 : 1, "p_MCL", pins);
	}

	private static String incident(Event e) {
		if (e == null) {
			return html("Incident not found");
		}
		Trigger t = e.trigger;
		return html("Incident " + e.id, "Trigger", t.name, "Site", e.site, "Time", e.time,
				"Value", num(e.value) + " " + t.unit, "Status", status(t.status(e.value)),
				"Levels", "warning " + num(t.warn) + ", alarm " + num(t.alarm));
	}

	/** Events up to ED (now when empty); columns Time, Site, Value, Status, then the event id. */
	private Object eventList(Session s, Map<String, String> q) {
		Trigger t = seed.trigger(q.get("TID"));
		String end = q.getOrDefault("ED", "").isEmpty() ? LocalDateTime.now().format(Seed.TIME) : q.get("ED");
		List<List<String>> rows = new ArrayList<>();
		for (Event e : t == null ? List.<Event>of() : t.log) {
			if (e.time.compareTo(end) <= 0) {
				rows.add(List.of(e.time, e.site, num(e.value), t.status(e.value).name(), e.id));
			}
		}
		Page p = new Page(rows, new int[] {0, 1, 2, 3}, q.get("OB"), q.get("OD"), q.get("PN"), q.get("PS"), 30);
		String unit = t == null ? "" : " (" + t.unit + ")";
		List<Object> heads = List.of(head("Time", "left", 1, 120), head("Site", "left", 2, 110),
				head("Value" + unit, "right", 3, 70), head("Status", "center", 4, 80));
		return obj("Error_Message", t == null ? "Trigger not found." : "", "ViewGroupID", t == null || t.log.isEmpty() ? 0 : 1,
				"d_RHL", heads, "d_RDL", p.rows("d_RowData"),
				"d_RI", obj("r_CurrentPageNumber", p.number, "r_PageCount", p.count, "r_EndDate", end));
	}

	private static Object head(String header, String align, int order, int width) {
		return obj("Header", header, "Align", align, "Order", String.valueOf(order), "Width", String.valueOf(width));
	}

	private Object gaugeSetupList(Session s, Map<String, String> q) {
		List<Object> list = new ArrayList<>();
		for (int id : s.user.gauges) {
			list.add(setupRow(seed.trigger(String.valueOf(id)), list.size() + 1));
		}
		for (Trigger t : seed.triggers) {
			if (!s.user.gauges.contains(t.id)) {
				list.add(setupRow(t, 0));
			}
		}
		return list;
	}

	private static Object setupRow(Trigger t, int order) {
		return obj("Trigger_ID", String.valueOf(t.id), "Trigger_Name", t.name, "Trigger_Order", String.valueOf(order));
	}

	private Object gaugeSetup(Session s, Map<String, String> q) {
		List<Integer> ids = new ArrayList<>();
		for (String id : q.getOrDefault("id", "").split(",")) {
			Trigger t = seed.trigger(id.trim());
			if (t == null && !id.isBlank()) {
				return msg("Trigger not found: " + id);
			} else if (t != null && !ids.contains(t.id)) {
				ids.add(t.id);
			}
		}
		s.user.gauges = ids;
		return ok();
	}

	private Object addOrRemove(User u, String tid, boolean add) {
		Trigger t = seed.trigger(tid);
		if (t == null) {
			return msg("Trigger not found.");
		}
		if (!add) {
			u.gauges.remove(Integer.valueOf(t.id));
		} else if (!u.gauges.contains(t.id)) {
			u.gauges.add(t.id);
		}
		return ok();
	}

	private Object triggers(Session s, Map<String, String> q) {
		boolean perf = "1".equals(q.get("Perf"));
		List<List<String>> rows = new ArrayList<>();
		for (Trigger t : seed.triggers) {
			if (contains(t.name, q.get("Find"))) {
				Status st = t.status(t.value);
				List<String> row = new ArrayList<>(List.of(t.name, String.valueOf(s.user.gauges.contains(t.id)),
						String.valueOf(t.id), st.name(), st.back, st.fore));
				row.addAll(perf ? t.perfFig : t.trend);
				row.add(t.login);
				rows.add(row);
			}
		}
		Page p = new Page(rows, perf ? PERF_COLS : TREND_COLS, q.get("oB"), q.get("OD"), q.get("pn"), q.get("ps"), 50);
		return obj("Error_Message", "", "TSData", p.rows("RowData"), "TSFooter", obj("CurrentPageNumber", p.number, "PageCount", p.count));
	}

	private Object links(Session s, Map<String, String> q) {
		List<Object> keys = new ArrayList<>();
		for (Link l : s.user.links) {
			String url = l.type == 2 ? host() + "/workspace?guid={GUID}" : l.url;
			keys.add(obj("Icon", ICONS[l.type], "Label", l.label, "OrderID", keys.size() + 1, "TriggerID", l.tid,
					"Type", l.type, "OrigURL", url, "UniqueID", l.id));
		}
		return obj("Error_Message", "", "FunctionKeys", keys);
	}

	private Object saveLink(Session s, Map<String, String> q) {
		int type = toInt(q.get("Type"), -1);
		String label = q.getOrDefault("Label", "").trim(), tid = q.getOrDefault("TID", ""), url = q.getOrDefault("URL", "").trim();
		String id = q.getOrDefault("UniqueID", "");
		if (type < 0 || type > 2) {
			return msg("Unknown link type.");
		} else if (label.isEmpty()) {
			return msg("Please enter a name.");
		} else if (type == 0 && seed.trigger(tid) == null) {
			return msg("Please choose a trigger.");
		} else if (type == 1 && url.isEmpty()) {
			return msg("Please enter a URL.");
		}
		Link link = null;
		if (id.matches("[0-]*")) {
			link = new Link();
			link.id = UUID.randomUUID().toString();
			s.user.links.add(link);
		}
		for (Link l : s.user.links) {
			link = l.id.equals(id) ? l : link;
		}
		if (link == null) {
			return msg("Link not found.");
		}
		link.type = type;
		link.label = label;
		link.tid = type == 0 ? tid : "";
		link.url = type == 1 ? url : "";
		return ok();
	}

	private Object alertList(Session s, Map<String, String> q) {
		List<List<String>> rows = new ArrayList<>();
		for (Alert a : s.user.alertList) {
			if (contains(a.trigger.name, q.get("Find")) || contains(a.summary, q.get("Find"))) {
				rows.add(List.of(a.trigger.name, a.time, a.summary, String.valueOf(a.trigger.id), a.id, a.read ? "1" : "0"));
			}
		}
		Page p = new Page(rows, new int[] {0, 1, 2}, q.get("oB"), q.get("OD"), q.get("pn"), q.get("ps"), 50);
		return obj("Error_Message", "", "ALData", p.rows("RowData"), "ALFooter", obj("CurrentPageNumber", p.number, "PageCount", p.count));
	}

	private Object alertDetail(Session s, Map<String, String> q) {
		for (Alert a : s.user.alertList) {
			if (a.id.equals(q.get("ASID"))) {
				a.read = true;
				Trigger t = a.trigger;
				return html("Alert " + a.id, "Trigger", t.name, "Time", a.time, "Summary", a.summary,
						"Now", num(t.value) + " " + t.unit, "Status", status(t.status(t.value)));
			}
		}
		return html("Alert not found");
	}

	/** Rows sorted by column ob (1-based, through cols; desc when od says so), cut to page pn of size ps. */
	private static class Page {
		final List<List<String>> page;
		final String number, count;

		Page(List<List<String>> rows, int[] cols, String ob, String od, String pn, String ps, int size) {
			int col = cols[Math.max(1, Math.min(cols.length, toInt(ob, 1))) - 1];
			Comparator<List<String>> c = (a, b) -> compareCells(a.get(col), b.get(col));
			rows.sort("desc".equalsIgnoreCase(od) ? c.reversed() : c);
			size = Math.max(1, toInt(ps, size));
			int pages = Math.max(1, (rows.size() + size - 1) / size), n = Math.max(1, Math.min(pages, toInt(pn, 1)));
			page = rows.subList(Math.min(rows.size(), (n - 1) * size), Math.min(rows.size(), n * size));
			number = String.valueOf(n);
			count = String.valueOf(pages);
		}

		List<Object> rows(String key) {
			List<Object> list = new ArrayList<>();
			for (List<String> row : page) {
				list.add(obj(key, row));
			}
			return list;
		}
	}

	/** Statuses by severity, numbers by value, the rest as text ignoring case. */
	private static int compareCells(String a, String b) {
		try {
			return Status.valueOf(a).compareTo(Status.valueOf(b));
		} catch (IllegalArgumentException notStatus) {
			try {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			} catch (NumberFormatException notNumber) {
				return a.compareToIgnoreCase(b);
			}
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) {
				q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String html(String title, String... labelValues) {
		StringBuilder b = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
				+ "<body style=\"font-family:sans-serif\"><h3>" + title + "</h3><table>");
		for (int i = 0; i + 1 < labelValues.length; i += 2) {
			b.append("<tr><th align=\"left\">").append(labelValues[i]).append("</th><td>").append(labelValues[i + 1]).append("</td></tr>");
		}
		return b.append("</table></body></html>").toString();
	}

	private static String status(Status st) {
		return "<span style=\"background:#" + st.back + ";color:#" + st.fore + "\">" + st.name() + "</span>";
	}

	private static Object idName(Trigger t) {
		return obj("ID", String.valueOf(t.id), "Name", t.name);
	}

	private static boolean contains(String text, String find) {
		return find == null || text.toLowerCase().contains(find.toLowerCase());
	}

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static String num(double d) {
		return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static Map<String, Object> ok() {
		return msg("");
	}

	private static Map<String, Object> msg(String message) {
		return obj("Error_Message", message);
	}

	private static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}
}
