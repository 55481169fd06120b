/*
 * The jobs of /WS, the page, the debug log and the daily schedule, through a server that main
 * starts with -d on a free port and a new database.
 */
package telvetra.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One server and one database serve every test, so backups pile up across tests. Each test
 * therefore finds its backups by name or counts against a size read first.
 */
public class ServerTest {

	/** What the server prints: its log goes to standard error. */
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static ZonedDateTime started;
	private static Path dir;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Standard error is redirected before main, so the server's log from startup on lands in
		// LOG for the debug and schedule tests.
		System.setErr(new PrintStream(LOG, true));
		dir = Files.createTempDirectory("telvetra");
		Files.createDirectories(dir.resolve("from"));
		Files.writeString(dir.resolve("from/a.txt"), "hello");
		Files.createFile(dir.resolve("rclone.conf"));
		port = WsClient.freePort();
		// The start time is taken just before main, so the delay the server logs can be checked
		// against it within 2 s.
		started = ZonedDateTime.now();
		TelvetraServer.main(new String[]{"-p", "" + port, "-db", dir.resolve("db.sqlite").toString(), "-d"});
	}

	static String addBackupMessage(String name, Path from, Path to, Path config) {
		return "{\"action\":\"addBackup\",\"data\":{\"name\":\"" + name + "\",\"from\":\"" + from
			+ "\",\"to\":\"" + to + "\",\"config_file\":\"" + config + "\"}}";
	}

	/**
	 * Gson gives a JSON array of objects as a List of Maps, which makes this cast hold for the
	 * getBackups reply.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> backups(Map<String, Object> message) {
		return (List<Map<String, Object>>) message.get("backups");
	}

	/** Adds a backup that copies the "from" folder to a folder of its name and gives its id. */
	private static String addBackup(WsClient page, String name) throws Exception {
		page.send(addBackupMessage(name, dir.resolve("from"), dir.resolve(name), dir.resolve("rclone.conf")));
		// Names can repeat, so the first listed backup with this name is taken; its id is a string
		// in the reply.
		return (String) backups(page.next("getBackups")).stream()
			.filter(backup -> name.equals(backup.get("name"))).findFirst().get().get("id");
	}

	/** Sends runBackup for the id twice and gives the statuses that come until the run is over. */
	private static List<String> runBackup(WsClient page, String id) throws Exception {
		// The same message goes twice in a row, so a test can see whether the second adds a run.
		String run = "{\"action\":\"runBackup\",\"backupId\":\"" + id + "\"}";
		page.send(run);
		page.send(run);
		List<String> statuses = new ArrayList<>();
		// getLogs broadcasts come between the status messages and are skipped. The loop ends once
		// a message reports idle.
		while(!statuses.contains("idle")) {
			Map<String, Object> message = page.next(m -> !"getLogs".equals(m.get("action")));
			statuses.add((String) ((Map<?, ?>) message.get("backup")).get("status"));
		}
		return statuses;
	}

	@Test
	public void getBackupsListsThemByName() throws Exception {
		WsClient page = new WsClient(port);
		String zeta = addBackup(page, "zeta");
		addBackup(page, "alpha");
		page.send("{\"action\":\"getBackups\"}");
		List<Map<String, Object>> backups = backups(page.next("getBackups"));
		List<Object> names = backups.stream().map(backup -> backup.get("name")).collect(Collectors.toList());
		// alpha was added after zeta but is listed before it, so the list is ordered by name, not
		// by insertion.
		assertTrue(names.toString(), names.indexOf("alpha") >= 0 && names.indexOf("alpha") < names.indexOf("zeta"));
		// Map equality means the entry holds exactly these five keys: config_file is not sent
		// back, and a new backup reports status idle.
		assertEquals(Map.of("name", "zeta", "from", dir.resolve("from").toString(), "to", dir.resolve("zeta").toString(),
			"id", zeta, "status", "idle"), backups.get(names.indexOf("zeta")));
	}

	@Test
	public void addBackupStoresItAndTellsEveryPageButRefusesABrokenRule() throws Exception {
		WsClient page = new WsClient(port), other = new WsClient(port);
		page.send("{\"action\":\"getBackups\"}");
		int before = backups(page.next("getBackups")).size();

		// Only the name breaks a rule here, so the notification carries that single message.
		page.send(addBackupMessage("", dir, dir.resolve("nowhere"), dir.resolve("rclone.conf")));
		Map<String, Object> error = page.next("notification");
		assertEquals("error", error.get("type"));
		assertEquals("name should not be empty", error.get("message"));

		page.send(addBackupMessage("beta", dir, dir.resolve("beta"), dir.resolve("rclone.conf")));
		// Other messages such as the getBackups broadcast are skipped until the success
		// notification.
		assertEquals("Backup added", page.next(m -> "success".equals(m.get("type"))).get("message"));
		// The second page receives the broadcast too, even though it sent nothing.
		assertEquals(before + 1, backups(other.next("getBackups")).size());
		// a second backup of the same name is stored and listed as well
		page.send(addBackupMessage("beta", dir, dir.resolve("beta2"), dir.resolve("rclone.conf")));
		List<Map<String, Object>> backups = backups(other.next("getBackups"));
		assertEquals(before + 2, backups.size());
		assertEquals(2, backups.stream().filter(backup -> "beta".equals(backup.get("name"))).count());
	}

	@Test
	public void runBackupCopiesWithRcloneOnceAndTellsItsStatus() throws Exception {
		WsClient page = new WsClient(port), other = new WsClient(port);
		String id = addBackup(page, "gamma");
		// The exact list proves the second runBackup caused no further queued or running status.
		assertEquals(List.of("in queue", "running", "idle"), runBackup(page, id));
		assertEquals("hello", Files.readString(dir.resolve("gamma/a.txt")));
		other.next("getLogs");
		// a second runBackup sent while the first was queued added no run
		page.send("{\"action\":\"getBackups\"}");
		// Had a second run been queued, a backup status message would arrive before this
		// getBackups reply.
		assertEquals("getBackups", page.next(m -> !"getLogs".equals(m.get("action"))).get("action"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getLogsGivesTheNewestRunFirstWithItsLines() throws Exception {
		WsClient page = new WsClient(port);
		String id = addBackup(page, "delta");
		runBackup(page, id);
		page.send("{\"action\":\"getLogs\"}");
		// Index 0 is the newest run, which is the delta run finished just above.
		Map<String, Object> run = ((List<Map<String, Object>>) page.next("getLogs").get("logs")).get(0);
		assertEquals(id, run.get("backupId"));
		assertEquals("delta", run.get("backupName"));
		List<Map<String, Object>> lines = (List<Map<String, Object>>) run.get("logLines");
		// The first line records the rclone command built from the backup's from, to and
		// config_file values.
		assertEquals("/usr/bin/rclone copy --stats=24h --stats-log-level NOTICE " + dir.resolve("from") + " "
			+ dir.resolve("delta") + " --config=" + dir.resolve("rclone.conf"), lines.get(0).get("line"));
		assertTrue(lines.stream().anyMatch(line -> ((String) line.get("line")).startsWith("Transferred:")));
		// Gson decodes every JSON number as a Double. The run's timestamp is its first line's, and
		// its duration is last minus first.
		double first = (Double) lines.get(0).get("timestamp"), last = (Double) lines.get(lines.size() - 1).get("timestamp");
		assertEquals(first, run.get("timestamp"));
		assertEquals(last - first, run.get("duration"));
	}

	@Test
	public void anUnknownActionIsAnError() throws Exception {
		WsClient page = new WsClient(port);
		page.send("{\"action\":\"anything else\"}");
		Map<String, Object> error = page.next("notification");
		assertEquals("error", error.get("type"));
		assertEquals("Unknown action \"anything else\"", error.get("message"));
	}

	@Test
	public void debugModeLogsEveryMessageAndServesThePageFromSource() throws Exception {
		// The extra debug field is kept in the decoded message, and its number shows up as 1.0
		// after decoding.
		new WsClient(port).send("{\"action\":\"getLogs\",\"debug\":1}");
		// The log is written on the server's thread, so the test waits briefly before reading LOG.
		Thread.sleep(500);
		// CONFIG lines are printed only because the server was started with -d.
		assertTrue(LOG.toString().contains("CONFIG: {action=getLogs, debug=1.0}"));
		HttpResponse<String> page = HttpClient.newHttpClient().send(
			HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.ofString());
		// The test runs from the project directory, and the page must match the source file byte
		// for byte.
		assertEquals(Files.readString(Path.of("src/webroot/index.html")), page.body());
	}

	@Test
	public void theDailyRunIsScheduledForTheNextTwoOClock() {
		// The delay is logged as two-digit hours, minutes and seconds.
		Matcher time = Pattern.compile("Next run scheduled in (\\d\\d)h(\\d\\d)m(\\d\\d)").matcher(LOG.toString());
		assertTrue(time.find());
		long seconds = Long.parseLong(time.group(1)) * 3600 + Long.parseLong(time.group(2)) * 60 + Long.parseLong(time.group(3));
		// If the test starts at 13:30, today's 02:00 has passed, so next becomes 02:00 tomorrow,
		// which is 12h30m or 45000 s away.
		ZonedDateTime next = started.toLocalDate().atTime(2, 0).atZone(started.getZone());
		if(!next.isAfter(started))
			next = next.plusDays(1);
		assertEquals(Duration.between(started, next).getSeconds(), seconds, 2);
	}
}
