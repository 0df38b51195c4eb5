/*
 * Drives mahjong rooms through their HTTP endpoints, each test as a freshly created user. The
 * tests create a room, read the seats of its first game and enter points seat by seat. They then
 * check the ranks and scores the server derives, and the refusals when points do not add up or a
 * seat is not the caller's. One test sends three users through join, save and the analysis
 * endpoints. Another ages rooms directly in the database, starts the close-room and score jobs and
 * polls until their effects show.
 */
package org.jeecg.modules.mahjong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rooms: created, joined, games added, points entered and turned into scores, players leaving,
 * the analysis of a player's games, and the jobs that close old rooms and sum the scores again.
 */
class MahjongRoomTest extends MahjongMallTestSupport {

    /** The seats of the room's first game, by user number. */
    private Map<Integer, JsonNode> seats(String roomId) throws Exception {
        // Only game number 1's seats are kept, keyed by userNo, so a second game added to the room
        // never overwrites them.
        JsonNode games = getOk("/mahjong/roomGame/list?roomId=" + roomId).path("records");
        Map<Integer, JsonNode> seats = new HashMap<>();
        for (JsonNode game : games) {
            if (game.path("no").asInt() == 1) {
                game.path("playersPoint").forEach(seat -> seats.put(seat.path("userNo").asInt(), seat));
            }
        }
        return seats;
    }

    /**
     * Builds the body that both edit and savePoint take: the seat's own id, its room and game, and
     * the new point.
     */
    private Map<String, Object> point(JsonNode seat, int point) {
        return map("id", seat.path("id").asText(), "roomId", seat.path("roomId").asText(),
                "gameId", seat.path("gameId").asText(), "point", point);
    }

    @Test
    void fourPlayerGameIsRankedAndScored() throws Exception {
        // A fresh user has no other open room, so myGoingRoom can only find the one created here.
        logInAsNewUser();
        JsonNode room = postOk("/mahjong/room/createRoom", map("countPlayer", 4));
        String roomId = room.path("id").asText();
        // Status 10 is what an open room starts with; the jobs test later expects 20 for a played
        // room and 30 for a cancelled one.
        assertEquals(10, room.path("status").asInt());
        assertEquals(4, room.path("no").asText().length());
        assertEquals(roomId, getOk("/mahjong/room/myGoingRoom").path("id").asText());

        Map<Integer, JsonNode> seats = seats(roomId);
        assertEquals(4, seats.size());
        assertEquals("东", seats.get(1).path("userPosition").asText());
        assertEquals("北", seats.get(4).path("userPosition").asText());

        putOk("/mahjong/roomGamePoint/edit", point(seats.get(1), 20000));
        putOk("/mahjong/roomGamePoint/edit", point(seats.get(2), 35000));
        putOk("/mahjong/roomGamePoint/edit", point(seats.get(3), 35000));
        // The first three seats already hold 90000, so 11000 would make 101000 and is refused;
        // 10000 brings the four to exactly 100000.
        refused(put("/mahjong/roomGamePoint/edit"), point(seats.get(4), 11000), "总分必须是100000!");
        putOk("/mahjong/roomGamePoint/edit", point(seats.get(4), 10000));

        // (point - 25000) / 1000 plus the rank's reward 15/5/-5/-15; equal points rank by seat
        seats = seats(roomId);
        // Worked through: seat 2 at 35000 ranks first over seat 3 by seat order and scores 10 + 15
        // = 25; seat 3 scores 10 + 5 = 15; seat 1 scores -5 - 5 = -10; seat 4 scores -15 - 15 =
        // -30.
        assertEquals(1, seats.get(2).path("rankNo").asInt());
        assertEquals(25, seats.get(2).path("score").asInt());
        assertEquals(2, seats.get(3).path("rankNo").asInt());
        assertEquals(15, seats.get(3).path("score").asInt());
        assertEquals(-10, seats.get(1).path("score").asInt());
        assertEquals(-30, seats.get(4).path("score").asInt());
        assertEquals(-15, seats.get(4).path("reward").asInt());

        // new rewards score the game again
        putOk("/mahjong/room/edit", map("id", roomId, "countPlayer", 4, "point1", 30, "point2", 10, "point3", -10, "point4", -30));
        // Seat 2 again: 10 plus the new first-place reward of 30 gives 40.
        assertEquals(40, seats(roomId).get(2).path("score").asInt());

        // Adding a game takes both the room's id and its number; the new game has no points, which
        // leaves the room with two games but only one scored.
        postOk("/mahjong/roomGame/add", map("roomId", roomId, "roomNo", room.path("no").asText()));
        JsonNode games = getOk("/mahjong/roomGame/list?roomId=" + roomId);
        assertEquals(2, games.path("total").asInt());
        JsonNode mine = getOk("/mahjong/roomGame/listMine").path("records");
        assertEquals(1, mine.size(), "only the scored game");
        assertEquals(roomId, mine.get(0).path("room").path("id").asText());
    }

