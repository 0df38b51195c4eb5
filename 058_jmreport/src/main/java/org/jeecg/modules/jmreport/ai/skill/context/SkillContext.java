/*
 * Holds per-request values for the AI skill flow in static ThreadLocals: report id, token and base
 * URL, user and tenant, selected cell and sheet, requirements, queried dicts, uploaded files, tool
 * message and created result. A value set on one thread is visible only to code running on that
 * same thread. Getters return null until a value is set, and isDictNoChange returns false. Entries
 * stay on the thread until clearAll runs, so without it a pooled thread carries them into its next
 * request.
 */
package org.jeecg.modules.jmreport.ai.skill.context;

import com.alibaba.fastjson.JSONObject;

/**
 * Skill 上下文（ThreadLocal），在同一线程的调用链内传递运行时信息。
 * <p>
 * 比入口方法单独传递参数更灵活，避免改动既有方法签名。
 */
public final class SkillContext {

    /**
     * Each field is its own slot; a new slot also needs a remove call in clearAll, or it survives
     * clearAll.
     */
    private static final ThreadLocal<String> REPORT_ID = new ThreadLocal<String>();
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<String>();
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<String>();
    private static final ThreadLocal<JSONObject> CREATED_RESULT = new ThreadLocal<JSONObject>();
    private static final ThreadLocal<String> TOOL_INFO = new ThreadLocal<String>();
    private static final ThreadLocal<JSONObject> SELECTED_CELL = new ThreadLocal<JSONObject>();
    private static final ThreadLocal<String> SELECTED_SHEET_ID = new ThreadLocal<String>();

    /**
     * 当前线程账号信息。调用方负责最终的 {@link #clearAll()}。
     */
    private static final ThreadLocal<String> USERNAME = new ThreadLocal<String>();
    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

    /**
     * 本次抽取的需求文档。
     */
    private static final ThreadLocal<String> USER_REQUIREMENTS = new ThreadLocal<String>();

    /**
     * 本次查过的字典信息（formatted 字符串），未设置则为 null。
     */
    private static final ThreadLocal<String> QUERIED_DICTS = new ThreadLocal<String>();

    /**
     * 标记字典是否「无变动」。
     */
    private static final ThreadLocal<Boolean> DICT_NO_CHANGE = new ThreadLocal<Boolean>();

    /**
     * 本次请求的上传文件清单（JSON 字符串）。
     */
    private static final ThreadLocal<String> UPLOADED_FILES = new ThreadLocal<String>();

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private SkillContext() {
    }

    /**
     * Sets all three slots together and replaces any earlier values; a null argument stores null.
     */
    public static void setReportContext(String reportId, String token, String baseUrl) {
        REPORT_ID.set(reportId);
        TOKEN.set(token);
        BASE_URL.set(baseUrl);
    }

    public static String getReportId() {
        return REPORT_ID.get();
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static String getBaseUrl() {
        return BASE_URL.get();
    }

    /**
     * The object is kept by reference, so later changes the caller makes to it are seen through
     * getCreatedResult.
     */
    public static void setCreatedResult(JSONObject result) {
        CREATED_RESULT.set(result);
    }

    public static JSONObject getCreatedResult() {
        return CREATED_RESULT.get();
    }

    public static void setToolInfo(String message) {
        TOOL_INFO.set(message);
    }

    public static String getToolInfo() {
        return TOOL_INFO.get();
    }

    public static void setSelectedCell(JSONObject selectedCell) {
        SELECTED_CELL.set(selectedCell);
    }

    public static JSONObject getSelectedCell() {
        return SELECTED_CELL.get();
    }

    public static void setSelectedSheetId(String sheetId) {
        SELECTED_SHEET_ID.set(sheetId);
    }

    public static String getSelectedSheetId() {
        return SELECTED_SHEET_ID.get();
    }

    /**
     * 账号注入：写入用户名与租户。
     */
    public static void setUserContext(String username, String tenantId) {
        USERNAME.set(username);
        TENANT_ID.set(tenantId);
    }

    public static String getUsername() {
        return USERNAME.get();
    }

    public static String getTenantId() {
        return TENANT_ID.get();
    }

    public static void setUserRequirements(String requirements) {
        USER_REQUIREMENTS.set(requirements);
    }

    public static String getUserRequirements() {
        return USER_REQUIREMENTS.get();
    }

    public static void setQueriedDicts(String dictsLabel) {
        QUERIED_DICTS.set(dictsLabel);
    }

    public static String getQueriedDicts() {
        return QUERIED_DICTS.get();
    }

    public static void setUploadedFiles(String jsonStr) {
        UPLOADED_FILES.set(jsonStr);
    }

    public static String getUploadedFiles() {
        return UPLOADED_FILES.get();
    }

    /**
     * Calling setDictNoChange(false) and never calling it both read as false through
     * isDictNoChange.
     */
    public static void setDictNoChange(boolean noChange) {
        DICT_NO_CHANGE.set(noChange);
    }

    /**
     * 字典无变动标记，未设置时为 false。
     */
    public static boolean isDictNoChange() {
        // A never-set or cleared flag reads as null, which maps to false instead of being unboxed,
        // so no NullPointerException is thrown.
        Boolean b = DICT_NO_CHANGE.get();
        return b != null && b.booleanValue();
    }

    /**
     * 清理所有 ThreadLocal 避免线程池泄漏。
     */
    public static void clearAll() {
        // Removes all thirteen slots; remove, unlike set(null), drops the entry from the thread's
        // map.
        REPORT_ID.remove();
        TOKEN.remove();
        BASE_URL.remove();
        CREATED_RESULT.remove();
        TOOL_INFO.remove();
        SELECTED_CELL.remove();
        SELECTED_SHEET_ID.remove();
        USERNAME.remove();
        TENANT_ID.remove();
        USER_REQUIREMENTS.remove();
        QUERIED_DICTS.remove();
        DICT_NO_CHANGE.remove();
        UPLOADED_FILES.remove();
    }
}
