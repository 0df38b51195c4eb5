/*
 * Holds three tests of the file library. The first writes a real MP4 with the ffmpeg binary under
 * the configured root, lets the list route pick it up, finds it through full-text search, and
 * compares the faststart checks and optimizeFlag before and after smartOptimize. The second
 * inserts a file row directly and expects queryById to record a recent-browsing row for the admin.
 * The third writes a text file with a matching row and runs the cleanup by type. Both disk tests
 * delete what they created in finally.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.jeecg.ServerTestBase;
import org.jeecg.config.file.FileConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Web playback of a library video: an MP4 written with its index (moov) at the end is found to
 * need optimising, the optimisation moves the index to the front and marks the file. A video looked
 * at is recorded as recently browsed. The cleanup of missing files keeps the record of a file on
 * disk.
 */
class CbaFileControllerTest extends ServerTestBase {

    /**
     * Supplies the library root directory under which the tests write their files.
     */
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private JdbcTemplate jdbc;

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private String status(String route, String id) throws Exception {
        return call(get("/lehuo/cba/file/" + route).param("id", id)).getJSONObject("result").getString("status");
    }

    @Test
    void videoWithIndexAtTheEndIsOptimised() throws Exception {
        String tag = "vt" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        File root = new File(fileConfig.getRootDir());
        // When the root did not exist, mkdirs below creates it too, and the finally block then
        // removes the whole root instead of only the tag directory.
        boolean rootExisted = root.exists();
        File dir = new File(root, tag);
        assertTrue(dir.mkdirs());
        try {
            File video = new File(dir, tag + ".mp4");
            // The ffmpeg binary must be on the PATH. The lavfi testsrc input gives a one-second
            // 160x120 clip at 10 fps; without -movflags +faststart the MP4 muxer writes moov after
            // mdat, so the file starts out unoptimised.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getAbsolutePath()).inheritIO().start();
            // A non-zero exit means no video was produced, and the rest of the test would fail on
            // missing data.
            assertEquals(0, ffmpeg.waitFor());

            // The answer is not read; the search below relies on this listing having made the new
            // file known to the library.
            call(get("/lehuo/cba/file/list").param("directory", "/" + tag));
            JSONObject query = new JSONObject();
            query.put("keyword", tag);
            JSONArray found = call(post("/lehuo/search/fts").contentType(MediaType.APPLICATION_JSON).content(query.toJSONString()))
                    .getJSONObject("result").getJSONArray("records");
            assertEquals(1, found.size());
            String id = found.getJSONObject(0).getString("id");

            // The two checks use different names for the same layout: the moov is not at the
            // start, and it is at the end.
            assertEquals("MOOV_NOT_AT_START", status("checkFaststart", id));
            assertEquals("MOOV_AT_END", status("checkOptimization", id));
            // The check itself sets optimizeFlag to -3.
            assertEquals(-3, call(get("/lehuo/cba/file/queryById").param("id", id)).getJSONObject("result").getIntValue("optimizeFlag"),
                    "the check records that the file needs optimising");

            assertTrue(call(post("/lehuo/cba/file/smartOptimize").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"id\":\"" + id + "\"}")).getBooleanValue("success"));
            // After optimising, the moov is reported at the start and optimizeFlag becomes 1.
            assertEquals("MOOV_AT_START", status("checkFaststart", id));
            assertEquals(1, call(get("/lehuo/cba/file/queryById").param("id", id)).getJSONObject("result").getIntValue("optimizeFlag"));
            String layout = call(get("/lehuo/cba/file/checkMoovInfo").param("id", id)).getJSONObject("result").getString("layout");
            // The layout is a string of box names; the moov must appear before mdat.
            assertTrue(layout.indexOf("moov") < layout.indexOf("mdat"), layout);
        } finally {
            try (Stream<Path> walk = Files.walk((rootExisted ? dir : root).toPath())) {
                // Reverse order visits children before their directories, so each directory is
                // empty when it is deleted.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void viewedVideoIsRecordedAsRecentlyBrowsed() throws Exception {
        String tag = "rb" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // The row points to a path that does not exist on disk; queryById only has to find the
        // record.
        jdbc.update("insert into cba_file (id, name, path, type, deleted) values (?, ?, ?, 'VIDEO', 0)",
                tag, tag + ".mp4", "/" + tag + "/" + tag + ".mp4");
        assertTrue(call(get("/lehuo/cba/file/queryById").param("id", tag)).getBooleanValue("success"));
        // queryForObject throws unless exactly one browsing row exists for the object, so a
        // duplicate record also fails.
        assertEquals(sysBaseAPI.getUserByName(ADMIN).getId(),
                jdbc.queryForObject("select user_id from cba_recent_browsing where object_id = ?", String.class, tag));
    }

    @Test
    void cleanupKeepsRecordsOfFilesOnDisk() throws Exception {
        String tag = "ct" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        File root = new File(fileConfig.getRootDir());
        boolean rootExisted = root.exists();
        File dir = new File(root, tag);
        assertTrue(dir.mkdirs());
        try {
            Files.write(new File(dir, tag + ".txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
            // The type column holds the tag, so the cleanup by fileType covers this row alone and
            // totalFiles is 1.
            jdbc.update("insert into cba_file (id, name, path, type, deleted) values (?, ?, ?, ?, 0)",
                    tag, tag + ".txt", "/" + tag + "/" + tag + ".txt", tag);
            JSONObject cleaned = call(post("/lehuo/cba/file/aiDeleteFileByType").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"fileType\":\"" + tag + "\"}")).getJSONObject("result");
            assertEquals(1, cleaned.getIntValue("totalFiles"), cleaned.toJSONString());
            // The stored path, relative to the root, resolves to the file written above, so it is
            // not counted as invalid.
            assertEquals(0, cleaned.getIntValue("invalidFiles"), "a stored library path is found on disk");
        } finally {
            try (Stream<Path> walk = Files.walk((rootExisted ? dir : root).toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
