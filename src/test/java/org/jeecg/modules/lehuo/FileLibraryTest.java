/*
 * Builds a folder under the configured root holding an ffmpeg test clip and a PNG with printed
 * text. Listing the folder stores the files, and process-file is run on each one. The test then
 * checks the full-text search route: matching by name and by OCR text, the type filter, the
 * fallback to the path, and the refusal of a blank keyword. OCR runs asynchronously, so the text
 * search is polled. The finally block removes what the test created, whether or not the assertions
 * pass.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.jeecg.ServerTestBase;
import org.jeecg.config.file.FileConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The file library: a folder with a video made by ffmpeg and an image with text is listed, its
 * files are stored and processed (duration and size by ffprobe, the image's text by tesseract),
 * and the search route finds them by that text.
 */
class FileLibraryTest extends ServerTestBase {

    @Autowired
    private FileConfig fileConfig;

    /**
     * Sends the request with the admin token and parses the body, decoded as UTF-8, into JSON
     * without checking its status.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONArray search(String keyword) throws Exception {
        return search(keyword, null);
    }

    /**
     * Posts an fts query for the first page of 10 results. fileType is sent as null when no filter
     * is wanted. The search must succeed, and its records are returned.
     */
    private JSONArray search(String keyword, String fileType) throws Exception {
        JSONObject body = new JSONObject();
        body.put("keyword", keyword);
        body.put("fileType", fileType);
        body.put("pageNo", 1);
        body.put("pageSize", 10);
        JSONObject res = call(post("/lehuo/search/fts").contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
        assertTrue(res.getBooleanValue("success"), res.toJSONString());
        return res.getJSONObject("result").getJSONArray("records");
    }

    @Test
    void scannedVideoAndImageAreStoredAndFoundBySearch() throws Exception {
        // The tag is "lt" plus 8 hex characters from a UUID. It prefixes the folder and both file
        // names, so a search by tag matches only this test's files.
        String tag = "lt" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        File root = new File(fileConfig.getRootDir());
        // If the root did not exist before, mkdirs creates it, and cleanup then deletes the whole
        // root instead of just the tag folder.
        boolean rootExisted = root.exists();
        File dir = new File(root, tag);
        assertTrue(dir.mkdirs());
        try {
            File video = new File(dir, tag + "clip.mp4");
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=duration=2:size=320x240:rate=10", "-pix_fmt", "yuv420p", video.getAbsolutePath()).inheritIO().start();
            assertEquals(0, ffmpeg.waitFor());
            // Black 48-point bold text on a white 640x160 image gives OCR a clear word to read.
            BufferedImage img = new BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 640, 160);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g.drawString("QUARTERLY ZEBRA", 30, 100);
            g.dispose();
            ImageIO.write(img, "png", new File(dir, tag + "memo.png"));

            // listing the folder stores the files it does not know yet; processing reads their metadata and text
            assertTrue(call(get("/lehuo/cba/file/list").param("directory", "/" + tag)).getBooleanValue("success"));
            JSONArray listed = search(tag);
            assertEquals(2, listed.size(), "both files are stored, found by their names");
            // Runs processing on each listed file, which reads the video's metadata and the
            // image's text.
            for (int i = 0; i < listed.size(); i++) {
                String id = listed.getJSONObject(i).getString("id");
                assertTrue(call(post("/lehuo/file/data/process-file/" + id)).getBooleanValue("success"));
            }

            JSONArray found = new JSONArray();
            // Polls once a second for up to 60 tries. The query pairs the name part memo with the
            // OCR'd word zebra, so only the image can match.
            for (int i = 0; i < 60 && found.isEmpty(); i++) {
                found = search(tag + "memo zebra");
                if (found.isEmpty()) {
                    Thread.sleep(1000);
                }
            }
            assertEquals(1, found.size(), "the image is found by a word of its OCR'd text and of its name");
            JSONObject image = found.getJSONObject(0);
            assertEquals("IMAGE", image.getString("type"));
            // The snippet marks the matched word with em tags.
            assertTrue(image.getString("snippet").contains("<em>ZEBRA</em>"), image.getString("snippet"));

            JSONArray videos = search(tag + "clip");
            assertEquals(1, videos.size());
            JSONObject stored = call(get("/lehuo/cba/file/queryById").param("id", videos.getJSONObject(0).getString("id")))
                    .getJSONObject("result");
            assertEquals("VIDEO", stored.getString("type"));
            assertEquals(2000L, stored.getLongValue("duration"), "duration in milliseconds read by ffprobe");
            // The width and height must match the 320x240 size passed to ffmpeg.
            assertEquals(320, stored.getIntValue("width"));
            assertEquals(240, stored.getIntValue("height"));

            assertEquals(1, search(tag, "VIDEO").size(), "the type filter keeps the video only");
            assertEquals(2, search(tag + "/").size(), "no name or text holds the folder's path: the search falls back to the whole path");
            assertTrue(search(tag + "nothing-like-this").isEmpty());
            assertFalse(call(post("/lehuo/search/fts").contentType(MediaType.APPLICATION_JSON).content("{\"keyword\":\" \"}"))
                    .getBooleanValue("success"), "a blank keyword is refused");
        } finally {
            // Deletes deepest paths first, so each folder is empty by the time it is removed.
            try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk((rootExisted ? dir : root).toPath())) {
                walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}
