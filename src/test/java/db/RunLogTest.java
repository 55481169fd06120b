/*
 * The rules of the run logs: a run starts at its first line and lasts until its last, its lines
 * come in time order with none dropped, and DB.getLogs groups lines by run, newest run first.
 */
package db;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class RunLogTest {

	@Test
	public void aRunStartsAtItsFirstLineAndKeepsEveryLineInTimeOrder() {
		RunLog run = new RunLog("run", "backup");
		run.addLogLine(2000, "second");
		run.addLogLine(1000, "first");
		run.addLogLine(2000, "third");
		run.addLogLine(4500, "last");
		assertEquals(1000L, (long) run.timestamp);
		assertEquals(3500L, run.getDuration().longValue());
		assertEquals(List.of("first", "second", "third", "last"),
			run.logLines.stream().map(line -> line.line).collect(Collectors.toList()));
	}

	@Test
	public void getLogsGroupsLinesByRunNewestFirst() throws Exception {
		DB db = new DB(Files.createTempDirectory("telvetra").resolve("db.sqlite").toFile());
		db.addLogLine("backup", "older", "one");
		Thread.sleep(5);
		db.addLogLine("backup", "newer", "two");
		db.addLogLine("backup", "older", "three");
		List<RunLog> runs = List.copyOf(db.getLogs());
		db.close();
		assertEquals(List.of("newer", "older"), runs.stream().map(run -> run.id).collect(Collectors.toList()));
		assertEquals(2, runs.get(1).logLines.size());
	}
}
