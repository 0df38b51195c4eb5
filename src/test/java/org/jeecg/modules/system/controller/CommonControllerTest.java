/*
 * Uploads a file over a real HTTP connection to the running server's /sys/common/upload. The test
 * checks that the answer's message is a relative path under the biz folder and that the bytes
 * stored under the configured upload root match. It also checks that a form without a file is
 * refused.
 */
package org.jeecg.modules.system.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.config.JeecgBaseConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

class CommonControllerTest extends ServerTestBase {

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /** Posts over HTTP: the controller reads the multipart request the servlet container hands on. */
    private JSONObject upload(MultiValueMap<String, Object> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-Access-Token", adminToken());
        // The port comes from the base class; the answer's success flag and message are read from
        // the parsed JSON.
        return JSON.parseObject(new RestTemplate().postForObject("http://127.0.0.1:" + port + "/sys/common/upload",
                new HttpEntity<>(form, headers), String.class));
    }

    @Test
    void anUploadIsStoredUnderItsFolderAndItsPathAnswered() throws Exception {
        // Random content, so the byte comparison cannot pass against a file left by an earlier
        // run.
        byte[] content = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A ByteArrayResource has no filename by default, and without one Spring writes the part
        // without a filename, so it would not arrive as a file.
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "face.jpg";
            }
        });
        form.add("biz", "terminal");
        JSONObject answer = upload(form);
        assertTrue(answer.getBooleanValue("success"));
        String path = answer.getString("message");
        assertTrue(path.startsWith("terminal/"), path);
        // The answered path is relative to the upload root from the configuration.
        assertArrayEquals(content, Files.readAllBytes(Paths.get(jeecgBaseConfig.getPath().getUpload(), path)));

        MultiValueMap<String, Object> noFile = new LinkedMultiValueMap<>();
        noFile.add("biz", "terminal");
        // The same request without a file part must report failure.
        assertFalse(upload(noFile).getBooleanValue("success"));
    }
}
