/*
 * Program entry point: opens the SQLite database, loads the configured backups, schedules all of
 * them to run daily at 02:00 local time, optionally runs them at once, then starts an embedded
 * Jetty web app with a WebSocket endpoint. Backups go to a single-thread executor, so they run one
 * after another in submission order, and each is queued only while idle. The static db,
 * RCLONE_EXECUTABLE and BACKUPS fields are shared with Backup, DB and RunLog, so they are set
 * before anything is scheduled. A shutdown hook stops the executors, the HTTP server and the
 * database.
 */
package telvetra.server;

import Log.Log;

import args.Args;

import db.DB;

import http.WS;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.websocket.jsr356.server.ServerContainer;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.tmatesoft.sqljet.core.SqlJetException;

public class TelvetraServer {
	
	private static final int DEFAULT_HTTP_PORT = 80;
	public static final String DEFAULT_RCLONE_CONFIG_FILE = ".rclone.conf";
	private static final Path DEFAULT_DB_FILE = Paths.get("db.sqlite");
	private static final Path DEFAULT_RCLONE_EXECUTABLE = Paths.get("/usr/bin/rclone");
	public static String RCLONE_EXECUTABLE;
	public static DB db;

	/**
	 * One worker thread means at most one rclone process at a time; further backups wait in the
	 * executor's queue.
	 */
	private static final ExecutorService BACKUP_EXECUTOR = Executors.newSingleThreadExecutor();
	private static final ScheduledExecutorService BACKUP_SCHEDULER = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Read by the scheduled task and by RunLog.getBackup; loadBackups clears and refills this same
	 * instance rather than replacing it.
	 */
	public static final Collection<Backup> BACKUPS = new CopyOnWriteArrayList<>();
	private static Server SERVER;

	private static Args argv;

	public static void main(String[] args) {
		Log.setDebugMode(3);

		argv = new Args(args);
		if(argv.containsKey("d"))
			Log.setDebugMode(4);

		try {
			// The "db" option overrides the database path; if opening fails the process exits,
			// since nothing else works without db.
			db = new DB(Paths.get(argv.get("db", DEFAULT_DB_FILE.toString())).toFile());
		} catch (SqlJetException ex) {
			Logger.getLogger(TelvetraServer.class.getName()).log(Level.SEVERE, "Error loading database", ex);
			System.exit(1);
		}

		// The "rclone" option overrides the executable path; the default is made absolute before
		// it is stored.
		RCLONE_EXECUTABLE = argv.get("rclone", DEFAULT_RCLONE_EXECUTABLE.toAbsolutePath().toString());
		
		loadBackups();

		// The first run waits until the next 02:00:00, then repeats every 86400 seconds counted
		// from that point rather than re-reading the clock.
		BACKUP_SCHEDULER.scheduleAtFixedRate(
			() -> BACKUPS.forEach(TelvetraServer::runBackup),
			getInitialDelay(2,0,0),
			TimeUnit.DAYS.toSeconds(1),
			TimeUnit.SECONDS
		);
		Logger.getLogger("CONFIG").log(Level.INFO, "Next run scheduled in {0}", formatTime(getInitialDelay(2,0,0)));

		if(argv.containsKey("run")){
			Logger.getLogger("CONFIG").log(Level.INFO, "Running backup now ...");
			// runBackup only queues each backup and returns, so startup continues to the HTTP
			// server while backups run.
			BACKUPS.forEach(TelvetraServer::runBackup);
		}

		try {
			Logger.getLogger("CONFIG").log(Level.INFO, "Loading HTTP server ...");
			SERVER = new Server(argv.getInt("p", DEFAULT_HTTP_PORT));
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/");
			// With "d", files are served from src/webroot on disk with memory-mapped buffers
			// turned off; otherwise from the webroot resource on the classpath.
			if(argv.containsKey("d")){
				webapp.setResourceBase("src/webroot");
				webapp.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer","false");
			}
			else
				webapp.setResourceBase(TelvetraServer.class.getClassLoader().getResource("webroot").toExternalForm());

			webapp.setConfigurations(new Configuration[] {
				new AnnotationConfiguration(),
				new WebInfConfiguration(),
				new WebXmlConfiguration()
			});

			// The ".*" pattern makes Jetty scan every container jar for annotations handled by
			// AnnotationConfiguration.
			webapp.setAttribute(
				"org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*"
			);

			SERVER.setHandler(webapp);

			// The WebSocket container is configured on the context and the WS endpoint registered
			// before the server starts.
			ServerContainer container = WebSocketServerContainerInitializer.configureContext(webapp);
			container.addEndpoint(WS.class);

			SERVER.start();
			Logger.getLogger("CONFIG").log(Level.INFO, "HTTP server loaded");
		} catch(ServletException ex) {
			Logger.getLogger("HTTP").log(Level.SEVERE, "Error running webapp", ex);
		} catch (Exception ex) {
			Logger.getLogger(TelvetraServer.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Executors are shut down first so no new backup is started, then the server stops and the
		// database closes.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				BACKUP_EXECUTOR.shutdown();
				BACKUP_SCHEDULER.shutdown();
				try {
					SERVER.stop();
				} catch (Exception ex) {
					Logger.getLogger(TelvetraServer.class.getName()).log(Level.SEVERE, null, ex);
				}
				try {
					db.close();
				} catch (SqlJetException ex) {
					Logger.getLogger(TelvetraServer.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		});
	}

	public static void runBackupFromId(String id) {
		// Every backup whose id matches is passed to runBackup; an unknown id does nothing.
		BACKUPS.stream().filter((backup) -> (backup.getId().equals(id))).forEachOrdered(TelvetraServer::runBackup);
	}

	public static void runBackup(Backup backup){
		// Submission happens only if the backup moved from idle to queued, so one already queued
		// or running is ignored.
		if(backup.setStatusInQueue())
			BACKUP_EXECUTOR.execute(backup);
	}

	private static String formatTime(long secondes){
		// For 3725 seconds: hours 1, minutes (3725-3600)/60 = 2, seconds 5, giving "01h02m05".
		long hours = secondes / 3600;
		long minutes = (secondes - (hours*60*60)) / 60;
		long s = secondes % 60;
		return String.format("%02dh%02dm%02d", hours, minutes, s);
	}

	private static long getInitialDelay(int targetHour, int targetMin, int targetSec){
		LocalDateTime localNow = LocalDateTime.now();
		ZoneId currentZone = ZoneId.systemDefault();
		ZonedDateTime zonedNow = ZonedDateTime.of( localNow, currentZone );
		// The target is placed on today's date; if that moment has already passed it moves to
		// tomorrow, so at 23:00 with a 02:00 target the result is 10800 seconds.
		ZonedDateTime zonedNextTarget = zonedNow.withHour(targetHour).withMinute(targetMin).withSecond(targetSec);
		if(zonedNow.compareTo(zonedNextTarget) > 0)
			zonedNextTarget = zonedNextTarget.plusDays(1);

		Duration duration = Duration.between( zonedNow , zonedNextTarget );
		return duration.getSeconds();
	}

	public static void loadBackups() {
		Logger.getLogger("CONFIG").log(Level.INFO, "Loading backups");
		// The collection is emptied first, so reloading replaces the list rather than adding
		// duplicates.
		BACKUPS.clear();
		BACKUPS.addAll(db.getBackups());
		Logger.getLogger("CONFIG").log(Level.INFO, "Backups loaded");
	}
}
