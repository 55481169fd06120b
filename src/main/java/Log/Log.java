/*
 * Sets how much of the java.util.logging output, which all the code logs through, is printed:
 * at mode 3 INFO and above, at mode 4 CONFIG too (every message that WS receives).
 */
package Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	public static void setDebugMode(int mode) {
		Level level = mode >= 4 ? Level.CONFIG : Level.INFO;
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		for(Handler handler : root.getHandlers())
			handler.setLevel(level);
	}
}
