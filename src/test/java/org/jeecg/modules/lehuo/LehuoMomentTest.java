/*
 * Exercises the moment endpoints against a local HTTP server that answers WeChat's message check
 * path, then reads back counts and flags. Before each test the server starts on a free port, and
 * WeChatUtil's apiUrl field is pointed at it by reflection. After each test the old value is put
 * back and the server is stopped, so other tests see the original URL. The test makes sure the
 * admin has a wechat_applet third account, then posts one refused text and two accepted moments
 * under a random type. It then checks the favorites, the hobby count, the good flag and deletion.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.common.util.WeChatUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Moments: the text is checked by WeChat's content check (here a local HTTP stand-in that flags
 * "bad"), a flagged text is refused, posts count on the author's hobby and favorites, and a
 * moment is marked good and deleted.
 */
class LehuoMomentTest extends LehuoTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private WeChatUtil weChatUtil;

    /**
     * Local server answering the check path, created anew for each test.
     */
    private HttpServer weChat;

    /**
     * apiUrl as it was before the test, put back in stopWeChat.
     */
    private Object apiUrl;

    @BeforeEach
    void startWeChat() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when apiUrl is
        // set.
        weChat = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        weChat.createContext("/wxa/msg_sec_check", exchange -> {
            String content = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("content");
            // Label 20001 is answered when the content contains bad and 100 otherwise, with
            // errcode 0 in both cases.
            byte[] answer = ("{\"errcode\":0,\"result\":{\"label\":" + (content.contains("bad") ? 20001 : 100) + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        weChat.start();
        apiUrl = ReflectionTestUtils.getField(weChatUtil, "apiUrl");
        ReflectionTestUtils.setField(weChatUtil, "apiUrl", "http://127.0.0.1:" + weChat.getAddress().getPort());
    }

    @AfterEach
    void stopWeChat() {
        ReflectionTestUtils.setField(weChatUtil, "apiUrl", apiUrl);
        weChat.stop(0);
    }

    private int hobbyMoments(String userId, int type) throws Exception {
        return ok(call(get("/lehuo/userHobby/list").param("userId", userId).param("code", "" + type))).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0).getIntValue("momentCount");
    }

    @Test
    void checkedMomentsCountOnTheHobbyAndAreMarkedGood() throws Exception {
        String t = tag();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        // The third account row is inserted only when the admin has none, with the tag as its id.
        if (sysBaseAPI.getThirdUser(adminId, "wechat_applet") == null) {
            jdbc.update("insert into sys_third_account (id, sys_user_id, third_type, third_user_id) values (?, ?, 'wechat_applet', ?)",
                    t, adminId, "openid" + t);
        }
        // The type falls between 100000 and 999998, which gives this test its own hobby code as
        // long as no other row uses it.
        int type = ThreadLocalRandom.current().nextInt(100000, 999999);
        assertEquals("内容含违规信息！", json(post("/lehuo/moment/add"), obj("description", "bad " + t, "type", type)).getString("message"));

        // The favorites total is read before adding, so the check is against this baseline and not
        // an absolute number.
        int favorites = ok(call(get("/lehuo/analysis/userAnalysis").param("userId", adminId))).getJSONObject("result").getIntValue("favorites");
        String first = ok(json(post("/lehuo/moment/add"), obj("description", "one " + t, "type", type, "favorite", 3)))
                .getJSONObject("result").getString("id");
        assertEquals(favorites + 3, ok(call(get("/lehuo/analysis/userAnalysis").param("userId", adminId))).getJSONObject("result")
                .getIntValue("favorites"), "the author's favorites add up over the moments");
        assertEquals(0, hobbyMoments(adminId, type), "the first moment of a hobby opens it");
        // The second moment of the same type raises momentCount from 0 to 1.
        ok(json(post("/lehuo/moment/add"), obj("description", "two " + t, "type", type)));
        assertEquals(1, hobbyMoments(adminId, type));

        // toGood and cancelGood take the moment id and set goodFlag to 1 and back to 0.
        ok(json(post("/lehuo/moment/toGood"), obj("id", first)));
        JSONObject moment = ok(call(get("/lehuo/moment/queryById").param("id", first))).getJSONObject("result");
        assertEquals(1, moment.getIntValue("goodFlag"));
        assertEquals(adminId, moment.getString("userId"));
        ok(json(post("/lehuo/moment/cancelGood"), obj("id", first)));
        assertEquals(0, ok(call(get("/lehuo/moment/queryById").param("id", first))).getJSONObject("result").getIntValue("goodFlag"));

        // Deleting the first moment brings the hobby's count back to 0.
        ok(call(delete("/lehuo/moment/delete").param("id", first)));
        assertEquals(0, hobbyMoments(adminId, type), "a deleted moment no longer counts");
    }
}
