/*
 * Walks one scenic spot through its routes with the admin helpers of LehuoTestSupport, in a single
 * test whose steps depend on the state the earlier calls left. A spot is created under a random
 * tag, then its locations, guides, scores, want count and listing are read back through queryById
 * or the list routes. The tag keeps the title unique, so the keyword and title searches at the end
 * can only match this spot.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * A scenic spot: it starts with one location, a location added after another pushes the later
 * ones down, guides are kept in order, its score is the sum of its item scores, and marking it
 * wanted counts the user once; a published spot is listed by its channel.
 */
class LehuoScenicTest extends LehuoTestSupport {

    /**
     * Reads the spot's current record; ok fails the test unless the answer has success true, so an
     * unknown id stops the test here.
     */
    private JSONObject scenic(String id) throws Exception {
        return ok(call(get("/lehuo/scenic/queryById").param("id", id))).getJSONObject("result");
    }

    @Test
    void locationsGuidesScoresAndWants() throws Exception {
        String t = tag();
        // Channel 2 is the channel the final assertions expect to be listed by listCamp and not by
        // listScenic.
        String id = ok(json(post("/lehuo/scenic/add"), obj("title", "scenic" + t, "channel", 2))).getJSONObject("result").getString("id");
        assertEquals(0, scenic(id).getIntValue("publishFlag"), "a new spot is not published");

        // Both locations go in at sort 0 beside the one the spot starts with. Three records are
        // expected, and with ascending sort the last has sort 2: each insert at 0 pushes the
        // earlier points down, so 0 becomes 1, then 1 and 2.
        ok(json(post("/lehuo/scenicLocation/add"), obj("scenicId", id, "sort", 0)));
        ok(json(post("/lehuo/scenicLocation/add"), obj("scenicId", id, "sort", 0)));
        JSONArray locations = ok(call(get("/lehuo/scenicLocation/list").param("scenicId", id).param("column", "sort").param("order", "asc")))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(3, locations.size());
        assertEquals(2, locations.getJSONObject(2).getIntValue("sort"), "the first added point moved down");
        // The added point never sent a channel, so channel 2 can only come from the spot.
        assertEquals(2, locations.getJSONObject(1).getIntValue("channel"), "a point takes the spot's channel");

        // Neither guide names a predecessor, so each new one is expected at the front: "second"
        // comes first and "first" is shifted to sort 1.
        ok(json(post("/lehuo/scenicGuide/add"), obj("scenicId", id, "title", "first")));
        ok(json(post("/lehuo/scenicGuide/add"), obj("scenicId", id, "title", "second")));
        JSONArray guides = ok(call(get("/lehuo/scenicGuide/listByScenicId").param("scenicId", id))).getJSONArray("result");
        assertEquals("second", guides.getJSONObject(0).getString("title"), "a guide without predecessor goes first");
        assertEquals(1, guides.getJSONObject(1).getIntValue("sort"));

        // The third entry has no score field, so the expected sum is 4 + 5 = 9.
        ok(json(put("/lehuo/scenic/putScores"), obj("id", id, "scores",
                new JSONArray().fluentAdd(obj("score", 4)).fluentAdd(obj("score", 5)).fluentAdd(obj("scenicType", "view")))));
        assertEquals(9, scenic(id).getIntValue("score"), "4 + 5 + nothing");

        // The same body is sent twice by the same user; wantCount must stay at 1, so a repeated
        // mark is not counted again.
        JSONObject edit = obj("id", id, "wantFlag", 1);
        ok(json(put("/lehuo/scenic/edit"), edit));
        ok(json(put("/lehuo/scenic/edit"), edit));
        JSONObject wanted = scenic(id);
        assertEquals(1, wanted.getIntValue("wantFlag"));
        assertEquals(1, wanted.getIntValue("wantCount"), "a user wants a spot once");

        // Publishing makes the spot visible to the channel lists: as a channel-2 spot it appears
        // once in listCamp and not at all in listScenic.
        ok(json(put("/lehuo/scenic/edit"), obj("id", id, "publishFlag", 1)));
        assertEquals(1, ok(call(get("/lehuo/scenic/listCamp").param("keywords", "scenic" + t))).getJSONObject("result")
                .getJSONArray("records").size(), "a published spot of the camp channel is listed as a camp");
        assertEquals(0, ok(call(get("/lehuo/scenic/listScenic").param("title", "scenic" + t))).getJSONObject("result")
                .getJSONArray("records").size());
    }
}
