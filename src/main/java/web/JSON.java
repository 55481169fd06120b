/*
 * Reads and writes the JSON of the WebSocket messages with Gson. encode writes a Jsonizable as
 * what its toJsonObject returns and any other object as its fields; decode gives a JSON
 * object as a Map<String, Object> and throws JSONException on text that is not JSON.
 */
package web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;
import com.google.gson.Strictness;

public class JSON {

	private static final Gson GSON = new GsonBuilder()
		.registerTypeHierarchyAdapter(Jsonizable.class,
			(JsonSerializer<Jsonizable>) (object, type, context) -> context.serialize(object.toJsonObject()))
		.setStrictness(Strictness.STRICT)
		.create();

	public static String encode(Object object) {
		return GSON.toJson(object);
	}

	public static Object decode(String json) throws JSONException {
		try {
			return GSON.fromJson(json, Object.class);
		} catch (JsonParseException ex) {
			throw new JSONException(ex);
		}
	}

	public static class JSONException extends Exception {

		public JSONException(Throwable cause) {
			super(cause);
		}
	}
}
