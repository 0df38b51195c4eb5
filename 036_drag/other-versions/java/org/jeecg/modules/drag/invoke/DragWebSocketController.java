/*
 * Two POST endpoints under /drag/websocket push JSON payloads to WebSocket clients. sendData puts
 * the chartId and the raw data string into a JSON object and sends it through DragWebSocket,
 * addressed by that chartId. sendBtnData wraps the request body under the command "drag" and sends
 * it through DragChannelWebSocket to a client id made by URL-encoding the current login token as
 * UTF-8. Both return a Result whose payload is the fixed text "单发", whatever the send does.
 */
package org.jeecg.modules.drag.invoke;

import com.alibaba.fastjson.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.websocket.DragChannelWebSocket;
import org.jeecg.modules.drag.config.websocket.DragWebSocket;
import org.jeecg.modules.drag.util.UrlEncodeUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: WebSocket API
 */
@Slf4j
@RestController("dragWebSocketController")
@RequestMapping("/drag/websocket")
public class DragWebSocketController {

    @Autowired
    private DragWebSocket webSocket;

    @Autowired
    private DragChannelWebSocket channelSocket;

    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    @PostMapping("/sendData")
    public Result<String> sendData(@RequestParam(name = "chartId", required = false) String chartId, @RequestParam(name = "data", required = false) String data) {
        Result<String> result = new Result<String>();
        String message = "[{\"value\":1048,\"name\":\"波导\"},{\"value\":735,\"name\":\"oppo\"},{\"value\":580,\"name\":\"华为\"},{\"value\":484,\"name\":\"小米\"},{\"value\":300,\"name\":\"魅族\"}]";
        JSONObject obj = new JSONObject();
        obj.put("chartId", chartId);
        obj.put("result", data);
        // chartId serves both as the target passed to sendMessage and as a field inside the
        // payload; a null chartId is passed through unchanged because the parameter is optional.
        webSocket.sendMessage(chartId, obj.toJSONString());
        result.setResult("单发");
        return result;
    }

    @PostMapping("/sendBtnData")
    public Result<String> sendBtnData(@RequestBody JSONObject data) {
        Result<String> result = new Result<String>();
        // 获取token
        String token = onlDragTokenClient.getToken();
        // The channel socket is addressed by the URL-encoded form of the token, not the raw token.
        String wsClientId = UrlEncodeUtil.encode(token, "UTF-8");

        JSONObject obj = new JSONObject();
        obj.put("CMD", "drag");
        obj.put("result", data);
        log.debug("发送按钮点击事件，wsClientId: {}, data: {}", wsClientId, obj.toJSONString());
        channelSocket.sendMessage(wsClientId, obj.toJSONString());
        result.setResult("单发");
        return result;
    }

}
