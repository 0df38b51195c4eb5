/*
 * Drives the match, match group, match user, game and monthly score endpoints, and checks status,
 * grouping, ranking and yearly sums. A match moves from request to going only after saveGroup,
 * which also adds its grouped players as match users. A game added under the match feeds the
 * stroke ranking, and setting the match to canceled also cancels its groups and games. The claim
 * test inserts a real sys_user row and removes it in finally. The score test adds two monthly
 * matches to a new team and reads the year's per-member sums before and after deleting one.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A match from request to start and cancel: a name is required, it starts only once grouped,
 * its players are ranked by the strokes of the match's games, and cancelling it cancels its
 * groups and games. A team's monthly matches add up each member's scores over the year.
 */
class LehuoMatchTest extends LehuoTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Reads a match's plain fields by id through getSimpleMatch.
     */
    private JSONObject match(String id) throws Exception {
        return ok(call(get("/lehuo/match/getSimpleMatch").param("id", id))).getJSONObject("result");
    }

    /**
     * Counts the records that a team's plan or going list returns for the fixed year the match
     * begins in.
     */
    private int teamMatches(String route, String teamId) throws Exception {
        return ok(call(get("/lehuo/match/" + route).param("teamId", teamId).param("year", "2026"))).getJSONObject("result")
                .getJSONArray("records").size();
    }

    /**
     * Posts a status change and returns only the message, so a refusal can be checked without ok.
     */
    private String setStatus(String id, int status) throws Exception {
        return json(post("/lehuo/match/setStatus"), obj("id", id, "status", status)).getString("message");
    }

    @Test
    void matchIsGroupedStartedRankedAndCancelled() throws Exception {
        String t = tag();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        assertEquals("请输入赛事名称", json(post("/lehuo/match/add"), obj("teamId", t)).getString("message"));
        // The begin time falls in May, hence month 5; status, whois and userId are set by the
        // server, and userId reads back as the admin.
        JSONObject added = ok(json(post("/lehuo/match/add"), obj("name", "match" + t, "teamId", t, "beginTime", "2026-05-06 08:00:00")))
                .getJSONObject("result");
        String id = added.getString("id");
        JSONObject m = match(id);
        assertEquals(LehuoConstant.MATCH_STATUS_REQUEST, m.getInteger("status"));
        assertEquals(LehuoConstant.MATCH_WHOIS_TEAM, m.getInteger("whois"));
        assertEquals(5, m.getIntValue("month"));
        assertEquals(adminId, m.getString("userId"));

        // Going is refused while the match has no groups.
        assertEquals("请先设置分组", setStatus(id, LehuoConstant.MATCH_STATUS_GOING));
        // One group named A holding the admin is enough for the status change that follows.
        ok(json(post("/lehuo/match/saveGroup"), obj("id", id, "groups",
                new JSONArray().fluentAdd(obj("name", "A", "users", new JSONArray().fluentAdd(obj("userId", adminId)))))));
        assertEquals(1, ok(call(get("/lehuo/match/user/list").param("matchId", id))).getJSONObject("result").getIntValue("total"),
                "a grouped player joins the match");
        assertEquals(1, teamMatches("listPlanForTeam", t), "a requested match is planned for its team");
        ok(json(post("/lehuo/match/setStatus"), obj("id", id, "status", LehuoConstant.MATCH_STATUS_GOING)));
        assertEquals(LehuoConstant.MATCH_STATUS_GOING, match(id).getInteger("status"));
        // Once going, the match leaves the plan list and shows in the going list.
        assertEquals(0, teamMatches("listPlanForTeam", t));
        assertEquals(1, teamMatches("listGoingForTeam", t));

        JSONArray scores = new JSONArray();
        // Each pair is the par and score of holes 1 to 3; the handicap sent is score minus par,
        // which gives 1, 0 and -1.
        int[][] parAndScore = {{4, 5}, {3, 3}, {5, 4}};
        for (int i = 0; i < parAndScore.length; i++) {
            scores.add(obj("userId", adminId, "holeSeq", i + 1, "par", parAndScore[i][0], "score", parAndScore[i][1],
                    "handicap", parAndScore[i][1] - parAndScore[i][0]));
        }
        // The game is added already going, tied to the match by matchId, with the admin on the
        // BLUE tee and carrying the three scores.
        String gameId = ok(json(post("/lehuo/game/add"), obj("matchId", id, "status", LehuoConstant.GAME_STATUS_GOING,
                "beginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "users", new JSONArray().fluentAdd(obj("userId", adminId, "tee", "BLUE")), "scores", scores)))
                .getJSONObject("result").getString("id");
        JSONObject rank = ok(call(get("/lehuo/match/analysis/rankStroke").param("matchId", id))).getJSONArray("result").getJSONObject(0);
        assertEquals(adminId, rank.getString("userId"));
        assertEquals(12, rank.getIntValue("totalStroke"), "5 + 3 + 4");
        // overHoleCount comes back as 3 for these holes, one of which is above par, one at par and
        // one below.
        assertEquals(3, rank.getIntValue("overHoleCount"));

        ok(json(post("/lehuo/match/setStatus"), obj("id", id, "status", LehuoConstant.MATCH_STATUS_CANCELED)));
        assertEquals(LehuoConstant.MATCH_STATUS_CANCELED, match(id).getInteger("status"));
        JSONObject group = ok(call(get("/lehuo/match/group/listByMatchId").param("matchId", id))).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0);
        // The cancel reaches the match's only group, which gets the group cancel status, and the
        // game added above, which gets the game cancel status.
        assertEquals(LehuoConstant.MATCH_GROUP_STATUS_CANCEL, group.getInteger("status"));
        assertEquals(LehuoConstant.GAME_STATUS_CANCELED,
                ok(call(get("/lehuo/game/queryById").param("id", gameId))).getJSONObject("result").getInteger("status"));
    }

    /**
     * Joins the match's user ids with commas, sorted so the comparison does not depend on list
     * order, or gives an empty string when there are none.
     */
    private String matchUserIds(String matchId) throws Exception {
        JSONArray records = ok(call(get("/lehuo/match/user/list").param("matchId", matchId))).getJSONObject("result").getJSONArray("records");
        return records.stream().map(r -> ((JSONObject) r).getString("userId")).sorted().reduce((a, b) -> a + "," + b).orElse("");
    }

    @Test
    void onlyATemporaryPlayerIsClaimed() throws Exception {
        String t = tag();
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        String realId = "A" + t;
        // Both ids come from the tag: realId gets a sys_user row, while tempId is grouped without
        // one.
        String tempId = "B" + t;
        jdbc.update("INSERT INTO sys_user (id, username, realname, password, salt, org_code, status, del_flag)"
                + " VALUES (?, ?, 'player', 'x', 'x', 'A01', 1, 0)", realId, realId);
        try {
            String id = ok(json(post("/lehuo/match/add"), obj("name", "match" + t, "teamId", t, "beginTime", "2026-05-06 08:00:00")))
                    .getJSONObject("result").getString("id");
            ok(json(post("/lehuo/match/saveGroup"), obj("id", id, "groups", new JSONArray().fluentAdd(obj("name", "A", "users",
                    new JSONArray().fluentAdd(obj("userId", realId)).fluentAdd(obj("userId", tempId)))))));

            // Claiming the player who has an account fails, and both ids stay in the match.
            assertEquals(false, json(post("/lehuo/match/claimScore"), obj("id", id, "userId", realId)).getBooleanValue("success"),
                    "a player with an account of his own is not claimed");
            assertEquals(realId + "," + tempId, matchUserIds(id));
            // Claiming the temporary player replaces its id with that of the caller, the admin.
            ok(json(post("/lehuo/match/claimScore"), obj("id", id, "userId", tempId)));
            assertEquals(realId + "," + adminId, matchUserIds(id), "the temporary player's place is the caller's now");
        } finally {
            jdbc.update("DELETE FROM sys_user WHERE id = ?", realId);
        }
    }

    /**
     * Reads the team's summary for the fixed year both score matches fall in.
     */
    private JSONObject yearOf(String teamId) throws Exception {
        return ok(call(get("/lehuo/match/score/listByYear").param("teamId", teamId).param("year", "2025"))).getJSONObject("result");
    }

    @Test
    void monthlyMatchScoresAddUpPerMember() throws Exception {
        String adminId = sysBaseAPI.getUserByName(ADMIN).getId();
        String teamId = ok(json(post("/lehuo/team/add"), obj("name", "team" + tag()))).getJSONObject("result").getString("id");
        // The March and April matches each give the admin one score and one stroke count: 10 and
        // 80, then 6 and 91.
        String march = ok(json(post("/lehuo/match/score/add"), obj("teamId", teamId, "name", "march", "beginTime", "2025-03-09 08:00:00",
                "scores", new JSONArray().fluentAdd(obj("userId", adminId, "score", 10, "stroke", 80))))).getJSONObject("result").getString("id");
        ok(json(post("/lehuo/match/score/add"), obj("teamId", teamId, "name", "april", "beginTime", "2025-04-13 08:00:00",
                "scores", new JSONArray().fluentAdd(obj("userId", adminId, "score", 6, "stroke", 91)))));
        JSONObject scored = ok(call(get("/lehuo/match/score/getMatchWithScore").param("id", march))).getJSONObject("result");
        assertEquals(LehuoConstant.MATCH_STATUS_SCORED, scored.getInteger("status"), "a monthly match with scores is scored");
        // Month 3 is taken from the March begin time.
        assertEquals(3, scored.getIntValue("month"));

        JSONObject year = yearOf(teamId);
        assertEquals(2, year.getJSONArray("matchs").size());
        // The first team user is read as the admin's row, the only member scored here.
        JSONObject member = year.getJSONArray("teamUsers").getJSONObject(0);
        assertEquals(2, member.getIntValue("matchCount"));
        assertEquals(16, member.getIntValue("totalScore"));
        // The scores add to 16 over matchCount 2, which gives avgScore 8.
        assertEquals(8, member.getIntValue("avgScore"));
        assertEquals(85, member.getIntValue("avgStroke"), "171 / 2 rounded down");

        ok(call(delete("/lehuo/match/score/delete").param("id", march)));
        // Deleting the March match leaves only April's 6 in the total.
        assertEquals(6, yearOf(teamId).getJSONArray("teamUsers").getJSONObject(0).getIntValue("totalScore"));
    }
}
