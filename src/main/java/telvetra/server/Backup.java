/*
 * Represents one configured rclone copy job that runs on an executor thread, streams the process
 * output line by line into the database under a fresh run id, and tracks an idle, queued or
 * running status. A caller must move it from idle to queued with setStatusInQueue before
 * submitting it; run then marks it running and returns it to idle at the end. Every status change
 * is pushed through WS.backupChangeStatus, and toJsonObject exposes the same fields, including the
 * current status, to the web side.
 */
package telvetra.server;

import http.WS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import web.Jsonizable;

public class Backup implements Runnable, Jsonizable, Comparable<Backup>{
	
	private static final String STATUS_IDLE = "idle";
	private static final String STATUS_IN_QUEUE = "in queue";
	private static final String STATUS_RUNNING = "running";
	
	private final String name;
	private final String from;
	private final String to;
	private final String id;
	private String status = STATUS_IDLE;
	private final Path configPath;

	public Backup(String name, String id, String from, String to, String configFile){
		this.id = id;
		this.name = name;
		this.from = from;
		this.to = to;
		if(configFile != null)
			this.configPath = Paths.get(configFile);
		else
			this.configPath = Paths.get(TelvetraServer.DEFAULT_RCLONE_CONFIG_FILE);
	}

	@Override
	public void run(){
		setStatus(STATUS_RUNNING);
		// Each run gets its own random id, so all lines written by this run are grouped together
		// in the logs table.
		String runId = UUID.randomUUID().toString();
		try {
			Logger.getLogger("BACKUP").log(Level.INFO, "Running backup {0}, from {1} to {2}", new Object[]{getName(), from, to});
			ProcessBuilder pb = new ProcessBuilder(
				TelvetraServer.RCLONE_EXECUTABLE,
				"copy",
				"--stats=24h",
				"--stats-log-level","NOTICE",
				from, to,
				"--config="+configPath.toString()
			);
			log(runId, String.join(" ", pb.command()));
			// Merging stderr into stdout lets the single reader below collect all rclone output,
			// errors included, in the order it was printed.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try(
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))
			){
				String line;
				// The loop ends only at end of stream, when the process closes its output, so
				// waitFor afterwards just collects the exit.
				while ((line = br.readLine()) != null)
					log(runId, line);
			}
			p.waitFor();
			WS.newLog();
			Logger.getLogger("BACKUP").log(Level.INFO, "OK");
		} catch (IOException | InterruptedException ex) {
			// A failure to start the process or an interrupted wait is stored as a line of the
			// same run.
			log(runId, ex.getMessage());
		}
		// Reached after success and after a caught failure alike, so the backup can be queued
		// again.
		setStatus(STATUS_IDLE);
	}

	private static final Pattern PATTERN_REMOVE_DATE = Pattern.compile("^[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2} ");
	private static final Pattern PATTERN_408 = Pattern.compile("Unsolicited response received on idle HTTP channel starting with \"HTTP/1\\.0 408");
	private void log(String runId, String line){
		Matcher m = PATTERN_REMOVE_DATE.matcher(line);
		// A leading date-time stamp is removed because the database row gets its own timestamp
		// from addLogLine.
		line = m.replaceFirst("");
		m = PATTERN_408.matcher(line);
		if(m.find())
			return; // Do not log HTTP 408 errors
		Logger.getLogger("BACKUP").log(Level.INFO, line);
		TelvetraServer.db.addLogLine(id, runId, line);
	}

	private synchronized void setStatus(String status) {
		// An unchanged status returns early, so no redundant notification is sent.
		if(status.equals(this.status))
			return;
		this.status = status;
		WS.backupChangeStatus(this);
	}
	
	public String getId(){
		return id;
	}

	/**
	 * Returns false and changes nothing unless the backup is idle; runBackup relies on this to
	 * avoid queuing a backup twice.
	 */
	public synchronized boolean setStatusInQueue() {
		if(!isIdle()) return false;
		setStatus(STATUS_IN_QUEUE);
		return true;
	}

	public boolean isIdle() {
		return status.equals(STATUS_IDLE);
	}

	@Override
	public Object toJsonObject() {
		Map<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("from", from);
		map.put("to", to);
		map.put("id", id);
		map.put("status", status);
		return map;
	}

	public String getName() {
		if(name != null)
			return name;
		// Without a name, a label such as "src => dst" is built from the two locations.
		return from+" => "+to;
	}

	@Override
	public int compareTo(Backup o) {
		return name.equals(o.name) ? id.compareTo(o.id) : name.compareTo(o.name);
	}
}
