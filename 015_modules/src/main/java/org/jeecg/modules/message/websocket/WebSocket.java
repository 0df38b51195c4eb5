package org.jeecg.modules.message.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The users' message socket /websocket/{userId} (a user's app connects as "{userId}_app"):
 * {@link SocketHandler} pushes the messages that reach it through Redis to one user's sessions or
 * to all of them.
 */
@Component
@ServerEndpoint("/websocket/{userId}")
public class WebSocket {
    private static final Logger log = LoggerFactory.getLogger(WebSocket.class);

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("userId") String userId) {
        SESSIONS.put(userId, session);
    }

    @OnClose
    public void onClose(@PathParam("userId") String userId) {
        SESSIONS.remove(userId);
    }

    /** To the session of one user key, when it is open. */
    public void pushMessage(String userId, String message) {
        Session session = SESSIONS.get(userId);
        if (session != null) {
            send(session, message);
        }
    }

    /** To every open session. */
    public void pushMessage(String message) {
        SESSIONS.values().forEach(session -> send(session, message));
    }

    public void sendMessageAll(String message) {
        pushMessage(message);
    }

    private static void send(Session session, String message) {
        synchronized (session) {
            try {
                if (session.isOpen()) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (Exception e) {
                log.warn("WebSocket message not sent: {}", e.getMessage());
            }
        }
    }
}
