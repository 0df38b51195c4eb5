/*
 * Tests the endpoints that reach the video platform's admin API at ht.apiPath or write files under
 * the upload and webapp paths. They cover videos and their recommendation, platform users, site
 * groups, channel domains and their scripts, stored images, app ads and domain monitoring. Each
 * request is sent by call with the admin token, and tests judge the outcome from the JSON wrapper.
 * Generated files are read straight from disk under the injected paths, so those properties must
 * name directories the server writes to.
 */
package org.jeecg.modules.htvideo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * The jobs of 048_htvideo that go through the video platform's admin API (its stand-in answers on
 * this machine) or write the sites' files: videos and the recommend operators, user data, site
 * groups, channels and their domains, stored images.
 */
class HtVideoBackendTest extends ServerTestBase {

    /**
     * Base URL of the platform's admin API. The user data test posts to it directly to create a
     * user before querying through the server.
     */
    @Value("${ht.apiPath}")
    private String apiPath;
    /**
     * Root under which the tests read conf/domains_config.json and the tj scripts.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;
    /**
     * Root of the per-domain directories from which the tests read each domain's sc.js.
     */
    @Value("${jeecg.path.webapp}")
    private String webappPath;

    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject postJson(String path, Object body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Builds a video body with fixed URLs and metadata, varying only title, unlockType and
     * buyPrice. The test uses it to pair unlock type 3 with a zero price.
     */
    private static Map<String, Object> video(String title, int unlockType, double buyPrice) {
        Map<String, Object> video = new HashMap<>();
        video.put("title", title);
        video.put("img", "http://img.example/1.jpg");
        video.put("playUrl", "http://play.example/1.m3u8");
        video.put("downUrl", "http://down.example/1.mp4");
        video.put("duration", 120);
        video.put("typeId", 3);
        video.put("longOrShort", 0);
        video.put("unlockType", unlockType);
        video.put("buyPrice", buyPrice);
        video.put("delFlag", 0);
        return video;
    }

    @Test
    void videosAreAddedToThePlatformListedAndRecommendedByAnOperator() throws Exception {
        String title = unique("video");
        // unlockType 3 with price 0 is refused. The same title with unlockType 1 and price 0 is
        // then accepted, so only one video with this title exists.
        assertFalse(postJson("/ht/video/addVideo", video(title, 3, 0)).getBooleanValue("success"), "an ingot video needs a price");
        assertTrue(postJson("/ht/video/addVideo", video(title, 1, 0)).getBooleanValue("success"));
        JSONArray videos = postJson("/ht/video/queryVideoList", Map.of("title", title, "pageNo", 1, "pageSize", 10))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(1, videos.size());
        int id = videos.getJSONObject(0).getIntValue("id");

        // Recommending with 1 creates an operator row. jxlist returns that row with the operator
        // name and its opid.
        assertTrue(postJson("/ht/video/recommendVideo", Map.of("id", id, "recommend", 1, "title", title)).getBooleanValue("success"));
        JSONObject operator = postJson("/ht/video/jxlist", Map.of("id", id)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        assertEquals("admin", operator.getString("operator"), "the operator is the logged-in user");
        // Removing the recommendation needs the opid from that row. Afterwards jxlist is empty.
        postJson("/ht/video/recommendVideo", Map.of("id", id, "recommend", 0, "opid", operator.getIntValue("opid")));
        assertEquals(0, postJson("/ht/video/jxlist", Map.of("id", id)).getJSONObject("result").getJSONArray("records").size());
        // A recommend value of 5, outside the 1 and 0 used above, is refused.
        assertFalse(postJson("/ht/video/recommendVideo", Map.of("id", id, "recommend", 5)).getBooleanValue("success"));
    }

    @Test
    void userDataOfThePlatformIsQueriedAndEdited() throws Exception {
        // The remainder keeps the id below one billion; for example 12345678901234 % 1_000_000_000
        // gives 678901234. The user is created with RestTemplate at the platform itself, without
        // MockMvc or the token.
        long userId = System.nanoTime() % 1_000_000_000L;
        new RestTemplate().postForObject(apiPath + "/admin/data/addUser", Map.of("id", userId, "nickName", "before"), String.class);

        JSONArray users = postJson("/ht/data/queryUser", Map.of("id", userId, "pageNo", 1, "pageSize", 10)).getJSONObject("result").getJSONArray("records");
        assertEquals("before", users.getJSONObject(0).getString("nickName"));
        assertTrue(postJson("/ht/data/editUser", Map.of("id", userId, "nickName", "after")).getBooleanValue("success"));
        assertEquals("after", postJson("/ht/data/queryUser", Map.of("id", userId, "pageNo", 1, "pageSize", 10))
                .getJSONObject("result").getJSONArray("records").getJSONObject(0).getString("nickName"));
        // Id -1 names no user, so the edit is refused.
        assertFalse(postJson("/ht/data/editUser", Map.of("id", -1, "nickName", "x")).getBooleanValue("success"), "no such user");
    }

    @Test
    void siteGroupMakesJumpDomainsCertificatesAndItsFiles() throws Exception {
        // The account is created first because the site group refers to it by its numeric id.
        String account = unique("cf");
        postJson("/ht/cloudflare/add", Map.of("cfAccountId", account, "cfApiKey", "k", "cfToken", "t"));
        int cloudFlare = call(post("/ht/cloudflare/list").param("cfAccountId", account)).getJSONObject("result")
                .getJSONArray("records").getJSONObject(0).getIntValue("id");
        String a = unique("a") + ".example";
        String b = unique("b") + ".example";
        // domainName holds one domain per line, the second with a port. jumpDomains holds two
        // lines as well.
        JSONObject group = postJson("/ht/sitegroup/add", Map.of("siteName", unique("site"), "channelName", "ch",
                "domainName", a + "\n" + b + ":8443", "jumpDomains", "j1.example\nj2.example", "cloudFlare", cloudFlare, "statisticsCode", "stat();"));
        assertTrue(group.getBooleanValue("success"), group.toJSONString());
        int groupId = group.getJSONObject("result").getIntValue("id");
        // The lines come back joined by commas, so "a.example\nb.example:8443" becomes
        // "a.example,b.example:8443".
        assertEquals(a + "," + b + ":8443", group.getJSONObject("result").getString("domainName"), "one domain a line becomes a list");

        // The group's jump domains are listed under channelId, which is the group id as a string.
        // Two lines gave two rows.
        JSONObject jump = postJson("/ht/jumpdomains/list", Map.of("channelId", String.valueOf(groupId))).getJSONObject("result");
        assertEquals(2, jump.getJSONArray("records").size());
        // A certificate record exists for b, found by host without the port, and it carries the
        // account's cfAccountId.
        JSONObject cert = postJson("/ht/host/list", Map.of("host", b)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        assertEquals(account, cert.getString("cfAccountId"), "the certificate record takes the Cloudflare account");
        // The add also wrote domains_config.json under the upload path, and the file names the
        // first domain.
        String config = new String(Files.readAllBytes(new File(uploadPath, "conf/domains_config.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(config.contains(a), config);

        // generateJsFile writes tj/<first domain>.js. That file sets __xyz_cid_ to the group id
        // and ends with the statistics code.
        assertTrue(postJson("/ht/sitegroup/generateJsFile", Map.of("id", groupId)).getBooleanValue("success"));
        String tj = new String(Files.readAllBytes(new File(uploadPath, "tj/" + a + ".js").toPath()), StandardCharsets.UTF_8);
        assertTrue(tj.contains("__xyz_cid_=\"" + groupId + "\"") && tj.endsWith("stat();"), tj);
    }

    @Test
    void channelDomainsAreAddedOnceAndGetTheirScripts() throws Exception {
        String domain = unique("ch") + ".example";
        postJson("/ht/channel/add", Map.of("siteName", "channel", "domain", domain, "statisticsCode", "count();"));
        int cid = postJson("/ht/channel/list", Map.of("domain", domain)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getIntValue("cid");
        String sub = unique("m") + ".example";
        // The input "sub\nsub\n\nw.sub" holds a duplicate and a blank line, and the message
        // reports 2 domains added.
        String first = postJson("/ht/channel/domain/batchAdd", Map.of("cid", cid, "childDomains", sub + "\n" + sub + "\n\nw." + sub)).getString("message");
        assertTrue(first.contains("成功添加 2 个域名"), first);
        // Adding sub again reports 0 added and 1 already present, so batchAdd checks against
        // stored child domains as well as within its own input.
        String second = postJson("/ht/channel/domain/batchAdd", Map.of("cid", cid, "childDomains", sub)).getString("message");
        assertTrue(second.contains("成功添加 0 个域名") && second.contains("已存在 1 个域名"), second);

        assertTrue(postJson("/ht/channel/generateAllJsFiles", Map.of()).getBooleanValue("success"));
        String sc = new String(Files.readAllBytes(new File(webappPath, "www." + sub + "/sc.js").toPath()), StandardCharsets.UTF_8);
        assertTrue(sc.contains("__xyz_cid_=\"" + cid + "\"") && sc.endsWith("count();"), sc);
    }

    @Test
    void storedImagesAreScrambledOnDiskAndPreviewedPlain() throws Exception {
        // A short byte array. The preview must return exactly these bytes in Base64, so whatever
        // form the file takes on disk must be undone on preview.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String type = unique("t");
        assertTrue(call(multipart("/ht/imgres/add").file(new MockMultipartFile("file", "logo.png", "image/png", image))
                .param("site", "ht").param("imgType", type)).getBooleanValue("success"));
        JSONObject stored = postJson("/ht/imgres/list", Map.of("imgType", type)).getJSONObject("result").getJSONArray("records").getJSONObject(0);
        String id = stored.getString("id");
        // preview is given the same site value used at upload.
        String preview = postJson("/ht/imgres/preview", Map.of("id", id, "site", "ht")).getString("result");
        assertEquals(Base64.getEncoder().encodeToString(image), preview);
        postJson("/ht/imgres/delete", Map.of("id", id));
        assertEquals(0, postJson("/ht/imgres/list", Map.of("imgType", type)).getJSONObject("result").getJSONArray("records").size());
    }

    @Test
    void adsAreSearchedByKeywordOnlyWithItsField() throws Exception {
        String name = unique("ad");
        assertTrue(postJson("/ht/video/addAppAdv", Map.of("advName", name, "groupId", 7, "advLink", "https://ad.example")).getBooleanValue("success"));
        // A keyword sent without keywordType is refused. With advName and keywordType 1 the search
        // succeeds and returns the ad.
        assertFalse(postJson("/ht/video/queryAppAdv", Map.of("keyword", name)).getBooleanValue("success"), "a keyword needs its field");
        JSONArray ads = postJson("/ht/video/queryAppAdv", Map.of("advName", name, "keyword", name, "keywordType", 1))
                .getJSONObject("result").getJSONArray("records");
        assertEquals(name, ads.getJSONObject(0).getString("advName"));
    }

    @Test
    void monitoringAChannelDomainRegistersItAtTheMonitor() throws Exception {
        String domain = unique("ch") + ".example";
        // The channel is added without statisticsCode, because this test only checks monitoring.
        postJson("/ht/channel/add", Map.of("siteName", "monitored", "domain", domain));
        int cid = postJson("/ht/channel/list", Map.of("domain", domain)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getIntValue("cid");
        String sub = unique("s") + ".example";
        postJson("/ht/channel/domain/add", Map.of("cid", cid, "childDomain", sub));
        int id = postJson("/ht/channel/domain/list", Map.of("cid", cid)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getIntValue("id");

        assertTrue(postJson("/ht/channel/domain/editmonitor", Map.of("id", id, "monitorFlag", 1)).getBooleanValue("success"));
        assertEquals(1, postJson("/ht/channel/domain/list", Map.of("cid", cid)).getJSONObject("result").getJSONArray("records")
                .getJSONObject(0).getIntValue("monitorFlag"));
        assertEquals(1, postJson("/ht/monitor/record/list", Map.of("url", "https://" + sub)).getJSONObject("result").getJSONArray("records").size());
        // The domain is matched by name because other domains may sit in the same "site" group.
        assertEquals(1, postJson("/ht/monitor/getDomains", Map.of("groupName", "site")).getJSONArray("result").stream()
                .filter(o -> ("https://" + sub).equals(((JSONObject) o).getString("domainName"))).count());

        // batchMonitor takes comma-separated ids as one string. Flag 0 removes the monitor record
        // for each of them.
        assertTrue(postJson("/ht/channel/domain/batchMonitor", Map.of("ids", String.valueOf(id), "monitorFlag", 0)).getBooleanValue("success"));
        assertEquals(0, postJson("/ht/monitor/record/list", Map.of("url", "https://" + sub)).getJSONObject("result").getJSONArray("records").size(),
                "a batch switched off is no longer monitored");
    }
}
