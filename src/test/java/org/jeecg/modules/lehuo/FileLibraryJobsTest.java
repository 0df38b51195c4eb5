/*
 * Tests the file library's desk against a live folder under the configured root, which the
 * background watcher scans. Each test gets a fresh folder named from tag(). The setup writes a
 * notes file into that folder and waits until search-by-name returns it, so every test starts with
 * one stored file. The stored and byName helpers poll that search route, because storing happens
 * on the watcher's thread rather than in the request. Tests that write more files wait on stored
 * before calling routes that need the record. The folder is deleted after each test.
 */
package org.jeecg.modules.lehuo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jeecg.config.file.FileConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The file library's desk: quick actions and pinned folders kept per group, files marked to do,
 * a file created from the browser (stored by the watcher and logged), a new version opened, a
 * file sent to the recycle bin and restored, and a video's screenshots, metadata and web check
 * made (a video whose file is gone is marked deleted); files of the same content are found as
 * duplicates.
 */
class FileLibraryJobsTest extends LehuoTestSupport {

    /**
     * Supplies the root directory the watcher scans; test folders are made directly under it.
     */
    @Autowired
    private FileConfig fileConfig;

    /**
     * Used to insert a cba_file row directly, one whose file never exists on disk.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Lowercased tag for this test. It is used as the folder name, the prefix of every file name
     * and the group id, so searches by name only hit this test's files.
     */
    private String t;

    /**
     * The test's own folder under the root; removeFolder deletes it with everything in it.
     */
    private File dir;

    @BeforeEach
    void makeFolder() throws Exception {
        t = tag().toLowerCase();
        dir = new File(fileConfig.getRootDir(), t);
        // mkdirs must create the folder now; if it already existed the assertion fails, because
        // the tag would no longer be fresh.
        assertTrue(dir.mkdirs());
        // The watcher takes the new folder up on its own thread, and a file written into it before
        // then gets no event: the file is written anew (a new file, as only a new one is stored)
        // until the watcher has stored it.
        Path notes = new File(dir, t + "-notes.md").toPath();
        // At most 10 rewrites, each followed by up to 20 waits of 500 ms, so the setup gives up
        // after about 100 seconds and lets stored fail it.
        for (int i = 0; i < 10 && byName(t + "-notes").isEmpty(); i++) {
            // Deleting first makes each write create a new file, which is the only kind the
            // watcher stores.
            Files.deleteIfExists(notes);
            Files.write(notes, ("notes " + t).getBytes(StandardCharsets.UTF_8));
            for (int j = 0; j < 20 && byName(t + "-notes").isEmpty(); j++) {
                Thread.sleep(500);
            }
        }
        // Waits a final time and fails the setup if the notes file never got a record.
        stored(t + "-notes");
    }

    /** the id of the file the watcher stored under this name */
    private String stored(String name) throws Exception {
        // Polls up to 60 times at 500 ms (about 30 seconds). If the name still finds nothing,
        // reading element 0 of the empty array fails the test.
        for (int i = 0; i < 60 && byName(name).isEmpty(); i++) {
            Thread.sleep(500);
        }
        return byName(name).getJSONObject(0).getString("id");
    }

