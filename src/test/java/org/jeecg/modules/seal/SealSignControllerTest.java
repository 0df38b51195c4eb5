/*
 * Tests the signing API under /api against real PDF files. Helpers post JSON with the admin token,
 * insert users straight into seal_user, upload blank one-page A4 PDFs through FileOSS and draw
 * seal images on disk for the signing route. Each test creates its own sponsor and signers with a
 * UUID fragment in every name, so lists filtered by their ids hold only that test's documents. The
 * first test follows one document from sending to two signatures and checks both with
 * BouncyCastle. The others cover searches and counts, deadline expiry, withdrawal, deletion, and
 * sending without a deadline.
 */
package org.jeecg.modules.seal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jeecg.ServerTestBase;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.seal.utils.FileOSS;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Documents sent for signing: the sponsor's and the signers' lists, a signer viewing, placing and
 * signing (a PDF signature per signer, all of them valid at the end), searches, expiry, withdrawal
 * and deletion.
 */
class SealSignControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every request carries the admin token. The body is decoded as UTF-8 so the Chinese names in
     * results compare equal to those sent, and it is parsed as a fastjson object whatever the HTTP
     * status.
     */
    private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(mockMvc.perform(request.header("X-Access-Token", adminToken()))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Takes parameters as name, value pairs; an odd count makes params[i + 1] throw.
     */
    private JSONObject get(String route, String... params) throws Exception {
        MockHttpServletRequestBuilder request = request(HttpMethod.GET, "/api/" + route);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(request);
    }

    /**
     * Serializes the body with fastjson, so a Map becomes a JSON object and a List becomes a JSON
     * array.
     */
    private JSONObject send(HttpMethod method, String route, Object body) throws Exception {
        return call(request(method, "/api/" + route).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /** A signing user; returns its id. */
    private String user(String name) {
        // A 32-character hex id: a random UUID with its four hyphens removed.
        String id = UUID.randomUUID().toString().replace("-", "");
        jdbcTemplate.update("INSERT INTO seal_user (user_id, user_name) VALUES (?, ?)", id, name);
        return id;
    }

    /** Sends a document; returns its id. */
    private String add(Map<String, Object> sign) throws Exception {
        // Requires code 200 in the response body and returns result, which holds the new
        // document's id.
        JSONObject added = send(HttpMethod.POST, "addSealSign", sign);
        assertEquals(200, added.getIntValue("code"), added.toJSONString());
        return added.getString("result");
    }

    /**
     * Places the seal on page 1 at x 50, y 60, 80 by 80, within a 595 by 842 content area, the
     * size of an A4 page in points.
     */
    private static Map<String, Object> signer(String id) {
        return Map.of("signerId", id, "signerSignPage", 1, "signerSignX", 50, "signerSignY", 60, "sealWidth", 80, "sealHeight", 80,
                "contentWidth", 595, "contentHeight", 842);
    }

    /**
     * Saves a blank A4 page to a temp file and uploads it, returning whatever URL fileUploadOss
     * gives back. The tests send that URL as the document's file path and as pdfUrl.
     */
    private String pdfInBucket() throws Exception {
        File file = File.createTempFile("doc-", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(file);
        }
        return FileOSS.fileUploadOss(file, "docs/" + file.getName());
    }

    /** A seal image where the signing route looks for it (it deletes the image afterwards). */
    private String sealImage() throws Exception {
        // The image goes under src/main/resources/static of the working directory, and the
        // returned path is relative to that folder.
        String name = "seal-test/" + UUID.randomUUID() + ".png";
        File file = new File(System.getProperty("user.dir") + "/src/main/resources/static/" + name);
        // mkdirs creates the seal-test folder on first use; without it ImageIO.write could not
        // create the file.
        file.getParentFile().mkdirs();
        // A 100 by 100 image with transparency and a red circle outline.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.drawOval(5, 5, 90, 90);
        g.dispose();
        ImageIO.write(image, "png", file);
        return name;
    }

    /**
     * The anti-fake block travels as one JSON string parameter naming the image, the signer, the
     * document and a seal id built from the user id. The response's result is the URL of the newly
     * signed file.
     */
    private JSONObject signFile(String pdfUrl, String userId, String signId) throws Exception {
        String antiFake = JSON.toJSONString(Map.of("antiFakePath", sealImage(), "antiFakeUser", userId, "antiFakeSignId", signId,
                "antiFakeSealId", "seal-" + userId));
        return get("getSignFile", "pdfUrl", pdfUrl, "sealAntiFake", antiFake);
    }

    /**
     * Map.of rejects null values, so every field must be given. signParticipant joins the signer
     * ids with commas in signer order, for example "a,b", next to the full signer list.
     */
    private Map<String, Object> sign(String sponsor, String name, int status, String deadline, List<Map<String, Object>> signers,
            String pdfUrl) {
        return Map.of("signName", name, "signSponsor", sponsor, "signStatus", status, "signDeadline", deadline, "signFilePath", pdfUrl,
                "signParticipant", String.join(",", signers.stream().map(s -> (String) s.get("signerId")).toList()), "sealSigner", signers);
    }

    @Test
    void aDocumentIsViewedPlacedAndSignedByEachSigner() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String sponsor = user("发起人" + tag), a = user("甲" + tag), b = user("乙" + tag);
        String pdf = pdfInBucket();
        // Status 3 and a deadline far in the future keep the document open for signing.
        String signId = add(sign(sponsor, "合同" + tag, 3, "2099-01-01 00:00:00", List.of(signer(a), signer(b)), pdf));

        // The sponsor's list shows names, not ids: signSponsor and each signer's signerId come
        // back as user names, in the order the signers were sent.
        JSONArray started = get("getStartSign", "current", "1", "pageSize", "10", "signSponsor", sponsor).getJSONArray("result");
        assertEquals(1, started.size());
        assertEquals("发起人" + tag, started.getJSONObject(0).getString("signSponsor"));
        assertEquals(List.of("甲" + tag, "乙" + tag), started.getJSONObject(0).getJSONArray("sealSigner").stream()
                .map(s -> ((JSONObject) s).getString("signerId")).toList());
        assertEquals(1, get("getStartSignNum", "signSponsor", sponsor).getIntValue("result"));
        // Both a and b receive the document, each under their own id.
        assertEquals(signId, get("getReceiveSign", "current", "1", "pageSize", "10", "signParticipant", a).getJSONArray("result")
                .getJSONObject(0).getString("signId"));
        assertEquals(1, get("getReceiveSignNum", "signParticipant", b).getIntValue("result"));

        // opening the document: the signer has seen it, and the names stand for the ids
        JSONObject opened = get("getSealSignBySignId", "signId", signId, "userId", a).getJSONObject("result");
        // Opening the document as a also sets a's signer row to status 1.
        assertEquals("甲" + tag + ",乙" + tag, opened.getString("signParticipant"));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT signer_sign_status FROM seal_signer WHERE signer_sign_id = ? AND signer_id = ?",
                Integer.class, signId, a));

        // the seal's place for signer a
        Integer aRow = jdbcTemplate.queryForObject("SELECT id FROM seal_signer WHERE signer_sign_id = ? AND signer_id = ?", Integer.class, signId, a);
        // Moves a's seal to x 300, y 400 at 100 by 100. The row is addressed by its seal_signer
        // id, which the query just above reads.
        send(HttpMethod.PUT, "updateSignPosition", List.of(Map.of("id", aRow, "signerSignPage", 1, "signerSignX", 300, "signerSignY", 400,
                "sealWidth", 100, "sealHeight", 100, "contentWidth", 595, "contentHeight", 842)));
        assertEquals(300.0, jdbcTemplate.queryForObject("SELECT signer_sign_x FROM seal_signer WHERE id = ?", Double.class, aRow));

        // a signs: the document is under way; b signs: it is done
        String afterA = (String) signFile(pdf, a, signId).get("result");
        // Signing yields a new file URL, which becomes the document's file path. Status stays at 3
        // because b has not signed yet.
        assertNotEquals(pdf, afterA);
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT sign_status, sign_file_path FROM seal_sign WHERE sign_id = ?", signId);
        assertEquals(3, ((Number) row.get("sign_status")).intValue());
        assertEquals(afterA, row.get("sign_file_path"));
        // After signing, a counts one handled document and b counts none.
        JSONArray handled = get("getSealSignOperatedByMe", "current", "1", "pageSize", "10", "signParticipant", a).getJSONArray("result");
        assertEquals(signId, handled.getJSONObject(0).getJSONObject("sealSign").getString("signId"));
        assertEquals(1, get("getSealSignNumOperatedByMe", "signParticipant", a).getIntValue("result"));
        assertEquals(0, get("getSealSignNumOperatedByMe", "signParticipant", b).getIntValue("result"));

        // b signs the file that a produced, so the final file carries both signatures. Status goes
        // to 4 and an end time is set.
        String afterB = (String) signFile(afterA, b, signId).get("result");
        row = jdbcTemplate.queryForMap("SELECT sign_status, sign_end_time FROM seal_sign WHERE sign_id = ?", signId);
        assertEquals(4, ((Number) row.get("sign_status")).intValue());
        assertNotNull(row.get("sign_end_time"));

        // both signatures of the final file hold over the bytes they cover
        File upload = new File(SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload(), "seal");
        // The signed file is read from the seal folder under the upload path, using the URL minus
        // its FileOSS.DOMAIN prefix as the relative path.
        byte[] bytes = Files.readAllBytes(new File(upload, afterB.substring(FileOSS.DOMAIN.length())).toPath());
        try (PDDocument doc = PDDocument.load(bytes)) {
            // a's seal where a placed it (y from the top of the page), b's where it was sent
            List<List<Integer>> places = doc.getSignatureFields().stream().map(f -> f.getWidgets().get(0).getRectangle())
                    .map(r -> List.of(Math.round(r.getLowerLeftX()), Math.round(r.getLowerLeftY()), Math.round(r.getWidth()), Math.round(r.getHeight())))
                    .toList();
            // Seal positions are stored with y measured from the top of the page, while PDF
            // rectangles measure from the bottom. a's lower y is 842 − 400 − 100 = 342, and b's is
            // 842 − 60 − 80 = 702.
            assertEquals(List.of(List.of(300, 342, 100, 100), List.of(50, 702, 80, 80)), places);
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            // Each signature's name is the signer id, listed in signing order.
            assertEquals(List.of(a, b), signatures.stream().map(PDSignature::getName).toList());
            for (PDSignature signature : signatures) {
                // getSignedContent returns the bytes named by each signature's byte range, and
                // getContents returns its CMS blob. verify checks the blob against exactly those
                // bytes, using the certificate found in the blob under the signer's id.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
                SignerInformation info = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(info.getSID()).iterator().next();
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
                assertEquals(true, info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            }
        }
    }

    @Test
    void documentsAreFoundByNameSignerAndStatus() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String sponsor = user("发起人" + tag), a = user("甲" + tag);
        // One document is sent to a; the other is a draft (status 0) with no signers. Both can be
        // found only through this sponsor's id.
        String sent = add(sign(sponsor, "采购合同" + tag, 3, "2099-01-01 00:00:00", List.of(signer(a)), pdfInBucket()));
        String draft = add(sign(sponsor, "租赁草稿" + tag, 0, "2099-01-01 00:00:00", List.of(), pdfInBucket()));

        // Search content is matched against document names: a word from the sent document's name
        // finds it and not the draft.
        JSONArray found = get("getSealSignBySearchSignSponsor", "current", "1", "pageSize", "10", "signSponsor", sponsor, "content", "采购")
                .getJSONArray("result");
        assertEquals(List.of(sent), found.stream().map(s -> ((JSONObject) s).getString("signId")).toList());
        // a user's name finds the documents that user signs
        assertEquals(1, get("getSealSignNumBySearchSignSponsor", "signSponsor", sponsor, "content", "甲" + tag).getIntValue("result"));
        // A participant search by the run tag finds the sent document. The draft's word finds
        // nothing for a, who is not a signer on the draft.
        assertEquals(sent, get("getSealSignBySearchParticipant", "current", "1", "pageSize", "10", "signParticipant", a, "content", tag)
                .getJSONArray("result").getJSONObject(0).getString("signId"));
        assertEquals(0, get("getSealSignNumBySearchParticipant", "signParticipant", a, "content", "租赁").getIntValue("result"));

        // Status filters: the draft appears under 0 and the sent document under 3. Status 3
        // combined with the draft's word gives 0; status 0 with that word gives 1.
        assertEquals(draft, get("getSealSignByStatus", "current", "1", "pageSize", "10", "signSponsor", sponsor, "signStatus", "0")
                .getJSONArray("result").getJSONObject(0).getString("signId"));
        assertEquals(1, get("getSealSignNumByStatus", "signSponsor", sponsor, "signStatus", "3").getIntValue("result"));
        assertEquals(0, get("getSealSignNumBySearchStatus", "signSponsor", sponsor, "signStatus", "3", "content", "租赁").getIntValue("result"));
        assertEquals(1, get("getSealSignBySearchStatus", "current", "1", "pageSize", "10", "signSponsor", sponsor, "signStatus", "0",
                "content", "租赁").getJSONArray("result").size());
        // a's recent documents hold only the sent one, since a does not sign the draft.
        assertEquals(List.of(sent), get("getSealSignLately", "signParticipant", a).getJSONArray("result").stream()
                .map(s -> ((JSONObject) s).getString("signId")).toList());

        // the draft is renamed and sent: its start time is set
        assertEquals("租赁草稿" + tag, get("getSealSignDraft", "signId", draft).getJSONObject("result").getString("signName"));
        // Renaming the draft and setting status 3 is expected to fill sign_start_time.
        send(HttpMethod.PUT, "updateSignBasic", Map.of("signId", draft, "signName", "租赁合同" + tag, "signStatus", 3));
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT sign_name, sign_start_time, sign_status FROM seal_sign WHERE sign_id = ?", draft);
        assertEquals("租赁合同" + tag, row.get("sign_name"));
        assertNotNull(row.get("sign_start_time"));

        // a signer's search over what it handled
        jdbcTemplate.update("UPDATE seal_signer SET signer_sign_status = 2 WHERE signer_sign_id = ?", sent);
        // Writing status 2 straight into a's signer row is what lets the handled-by-me search find
        // the document.
        assertEquals(sent, get("getSealSignOperatedByMeBySearch", "current", "1", "pageSize", "10", "signParticipant", a, "content", "采购")
                .getJSONArray("result").getJSONObject(0).getJSONObject("sealSign").getString("signId"));
        assertEquals(0, get("getSealSignNumOperatedByMeBySearch", "signParticipant", a, "content", "租赁").getIntValue("result"));
    }

    @Test
    void overdueDocumentsExpireAndDocumentsAreWithdrawnAndDeleted() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String sponsor = user("发起人" + tag), a = user("甲" + tag);
        // One document with a deadline already past and one far ahead, both sent (status 3) to a.
        String overdue = add(sign(sponsor, "逾期" + tag, 3, "2020-01-01 00:00:00", List.of(signer(a)), pdfInBucket()));
        String open = add(sign(sponsor, "撤回" + tag, 3, "2099-01-01 00:00:00", List.of(signer(a)), pdfInBucket()));

        // listing finds the one past its deadline and marks it expired as of the deadline
        JSONArray listed = get("getReceiveSign", "current", "1", "pageSize", "10", "signParticipant", a).getJSONArray("result");
        // Maps signId to signStatus; toMap would throw if an id were listed twice.
        Map<String, Integer> status = listed.stream().map(s -> (JSONObject) s)
                .collect(java.util.stream.Collectors.toMap(s -> s.getString("signId"), s -> s.getIntValue("signStatus")));
        // The listing turns the overdue document to status 1 and leaves the open one at 3. The
        // overdue one's signEndTime is set to its deadline, not to the time of listing.
        assertEquals(Map.of(overdue, 1, open, 3), status);
        assertEquals("2020-01-01 00:00:00", listed.stream().map(s -> (JSONObject) s).filter(s -> overdue.equals(s.getString("signId")))
                .findFirst().orElseThrow().getString("signEndTime"));

        // Withdrawing the open document sets its status to 2.
        send(HttpMethod.PUT, "withdrawSign", Map.of("signId", open));
        assertEquals(2, jdbcTemplate.queryForObject("SELECT sign_status FROM seal_sign WHERE sign_id = ?", Integer.class, open));

        // Deleting also removes the document's signer rows; a second delete of the same id gets
        // code 500.
        assertEquals(200, call(request(HttpMethod.DELETE, "/api/deleteSign").param("signId", open)).getIntValue("code"));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM seal_signer WHERE signer_sign_id = ?", Integer.class, open));
        // nothing left to delete: refused
        assertEquals(500, call(request(HttpMethod.DELETE, "/api/deleteSign").param("signId", open)).getIntValue("code"));
    }

    @Test
    void documentsSentAtOnceGetIdsOfTheirOwnAndOnesWithoutDeadlineAreListed() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String sponsor = user("发起人" + tag), a = user("甲" + tag);
        // Map.of results cannot be changed, so a HashMap copy is made to drop signDeadline and
        // send the request without one.
        Map<String, Object> sign = new HashMap<>(sign(sponsor, "无期限" + tag, 3, "", List.of(signer(a)), "docs/none.pdf"));
        sign.remove("signDeadline");
        // The same body posted twice must produce two different document ids.
        JSONObject first = send(HttpMethod.POST, "addSealSign", sign), second = send(HttpMethod.POST, "addSealSign", sign);
        assertEquals(List.of(200, 200), List.of(first.getIntValue("code"), second.getIntValue("code")), second.toJSONString());
        assertNotEquals(first.getString("result"), second.getString("result"));

        // Both documents without a deadline appear in a's list, and the list call still returns
        // code 200.
        JSONObject listed = get("getReceiveSign", "current", "1", "pageSize", "10", "signParticipant", a);
        assertEquals(200, listed.getIntValue("code"), listed.toJSONString());
        assertEquals(2, listed.getJSONArray("result").size());
    }
}
