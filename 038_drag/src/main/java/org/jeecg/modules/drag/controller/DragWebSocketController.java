/*
 * A test POST endpoint that pushes chart data over the drag WebSocket. It wraps chartId and the
 * raw data string into a JSON object and publishes it to that chart. It then returns a fixed
 * string as the result.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.drag.config.websocket.DragWebSocket;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * WebSocket测试
 */
@RestController("dragWebSocketController")
@Api(tags = "拖拽WebSocket测试")
@RequestMapping("/drag/websocket")
public class DragWebSocketController {

    @Autowired
    private DragWebSocket webSocket;

    /**
     * 发送消息
     */
    @PostMapping("/sendData")
    @ApiOperation(value="测试拖拽组件更新", notes="测试拖拽组件更新")
    public Result<String> pushChartData(
            @RequestParam(name = "chartId", required = false) String chartId,
            @RequestParam(name = "data", required = false) String data) {
        Result<String> result = new Result<>();

        String dataJson = "[{\"value\":1048,\"name\":\"波导\"},{\"value\":735,\"name\":\"oppo\"},{\"value\":580,\"name\":\"华为\"},{\"value\":484,\"name\":\"小米\"},{\"value\":300,\"name\":\"魅族\"}]";

        JSONObject dataObj = new JSONObject();
        dataObj.put("chartId", chartId);
        // The data is stored as a plain string, not parsed, so data "[1,2]" arrives as
        // "result":"[1,2]", a JSON string value.
        dataObj.put("result", data);

        // Both parameters are optional; with fastjson's default settings, a null chartId or data
        // key is left out of the serialized text.
        webSocket.publishToChart(chartId, dataObj.toJSONString());
        result.setResult("单发");
        return result;
    }
}
