/*
 * Checks the analysis routes against games added through the game API. One finished game pairs a
 * new user with the admin over two holes, which fixes the expected partners, stroke total,
 * handicap and birdie count. A footprint check shows that an ongoing game adds nothing to the game
 * count, while a finished one is counted by the kind of score it holds. The ongoing summary is
 * compared before and after adding two going games and one match dated today.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A player's analysis: the players met in recent games, the handicap over every tee played, and
 * the public games and today's matches going on.
 */
class LehuoAnalysisTest extends LehuoTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void recentPartnersAndHandicap() throws Exception {
        String t = tag();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        String userId = t.toLowerCase();
        // Inserts the second player directly into sys_user, with a lowercased id that is also the
        // username.
        jdbc.update("insert into sys_user (id, username, nickname) values (?, ?, ?)", userId, userId, "nick" + t);

        JSONArray scores = new JSONArray();
        // Hole 1 is par 4 scored 6 (+2); hole 2 is par 3 scored 2 (-1). Each row's handicap is
        // score minus par.
        int[][] parAndScore = {{4, 6}, {3, 2}};
        for (int i = 0; i < parAndScore.length; i++) {
            // Both players get the same rows, so the new user's figures come only from these two
            // holes.
            for (String player : new String[]{userId, adminId}) {
                scores.add(obj("userId", player, "holeSeq", i + 1, "par", parAndScore[i][0], "score", parAndScore[i][1],
                        "handicap", parAndScore[i][1] - parAndScore[i][0]));
            }
        }
        ok(json(post("/lehuo/game/add"), obj("status", LehuoConstant.GAME_STATUS_OVER,
                "beginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "users", new JSONArray().fluentAdd(obj("userId", userId, "tee", "RED")).fluentAdd(obj("userId", adminId, "tee", "BLUE")),
                "scores", scores)));

        // The new user's only recent partner is the admin.
        JSONArray partners = ok(call(get("/lehuo/analysis/user/recentGameUsers").param("userId", userId))).getJSONArray("result");
        assertEquals(1, partners.size());
        assertEquals(ADMIN, partners.getJSONObject(0).getString("username"));

        JSONObject handicap = ok(call(get("/lehuo/analysis/user/handicap").param("userId", userId).param("type", "all")))
                .getJSONObject("result").getJSONObject("handicap");
        assertEquals(1, handicap.getIntValue("gameCount"));
        // The stroke count is the sum of the scores on both holes.
        assertEquals(8.0, handicap.getDoubleValue("strokeCount"), 0.001, "6 + 2");
        // The handicap is the sum of score minus par: +2 - 1 = 1.
        assertEquals(1.0, handicap.getDoubleValue("handicap"), 0.001, "2 over and 1 under");
        // Hole 2, one under par, is the single birdie.
        assertEquals(1.0, handicap.getDoubleValue("birdCount"), 0.001);
        assertEquals(1, ok(call(get("/lehuo/analysis/user/handicap").param("userId", userId).param("type", "month1")))
                .getJSONObject("result").getJSONObject("handicap").getIntValue("gameCount"), "today's game is in the last month");
    }

    /**
     * Adds a one-player game at the given status with the given scores, then returns that player's
     * footprint.
     */
    private JSONObject foot(String userId, int status, JSONArray scores) throws Exception {
        ok(json(post("/lehuo/game/add"), obj("status", status, "beginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "users", new JSONArray().fluentAdd(obj("userId", userId, "tee", "RED")), "scores", scores)));
        return ok(call(get("/lehuo/analysis/user/foot").param("userId", userId))).getJSONObject("result");
    }

    @Test
    void footprintOfFinishedGames() throws Exception {
        String userId = tag().toLowerCase();
        jdbc.update("insert into sys_user (id, username, nickname, create_time) values (?, ?, ?, now())", userId, userId, "nick" + userId);
        // The game added here is still going, so the game count stays at 0.
        assertEquals(0, foot(userId, LehuoConstant.GAME_STATUS_GOING, new JSONArray()).getIntValue("countGame"));
        JSONObject over = foot(userId, LehuoConstant.GAME_STATUS_OVER, new JSONArray().fluentAdd(
                obj("userId", userId, "holeSeq", 1, "par", 4, "score", 6, "handicap", 2)));
        assertEquals(1, over.getIntValue("countDoublePar"), "six on a par four is a double bogey");
    }

    private JSONObject ongoing() throws Exception {
        return ok(call(get("/lehuo/analysis/ongoing"))).getJSONObject("result");
    }

    @Test
    void ongoingCountsPublicGamesAndTodaysMatches() throws Exception {
        // Takes a snapshot first, since other tests' games and matches count too.
        JSONObject before = ongoing();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Adds two going games that differ only in liveType; only one of them may raise the
        // ongoing count.
        ok(json(post("/lehuo/game/add"), obj("status", LehuoConstant.GAME_STATUS_GOING, "liveType", "1", "beginTime", now,
                "users", new JSONArray(), "scores", new JSONArray())));
        ok(json(post("/lehuo/game/add"), obj("status", LehuoConstant.GAME_STATUS_GOING, "liveType", "2", "beginTime", now,
                "users", new JSONArray(), "scores", new JSONArray())));
        SimpleDateFormat beijing = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        beijing.setTimeZone(TimeZone.getTimeZone("GMT+8")); // the zone the match's times are written in
        // The match's begin time is now, written in that zone, so it falls within today's matches.
        ok(json(post("/lehuo/match/add"), obj("name", "today" + tag(), "liveType", "1", "beginTime", beijing.format(new Date()))));
        JSONObject after = ongoing();
        assertEquals(before.getIntValue("ongoingGameCount") + 1, after.getIntValue("ongoingGameCount"), "only public games are shown");
        assertEquals(before.getIntValue("todayMatchCount") + 1, after.getIntValue("todayMatchCount"));
    }
}
