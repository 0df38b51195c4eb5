package org.jeecg.modules.drag.config.websocket;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the chart messages that DragWebSocket publishes (through Redis, under
 * {@link DragWebSocket#HANDLER_NAME}) to the chart's socket on this instance; no chartId means all.
 */
@Component(DragWebSocket.HANDLER_NAME)
public class DragSocketHandler implements JeecgRedisListener {

    @Autowired
    private DragWebSocket dragWebSocket;

    @Override
    public void onMessage(BaseMap baseMap) {
        String chartId = (String) baseMap.get("chartId");
        String message = (String) baseMap.get("message");
        if (chartId == null || chartId.isEmpty()) {
            dragWebSocket.broadcastLocally(message);
        } else {
            dragWebSocket.sendToChart(chartId, message);
        }
    }
}
