package org.jeecg.common.airag.api;

/**
 * What the AI flows ask of the AI knowledge base and of the AI apps: writing documents into a
 * knowledge base (or an app's memory), following their vectorization, and the chat variables an
 * app keeps per user.
 */
public interface IAiragBaseApi {

    /** Writes a text document; returns its id, or null when nothing was written. */
    String knowledgeWriteTextDocument(String knowledgeId, String title, String content, String segmentConfig);

    /** Writes the file at the given address as a document; returns its id, or null. */
    String knowledgeWriteFileDocument(String knowledgeId, String title, String fileUrl, String segmentConfig);

    /**
     * The state of the comma-separated documents: COMPLETED, COMPLETED_WITH_FAIL,
     * PROCESSING_WITH_FAIL or PROCESSING.
     */
    String checkKnowledgeDocsVectorizeStatus(String docIds);

    void setChatVariable(String appId, String username, String name, String value);

    /** The variable's value, or null when it was never set. */
    String getChatVariable(String appId, String username, String name);
}
