/*
 * Holds per-request values for the big-screen skill flow in static ThreadLocals, so each thread
 * sees only what it stored itself. These are the caller's token and base URL, the target page for
 * appends, the user name, tenant id and prompt. They also include results written back during the
 * run: the created page id, the action summary and the data-operation message. Callers are
 * expected to call set() before any value is read and clear() when the thread is done. Every
 * getter returns null for anything not set on the current thread.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.context;

/**
 * 大屏骨架 skill 的请求上下文。
 *
 * <p>保存调用方鉴权令牌 / 内部地址，以及“追加到指定页面”场景下的页面 id。
 *
 * <p>内部使用 ThreadLocal 维护状态，按线程隔离。
 */
public final class OnlDragBigScreenSkillContext {

    /**
     * Token, base URL and append-page id are written together by set() and read back through
     * token(), baseUrl() and appendPageId().
     */
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();
    private static final ThreadLocal<String> APPEND_PAGE_ID = new ThreadLocal<>();
    /** 本轮新建的页面 id。 */
    private static final ThreadLocal<String> CREATED_PAGE_ID = new ThreadLocal<>();
    /** 最近一次动作类回调的结果摘要。 */
    private static final ThreadLocal<String> ACTION_RESULT = new ThreadLocal<>();
    /** 数据操作的结果描述。 */
    private static final ThreadLocal<String> DATA_OP_MESSAGE = new ThreadLocal<>();
    /** 当前登录用户名。 */
    private static final ThreadLocal<String> USERNAME = new ThreadLocal<>();
    /** 当前租户 id。 */
    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();
    /** 用户原始大屏生成请求。 */
    private static final ThreadLocal<String> USER_PROMPT = new ThreadLocal<>();

    private OnlDragBigScreenSkillContext() {
    }

    /**
     * Also removes the data-operation message, so a message left from an earlier run on the same
     * thread is not read as this run's result; the created page id and action summary are not
     * reset here.
     */
    public static void set(String token, String baseUrl, String appendPageId) {
        TOKEN.set(token);
        BASE_URL.set(baseUrl);
        APPEND_PAGE_ID.set(appendPageId);
        DATA_OP_MESSAGE.remove();
    }

    /** 记录用户原始大屏生成请求。 */
    public static void setUserPrompt(String prompt) {
        USER_PROMPT.set(prompt);
    }

    public static String userPrompt() {
        return USER_PROMPT.get();
    }

    /** 记录当前用户名与租户 id。 */
    public static void setUserInfo(String username, String tenantId) {
        USERNAME.set(username);
        TENANT_ID.set(tenantId);
    }

    public static String username() {
        return USERNAME.get();
    }

    public static String tenantId() {
        return TENANT_ID.get();
    }

    public static String appendPageId() {
        return APPEND_PAGE_ID.get();
    }

    public static String token() {
        return TOKEN.get();
    }

    public static String baseUrl() {
        return BASE_URL.get();
    }

    /** 记录本轮新建的页面 id。 */
    public static void setCreatedPageId(String pageId) {
        CREATED_PAGE_ID.set(pageId);
    }

    public static String createdPageId() {
        return CREATED_PAGE_ID.get();
    }

    /** 记录最近一次动作类回调的结果摘要。 */
    public static void setActionResult(String summary) {
        ACTION_RESULT.set(summary);
    }

    public static String actionResult() {
        return ACTION_RESULT.get();
    }

    /** 记录数据操作的结果描述。 */
    public static void setDataOpMessage(String message) {
        DATA_OP_MESSAGE.set(message);
    }

    public static String dataOpMessage() {
        return DATA_OP_MESSAGE.get();
    }

    /**
     * Removes this thread's values so that a pooled thread does not hand them to its next task;
     * the data-operation message is instead reset by set().
     */
    public static void clear() {
        TOKEN.remove();
        BASE_URL.remove();
        APPEND_PAGE_ID.remove();
        CREATED_PAGE_ID.remove();
        ACTION_RESULT.remove();
        USERNAME.remove();
        TENANT_ID.remove();
        USER_PROMPT.remove();
    }
}
