/*
 * Writes knowledge documents and per-user chat variables straight into their tables over JDBC.
 * Each document gets a new id and a status fixed at write time, complete or failed, which
 * checkKnowledgeDocsVectorizeStatus later counts. Chat variables are keyed by app, username and
 * name, and setChatVariable updates the row before falling back to an insert.
 */
package org.jeecg.modules.airag.flow.service.impl;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.airag.api.IAiragBaseApi;
import org.jeecg.common.util.FileDownloadUtils;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The knowledge base and chat variables of the AI apps, in the tables airag_knowledge_doc and
 * airag_chat_variable. A document is taken in when it is written: a text document when it has
 * content, a file document when its file can be read (else it stands as failed).
 */
@Slf4j
@Service
public class AiragBaseApiImpl implements IAiragBaseApi {

    /**
     * The two values stored in a document's status column; only COMPLETE rows count in the status
     * check.
     */
    private static final String COMPLETE = "complete";
    private static final String FAILED = "failed";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    @Override
    public String knowledgeWriteTextDocument(String knowledgeId, String title, String content, String segmentConfig) {
        // The row is inserted even when content is empty; it is then stored as failed, and its id
        // still comes back.
        return insertDocument(knowledgeId, title, "text", content, null, segmentConfig,
                oConvertUtils.isNotEmpty(content) ? COMPLETE : FAILED);
    }

    @Override
    public String knowledgeWriteFileDocument(String knowledgeId, String title, String fileUrl, String segmentConfig) {
        // The file is probed once here, so the stored status shows whether it could be read at
        // write time.
        return insertDocument(knowledgeId, title, "file", null, fileUrl, segmentConfig, readable(fileUrl) ? COMPLETE : FAILED);
    }

    private boolean readable(String fileUrl) {
        try {
            // Only addresses that begin with http, in any case, go through the SSRF check first; a
            // rejected address throws and ends as unreadable. A null fileUrl throws here too and
            // is caught below.
            if (fileUrl.toLowerCase().startsWith("http")) {
                SsrfFileTypeFilter.checkSsrfHttpUrl(fileUrl);
            }
            try (InputStream in = FileDownloadUtils.getDownInputStream(fileUrl, jeecgBaseConfig.getPath().getUpload())) {
                // Reading a single byte tells an empty stream apart from one with data, so an
                // empty file counts as unreadable; the try block closes the stream.
                return in != null && in.read() != -1;
            }
        } catch (Exception e) {
            log.warn("[AI-RAG] 文件读取失败: {} ({})", fileUrl, e.getMessage());
            return false;
        }
    }

    private String insertDocument(String knowledgeId, String title, String type, String content, String fileUrl,
                                  String segmentConfig, String status) {
        String id = oConvertUtils.id();
        jdbcTemplate.update("INSERT INTO airag_knowledge_doc (id, knowledge_id, title, type, content, file_url, segment_config, status, create_time)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, knowledgeId, title, type, content, fileUrl, segmentConfig, status, new Date());
        return id;
    }

    @Override
    public String checkKnowledgeDocsVectorizeStatus(String docIds) {
        // Splits the comma-separated ids and drops blank entries, so "a, ,b" yields [a, b].
        List<String> ids = Arrays.stream(oConvertUtils.getString(docIds, "").split(","))
                .map(String::trim).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
        // With no ids there is nothing unfinished, so the answer is COMPLETED.
        if (ids.isEmpty()) {
            return "COMPLETED";
        }
        // Only ids whose status is complete come back, and the two sizes are compared: for ids [a,
        // b] where b failed, one row against two ids gives COMPLETED_WITH_FAIL. An id given twice
        // counts twice in ids but appears once in the rows.
        List<String> complete = namedJdbcTemplate.queryForList(
                "SELECT id FROM airag_knowledge_doc WHERE status = :status AND id IN (:ids)",
                Map.of("status", COMPLETE, "ids", ids), String.class);
        // a document that is not found counts as failed
        return complete.size() == ids.size() ? "COMPLETED" : "COMPLETED_WITH_FAIL";
    }

    @Override
    public void setChatVariable(String appId, String username, String name, String value) {
        // The update's row count shows whether the variable already exists; zero means it must be
        // inserted with a fresh id.
        int updated = jdbcTemplate.update("UPDATE airag_chat_variable SET var_value = ?, update_time = ? WHERE app_id = ? AND username = ? AND var_name = ?",
                value, new Date(), appId, username, name);
        if (updated == 0) {
            jdbcTemplate.update("INSERT INTO airag_chat_variable (id, app_id, username, var_name, var_value, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                    oConvertUtils.id(), appId, username, name, value, new Date());
        }
    }

    @Override
    public String getChatVariable(String appId, String username, String name) {
        List<String> values = jdbcTemplate.queryForList("SELECT var_value FROM airag_chat_variable WHERE app_id = ? AND username = ? AND var_name = ?",
                String.class, appId, username, name);
        // No row gives null; if several rows match, the first one the database returns is used.
        return values.isEmpty() ? null : values.get(0);
    }
}
