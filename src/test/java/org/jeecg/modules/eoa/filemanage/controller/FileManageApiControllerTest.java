/*
 * Drives the file-manager API over real HTTP as the admin, passing the token as a query parameter
 * on every call. It builds a folder with two sub-folders and checks their hierarchical post codes
 * through the service. It then uploads a PDF into the folder, finds both in the tree returned by
 * getFileList, downloads the file, and removes the folder with its content. A last upload without
 * an extension at the root must appear at the top level of the tree, and is removed afterwards.
 */
package org.jeecg.modules.eoa.filemanage.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.modules.eoa.filemanage.service.IEoaFileService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The file manager over HTTP: a folder is created, a document uploaded into it shows in the tree
 * with its kind and code, is downloaded, and is removed with its folder.
 */
class FileManageApiControllerTest extends ServerTestBase {

    /**
     * RestTemplate calls reach the running server rather than MockMvc.
     */
    private final RestTemplate http = new RestTemplate();
    @Autowired
    private IEoaFileService fileService;

    private String url(String path, String token) {
        // The token is appended with & when the path already holds a query and with ? otherwise,
        // so "create?id=x" becomes "create?id=x&token=…".
        return "http://127.0.0.1:" + port + "/eoa/filemanage/api/" + path + (path.contains("?") ? "&" : "?") + "token=" + token;
    }

    /**
     * Depth-first search in which each node's children sit in its data array; it relies on every
     * node having that array and returns null when no node has the id.
     */
    private JSONObject node(JSONArray tree, String id) {
        for (Object o : tree) {
            JSONObject n = (JSONObject) o;
            if (id.equals(n.getString("id"))) {
                return n;
            }
            JSONObject found = node(n.getJSONArray("data"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void documentUploadedIntoAFolderIsInTheTreeAndDownloaded() {
        String token = adminToken();
        // The id is 20 hex characters taken from a dashless random UUID, and the sub-folders
        // append s1 and s2 to it.
        String folderId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        http.getForObject(url("create?id=" + folderId + "&source=reports&target=/", token), String.class);
        http.getForObject(url("create?id=" + folderId + "s1&source=q1&target=" + folderId, token), String.class);
        http.getForObject(url("create?id=" + folderId + "s2&source=q2&target=" + folderId, token), String.class);
        // Post codes are hierarchical: each sub-folder gets its parent's code plus "A" and a
        // two-digit sequence, so A01 and then A02.
        String code = fileService.getById(folderId).getPostCode();
        assertEquals(code + "A01", fileService.getById(folderId + "s1").getPostCode(), "the first sub-folder's tree code");
        assertEquals(code + "A02", fileService.getById(folderId + "s2").getPostCode(), "the next sub-folder's tree code");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        byte[] content = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        // The file goes in the part named upload, while target names the folder and
        // upload_fullpath gives the relative path.
        form.add("upload", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "q1.pdf";
            }
        });
        form.add("target", folderId);
        form.add("upload_fullpath", "q1.pdf");
        JSONObject uploaded = JSON.parseObject(http.postForObject(url("uploadFile", token), new HttpEntity<>(form, headers), String.class));
        assertEquals("pdf", uploaded.getString("type"));

        // type=all returns the whole tree; the folder's value is the source name given at
        // creation, and the file is found beneath it.
        JSONArray tree = JSON.parseArray(http.getForObject(url("getFileList?type=all", token), String.class));
        JSONObject folder = node(tree, folderId);
        assertEquals("reports", folder.getString("value"));
        assertEquals("q1.pdf", node(folder.getJSONArray("data"), uploaded.getString("id")).getString("value"));
        assertArrayEquals(content, http.getForObject(url("download?source=" + uploaded.getString("id"), token), byte[].class));

        // action=remove on the folder also takes away the file inside it, so neither id is left
        // anywhere in the tree.
        http.getForObject(url("getFileList?type=all&action=remove&source=" + folderId, token), String.class);
        JSONArray after = JSON.parseArray(http.getForObject(url("getFileList?type=all", token), String.class));
        assertTrue(node(after, folderId) == null && node(after, uploaded.getString("id")) == null);

        // A file without an extension, uploaded to target "/", lands at the top level of the tree.
        MultiValueMap<String, Object> atRoot = new LinkedMultiValueMap<>();
        atRoot.add("upload", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "NOTES";
            }
        });
        atRoot.add("target", "/");
        atRoot.add("upload_fullpath", "NOTES");
        String rootId = JSON.parseObject(http.postForObject(url("uploadFile", token), new HttpEntity<>(atRoot, headers), String.class)).getString("id");
        JSONArray tree2 = JSON.parseArray(http.getForObject(url("getFileList?type=all", token), String.class));
        assertTrue(tree2.stream().anyMatch(o -> rootId.equals(((JSONObject) o).getString("id"))), "a file without extension uploaded at the root is at the tree's root");
        http.getForObject(url("getFileList?type=all&action=remove&source=" + rootId, token), String.class);
    }
}
