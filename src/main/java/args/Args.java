/*
 * Reads the command line "-p 8080 -db FILE -rclone PATH -run -d": each option is a dash and a
 * name, followed by its value unless the next word is another option.
 */
package args;

import java.util.HashMap;
import java.util.Map;

public class Args {

	private final Map<String, String> options = new HashMap<>();

	public Args(String[] args) {
		for(int i = 0; i < args.length; i++) {
			if(!args[i].startsWith("-"))
				continue;
			String name = args[i].substring(1);
			if(i + 1 < args.length && !args[i + 1].startsWith("-"))
				options.put(name, args[++i]);
			else
				options.put(name, null);
		}
	}

	public boolean containsKey(String name) {
		return options.containsKey(name);
	}

	public String get(String name, String fallback) {
		String value = options.get(name);
		return value == null ? fallback : value;
	}

	public int getInt(String name, int fallback) {
		String value = options.get(name);
		return value == null ? fallback : Integer.parseInt(value);
	}
}
