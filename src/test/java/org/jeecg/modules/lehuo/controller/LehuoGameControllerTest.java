/*
 * Checks how finished games turn into a player's handicap per tee. addGame posts a game with one
 * player on the BLUE tee and one score per hole, and handicap reads the single per-tee entry of
 * getUserHandicap. Two finished games and one still going are recorded, and the expected values
 * are averages over the two finished games only.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A player's handicap: games recorded with their scores, and the finished ones on each tee
 * averaged into strokes over par and counts of birdies, pars and worse.
 */
class LehuoGameControllerTest extends ServerTestBase {

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Holes are numbered from 1 in array order, and the answer must echo the status sent.
     */
    private void addGame(String userId, int status, int[][] parAndScore) throws Exception {
        JSONObject game = new JSONObject();
        game.put("status", status);
        game.put("beginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JSONObject user = new JSONObject();
        user.put("userId", userId);
        user.put("tee", "BLUE");
        game.put("users", new JSONArray().fluentAdd(user));
        JSONArray scores = new JSONArray();
        for (int i = 0; i < parAndScore.length; i++) {
            JSONObject score = new JSONObject();
            score.put("userId", userId);
            score.put("holeSeq", i + 1);
            score.put("par", parAndScore[i][0]);
            score.put("score", parAndScore[i][1]);
            scores.add(score);
        }
        game.put("scores", scores);
        JSONObject res = call(post("/lehuo/game/add").contentType(MediaType.APPLICATION_JSON).content(game.toJSONString()));
        assertEquals(status, res.getJSONObject("result").getIntValue("status"));
    }

    /**
     * Exactly one entry is expected, since all games are played from one tee.
     */
    private JSONObject handicap(String userId) throws Exception {
        JSONArray list = call(get("/lehuo/game/getUserHandicap").param("userId", userId).param("type", "all")).getJSONArray("result");
        assertEquals(1, list.size());
        return list.getJSONObject(0);
    }

    @Test
    void finishedGamesMakeTheHandicap() throws Exception {
        // A random id with no sys_user row; the handicap route still answers for it.
        String userId = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Even with no games the route returns one entry, with gameCount 0.
        assertEquals(0, handicap(userId).getIntValue("gameCount"), "no game yet");

        // birdie, par, triple bogey: 3 + 4 + 8 = 15 strokes on a par of 13
        addGame(userId, LehuoConstant.GAME_STATUS_OVER, new int[][]{{4, 3}, {4, 4}, {5, 8}});
        // one under par on every hole: 2 + 3 + 4 = 9 on 12
        addGame(userId, LehuoConstant.GAME_STATUS_OVER, new int[][]{{3, 2}, {4, 3}, {5, 4}});
        // a game still going does not count
        addGame(userId, LehuoConstant.GAME_STATUS_GOING, new int[][]{{4, 9}});

        JSONObject h = handicap(userId);
        assertEquals("BLUE", h.getString("tee"));
        assertEquals(2, h.getIntValue("gameCount"));
        // Average strokes over the two finished games: (15 + 9) / 2 = 12.
        assertEquals(12.0, h.getDoubleValue("strokeCount"), 0.001, "(15 + 9) / 2");
        // Over par per game is 15 - 13 = 2 and 9 - 12 = -3, averaging -0.5.
        assertEquals(-0.5, h.getDoubleValue("handicap"), 0.001, "(2 - 3) / 2");
        assertEquals(2.0, h.getDoubleValue("birdCount"), 0.001, "(1 + 3) / 2");
        // Only the first game has a par, so one par over two games is 0.5.
        assertEquals(0.5, h.getDoubleValue("parCount"), 0.001);
        // The 8 on a par 5 is the only triple bogey, giving 1 / 2 = 0.5.
        assertEquals(0.5, h.getDoubleValue("plus3Count"), 0.001);
    }
}
