/*
 * Covers several small endpoints of the library and web modules, and the tests share no state
 * beyond the level route constant. Most tests add rows through an add endpoint, find them again by
 * a tagged field, and check what a list, query or action answers. The two system check calls parse
 * the raw body and read fields at its top level. The bookmark test points the user.home system
 * property at a temporary directory for the length of the import and restores it afterwards. The
 * system check test expects every tool except default_app to be installed on this machine and OCR
 * to be available.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Smaller jobs of the library and the site: the keyword level tree, captions linked to a subject
 * as one group, captions found and marked by their words, the library's processing counts, the ads the site shows, browser bookmarks
 * imported as quick actions, the check of the tools the library runs, and video chapters
 * grouped in teams.
 */
class LehuoLibraryJobsTest extends LehuoTestSupport {

    /**
     * Base route of the keyword level endpoints, reused for add, list, query and delete.
     */
    private static final String LEVELS = "/lehuo/cba/analysisWordsLevel2";

    /**
     * Queries one level by id without ok, so a caller can also read a failed answer, as after the
     * root is deleted.
     */
    private JSONObject level(String id) throws Exception {
        return call(get(LEVELS + "/queryById").param("id", id));
    }

    @Test
    void keywordLevelTreeFollowsItsChildren() throws Exception {
        String t = tag();
        // createBy carries the tag so rootList can find this root; the child gets a different
        // createBy and a pid pointing at the root.
        ok(json(post(LEVELS + "/add"), obj("createBy", t, "sort", 1)));
        String root = ok(call(get(LEVELS + "/rootList").param("createBy", t))).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getString("id");
        ok(json(post(LEVELS + "/add"), obj("createBy", t + "c", "pid", root, "sort", 1)));
        // hasChild comes back as a string: 1 once a child exists, and 0 again after the last child
        // is deleted.
        assertEquals("1", ok(level(root)).getJSONObject("result").getString("hasChild"));
        String child = ok(call(get(LEVELS + "/childList").param("pid", root))).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getString("id");
        ok(call(delete(LEVELS + "/delete").param("id", child)));
        assertEquals("0", ok(level(root)).getJSONObject("result").getString("hasChild"), "the parent is a leaf again");
        ok(call(delete(LEVELS + "/delete").param("id", root)));
        // After the root is deleted, queryById answers with success false.
        assertFalse(level(root).getBooleanValue("success"));
    }

    @Test
    void captionGroupIsLinkedToASubjectOnceAndUnlinked() throws Exception {
        String t = tag();
        // The same link body is posted twice and then used to unlink; it names the subject and
        // file by nested id and holds one caption, c plus the tag, at index 7.
        JSONObject link = obj("captionText", "said " + t, "subject", obj("id", t), "file", obj("id", "f" + t),
                "captions", new JSONArray().fluentAdd(obj("id", "c" + t, "idx", 7)));
        ok(json(post("/lehuo/cba/subjectCaption/addBatch"), link));
        ok(json(post("/lehuo/cba/subjectCaption/addBatch"), link));
        JSONObject page = ok(call(get("/lehuo/cba/subjectCaption/list").param("subjectId", t))).getJSONObject("result");
        assertEquals(1, page.getIntValue("total"), "the same caption is linked once");
        JSONObject row = page.getJSONArray("records").getJSONObject(0);
        // The stored row copies idx 7 from the caption and lists the caption's id in captionIds.
        assertEquals(7, row.getIntValue("idx"));
        assertEquals("c" + t, row.getJSONArray("captionIds").getString(0));

        // deleteByCaptions takes the same body and removes the link, so the subject's total falls
        // to 0.
        ok(json(post("/lehuo/cba/subjectCaption/deleteByCaptions"), link));
        assertEquals(0, ok(call(get("/lehuo/cba/subjectCaption/list").param("subjectId", t))).getJSONObject("result").getIntValue("total"));
    }

    @Test
    void captionsAreFoundAndMarkedByTheirWords() throws Exception {
        // a word of two characters, as 快攻, that no other caption holds
        String word = new String(new char[] {(char) (0x4E00 + (int) (Math.random() * 20000)), (char) (0x4E00 + (int) (Math.random() * 20000))});
        // Each character is U+4E00 plus a random offset below 20000, so the word is random CJK
        // text; the first caption holds it after a fixed word, and the second holds another fixed
        // word and a tag.
        ok(json(post("/lehuo/cba/fileCaption/add"), obj("title", "快攻 " + word)));
        ok(json(post("/lehuo/cba/fileCaption/add"), obj("title", "上篮 " + tag())));
        // The keywords are the random word and the result of a separate tag() call, joined by a
        // space; only the first caption is expected to match, since it holds the word.
        JSONObject page = ok(call(get("/lehuo/cba/fileCaption/list").param("keywords", word + " " + tag()))).getJSONObject("result");
        assertEquals(1, page.getIntValue("total"), "only the caption that holds one of the words");
        // The matched word in the title comes back wrapped in a red font tag, while the other word
        // is left as it was.
        assertEquals("快攻 <font style='color:red;'>" + word + "</font>", page.getJSONArray("records").getJSONObject(0).getString("title"));
    }