    @AfterEach
    void removeFolder() throws Exception {
        // Sorting the walk in reverse visits children before their parent folders, so each
        // directory is already empty when it is deleted. The boolean results of delete are
        // ignored.
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Returns the result array of the name search for a keyword. It serves both for polling and
     * for reading ids.
     */
    private JSONArray byName(String keyword) throws Exception {
        return ok(call(get("/lehuo/file/data/search-by-name").param("keyword", keyword))).getJSONArray("result");
    }

    @Test
    void quickActionsPinnedFoldersAndTodos() throws Exception {
        // The first init for a new group id must return a non-empty list of actions.
        assertTrue(ok(call(post("/lehuo/quickAction/init").param("groupId", t))).getJSONArray("result").size() > 0);
        // A second init for the same group returns a fixed message instead.
        assertEquals("已存在配置，无需初始化", call(post("/lehuo/quickAction/init").param("groupId", t)).getString("message"));
        // After saving a one-entry list, the group's list starts with that entry.
        ok(json(post("/lehuo/quickAction/save").param("groupId", t), new JSONArray().fluentAdd(obj("name", "mine"))));
        assertEquals("mine", ok(call(get("/lehuo/quickAction/list").param("groupId", t))).getJSONArray("result").getJSONObject(0).getString("name"));

        ok(json(post("/lehuo/pinnedFolder/save").param("groupId", t), new JSONArray().fluentAdd(obj("path", "/" + t))));
        JSONObject pinned = ok(call(get("/lehuo/pinnedFolder/list").param("groupId", t))).getJSONArray("result").getJSONObject(0);
        // The pinned folder's count is 1 because the setup's notes file is the only file in the
        // folder.
        assertEquals(1, pinned.getIntValue("count"), "the folder holds one file");

        String fileId = byName(t + "-notes").getJSONObject(0).getString("id");
        assertEquals("参数不完整", json(post("/lehuo/todo/set"), obj("fileId", fileId)).getString("message"));
        ok(json(post("/lehuo/todo/set"), obj("fileId", fileId, "todoStatus", "review")));
        assertTrue(ok(call(get("/lehuo/todo/list"))).getJSONArray("result").stream()
                .anyMatch(f -> fileId.equals(((JSONObject) f).getString("id"))));
        ok(json(post("/lehuo/todo/remove"), obj("fileId", fileId)));
        assertTrue(ok(call(get("/lehuo/todo/list"))).getJSONArray("result").stream()
                .noneMatch(f -> fileId.equals(((JSONObject) f).getString("id"))));
    }

    @Test
    void fileIsCreatedVersionedRecycledAndRestored() throws Exception {
        JSONObject create = obj("directoryPath", "/" + t, "fileName", "plan" + t, "fileType", "WORD");
        // Creating a WORD file named planT in /T must return the path /T/planT.docx, the extension
        // following from the type.
        assertEquals("/" + t + "/plan" + t + ".docx", ok(json(post("/lehuo/file/create/new"), create)).getJSONObject("result").getString("path"),
                "the watcher stores the new file");
        // Creating the same name again is refused, with a message that starts with a fixed prefix.
        assertTrue(json(post("/lehuo/file/create/new"), create).getString("message").startsWith("文件已存在"));
        // the watcher logs the creation after it has stored and processed the file
        JSONArray logs = new JSONArray();
        // The log entry appears asynchronously. The loop polls up to 60 times at 500 ms and stops
        // at the first non-empty page of CREATE records for this file name.
        for (int i = 0; i < 60 && logs.isEmpty(); i++) {
            logs = ok(call(get("/lehuo/file/log/list").param("fileName", "plan" + t).param("operationType", "CREATE")))
                    .getJSONObject("result").getJSONArray("records");
            if (logs.isEmpty()) {
                Thread.sleep(500);
            }
        }
        JSONObject logged = logs.getJSONObject(0);
        assertEquals("SUCCESS", logged.getString("operationResult"));
        // Today's success count is checked only as at least 1, since other rows from the same day
        // also count.
        assertTrue(ok(call(get("/lehuo/file/log/today-stats"))).getJSONObject("result").getIntValue("success") >= 1);

        String fileId = byName(t + "-notes").getJSONObject(0).getString("id");
        // Versioning the notes file returns a new record named T-notes_v2.0.md, which also exists
        // on disk next to the original.
        JSONObject version = ok(call(post("/lehuo/file/version/backupAndNewVersion").param("fileId", fileId))).getJSONObject("result");
        assertEquals(t + "-notes_v2.0.md", version.getString("name"));
        assertTrue(new File(dir, t + "-notes_v2.0.md").isFile());

        String newId = version.getString("id");
        ok(call(post("/lehuo/file/data/delete-single/" + newId)));
        // Deleting the same file twice gives a fixed message on the second call, and a recycled
        // file drops out of the name search.
        assertEquals("文件已在回收站中", call(post("/lehuo/file/data/delete-single/" + newId)).getString("message"));
        assertTrue(byName(t + "-notes_v2").isEmpty(), "a recycled file is not found");
        // Restoring brings the record back into search, exactly once, and the file is still on
        // disk afterwards.
        ok(call(post("/lehuo/file/data/restore/" + newId)));
        assertEquals(1, byName(t + "-notes_v2").size());
        assertTrue(new File(dir, t + "-notes_v2.0.md").isFile());
    }

    @Test
    void organizingAgainKeepsTheEarlierHistoryFile() throws Exception {
        String notes = stored(t + "-notes");
        // Each pass writes a history file whose content is its name suffix plus the tag, waits for
        // its record, and confirms one group with notes as the main file and that file as its
        // history.
        for (String name : new String[] {"-old", "-older"}) {
            Files.write(new File(dir, t + name + ".md").toPath(), (name + t).getBytes(StandardCharsets.UTF_8));
            JSONObject group = obj("mainFileId", notes, "historyFiles", new JSONArray().fluentAdd(obj("id", stored(t + name))));
            ok(json(post("/lehuo/file/version/confirm-organize"), obj("directoryPath", "/" + t, "groups", new JSONArray().fluentAdd(group))));
        }
        // The first pass's content must remain in T-notes_v1.md under _history after the second
        // pass.
        assertEquals("-old" + t, Files.readString(new File(dir, "_history/" + t + "-notes_v1.md").toPath()),
                "the second organize gives the same default name and must not overwrite the first history file");
        // After the second pass, T-older.md is still in the folder.
        assertTrue(new File(dir, t + "-older.md").isFile());
    }

    @Test
    void copiedFolderLeavesTheOriginalItsRecord() throws Exception {
        String notes = stored(t + "-notes");
        // Copies the notes file into a subfolder named copy, so the same name and content appear
        // at two paths.
        File copy = new File(dir, "copy");
        assertTrue(copy.mkdir());
        Files.copy(new File(dir, t + "-notes.md").toPath(), new File(copy, t + "-notes.md").toPath());
        // a file written after the copy is stored only after the folder's own handling has run
        Files.write(new File(dir, t + "-marker.md").toPath(), ("marker " + t).getBytes(StandardCharsets.UTF_8));
        // Waiting for the marker's record is the signal that the watcher has finished with the
        // copy.
        stored(t + "-marker");
        assertEquals("/" + t + "/" + t + "-notes.md",
                ok(call(get("/lehuo/cba/file/queryById").param("id", notes))).getJSONObject("result").getString("path"),
                "the original, still on disk, keeps its record");
    }

    @Test
    void emptyFileIsStored() throws Exception {
        Files.createFile(new File(dir, t + "-empty.md").toPath());
        // A zero-byte file is still stored, with a size of 0.
        assertEquals(0L, ok(call(get("/lehuo/cba/file/queryById").param("id", stored(t + "-empty")))).getJSONObject("result").getLongValue("size"));
    }

    @Test
    void videoScreenshotsAndMetadataAreMade() throws Exception {
        // Generates a 2-second, 160x120, 10 fps test clip with ffmpeg. ffmpeg must be on the PATH,
        // and a non-zero exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-pix_fmt", "yuv420p", new File(dir, t + "-clip.mp4").getAbsolutePath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        String fileId = stored(t + "-clip");

        // A blank fileId (a single space) is refused with a fixed message.
        assertEquals("视频ID不能为空", json(post("/lehuo/cba/file/process/screenshot/generate"), obj("fileId", " ")).getString("message"));
        String taskId = ok(json(post("/lehuo/cba/file/process/screenshot/generate"), obj("fileId", fileId))).getJSONObject("result").getString("taskId");
        JSONObject task = null;
        // task starts null, so the loop always polls at least once. It keeps polling while the
        // task is PENDING or PROCESSING, up to 60 times at 500 ms.
        for (int i = 0; i < 60 && (task == null || "PENDING".equals(task.getString("status")) || "PROCESSING".equals(task.getString("status"))); i++) {
            Thread.sleep(500);
            task = ok(call(get("/lehuo/cba/file/process/status/" + taskId))).getJSONObject("result");
        }
        // The whole task JSON is the failure message, so a wrong status shows the task's contents.
        assertEquals("COMPLETED", task.getString("status"), task.toJSONString());
        // The task's result must be greater than 0.
        assertTrue(task.getIntValue("result") > 0, "screenshots were written");
        assertEquals(taskId, ok(call(get("/lehuo/cba/file/process/screenshot/status").param("fileId", fileId))).getJSONObject("result")
                .getString("taskId"), "the video's screenshot task is found by the video");

        JSONObject video = null;
        // The width stays 0 until the metadata is filled in, so the loop polls for a non-zero
        // width.
        for (int i = 0; i < 60 && (video == null || video.getIntValue("width") == 0); i++) {
            Thread.sleep(500);
            video = ok(call(get("/lehuo/cba/file/queryById").param("id", fileId))).getJSONObject("result");
        }
        assertEquals(160, video.getIntValue("width"), "the scan has the metadata compensated");
        // The expected duration is 2000: 2 seconds in milliseconds.
        assertEquals(2000L, video.getLongValue("duration"));
        // Asking to compensate this video, whose metadata is already filled, returns a fixed
        // message rather than success.
        assertEquals("补偿失败，文件可能不需要补偿或不存在",
                call(post("/lehuo/file/compensation/compensateSingle").param("fileId", fileId)).getString("message"));

        // Inserts a VIDEO row with id T whose path points at a file that was never written.
        jdbc.update("insert into cba_file (id, name, path, type, deleted) values (?, ?, ?, 'VIDEO', 0)",
                t, t + "-gone.mp4", "/" + t + "/" + t + "-gone.mp4");
        String check = ok(call(post("/lehuo/batch/task/video/check"))).getJSONObject("result").getString("taskId");
        // Starting from RUNNING makes the loop poll at least once. It stops once the batch task
        // leaves RUNNING or PENDING, or after 60 tries.
        String status = "RUNNING";
        for (int i = 0; i < 60 && ("RUNNING".equals(status) || "PENDING".equals(status)); i++) {
            Thread.sleep(500);
            status = ok(call(get("/lehuo/batch/task/status/" + check))).getJSONObject("result").getString("status");
        }
        assertEquals("SUCCESS", status);
        // For the generated clip, the check records an optimizeFlag of -3.
        assertEquals(-3, ok(call(get("/lehuo/cba/file/queryById").param("id", fileId))).getJSONObject("result").getIntValue("optimizeFlag"),
                "ffmpeg writes the index at the end");
        assertEquals(1, ok(call(get("/lehuo/cba/file/queryById").param("id", t))).getJSONObject("result").getIntValue("deleted"),
                "a video whose file is gone is marked deleted");
    }

    @Test
    void sameContentIsFoundAsDuplicates() throws Exception {
        String notes = stored(t + "-notes");
        // Writes the same bytes as the notes file under another name, so the two files share one
        // MD5.
        Files.write(new File(dir, t + "-copy.md").toPath(), ("notes " + t).getBytes(StandardCharsets.UTF_8));
        String copy = stored(t + "-copy");
        // Takes the first duplicate group that holds the notes file's id; orElseThrow fails the
        // test if no such group exists.
        JSONObject group = ok(call(get("/lehuo/file/data/duplicate-by-md5"))).getJSONArray("result").stream().map(g -> (JSONObject) g)
                .filter(g -> g.getJSONArray("files").stream().anyMatch(f -> notes.equals(((JSONObject) f).getString("id"))))
                .findFirst().orElseThrow();
        assertEquals(2, group.getIntValue("count"));
        assertTrue(group.getJSONArray("files").stream().anyMatch(f -> copy.equals(((JSONObject) f).getString("id"))));
        // The group's totalSize is twice the length of the one text both files hold.
        assertEquals(2L * ("notes " + t).length(), group.getLongValue("totalSize"));
    }
}
