/*
 * Shared string constants for the BPM process adapter: a BPMN2 target namespace, sort-order words,
 * message attribute keys, cache key templates with positional placeholders {0} and {1}, signal
 * names and the list of numeric data type names. The class holds only static finals and has no
 * methods, so other code reads these values directly.
 */
package org.jeecg.modules.extbpm.process.adapter.constant;

public class MiniDesConstant {
    /**
     * BPMN2的TARGET名字空间
     */
    public static final String TargetNamespace = "http://www.flowvendor.example";

    /**
     * javaClass 属性名
     */
    public static final String javaClass = "javaClass";

    /**
     * 降序
     */
    public static final String DESC = "desc";

    /**
     * 升序
     */
    public static final String ASC = "asc";

    /**
     *  快速查询消息属性Key
     */
    public static final String FW_TITLE = "_FW_TITLE";
    /**
     * These are further message attribute keys next to FW_TITLE, and all of them share the _FW_
     * prefix.
     */
    public static final String FW_NAME = "_FW_NAME";

    public static final String FW_NODE_NAME = "_FW_NODE_NAME";

    public static final String FW_URL = "_FW_URL";

    /**
     * 流程定义ID和节点ID 获取 流程表单数据
     */
    public static final String FORM_DATA_KEY = "flow:task:form_data:{0}:{1}";
    /**
     * 流程定义ID和节点ID 获取 单据取数数据
     */
    public static final String GET_DATA_KEY = "flow:task:get_data:{0}:{1}";
    /**
     * 流程是否有数据
     */
    public static final String FLOW_HAS_DATA = "flow_has_data";

    /**
     * 单据取数 redis key 前缀
     */
    public static final String GET_DATA_REDIS_KEY_PREFIX = "flow:task:redis_get_data";
    /**
     * This is the prefix above followed by two placeholders, so every filled key still starts with
     * GET_DATA_REDIS_KEY_PREFIX.
     */
    public static final String GET_DATA_REDIS_KEY = "flow:task:redis_get_data:{0}:{1}";

    public static final String BPM_SIGNAL_NAME = "BPM_SIGNAL_NAME";
    public static final String BPM_SIGNAL_NAME_TOKEN = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";
    /**
     * 数字类型数据类型
     */
    public static final String[] NUMBER_TYPE = new String[]{"number", "integer", "money"};

    /**
     * 数据分支名字
     */
    public static final String DATA_BRANCH_NAME = "数据分支";

    /**
     * It ends in a colon so that an appended identifier forms a single key, such as button_signal:
     * followed by the identifier.
     */
    public static final String BUTTON_SIGNAL_PRE = "button_signal:";
    /**
     * The add and leave signal names share the user_signal: prefix.
     */
    public static final String USER_SIGNAL_ADD = "user_signal:add";
    public static final String USER_SIGNAL_LEAVE = "user_signal:leave";
}
