/*
 * Turns incoming websocket text into Message objects by parsing it as JSON; the WS endpoint
 * registers it as its decoder.
 */
package http;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

import web.JSON;

public class MessageDecoder implements Decoder.Text<Message> {

    @Override
    @SuppressWarnings("unchecked")
    public Message decode(String string) throws DecodeException {
        try {
            // The parsed JSON root must be an object for the Map cast; on a parse error the
            // failure is logged and null is returned rather than a DecodeException.
            return new Message((Map<String, Object>) JSON.decode(string));
        } catch (JSON.JSONException ex) {
            Logger.getLogger(MessageDecoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return null;
    }

    /**
     * Parses only to test the text and discards the result, so valid text is parsed again in
     * decode.
     */
    @Override
    public boolean willDecode(String string) {
        try {
            JSON.decode(string);
            return true;
        } catch (JSON.JSONException ex) {
            return false;
        }
    }

    @Override
    public void init(EndpointConfig ec) {
    }

    @Override
    public void destroy() {
    }

}
