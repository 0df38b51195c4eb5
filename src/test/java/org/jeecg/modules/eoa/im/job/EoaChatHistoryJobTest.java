/*
 * Seeds one chat message three days old, runs the history job once, and checks that the message
 * has left the live table and is returned by the conversation's history endpoint.
 */
package org.jeecg.modules.eoa.im.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.eoa.im.entity.EoaChatOnMessage;
import org.jeecg.modules.eoa.im.service.IEoaChatOnMessageService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The chat history job moves messages older than a day into the history table, where the
 * conversation's history shows them.
 */
class EoaChatHistoryJobTest extends ServerTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private IEoaChatOnMessageService messageService;

    @Test
    void oldMessagesMoveToTheHistory() throws Exception {
        String friend = "h" + UUID.randomUUID().toString().substring(0, 8);
        // 3 * 86_400_000 ms sets the send time 259,200,000 ms, three days, before now, well past
        // the one-day cut-off.
        EoaChatOnMessage old = new EoaChatOnMessage().setMsgFrom("e7c735f7039c22495ee101b1f4784407").setMsgTo(friend)
                .setMsgData("three days ago").setType("friend").setSendTime(new Date(System.currentTimeMillis() - 3 * 86_400_000L));
        messageService.save(old);

        // createBean builds and autowires a fresh job instance outside any scheduler, and execute
        // is called directly with a null context.
        context.getAutowireCapableBeanFactory().createBean(EoaChatHistoryJob.class).execute(null);

        assertNull(messageService.getById(old.getId()));
        String body = mockMvc.perform(get("/eoa/im/newApi/historyRecords").param("msgTo", friend).param("type", "friend")
                .header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsString();
        JSONArray history = JSON.parseObject(body).getJSONObject("result").getJSONArray("records");
        // The moved message comes back from historyRecords for the same sender and friend.
        assertEquals("three days ago", history.getJSONObject(0).getString("msgData"));
    }
}
