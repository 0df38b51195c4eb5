/*
 * Holds string constants shared across the flow module. They cover the sort words "desc" and "asc"
 * and the form data field names prefixed "_fw_". They also cover Redis key templates under
 * "flow:task:", most with {0} and {1} placeholders, and the BPM_ keys for a signal name and a data
 * id.
 */
package org.jeecg.modules.extbpm.process.adapter.constants;

public class FlowConstants {

    public static final String BASE_URL = "http://www.vendor.example";
    public static final String JAVA_CLASS = "javaClass";

    //desc字符串
    public static final String DESC_ORDER = "desc";
    //asc字符串
    public static final String ASC_ORDER = "asc";

    //表单数据标题字段
    public static final String FW_TITLE = "_fw_title";
    //表单数据对象字段
    public static final String FW_NAME = "_fw_name";

    public static final String FW_NODE_NAME = "_fw_node_name";
    //表单URL
    public static final String FW_URL = "_fw_url";
    //表单数据缓存key
    public static final String FORM_DATA_CACHE_KEY = "flow:task:form_data:{0}:{1}";
    //表单对象缓存key
    public static final String GET_DATA_CACHE_KEY = "flow:task:get_data:{0}:{1}";
    //从 Redis 获取数据 缓存key
    public static final String REDIS_GET_DATA_KEY = "flow:task:redis_get_data";
    //从 Redis 获取数据 缓存key
    public static final String REDIS_GET_DATA_CACHE_KEY = "flow:task:redis_get_data:{0}:{1}";

    public static final String  SIGNAL_NAME_KEY     =       "BPM_SIGNAL_NAME";
    public static final String  DATA_ID_KEY         =       "BPM_DATA_ID";
}
