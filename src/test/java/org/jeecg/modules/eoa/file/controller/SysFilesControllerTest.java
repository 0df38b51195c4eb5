/*
 * Drives the knowledge-base file endpoints as the admin, mostly through MockMvc, while uploads go
 * over real HTTP to the running server. Folders are created first and their ids parsed from the
 * result envelope. Files are then uploaded into them, and listings, downloads, logs, recycle-bin
 * state, sharing and copying are checked against those ids. Each test makes its own folders, so
 * the listings it checks hold only its own files.
 */
package org.jeecg.modules.eoa.file.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The knowledge base: a file uploaded into a folder is listed and downloaded (alone, and in the
 * folder's zip); a deleted file goes to the recycle bin and comes back; a folder is not moved into
 * itself.
 */
class SysFilesControllerTest extends ServerTestBase {

    /**
     * Each request carries the admin token header, and the raw body bytes are returned so that
     * downloads can be compared byte for byte.
     */
    private byte[] bytes(MockHttpServletRequestBuilder request) throws Exception {
        return mockMvc.perform(request.header("X-Access-Token", adminToken())).andReturn().getResponse().getContentAsByteArray();
    }

    /**
     * The body is decoded as UTF-8 and parsed as JSON, for the endpoints that answer with a result
     * envelope.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(new String(bytes(request), StandardCharsets.UTF_8));
    }

    /** Uploads over HTTP: the controller reads the multipart request the servlet container hands on. */
    private JSONObject upload(String name, byte[] content, String folderId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", adminToken());
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous resource overrides getFilename so that the form converter sends the part
        // as a file with that name; a plain ByteArrayResource has no filename.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        form.add("parentId", folderId);
        // The post goes to the server on its random port rather than through MockMvc, and the
        // result object of the reply describes the stored file.
        String body = new RestTemplate().postForObject("http://127.0.0.1:" + port + "/eoa/files/uploadSysFile",
                new HttpEntity<>(form, headers), String.class);
        return JSON.parseObject(body).getJSONObject("result");
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
    }

    private JSONArray list(String folderId) throws Exception {
        // One folder's children are read from the records array of the paged result.
        return call(get("/eoa/files/getFileList").param("parentId", folderId)).getJSONObject("result").getJSONArray("records");
    }

    @Test
    void fileUploadedIntoAFolderIsListedAndDownloaded() throws Exception {
        // generateMyFile returns the admin's root folder id, and a uniquely named folder is
        // created under it so that the listing holds only this test's file.
        String root = call(json(put("/eoa/files/generateMyFile"), Map.of())).getJSONObject("result").getString("id");
        String name = "docs" + UUID.randomUUID().toString().substring(0, 6);
        String folder = call(json(put("/eoa/files/createAFolder"), Map.of("fileName", name, "parentId", root, "izFolder", "1", "delFlag", "0")))
                .getJSONObject("result").getString("id");
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        JSONObject uploaded = upload("minutes.txt", content, folder);
        // The stored type is derived from the upload, here "text" for a .txt file.
        assertEquals("text", uploaded.getString("fileType"));

        JSONArray listed = list(folder);
        assertEquals(1, listed.size());
        assertEquals("minutes.txt", listed.getJSONObject(0).getString("fileName"));
        String fileId = listed.getJSONObject(0).getString("id");
        // Downloading a single file id returns the raw content unwrapped, even though a zipName is
        // passed.
        assertArrayEquals(content, bytes(get("/eoa/files/downLoadFiles").param("fileIds", fileId).param("zipName", "x")));
        // Downloading the folder id yields a zip whose entry path is the folder name followed by
        // the file name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                bytes(get("/eoa/files/downLoadFiles").param("fileIds", folder).param("zipName", name))))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(name + "/minutes.txt", entry.getName());
            assertArrayEquals(content, zip.readAllBytes());
        }
        // The first detail-log entry for the file mentions the upload.
        JSONObject log = call(get("/eoa/files/getDetailLog").param("fileId", fileId)).getJSONArray("result").getJSONObject(0);
        assertTrue(log.getString("dataContent").contains("upload"), log.toJSONString());
    }

    @Test
    void deletedFileGoesToTheRecycleBinAndIsRestored() throws Exception {
        // This folder is created without a parentId.
        String folder = call(json(put("/eoa/files/createAFolder"), Map.of("fileName", "bin-test", "izFolder", "1", "delFlag", "0")))
                .getJSONObject("result").getString("id");
        String fileId = upload("old.pdf", new byte[]{1, 2, 3}, folder).getString("id");

        // Deleting with rootId drops the file from the folder listing but keeps it in that
        // folder's recycle bin.
        call(delete("/eoa/files/deleteFileById").param("id", fileId).param("rootId", folder));
        assertEquals(0, list(folder).size());
        JSONArray bin = call(get("/eoa/files/getRecycleBinList").param("parentId", folder).param("keyword", "")
                .param("userId", "").param("searchType", "all")).getJSONArray("result");
        assertEquals(fileId, bin.getJSONObject(0).getString("id"));

        // Setting delFlag back to "0" restores the file to its folder.
        call(json(put("/eoa/files/batchReductionFile"), Map.of("fileId", fileId, "delFlag", "0")));
        assertEquals(1, list(folder).size());
        // Moving a folder into itself is refused with success false.
        JSONObject intoItself = call(json(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/eoa/files/moveFiles"),
                Map.of("fileId", folder, "parentId", folder)));
        assertFalse(intoItself.getBooleanValue("success"));
    }

    @Test
    void sharedFolderIsListedOnlyWithinTheShareAndCopiedWithItsFiles() throws Exception {
        // The share's user list is a JSON string naming the admin as owner, and getAuth reports
        // that authority back in its message.
        String admin = sysBaseAPI.getUserByName(ADMIN).getId();
        String users = "[{\"id\":\"" + admin + "\",\"authority\":\"owner\",\"realname\":\"admin\"}]";
        String shared = call(json(put("/eoa/files/createAFolder"), Map.of("fileName", "shared", "izFolder", "1", "delFlag", "0", "userData", users)))
                .getJSONObject("result").getString("id");
        assertEquals("owner", call(get("/eoa/files/getAuth").param("fileId", shared).param("userId", admin)).getString("message"));
        String fileId = upload("plan.txt", "v1".getBytes(StandardCharsets.UTF_8), shared).getString("id");
        // Before sharePerms is set, listing through the share fails.
        assertFalse(call(get("/eoa/files/getShareFileList").param("shareId", shared).param("parentId", shared)).getBooleanValue("success"),
                "not shared yet");

        // Once sharePerms "2" is set, listing inside the share shows the uploaded file, while a
        // parentId outside the share is refused.
        call(json(put("/eoa/files/edit"), Map.of("id", shared, "sharePerms", "2")));
        JSONArray inShare = call(get("/eoa/files/getShareFileList").param("shareId", shared).param("parentId", shared))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(fileId, inShare.getJSONObject(0).getString("id"));
        String other = call(json(put("/eoa/files/createAFolder"), Map.of("fileName", "other", "izFolder", "1", "delFlag", "0")))
                .getJSONObject("result").getString("id");
        assertFalse(call(get("/eoa/files/getShareFileList").param("shareId", shared).param("parentId", other)).getBooleanValue("success"),
                "a folder outside the share is not listed");

        // Copying the shared folder into the other folder duplicates it along with its file, which
        // is checked one level down.
        call(json(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/eoa/files/copyFiles"),
                Map.of("fileId", shared, "parentId", other)));
        JSONObject copy = list(other).getJSONObject(0);
        assertEquals("shared", copy.getString("fileName"));
        assertEquals("plan.txt", list(copy.getString("id")).getJSONObject(0).getString("fileName"));
    }
}
