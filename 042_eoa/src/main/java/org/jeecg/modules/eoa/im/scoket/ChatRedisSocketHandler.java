/*
 * Receives Redis publish/subscribe payloads and hands each one to EoaNewChatSocket.sendMessageTo
 * for delivery on this node's connections. The bean name matches
 * EoaNewChatSocket.REDIS_TOPIC_NAME, the topic that EoaNewChatSocket.sendMessage publishes to with
 * userId and message keys.
 */
package org.jeecg.modules.eoa.im.scoket;

import cn.hutool.core.util.ObjectUtil;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * redis 监听器接口实现类
 */
@Component("chatSocketHandler")
public class ChatRedisSocketHandler implements JeecgRedisListener {
    private static final Logger log = LoggerFactory.getLogger(ChatRedisSocketHandler.class);

    private final EoaNewChatSocket eoaNewChatSocket;

    public ChatRedisSocketHandler(EoaNewChatSocket eoaNewChatSocket){
        this.eoaNewChatSocket = eoaNewChatSocket;
    }

    @Override
    public void onMessage(BaseMap baseMap) {
        log.debug("【Redis发布订阅模式】redis Listener: {}，参数：{}", EoaNewChatSocket.REDIS_TOPIC_NAME, baseMap.toString());
        // 如果是 IM 聊天消息，则去发送聊天消息
        String toUserId = (String) baseMap.get("userId");
        String message = (String) baseMap.get("message");
        // A payload without a userId is logged and dropped.
        if(ObjectUtil.isNotEmpty(toUserId)){
            eoaNewChatSocket.sendMessageTo(message, toUserId);
        }
    }
}
