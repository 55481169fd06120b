/*
 * String-keyed map of decoded JSON values that serves as the websocket message body, with a typed
 * lookup helper.
 */
package http;

import java.util.HashMap;
import java.util.Map;

public class Message extends HashMap<String, Object> {

    public Message() {
        super();
    }
    
    public Message(Map<String, Object> json) {
        super();
        this.putAll(json);
    }

    public <T> T get(String key, Class<T> objectclass) {
        return (T) super.get(key);
    }
    
}
