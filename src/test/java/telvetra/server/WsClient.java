/*
 * A page for the tests: a WebSocket to /WS of a started server that keeps every message it
 * receives, decoded, until a test asks for it.
 */
package telvetra.server;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

class WsClient implements WebSocket.Listener {

	private final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
	private final StringBuilder text = new StringBuilder();
	private final WebSocket socket;

	WsClient(int port) throws Exception {
		socket = HttpClient.newHttpClient().newWebSocketBuilder()
			.buildAsync(URI.create("ws://localhost:" + port + "/WS"), this).get(10, TimeUnit.SECONDS);
	}

	static int freePort() throws Exception {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if(last) {
			received.add(new Gson().fromJson(text.toString(), Map.class));
			text.setLength(0);
		}
		webSocket.request(1);
		return null;
	}

	void send(String json) {
		socket.sendText(json, true).join();
	}

	/** The next received message that is wanted, skipping the others; fails after 30 s. */
	Map<String, Object> next(Predicate<Map<String, Object>> wanted) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		Map<String, Object> message;
		while((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if(wanted.test(message))
				return message;
		throw new AssertionError("no wanted message came");
	}

	Map<String, Object> next(String action) throws InterruptedException {
		return next(message -> action.equals(message.get("action")));
	}
}
