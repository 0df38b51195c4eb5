package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;
import org.jeecg.ServerTestBase;
import org.jeecg.config.JeecgBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** The BI index (/jimubi and /drag, 036's DragIndexController): the designer's page and a share's sign ticket. */
class DragIndexControllerTest extends ServerTestBase {

    @Autowired
    private JeecgBaseConfig baseConfig;

    private String body(RequestBuilder request) throws Exception {
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void theDesignerOpensAndAValidShareGetsItsSignTicket() throws Exception {
        String token = adminToken();
        // the designer's page renders its template (the front end's templates are not part of the code base)
        assertTrue(body(get("/jimubi/index").header("X-Access-Token", token).param("pageId", "p1")).contains("templates/drag/view/index.ftl"));

        String page = UUID.randomUUID().toString().replace("-", "");
        String ticketRoute = "/drag/share/view/" + page + "/signTicket";
        assertEquals("分享链接不存在!", JSONObject.parseObject(body(get(ticketRoute))).getString("message"));

        JSONObject share = new JSONObject().fluentPut("dragId", page).fluentPut("previewUrl", "/drag/share/" + page)
                .fluentPut("shareToken", "1").fluentPut("previewLockStatus", "0").fluentPut("status", "0").fluentPut("termOfValidity", "7");
        body(post("/drag/onlDragShare/add").header("X-Access-Token", token).contentType(MediaType.APPLICATION_JSON).content(share.toJSONString()));
        String shareToken = JSONObject.parseObject(body(get("/drag/onlDragShare/getByPageId").header("X-Access-Token", token).param("id", page)))
                .getJSONObject("result").getString("shareToken");

        JSONObject refused = JSONObject.parseObject(body(get(ticketRoute).param("shareToken", "wrong")));
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("分享shareToken错误!", refused.getString("message"));
        JSONObject ticket = JSONObject.parseObject(body(get(ticketRoute).param("shareToken", shareToken)));
        assertEquals(Base64.getEncoder().encodeToString(baseConfig.getSignatureSecret().getBytes(StandardCharsets.UTF_8)), ticket.getString("result"));
    }

    /** A request of the sign ticket route from a client at this address, which sends this forwarding header. */
    private String ticketMessage(String route, String address, String forwardedFor) throws Exception {
        RequestPostProcessor client = request -> {
            request.setRemoteAddr(address);
            return request;
        };
        return JSONObject.parseObject(body(get(route).with(client).header("X-Forwarded-For", forwardedFor))).getString("message");
    }

    @Test
    void aClientGetsSixtySignTicketsAMinuteWhateverForwardingHeaderItSends() throws Exception {
        // the counts are kept a minute: not at its very end
        long left = 60000L - System.currentTimeMillis() % 60000L;
        if (left < 5000L) {
            Thread.sleep(left);
        }
        String ticketRoute = "/drag/share/view/" + UUID.randomUUID().toString().replace("-", "") + "/signTicket";
        // a client at an address of its own, so that the limit it reaches touches no other test's requests
        for (int i = 1; i <= 60; i++) {
            assertEquals("分享链接不存在!", ticketMessage(ticketRoute, "192.0.2.10", "198.51.100." + i));
        }
        assertEquals("获取签名票据过于频繁，请稍后再试", ticketMessage(ticketRoute, "192.0.2.10", "198.51.100.61"));
        // another client is counted on its own
        assertEquals("分享链接不存在!", ticketMessage(ticketRoute, "192.0.2.11", "198.51.100.61"));
    }
}
