/*
 * Wraps a SQLJet SQLite file with two tables: backups, the configured jobs, and logs, one row per
 * output line tagged with a run id and a backup id. The constructor opens the file, builds the
 * schema when the stored user version is below VERSION, then writes VERSION back. Backup.run
 * writes lines through addLogLine, TelvetraServer reads jobs through getBackups, and getLogs
 * regroups all log rows into one RunLog per run.
 */
package db;

import telvetra.server.Backup;

import http.FormValidator;
import http.MultiFormException;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class DB {

	private static final Logger LOG = Logger.getLogger("DB");

	private final SqlJetDb db;

	/**
	 * Compared with the file's user version to decide whether update runs, then written back after
	 * it.
	 */
	private static final int VERSION = 1;

	public static final String TABLE_LOGS = "logs";
	public static final String TABLE_BACKUPS = "backups";

	public static final String INDEX_LOGS_TIMESTAMP = "index_logs_timestamp";
	public static final String INDEX_LOGS_ID = "index_logs_id";
	public static final String INDEX_LOGS_BACKUP_ID = "index_logs_backup_id";
	public static final String INDEX_BACKUPS_ID = "index_backups_id";

	private static final String CREATE_TABLE_LOGS =
			"CREATE TABLE "+TABLE_LOGS+"("+
				"id TEXT,"+
				"backup_id TEXT,"+
				"timestamp BIGINT DEFAULT 0,"+
				"log TEXT"+
			");";
	private static final String CREATE_TABLE_BACKUPS =
			"CREATE TABLE "+TABLE_BACKUPS+"("+
				"id TEXT,"+
				"name TEXT,"+
				"from TEXT,"+
				"to TEXT,"+
				"config_file TEXT"+
			");";

	public DB(File file) throws SqlJetException {
		// The true flag opens the file for writing, which the schema creation and inserts below
		// need.
		db = SqlJetDb.open(file, true);
		final int version = db.getOptions().getUserVersion();
		// A new file reports version 0, which update turns into the full schema; files already at
		// VERSION skip it.
		if (version < VERSION) update(version);
		// Update pragma
		db.runWriteTransaction(sjd -> {
			sjd.getOptions().setUserVersion(VERSION);
			sjd.commit();
			return true;
		});
		
		LOG.log(Level.INFO, "Database loaded");
	}

	private void update(int version) throws SqlJetException {
		if (version == 0)
		{
			LOG.log(Level.INFO, "Initialize database");
			// SQLite only accepts a change of autovacuum before any table exists, so it is set
			// ahead of the createTable calls.
			if (!db.getOptions().isAutovacuum())
				db.getOptions().setAutovacuum(true);
			// All tables and indexes are created in one write transaction, so the schema is built
			// as a whole or not at all.
			db.runTransaction(sjd -> {
				sjd.createTable(CREATE_TABLE_LOGS);
				sjd.createTable(CREATE_TABLE_BACKUPS);
				sjd.createIndex("CREATE INDEX "+INDEX_LOGS_TIMESTAMP+" ON "+TABLE_LOGS+"(timestamp)");
				sjd.createIndex("CREATE INDEX "+INDEX_LOGS_ID+" ON "+TABLE_LOGS+"(id)");
				sjd.createIndex("CREATE INDEX "+INDEX_LOGS_BACKUP_ID+" ON "+TABLE_LOGS+"(backup_id)");
				sjd.createIndex("CREATE INDEX "+INDEX_BACKUPS_ID+" ON "+TABLE_BACKUPS+"(id)");
				return true;
			}, SqlJetTransactionMode.WRITE);
			LOG.log(Level.INFO, "Database initialized");
		}
	}

	public void close() throws SqlJetException{
		db.close();
		LOG.log(Level.INFO, "Database closed");
	}

	public void addLogLine(String backupId, String logId, String line) {
		try {
			db.runWriteTransaction(sjd -> {
				// Values follow the column order: the run id goes to id, the backup id to
				// backup_id, then the current time in milliseconds and the text.
				sjd.getTable(TABLE_LOGS).insert(logId, backupId, Calendar.getInstance().getTimeInMillis(), line);
				return null;
			});
		} catch (SqlJetException ex) {
			// Errors are only logged, so a running backup continues even if its lines cannot be
			// stored.
			Logger.getLogger(DB.class.getName()).log(Level.SEVERE, "Error adding log line", ex);
		}
	}

	public void addBackup(String name, String from, String to, String configFile) throws SqlJetException, MultiFormException{
		FormValidator validator = new FormValidator();
		validator.add(name, "name", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.COMMON_CHARS);
		validator.add(from, "from", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.PATH);
		validator.add(to, "to", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.PATH);
		validator.add(configFile, "config file", FormValidator.VALIDATOR.NOT_EMPTY, FormValidator.VALIDATOR.PATH);
		// validate runs before the insert, so a row is written only if it returns without
		// throwing.
		validator.validate();
		db.runWriteTransaction(t -> {
			// Only the row is written; the in-memory BACKUPS list changes only when loadBackups
			// runs again.
			t.getTable(TABLE_BACKUPS).insert(UUID.randomUUID().toString(), name, from, to, configFile);
			return null;
		});
	}

	public Collection<RunLog> getLogs() {
		// Keyed by run id so rows read in any order are gathered under the same RunLog.
		Map<String, RunLog> logs = new TreeMap<>();
		try {
			db.runReadTransaction(sjd -> {
				ISqlJetCursor c = sjd.getTable(TABLE_LOGS).open();
				if(c.first()) do {
					if(!logs.containsKey(c.getString("id")))
						logs.put(c.getString("id"), new RunLog(c.getString("id"), c.getString("backup_id")));
					logs.get(c.getString("id")).addLogLine(c.getInteger("timestamp"), c.getString("log"));
				} while(c.next());
				c.close();
				return null;
			});
		} catch (SqlJetException ex) {
			Logger.getLogger(DB.class.getName()).log(Level.SEVERE, null, ex);
		}
		// The reversed natural order of RunLog sorts runs by start time, newest first.
		TreeSet<RunLog> logsList = new TreeSet<>(Collections.reverseOrder());
		logsList.addAll(logs.values());
		return logsList;
	}

	public Collection<Backup> getBackups() {
		// The TreeSet orders backups by Backup.compareTo, that is by name, then by id.
		Collection<Backup> backups = new TreeSet<>();
		try {
			db.runReadTransaction(sjd -> {
				ISqlJetCursor c = sjd.getTable(TABLE_BACKUPS).open();
				if(c.first()) do {
					backups.add(new Backup(
						c.getString("name"),
						c.getString("id"),
						c.getString("from"),
						c.getString("to"),
						c.getString("config_file")
					));
				} while(c.next());
				c.close();
				return null;
			});
		} catch (SqlJetException ex) {
			// On a read error the collection holds whatever rows were added before the failure,
			// possibly none.
			Logger.getLogger(DB.class.getName()).log(Level.SEVERE, null, ex);
		}
		return backups;
	}
}
