/*
 * Collects the lines of one backup run read back from the database and derives the run's start
 * time and duration from them. DB.getLogs creates one per run id and feeds its rows through
 * addLogLine; runs compare by start time, then by id.
 */
package db;

import telvetra.server.Backup;
import telvetra.server.TelvetraServer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import web.Jsonizable;

public class RunLog implements Comparable<RunLog>, Jsonizable {

	public final String id;
	public final String backupId;
	/**
	 * Starts at Long.MAX_VALUE so the first added line always lowers it; afterwards it holds the
	 * earliest line time.
	 */
	public Long timestamp = Long.MAX_VALUE;
	public final TreeSet<LogLine> logLines = new TreeSet<>();

	public RunLog(String id, String backupId){
		this.id = id;
		this.backupId = backupId;
	}

	@Override
	public int compareTo(RunLog o) {
		return timestamp.equals(o.timestamp) ? id.compareTo(o.id) : timestamp.compareTo(o.timestamp);
	}

	public void addLogLine(long timestamp, String line) {
		if(this.timestamp > timestamp)
			this.timestamp = timestamp;

		logLines.add(new LogLine(timestamp, line));
	}

	public Backup getBackup(){
		// Linear search of the loaded backups; null when no backup with this id is loaded.
		for(Backup backup: TelvetraServer.BACKUPS)
			if(backup.getId().equals(backupId))
				return backup;
		return null;
	}

	public String getBackupName(){
		Backup backup = getBackup();
		if(backup == null)
			return "";
		return backup.getName();
	}

	public Number getDuration(){
		// The latest line minus the earliest: lines at 1000 and 4500 ms give 3500. getLogs adds a
		// line right after creating each RunLog, so the set is not empty there.
		return logLines.descendingIterator().next().timestamp - timestamp;
	}

	@Override
	public Object toJsonObject() {
		Map<String, Object> ret = new HashMap<>();
		ret.put("id", id);
		ret.put("backupId", backupId);
		ret.put("logLines", logLines);
		ret.put("timestamp", timestamp);
		ret.put("backupName", getBackupName());
		ret.put("duration", getDuration());
		return ret;
	}

	/**
	 * Kept in a TreeSet ordered by timestamp, so lines come out in time order. Lines of the same
	 * millisecond never compare equal, so none is dropped: they keep the order they are added in.
	 */
	public class LogLine implements Comparable<LogLine>{
		public final Long timestamp;
		public final String line;
		public LogLine(long timestamp, String line){
			this.timestamp = timestamp;
			this.line = line;
		}

		@Override
		public int compareTo(LogLine o) {
			return timestamp.equals(o.timestamp) ? 1 : timestamp.compareTo(o.timestamp);
		}
	}
}
