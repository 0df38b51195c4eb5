/*
 * Holds the workflow module's shared constants: map keys, sort directions, signal names, date
 * patterns and key templates whose {0} and {1} placeholders callers fill in. It has no state and
 * no methods beyond these static final fields.
 */
package org.jeecg.modules.minides.constants;

/**
 * @Description: 工作流一些常量封装
 */
public class FlowConstants {
    /**
     * 官方网站链接
     */
    public static final String officialSiteUrl = "http://www.workflow-portal.example";

    /**
     * javaClass字段key
     */
    public static final String javaClassKey = "javaClass";

    /**
     * 排序方式
     */
    public static final String descOrder = "desc";
    public static final String ascOrder = "asc";

    /**
     * These five keys share the _FW_ prefix.
     */
    public static final String formTitleKey = "_FW_TITLE";
    public static final String formNameKey = "_FW_NAME";
    public static final String nodeNameKey = "_FW_NODE_NAME";
    public static final String mobileUrlKey = "_FW_MOBILE_URL";
    public static final String urlKey = "_FW_URL";

    /**
     * 流程任务数据相关的key，{0}、{1}为占位参数
     */
    public static final String taskFormDataKeyPattern = "flow:task:form_data:{0}:{1}";
    /**
     * Like the form-data pattern, filling {0} with "a" and {1} with "b" yields
     * "flow:task:get_data:a:b".
     */
    public static final String taskGetDataKeyPattern = "flow:task:get_data:{0}:{1}";
    public static final String flowHasDataKey = "flow_has_data";
    public static final String redisGetDataKey = "flow:task:redis_get_data";
    /**
     * This is redisGetDataKey with ":{0}:{1}" appended, so the filled keys sit under that fixed
     * key's prefix.
     */
    public static final String redisGetDataKeyPattern = "flow:task:redis_get_data:{0}:{1}";
    public static final String mainFormTableDataKeyPattern = "flow:task:main_form_table_data:{0}:{1}";

    /**
     * 发送信号传递参数map中信号名称key
     */
    public static final String bpmSignalNameKey = "BPM_SIGNAL_NAME";

    /**
     * Component的数字类型
     */
    public static final String[] numericTypes = {"number", "integer", "money"};

    /**
     * 数据分支名称
     */
    public static final String dataBranch = "数据分支";

    /**
     * The trailing colon separates the prefix from the name appended after it, for example
     * "button_signal:name".
     */
    public static final String buttonSignalPrefix = "button_signal:";
    /**
     * The add and leave values share the "user_signal:" prefix and differ only in their last
     * segment.
     */
    public static final String userSignalAdd = "user_signal:add";
    public static final String userSignalLeave = "user_signal:leave";

    public static final String encodedBlob = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF93LsD35E78vWkmcUpSlRihIUX2Q+f5NM03fLzbT1eBerPMI5kTgf5a6JY/0fIQ+CvJ48V3tqtbdr+Im4L3rbhnSNwME1B+1yrbLeAWkMuO0Zw==";
    /**
     * Filling {0} with "task1" gives "task1_assigneeDataIdList".
     */
    public static final String assigneeDataIdListPattern = "{0}_assigneeDataIdList";
    public static final String handleDataIdKey = "handleDataId";
    public static final String subFormTableObjectKey = "subFormTableObject";
    public static final String candidateDeptsKey = "candidateDepts";
    public static final String candidateUsersKey = "candidateUsers";
    public static final String candidateUserKey = "candidateUser";
    public static final String candidateRolesKey = "candidateRoles";
    public static final String localPrefix = "MI_LOCAL_";
    /**
     * HH is the 24-hour clock field, and dateFormat is this pattern's date part alone.
     */
    public static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String dateFormat = "yyyy-MM-dd";
}
