/*
 * Sets up PKs inside a game through the PK template, rule and game PK endpoints, and checks how
 * they are stored and scored. Templates and rules are added under tagged names, and their ids are
 * read back from the first list record. The game id is just the tag, and the second player is a
 * sys_user row inserted through JdbcTemplate. The first test covers the missing-player refusal,
 * the saved name, size and rule, the strokes given, kicks, the cap and deletion. The second test
 * writes game holes, users and scores directly so that getResult can settle a two-player PK.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A PK inside a game: it needs two players, takes its name and size from its template, keeps the
 * strokes given between its players, gets kicks (a kick without multiple counts once) and a cap,
 * and is deleted with what it holds.
 */
class LehuoGamePkTest extends LehuoTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Lists one route filtered by one field and returns the first record's id, relying on the
     * filter matching only the row this test added.
     */
    private String firstId(String route, String field, String value) throws Exception {
        return ok(call(get(route).param(field, value))).getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("id");
    }

    /**
     * Returns the first PK listed for the game id; each test adds one PK under its own game id, so
     * this is the one just added.
     */
    private JSONObject pk(String gameId) throws Exception {
        return ok(call(get("/lehuo/game/pk/list").param("gameId", gameId))).getJSONObject("result").getJSONArray("records").getJSONObject(0);
    }

    @Test
    void pkIsSetUpKickedCappedAndDeleted() throws Exception {
        String t = tag();
        String a = sysBaseAPI.getUserByName(ADMIN).getId();
        String b = t.toLowerCase();
        jdbc.update("insert into sys_user (id, username, nickname) values (?, ?, ?)", b, b, "nick" + t);
        ok(json(post("/lehuo/pk/temp/add"), obj("name", "temp" + t, "shortName", "T", "type", 1, "playerCount", 2)));
        String tempId = firstId("/lehuo/pk/temp/list", "name", "temp" + t);
        ok(json(post("/lehuo/pk/rule/add"), obj("name", "rule" + t)));
        String ruleId = firstId("/lehuo/pk/rule/list", "name", "rule" + t);

        // With only user1Id set the add is refused, so the same object is completed and sent
        // again.
        JSONObject pk = obj("gameId", t, "tempId", tempId, "ruleId", ruleId, "user1Id", a);
        assertEquals("请选择PK球员！", json(post("/lehuo/game/pk/add"), pk).getString("message"));
        pk.put("user2Id", b);
        // Two rows are sent: one from a to b worth 2, and one between two users outside the PK
        // worth 9; only the first is expected back.
        pk.put("giveScores", new JSONArray().fluentAdd(obj("giveUser1", a, "takeUser1", b, "giveValue", 2))
                .fluentAdd(obj("giveUser1", "c" + t, "takeUser1", "d" + t, "giveValue", 9)));
        ok(json(post("/lehuo/game/pk/add"), pk));
        JSONObject saved = pk(t);
        // Neither name nor playerCount is in the request, so both come from the template, which
        // was added as temp plus the tag with playerCount 2.
        assertEquals("temp" + t, saved.getString("name"));
        assertEquals(2, saved.getIntValue("playerCount"));
        assertEquals("rule" + t, saved.getJSONObject("rule").getString("name"));
        String pkId = saved.getString("id");
        JSONArray given = ok(call(get("/lehuo/game/pk/queryLehuoGamePkGiveScoreByMainId").param("id", pkId))).getJSONArray("result");
        assertEquals(1, given.size(), "only what passes between the PK's own players is kept");
        assertEquals(2, given.getJSONObject(0).getIntValue("giveValue"));

        // pkIds names the PK the kicks go on; the kick carries only seq 3 and reads back with
        // multiple 1.
        ok(json(post("/lehuo/game/pk/addKick"), obj("pkIds", pkId, "kicks", new JSONArray().fluentAdd(obj("seq", 3)))));
        assertEquals(1, pk(t).getJSONArray("kicks").getJSONObject(0).getIntValue("multiple"));
        ok(json(post("/lehuo/game/pk/setCapped"), obj("id", pkId, "capped", 5)));
        assertEquals(5, pk(t).getIntValue("capped"));

        // Deleting the PK removes its given-score rows as well, and the game's PK list total drops
        // to 0.
        ok(call(delete("/lehuo/game/pk/delete").param("id", pkId)));
        assertTrue(ok(call(get("/lehuo/game/pk/queryLehuoGamePkGiveScoreByMainId").param("id", pkId))).getJSONArray("result").isEmpty());
        assertEquals(0, ok(call(get("/lehuo/game/pk/list").param("gameId", t))).getJSONObject("result").getIntValue("total"));
    }

    @Test
    void givenStrokesDecideATwoPlayerStrokePkAndWhatItIsWorth() throws Exception {
        String t = tag();
        String a = sysBaseAPI.getUserByName(ADMIN).getId();
        String b = t.toLowerCase();
        jdbc.update("insert into sys_user (id, username, nickname) values (?, ?, ?)", b, b, "nick" + t);
        // Unlike the first test, both the template and the rule are added with scoreType 2.
        ok(json(post("/lehuo/pk/temp/add"), obj("name", "temp" + t, "shortName", "T", "type", 1, "playerCount", 2, "scoreType", 2)));
        String tempId = firstId("/lehuo/pk/temp/list", "name", "temp" + t);
        ok(json(post("/lehuo/pk/rule/add"), obj("name", "rule" + t, "scoreType", 2)));
        String ruleId = firstId("/lehuo/pk/rule/list", "name", "rule" + t);
        // one par 4: a holes out in 4 and b in 5, but a gives two strokes on a par 4, so b wins by one
        jdbc.update("insert into lehuo_game_hole (id, game_id, seq, hole_seq, fairway_seq, par, score_flag, score_seq) values (?, ?, 1, 1, 1, 4, 1, 1)", "h" + t, t);
        // The two game users sit at sort_no 1 and 2 with del_flag 0, and their score rows use
        // user_seq 1 and 2 to match; b's score row carries handicap 1.
        jdbc.update("insert into lehuo_game_user (id, game_id, user_id, sort_no, del_flag) values (?, ?, ?, 1, 0), (?, ?, ?, 2, 0)", "u1" + t, t, a, "u2" + t, t, b);
        jdbc.update("insert into lehuo_game_score (id, game_id, hole_seq, score_seq, user_seq, user_id, par, score, handicap) values (?, ?, 1, 1, 1, ?, 4, 4, 0), (?, ?, 1, 1, 2, ?, 4, 5, 1)",
                "s1" + t, t, a, "s2" + t, t, b);
        // a gives b two strokes on par 4 holes and none on par 3 or par 5, so on this single par 4
        // b's 5 counts as 3 against a's 4.
        ok(json(post("/lehuo/game/pk/add"), obj("gameId", t, "tempId", tempId, "ruleId", ruleId, "user1Id", a, "user2Id", b, "strokeFlag", 1,
                "giveStrokes", new JSONArray().fluentAdd(obj("userId", a, "strokeThree", 0, "strokeFour", 2, "strokeFive", 0)))));

        JSONObject result = ok(call(get("/lehuo/game/pk/getResult").param("pkId", pk(t).getString("id")))).getJSONObject("result");
        // The margin is scored from each side: player 2 gains the one stroke as +1, and player 1
        // loses it as -1.
        assertEquals(1, result.getIntValue("player2FinalScore"));
        assertEquals(-1, result.getIntValue("player1FinalScore"));
    }
}
