/*
 * Websocket endpoint at /WS that keeps every open session in a shared static collection, answers
 * client requests chosen by the message's "action" key, and pushes updates to all clients.
 * Incoming text is decoded into Message by MessageDecoder and replies are encoded by
 * MessageEncoder. Server code calls the static helpers to broadcast backup status changes, new
 * logs and notifications. A session receives broadcasts only after onOpen has registered it.
 */
package http;

import telvetra.server.Backup;
import telvetra.server.TelvetraServer;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.tmatesoft.sqljet.core.SqlJetException;

@ServerEndpoint(value = "/WS", encoders = MessageEncoder.class, decoders = MessageDecoder.class)
public class WS {

    private static final String NOTIFICATION_TYPE_ERROR = "error";
    private static final String NOTIFICATION_TYPE_SUCCESS = "success";
    private static final String NOTIFICATION_TYPE_INFO = "info";

    /**
     * Static so that every endpoint instance shares it; the concurrent deque lets sessions open
     * and close while a broadcast iterates, without throwing ConcurrentModificationException.
     */
    private static final Collection<Session> SESSIONS = new ConcurrentLinkedDeque<>();

    @OnMessage
    public void onMessage(Session session, Message message) {
        Logger.getLogger("Message").log(Level.CONFIG, message.toString());
        // The action key must be present, since switching on a null String throws
        // NullPointerException.
        switch (message.get("action", String.class)) {
            case "getBackups":
                sendTo(MessageBuilder.getBackups(), session);
                break;
            case "getLogs":
                sendTo(MessageBuilder.getLogs(), session);
                break;
            case "runBackup":
                // Gives no direct reply to the requester.
                TelvetraServer.runBackupFromId((String) message.get("backupId"));
                break;
            case "addBackup":
                // data must be a JSON object holding the name, from, to and config_file strings.
                Map<String, Object> data = (Map<String, Object>) message.get("data", Map.class);
                try {
                    TelvetraServer.db.addBackup((String) data.get("name"), (String) data.get("from"), (String) data.get("to"), (String) data.get("config_file"));
                    // Reloading before broadcasting makes getBackups read the list that includes
                    // the new backup, since it takes TelvetraServer.BACKUPS as it stands.
                    TelvetraServer.loadBackups();
                    // The success notice goes only to the requester, while the refreshed list goes
                    // to all sessions.
                    sendSuccess("Backup added", session);
                    sendToAll(MessageBuilder.getBackups());
                } catch (SqlJetException | MultiFormException ex) {
                    // A MultiFormException becomes one error notification per failed field.
                    sendError(ex, session);
                }
                break;
            default:
                sendError("Unknown action \"" + message.get("action") + "\"", session);
        }
    }

    public static void backupChangeStatus(Backup backup) {
        sendToAll(MessageBuilder.backupStatusChange(backup));
    }
    
    public static void newLog() {
        sendToAll(MessageBuilder.getLogs());
    }

    /**
     * Blocking send through the encoder; I/O and encoding failures are logged and not passed to
     * the caller.
     */
    public static void sendTo(Message message, Session session) {
        try {
            session.getBasicRemote().sendObject(message);
        } catch (IOException ex) {
            Logger.getLogger(WS.class.getName()).log(Level.SEVERE, null, ex);
        } catch (EncodeException ex) {
            Logger.getLogger(WS.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void sendToAll(Message message) {
        // Sessions that are closed but not yet removed by onClose are skipped; each send blocks in
        // turn, and a failure for one session is logged without stopping the others.
        SESSIONS.stream().filter((session) -> (session.isOpen())).forEachOrdered((session) -> {
            try {
                session.getBasicRemote().sendObject(message);
            } catch (IOException ex) {
                Logger.getLogger(WS.class.getName()).log(Level.SEVERE, null, ex);
            } catch (EncodeException ex) {
                Logger.getLogger(WS.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    @OnOpen
    public void onOpen(Session session) {
        SESSIONS.add(session);
    }

    @OnClose
    public void onClose(Session session) {
        SESSIONS.remove(session);
    }

    /**
     * Broadcast variant: for example, a MultiFormException holding two field errors sends two
     * separate error notifications to every session.
     */
    public static void sendError(Exception e) {
        if (e instanceof MultiFormException) {
            ((MultiFormException) e).getExceptions().forEach((ex) -> {
                sendNotification(NOTIFICATION_TYPE_ERROR, ex.getMessage());
            });
        } else {
            sendNotification(NOTIFICATION_TYPE_ERROR, e.getMessage());
        }
    }
    
    public static void sendError(Exception e, Session session) {
        if (e instanceof MultiFormException) {
            ((MultiFormException) e).getExceptions().forEach((ex) -> {
                sendNotification(NOTIFICATION_TYPE_ERROR, ex.getMessage(), session);
            });
        } else {
            sendNotification(NOTIFICATION_TYPE_ERROR, e.getMessage(), session);
        }
    }
    
    public static void sendError(String message) {
        sendNotification(NOTIFICATION_TYPE_ERROR, message);
    }
    
    public static void sendError(String message, Session session) {
        sendNotification(NOTIFICATION_TYPE_ERROR, message, session);
    }

    public static void sendInfo(String message) {
        sendNotification(NOTIFICATION_TYPE_INFO, message);
    }
    
    public static void sendInfo(String message, Session session) {
        sendNotification(NOTIFICATION_TYPE_INFO, message, session);
    }
    
    public static void sendSuccess(String message) {
        sendNotification(NOTIFICATION_TYPE_SUCCESS, message);
    }
    
    public static void sendSuccess(String message, Session session) {
        sendNotification(NOTIFICATION_TYPE_SUCCESS, message, session);
    }
    
    /**
     * Variants taking a Session reply to one client; the variants without one broadcast.
     */
    public static void sendNotification(String type, String message, Session session) {
        sendTo(MessageBuilder.getNotification(type, message), session);
    }
    
    public static void sendNotification(String type, String message) {
        sendToAll(MessageBuilder.getNotification(type, message));
    }

}