    @Test
    void videoCountAndSiteAds() throws Exception {
        JSONObject counts = ok(call(get("/lehuo/cba/analysis/videoCount"))).getJSONObject("result");
        // all must be at least not plus already, so rows in neither state are allowed.
        assertTrue(counts.getIntValue("all") >= counts.getIntValue("not") + counts.getIntValue("already"));

        String t = tag();
        // The remainder of the tag's hash by 100000 is made non-negative and 1000 is added, giving
        // a type from 1000 to 100999, which lists only this test's ads as long as no other ad
        // shares it.
        int type = Math.abs(t.hashCode() % 100000) + 1000;
        ok(json(post("/lehuo/ad/add"), obj("createBy", t, "type", type, "enableFlag", 1, "sort", 2)));
        ok(json(post("/lehuo/ad/add"), obj("createBy", t, "type", type, "enableFlag", 0, "sort", 1)));
        // listAdByType returns a bare array under result, holding the enabled ad with sort 2 but
        // not the disabled one with sort 1.
        JSONArray shown = ok(call(get("/lehuo/web/listAdByType").param("type", "" + type))).getJSONArray("result");
        assertEquals(1, shown.size(), "a disabled ad is not shown");
        String id = shown.getJSONObject(0).getString("id");
        assertEquals(2, ok(call(get("/lehuo/web/getAd").param("id", id))).getJSONObject("result").getIntValue("sort"));
        // An id that matches no ad is answered with a message instead of a result.
        assertEquals("未找到对应数据", call(get("/lehuo/web/getAd").param("id", t)).getString("message"));
    }

    @Test
    void browserBookmarksAreImportedOnce() throws Exception {
        String t = tag();
        Path home = Files.createTempDirectory("home");
        // The file is written under the temporary home as a JSON tree with one url entry inside
        // the bookmark bar folder.
        Path bookmarks = home.resolve(".config/google-chrome/Default/Bookmarks");
        Files.createDirectories(bookmarks.getParent());
        Files.write(bookmarks, obj("roots", obj("bookmark_bar", obj("type", "folder", "name", "bar", "children",
                new JSONArray().fluentAdd(obj("type", "url", "name", "site", "url", "https://example.org/" + t))))).toJSONString()
                .getBytes(StandardCharsets.UTF_8));
        String userHome = System.getProperty("user.home");
        // user.home is JVM-wide, so it is swapped only inside the try and restored in finally,
        // even when an assertion fails.
        System.setProperty("user.home", home.toString());
        try {
            assertEquals("成功导入 1 个书签", ok(call(get("/lehuo/cba/bookmark/import"))).getString("message"));
            // The second import finds the bookmark already present, and only its message is
            // checked.
            assertEquals("所有书签已存在，无需导入", call(get("/lehuo/cba/bookmark/import")).getString("message"));
        } finally {
            System.setProperty("user.home", userHome);
        }
        // The imported URL is searched for anywhere in the config answer for quick_action_sources.
        assertTrue(ok(call(get("/lehuo/cba/config/get").param("field", "quick_action_sources"))).toJSONString()
                .contains("https://example.org/" + t), "the bookmark is kept among the quick action sources");
    }

    @Test
    void systemCheckFindsTheToolsOfThisMachine() throws Exception {
        // The body is decoded as UTF-8 and parsed directly, and the dependencies array is read at
        // its top level.
        JSONObject check = JSON.parseObject(mockMvc.perform(get("/lehuo/system/check/dependencies").header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        JSONArray tools = check.getJSONArray("dependencies");
        for (int i = 0; i < tools.size(); i++) {
            // default_app is skipped, and each other tool must report installed true, with its key
            // as the failure message.
            if (!"default_app".equals(tools.getJSONObject(i).getString("key"))) {
                assertTrue(tools.getJSONObject(i).getBooleanValue("installed"), tools.getJSONObject(i).getString("key"));
            }
        }
        JSONObject ocr = JSON.parseObject(mockMvc.perform(get("/lehuo/system/check/ocr").header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        assertTrue(ocr.getBooleanValue("available"));
    }

    /**
     * Counts the chapters in a team, taken from the list total.
     */
    private int chapters(String team) throws Exception {
        return ok(call(get("/lehuo/video/chapter/list").param("team", team))).getJSONObject("result").getIntValue("total");
    }

    @Test
    void chapterTeamIsRenamedOnlyToAFreeNameAndDissolved() throws Exception {
        String t = tag();
        // Two chapters go into team a and one into team b, all with deleted 0.
        ok(json(post("/lehuo/video/chapter/add"), obj("team", "a" + t, "deleted", "0", "startTime", "00:00:01")));
        ok(json(post("/lehuo/video/chapter/add"), obj("team", "a" + t, "deleted", "0", "startTime", "00:00:09")));
        ok(json(post("/lehuo/video/chapter/add"), obj("team", "b" + t, "deleted", "0", "startTime", "00:00:05")));
        // Renaming a to b is refused because b already holds a chapter, so nothing moves.
        assertEquals("新分组名称已存在",
                call(put("/lehuo/video/chapter/renameTeam").param("oldTeam", "a" + t).param("newTeam", "b" + t)).getString("message"));
        // Renaming to the unused name c moves both of a's chapters.
        ok(call(put("/lehuo/video/chapter/renameTeam").param("oldTeam", "a" + t).param("newTeam", "c" + t)));
        assertEquals(0, chapters("a" + t));
        assertEquals(2, chapters("c" + t));
        ok(call(delete("/lehuo/video/chapter/deleteTeam").param("team", "c" + t)));
        assertEquals(0, chapters("c" + t), "the chapters leave the dissolved team");
        // Dissolving c leaves team b untouched, still holding its one chapter.
        assertEquals(1, chapters("b" + t));
    }
}
