package org.jeecg.modules.eoa.config;

import com.gexin.rp.sdk.base.IPushResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the app push service (uni-app push through the push provider's SDK, which cannot be
 * had here): a notification for an offline chat user is not sent anywhere; the answer says so and
 * names what would have been pushed. The chat message itself stays stored as an offline message.
 */
public final class UniappUtil {

    private static final Logger log = LoggerFactory.getLogger(UniappUtil.class);

    private UniappUtil() {
    }

    public static IPushResult pushNotification(String title, String content, String clientId, String fromUserId, String toUserId) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", "NotPushed");
        response.put("reason", "no push service on this machine");
        response.put("clientId", clientId);
        response.put("title", title);
        response.put("content", content);
        response.put("from", fromUserId);
        response.put("to", toUserId);
        log.info("push notification not sent (stand-in): {}", response);
        return () -> response;
    }
}
