/*
 * Builds the outgoing websocket messages as Message maps whose "action" key tells the client how
 * to read the other keys. Backup and log lists are read from TelvetraServer's shared state at
 * build time, so each message reflects that state at the moment it is built.
 */
package http;

import telvetra.server.Backup;
import telvetra.server.TelvetraServer;

public class MessageBuilder {
    
    public static Message getBackups() {
        Message message = new Message();
        message.put("action","getBackups");
        message.put("backups",TelvetraServer.BACKUPS);
        return message;
    }
    
    public static Message backupStatusChange(Backup backup) {
        Message message = new Message();
        message.put("action", "backupStatusChange");
        message.put("backup", backup);
        return message;
    }
    
    public static Message getLogs() {
        Message message = new Message();
        message.put("action", "getLogs");
        message.put("logs", TelvetraServer.db.getLogs());
        return message;
    }
    
    public static Message getNotification(String type, String message) {
        Message m = new Message();
        m.put("action", "notification");
        m.put("type", type);
        m.put("message", message);
        return m;
    }
    
}
