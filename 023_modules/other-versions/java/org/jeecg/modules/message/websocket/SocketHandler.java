/*
 * Relays messages published over Redis to WebSocket clients, and can rewrite approval notices
 * before they are shown. onMessage reads userId and message from the incoming map. With a user id
 * it pushes to that user's web and app sessions; without one it broadcasts to everyone.
 * messageHandler parses a JSON message and rewrites only those with source agxt and agType notice.
 * For these it builds a title from the applicant name, found by process instance id, and the name
 * field pulled from msgContent.
 */
package org.jeecg.modules.message.websocket;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.jeecg.modules.agxt.mapper.TabAgxtSqLcProcMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * redis监听来源消息
 *
 */
@Component("socketHandler")
public class SocketHandler implements JeecgRedisListener {
    private static final Logger log = LoggerFactory.getLogger(SocketHandler.class);
    @Autowired
    private WebSocket webSocket;

    @Autowired
    private TabAgxtSqLcProcMapper tabAgxtSqLcProcMapper;

    @Override
    public void onMessage(BaseMap message) {
        log.info("【Redis发布订阅模式】redis Listener: {}，参数：{}", "socketHandler", message.toString());
        String userId = (String) message.get("userId");
        String msg = (String) message.get("message");
        // isNotEmpty treats null and an empty string alike, so both fall through to the broadcast
        // branch.
        if (ObjectUtil.isNotEmpty(userId)) {
            webSocket.pushMessage(userId, msg);
            // The same text also goes to the key with the _app suffix, so a user connected from
            // the app receives it too.
            webSocket.pushMessage(userId + "_app", msg);
        } else {
            webSocket.pushMessage(msg);
        }
    }

    /**
     * 解析和重写Socket消息
     *
     * @param messageString
     * @return
     */
    public String messageHandler(String messageString) {
        JSONObject messageJson = JSONObject.parseObject(messageString);
        String source = messageJson.getString("source");
        String agType = messageJson.getString("agType");
        if ("agxt".equals(source) && "notice".equals(agType)) {
            String msgContentString = messageJson.getString("msgContent");
            JSONObject msgContentObject = parseMsgContent(msgContentString);
            // msgContent is read twice: once as whitespace-separated key:value pairs to get name,
            // and once as the JSON after the first '{' to get procInsId.
            JSONObject cutMsgContentObject = cutParseMsgContent(msgContentString);
            String name = msgContentObject.getString("name");
            String procInsId = cutMsgContentObject.getString("procInsId");
            String sqrmc = tabAgxtSqLcProcMapper.selectSqrByProId(procInsId);
            // 构造msgTxt和msgContent字段
            String msgTitle = "【" + sqrmc + "的" + name + "】";
            String msgTxt = "等待您审批！";
            // msgTxt receives the bracketed title and msgContent the fixed approval prompt; every
            // other field stays as parsed.
            messageJson.put("msgTxt", msgTitle);
            messageJson.put("msgContent", msgTxt);
            return messageJson.toJSONString();
        }
        return messageString;
    }

    /**
     * 将所有键值对放入JSONObject
     *
     * @param messageString
     * @return
     */
    private static JSONObject parseMsgContent(String messageString) {
        JSONObject jsonObject = new JSONObject();
        // 分割字符串为键值对
        String[] parts = messageString.split("\\s+");
        for (String part : parts) {
            String[] keyValue = part.split(":");
            // Only tokens with exactly one colon are kept: 'name:Leave' becomes name=Leave, while
            // 'time:10:30' splits into three parts and is dropped; a repeated key keeps its last
            // value.
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    /**
     * 从第一个'{'开始截取字符串并解析为JSONObject
     *
     * @param messageString
     * @return
     */
    private static JSONObject cutParseMsgContent(String messageString) {
        // With no '{' in the text, indexOf gives -1 and substring throws.
        int startIndex = messageString.indexOf("{");
        String msgContentString = messageString.substring(startIndex);
        JSONObject json = JSONObject.parseObject(msgContentString);
        return json;
    }
}