    @Test
    void threePlayersShareTheirScoresAndAnalysis() throws Exception {
        String first = logInAsNewUser();
        String firstToken = token;
        // A three-player room is created with rewards 15, 0 and -15, where the four-player room
        // above used 15, 5, -5 and -15.
        JsonNode room = postOk("/mahjong/room/createRoom", map("countPlayer", 3));
        String roomId = room.path("id").asText();
        assertEquals(15, room.path("point1").asInt());
        assertEquals(0, room.path("point2").asInt());
        assertEquals(-15, room.path("point3").asInt());
        Map<Integer, JsonNode> seats = seats(roomId);
        assertEquals(3, seats.size());
        // savePoint, unlike edit, is tied to the caller's own seat, as the refusals below show, so
        // the creator can only fill seat 1 here.
        putOk("/mahjong/roomGamePoint/savePoint", point(seats.get(1), 50000));

        String second = logInAsNewUser();
        // A number that matches no room is refused before anything is joined.
        refused(post("/mahjong/room/joinRoom"), map("no", "0"), "房间不存在！");
        assertEquals(roomId, postOk("/mahjong/room/joinRoom", map("no", room.path("no").asText())).path("id").asText());
        // Seat 1 belongs to the first user, so the second user's save of it fails with the generic
        // error, while a body naming another userId gets the own-score message.
        refused(put("/mahjong/roomGamePoint/savePoint"), point(seats.get(1), 50000), "出现错误，请刷新后重试!");
        refused(put("/mahjong/roomGamePoint/savePoint"), map("id", seats.get(2).path("id").asText(), "userId", first, "point", 1),
                "只能更新自己的分数!");
        putOk("/mahjong/roomGamePoint/savePoint", point(seats.get(2), 35000));

        logInAsNewUser();
        postOk("/mahjong/room/joinRoom", map("no", room.path("no").asText()));
        // 50000 + 35000 + 25000 is 110000, over the three-player total of 105000; 20000 makes it
        // fit.
        refused(put("/mahjong/roomGamePoint/savePoint"), point(seats.get(3), 25000), "总分必须是105000!");
        putOk("/mahjong/roomGamePoint/savePoint", point(seats.get(3), 20000));

        // (point - 35000) / 1000 plus 15/0/-15
        JsonNode players = getOk("/mahjong/roomPlayer/list?roomId=" + roomId).path("records");
        // Worked through: first (50000 - 35000) / 1000 + 15 = 30, second 0 + 0 = 0, third -15 - 15
        // = -30.
        assertEquals(3, players.size());
        Map<String, Integer> scores = new HashMap<>();
        players.forEach(player -> scores.put(player.path("userId").asText(), player.path("point").asInt()));
        assertEquals(30, scores.get(first));
        assertEquals(0, scores.get(second));
        // Each room in this list carries its players nested inside it, and all three who joined
        // show.
        assertEquals(3, getOk("/mahjong/room/list?type=out&id=" + roomId).path("records").get(0).path("players").size());

        // The analysis endpoints answer for the caller, so the first user's token is restored
        // before they are called.
        token = firstToken;
        JsonNode basic = getOk("/mahjong/analysis/basicData");
        assertEquals(1, basic.path("countGame").asInt());
        assertEquals(30, basic.path("totalScore").asInt());
        assertEquals(50000, basic.path("maxPoint").asInt());
        assertEquals(100, getOk("/mahjong/analysis/rankData").path("rank1percent").asInt());
        JsonNode win = getOk("/mahjong/analysis/winData");
        // The asserted values equal the other player's score minus the first's: second 0 - 30 =
        // -30 as max, third -30 - 30 = -60 as min.
        assertEquals(second, win.path("max").path("userId").asText());
        assertEquals(-30, win.path("max").path("playerWinScore").asInt());
        assertEquals(-60, win.path("min").path("playerWinScore").asInt());
        assertEquals(2, getOk("/mahjong/analysis/listBestFriend").size());

        putOk("/mahjong/roomPlayer/leaveRoom", map("roomId", roomId));
        // The caller never joined a room with this fresh id, so leaving it is refused with the
        // already-left message.
        refused(put("/mahjong/roomPlayer/leaveRoom"), map("roomId", newId()), "您已退出该房间！");
        assertEquals(20, getOk("/mahjong/roomPlayer/list?roomId=" + roomId + "&userId=" + first)
                .path("records").get(0).path("status").asInt(), "a player with points has finished");
    }

