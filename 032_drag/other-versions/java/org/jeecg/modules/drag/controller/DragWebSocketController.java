/*
 * Lets the server push data to browser WebSocket sessions over HTTP POST. sendData wraps the data
 * with its chart id and sends it through DragWebSocket to the session keyed by that chart id.
 * sendBtnData wraps a button-click payload under the DRAG_MARKER command and sends it on
 * DragChannelWebSocket to a client id derived from the caller's token. Both return a Result whose
 * result text is "单发".
 */
package org.jeecg.modules.drag.controller;

import static org.jeecg.modules.drag.constant.DragConstants.DRAG_MARKER;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.websocket.DragChannelWebSocket;
import org.jeecg.modules.drag.config.websocket.DragWebSocket;
import org.jeecg.modules.drag.util.DragEncodeUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * WebSocket 消息发送
 */
@RestController("dragWebSocketController")
@RequestMapping("/drag/websocket")
public class DragWebSocketController {
    private static final Logger logger = LoggerFactory.getLogger(DragWebSocketController.class);

    @Autowired
    private DragWebSocket webSocket;
    @Autowired
    private DragChannelWebSocket channelSocket;
    /**
     * Supplies the current token, from which sendBtnData derives the channel client id.
     */
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    /**
     * Both parameters are optional, so a missing chartId or data is passed on as null inside the
     * JSON and as the target key.
     */
    @PostMapping(value = "/sendData")
    public Result<String> sendData(
            @RequestParam(name = "chartId", required = false) String chartId,
            @RequestParam(name = "data", required = false) String data) {
        Result<String> result = new Result<>();
        String message = "[{\"value\":1048,\"name\":\"波导\"},{\"value\":735,\"name\":\"oppo\"},{\"value\":580,\"name\":\"华为\"},{\"value\":484,\"name\":\"小米\"},{\"value\":300,\"name\":\"魅族\"}]";
        JSONObject obj = new JSONObject();
        obj.put("chartId", chartId);
        obj.put("result", data);
        webSocket.sendMessage(chartId,obj.toJSONString());
        result.setResult("单发");
        return result;
    }

    @PostMapping(value = "/sendBtnData")
    public Result<String> sendBtnData(@RequestBody JSONObject data) {
        Result<String> result = new Result<>();
        String token = onlDragTokenClient.getToken();
        // The target id is the current token encoded by DragEncodeUtil with UTF-8, so the button
        // event goes only to the channel session registered under that encoded id.
        String wsClientId = DragEncodeUtil.encode(token, "UTF-8");
        JSONObject obj = new JSONObject();
        // The CMD field lets receivers recognize a drag button event; the request body is
        // forwarded unchanged under "result".
        obj.put("CMD", DRAG_MARKER);
        obj.put("result", data);
        logger.debug("发送按钮点击事件，wsClientId: {}, data: {}", wsClientId, obj.toJSONString());
        channelSocket.sendMessage(wsClientId,obj.toJSONString());
        result.setResult("单发");
        return result;
    }
}
