/*
 * Stop and start again: a server in its own process stores a backup and is stopped by SIGTERM,
 * then main starts with -run on the same database, runs that backup at once and serves the page
 * from the webroot resource.
 */
package telvetra.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The server runs twice on one database file: first in a child JVM that can be stopped from
 * outside, then through main in this JVM.
 */
public class RestartTest {

	@Test
	public void storedBackupsOutliveAStopAndRunAtAStartWithRun() throws Exception {
		Path dir = Files.createTempDirectory("telvetra");
		Files.createDirectories(dir.resolve("from"));
		Files.writeString(dir.resolve("from/a.txt"), "hello");
		Files.createFile(dir.resolve("rclone.conf"));
		String db = dir.resolve("db.sqlite").toString();

		// The child JVM uses this test's class path, and its output goes to server.log so the file
		// can be checked after it exits.
		int port = WsClient.freePort();
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), TelvetraServer.class.getName(), "-p", "" + port, "-db", db)
			.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		WsClient page = null;
		// The child JVM needs time before it accepts connections, so connecting is retried every
		// 200 ms; the 101st failure is rethrown.
		for(int tries = 0; page == null; tries++) {
			try {
				page = new WsClient(port);
			} catch (Exception ex) {
				if(tries == 100) throw ex;
				Thread.sleep(200);
			}
		}
		page.send(ServerTest.addBackupMessage("kept", dir.resolve("from"), dir.resolve("to"), dir.resolve("rclone.conf")));
		// Waiting for the getBackups broadcast makes sure the backup was stored before the process
		// is stopped.
		page.next("getBackups");
		server.destroy();
		server.waitFor();
		// The log line shows the server shut down its connector in an orderly way rather than
		// dying at once.
		assertTrue(Files.readString(dir.resolve("server.log")).contains("Stopped ServerConnector"));

		port = WsClient.freePort();
		TelvetraServer.main(new String[]{"-p", "" + port, "-db", db, "-run"});
		// The -run backup copies in the background after main returns, so the copy is polled for
		// up to about 20 s.
		for(int tries = 0; tries < 100 && !Files.exists(dir.resolve("to/a.txt")); tries++)
			Thread.sleep(200);
		assertEquals("hello", Files.readString(dir.resolve("to/a.txt")));
		HttpResponse<String> index = HttpClient.newHttpClient().send(
			HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(index.body().contains("new WebSocket("));
	}
}