    @Test
    void jobsCloseRoomsOfYesterdayAndSumScoresAgain() throws Exception {
        String user = logInAsNewUser();
        // Only the creator joins this room, so the player list's first record is this user, as
        // asserted at the end.
        String roomId = postOk("/mahjong/room/createRoom", map("countPlayer", 4)).path("id").asText();
        Map<Integer, JsonNode> seats = seats(roomId);
        // Worked through: scores 15 + 15 = 30, 5 + 5 = 10, -5 - 5 = -10 and -15 - 15 = -30, one
        // for each seat.
        int[] points = {40000, 30000, 20000, 10000};
        for (int seat = 1; seat <= 4; seat++) {
            putOk("/mahjong/roomGamePoint/edit", point(seats.get(seat), points[seat - 1]));
        }
        // A second room with no points entered, which the close job is expected to cancel rather
        // than finish.
        String emptyRoomId = postOk("/mahjong/room/createRoom", map("countPlayer", 4)).path("id").asText();
        // Both rooms are moved two days back so that the close job takes them as old; the score of
        // 99 makes it visible when the score job has run.
        jdbcTemplate.update("update mahjong_room set create_time = now() - interval 2 day where id in (?, ?)", roomId, emptyRoomId);
        jdbcTemplate.update("update mahjong_room_player set score = 99 where room_id = ?", roomId);

        // the score job stops at the first room whose points do not add up: only this test's rooms take part
        jdbcTemplate.update("delete from mahjong_room where id not in (?, ?)", roomId, emptyRoomId);

        // The jobs finish asynchronously, so the test polls; both loops share one 40-second
        // deadline, after which the assertions report whatever state was reached.
        runScheduledJob(JobKey.jobKey("closeRoomJob", "mahjong"));
        long until = System.currentTimeMillis() + 40000;
        // Keeps waiting while the empty room is still at 10 or this user's player record has not
        // reached 20.
        while (System.currentTimeMillis() < until && (getOk("/mahjong/room/queryById?id=" + emptyRoomId).path("status").asInt() == 10
                || getOk("/mahjong/roomPlayer/list?roomId=" + roomId).path("records").get(0).path("status").asInt() != 20)) {
            Thread.sleep(200);
        }
        // the score job runs after the rooms are closed (run at once, closing writes the players back over the scores)
        runScheduledJob(JobKey.jobKey("calRoomPlayerScoreJob", "mahjong"));
        // Keeps waiting until the score job has replaced the 99 written above.
        while (System.currentTimeMillis() < until
                && getOk("/mahjong/roomPlayer/list?roomId=" + roomId).path("records").get(0).path("score").asInt() == 99) {
            Thread.sleep(200);
        }
        assertEquals(20, getOk("/mahjong/room/queryById?id=" + roomId).path("status").asInt(), "played: over");
        assertEquals(30, getOk("/mahjong/room/queryById?id=" + emptyRoomId).path("status").asInt(), "not played: cancelled");
        JsonNode player = getOk("/mahjong/roomPlayer/list?roomId=" + roomId).path("records").get(0);
        assertEquals(user, player.path("userId").asText());
        assertEquals(0, player.path("score").asInt(), "30 + 10 - 10 - 30");
        assertEquals(20, player.path("status").asInt());
        JsonNode going = getOk("/mahjong/room/myGoingRoom");
        // With both rooms closed the user has no going room, and the result may come back as null
        // or be absent.
        assertTrue(going.isNull() || going.isMissingNode(), going.toString());
    }
}
