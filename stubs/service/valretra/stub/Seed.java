// The replacement mobile service's data: seed.json read into memory, with its compact series expanded.
package valretra.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Seed {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	enum Status {
		NORMAL("00FF00", "000000", "00FF00"), WARNING("FFFF00", "000000", "0000FF"), ALARM("FF0000", "FFFFFF", "FF0000");
		final String back, fore, pin;

		Status(String back, String fore, String pin) {
			this.back = back;
			this.fore = fore;
			this.pin = pin;
		}
	}

	static class User {
		String user, pass, message = "", disabled = "";
		boolean agreed, twoFactor;
		List<String[]> emails = new ArrayList<>(); // {address, alias}
		List<Integer> gauges = new ArrayList<>();
		int alerts;
		List<Link> links = new ArrayList<>();
		transient List<Alert> alertList = new ArrayList<>();
	}

	static class Site {
		String name;
		double lat, lon;
	}

	static class Trigger {
		int id, events, every;
		String name, unit, comments, login, perf = "0";
		double value, min, max, warn, alarm; // value: when there are no readings
		double[] rates = {0, 0, 0}, readings = {};
		List<String> trend, perfFig; // sd, sd icon, sta, sta icon, cusum, cusum icon, geo / now count, now, now icon, mtd count, mtd percent, mtd icon
		List<Site> sites;
		transient List<Event> log = new ArrayList<>();

		Status status(double v) {
			return v >= alarm ? Status.ALARM : v >= warn ? Status.WARNING : Status.NORMAL;
		}
	}

	static class Event {
		String id, time, site;
		double value;
		Trigger trigger;
	}

	static class Alert {
		String id, time, summary;
		Trigger trigger;
		boolean read;
	}

	static class Link {
		int type;
		String label, tid = "", url = "", id;
	}

	String agreementId, agreement, eventStart, alertStart;
	int alertEvery;
	List<String[]> alertTemplates; // {trigger id, summary}
	List<User> users;
	List<Trigger> triggers;
	transient Map<String, Event> events = new HashMap<>();

	/** A fresh copy of the seed: a trigger's value is its last reading; its events come every t.every minutes from
	 * eventStart, the readings in turn so that the last event has the last one; each user's alerts take the
	 * templates in turn, every fourth one unread. */
	static Seed load() {
		try (Reader r = new InputStreamReader(Seed.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			Seed s = new Gson().fromJson(r, Seed.class);
			LocalDateTime start = LocalDateTime.parse(s.eventStart, TIME);
			for (Trigger t : s.triggers) {
				t.value = t.readings.length > 0 ? t.readings[t.readings.length - 1] : t.value;
				for (int k = 0; k < t.events; k++) {
					Event e = new Event();
					e.id = String.valueOf(t.id * 1000 + k + 1);
					e.time = start.plusMinutes((long) k * t.every).format(TIME);
					e.site = t.sites.get(k % t.sites.size()).name;
					e.value = t.readings[Math.floorMod(k - t.events, t.readings.length)];
					e.trigger = t;
					t.log.add(e);
					s.events.put(e.id, e);
				}
			}
			int asid = 5001;
			LocalDateTime at = LocalDateTime.parse(s.alertStart, TIME);
			for (User u : s.users) {
				for (int k = 0; k < u.alerts; k++) {
					String[] tpl = s.alertTemplates.get(k % s.alertTemplates.size());
					Alert a = new Alert();
					a.id = String.valueOf(asid++);
					a.time = at.plusMinutes((long) k * s.alertEvery).format(TIME);
					a.trigger = s.trigger(tpl[0]);
					a.summary = tpl[1];
					a.read = k % 4 != 0;
					u.alertList.add(a);
				}
				for (int i = 0; i < u.links.size(); i++) {
					u.links.get(i).id = UUID.nameUUIDFromBytes((u.user + i).getBytes(StandardCharsets.UTF_8)).toString();
				}
			}
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	User user(String name) {
		for (User u : users) {
			if (u.user.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	Trigger trigger(String id) {
		for (Trigger t : triggers) {
			if (String.valueOf(t.id).equals(id)) {
				return t;
			}
		}
		return null;
	}
}
