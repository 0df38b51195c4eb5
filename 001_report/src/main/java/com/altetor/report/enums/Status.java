/*
 * Catalog of numeric result codes with Chinese messages, which ResultBean copies into its code and
 * msg fields. Codes are grouped by range per area: 10001-10018 cover menus and process flows, and
 * 20xxx covers the open-platform API, push messages, departments, jobs, staff and auth. Each
 * constant is immutable and is read through getCode and getMsg.
 */
package com.altetor.report.enums;

/**
 * 状态码及对应的提示信息
 */
public enum Status {
    /**
     * There are two success codes: 200 here and 0 for OPEN_SERVICE_SUCCESS.
     * ResultBean.SUCCESS_CODE and its wrap methods use 0.
     */
    SUCCESS(200, "成功"),
    NOTHING(201, "没有数据"),
    PARAMETER_ERROR(202, "传参错误"),
    FAILED(500, "失败"),
    OPEN_SERVICE_SUCCESS(0, "成功"),
    /**
     * ResultBean.wrapErrorResultDefault sends -90 with whatever message its caller passes.
     */
    OPEN_SERVICE_FAILED(-90, "失败"),
    MENU_DUPLICATE_ERROR(10001, "含有同名菜单，请重新命名"),
    NOT_CONFIGURE_MENU_ERROR(10002, "请先配置流程菜单"),
    TODO_OR_ALL_MENU_NOT_DUPLICATE_ERROR(10003, "菜单类型为待办或全部的菜单不能重复配置"),
    SUBMENU_DUPLICATE_UNDER_THE_PARENT_MENU(10005, "父菜单下已存在相同名称的菜单"),
    PROCESS_CONTENT_IS_EMPTY(10010, "当前业务流程内容为空，请检查"),
    PROCESS_MODEL_NOT_FIND_ERROR(10011, "要部署的模型不存在"),
    PROCESS_MODEL_SOURCE_NOT_FIND_ERROR(10012, "要部署的模型源码不存在"),
    PROCESS_NODE_CONFIG_ERROR(10013, "流程节点配置错误，请检查"),
    CODE_STRATEGY_NOT_FOUND(10014, "请先设置该业务的编号规则"),
    PROCESS_HAS_BEEN_PROCESSED(10015, "当前任务已经被处理"),
    PROCESS_BIZ_TYPE_NAME_NOT_FIND(10016, "当前组件输入的业务类型名称不存在"),
    PROCESS_NODE_THE_SAME_NAME_EXISTS(10017, "流程存在名称相同的节点，请检查"),
    /**
     * This constant and the next share code 10018, so a code does not identify a single constant,
     * and any lookup by code must pick one. The %s stays in the text until a caller formats it,
     * for example with String.format.
     */
    PROCESS_ASSIGNOR_NON_EXISTENT(10018, "流程参与者：%s 不存在，请检查流程配置"),
    CUR_TASK_HAS_BEEN_DELETED(10018, "当前作业已被删除"),
    PERSON_TRAJECTORY_ERROR(20001, "开放平台接口参数配置缺失，请核对配置"),
    GE_TUI_MESSAGE_TEMPLATE_ERROR(20002, "个推消息模板配置缺失，请核对配置"),
    GE_TUI_BATCH_ALIAS_URL_ERROR(20003, "个推批量推送URL配置缺失，请核对配置"),
    GE_TUI_USER_NOT_BIND(20004, "用户账号未绑定设备"),
    DEPART_NOT_EXIST(20101, "部门不存在"),
    PARENT_DEPART_NOT_EXIST(20102, "父级部门不存在"),
    DEPART_NAME_EXIST(20103, "部门名称已存在"),
    API_V1_JOB_NOT_EXIST(20201, "岗位不存在"),
    API_V1_JOB_NAME_EXIST(20202, "岗位名称已存在"),
    API_V1_PEOPLE_IS_NO(20301, "人员不存在"),
    API_V1_CODE_IS_EXIST(20302, "工号已存在"),
    API_V1_CARDNUMBER_USED_BY_CONTRACTOR(20303, "门禁卡号已被承包商人员使用"),
    API_V1_CARDNUMBER_USED_BY_USER(20304, "门禁卡号已被人员使用"),
    API_V1_SN_USED_BY_CONTRACTOR(20305, "sn已被承包商人员使用"),
    API_V1_SN_USED_BY_USER(20306, "sn已被人员使用"),
    API_V1_DATE_PARSE_WRONG(20401, "日期格式转换错误"),
    API_V1_AUTHORIZATION_DATA_IS_NULL_ERROR(20402, "鉴权数据不能是空"),
    API_V1_AUTHORIZATION_DATA_ERROR(20403, "无效鉴权数据"),
    API_V1_TOKEN_IS_NULL_ERROR(20404, "token不能是空"),
    API_V1_TOKEN_ERROR(20405, "token失效"),
    USER_SN_IS_NULL(30001, "用户定位卡号未录入，请检查"),
    USER_NOT_FIND(30002, "请检查该用户是否存在或者是否存在相关证书"),
    /**
     * Codes 3003-3008 have four digits, unlike 30001 and 30002 above, so range checks on a code
     * must allow for them.
     */
    PROCESS_NOT_FIND_ERROR(3003, "当前业务不存在或者被删除,请检查"),
    REMIND_TYPE_NOT_FIND_ERROR(3004, "保养提前提醒天数不能为空,请到类型管理中配置"),
    /**
     * The %s in these two messages has to be filled by the caller before the message is sent.
     */
    NAME_WAS_EXIST(3005, "名称：%s 已存在"),
    CODE_WAS_EXIST(3006, "编码：%s 已存在"),
    LEVEL_HAS_BEEN_BOUND(3007, "该管控层级已被绑定"),
    DUPLICATE_NAME(3008, "管控措施类型存在重复名称"),
    SAVE_TASK_ERROR(50001, "保存任务节点失败,请联系管理员"),
    PROCESS_DEPLOY_ERROR(50002, "当前业务流程内容为空，请检查"),
    PROCESS_DEFINITION_KEY_NOT_EMPTY(50003, "流程标识不能为空"),
    PROCESS_NOT_EXIST(50004, "指定的流程不存在"),
    PARENT_MENU_NOT_EXIST(50010, "指定菜单不存在"),
    FROM_DATA_KEY_NOT_EXIST(50020, "数据异常，key对应的value不存在"),
    FROM_DATA_LABEL_NOT_EXIST(50021, "数据异常，label对应的value不存在"),
    EXPORT_MONITOR_DATA_ERROR(70001, "导出监测点数据失败"),
    /**
     * The 90-day limit exists only in this message text; this enum does not enforce it.
     */
    EXPORT_MONITOR_DATA_LIMIT_ERROR(70002, "一次只能导出90天的监测点数据，请重新选择时间"),
    EXPORT_PROCESS_DATA_ERROR(70003, "导出流程数据失败"),
    EXPORT_PROCESS_DATA_IS_EMPTY(70004, "导出的字段数据为空，请重新检查或设置导出字段"),
    PRINT_TEMPLATE_CONFIGURE_COMPONENT_REPEAT_ERROR(80001, "表格组件和非表格组件的字段不能配置在同一行"),
    BIG_SCREEN_COLUMN_NOT_EXIST(90001, "大屏专栏不存在"),
    BIG_SCREEN_PERSPECTIVE_NAME_EXIST(90002, "该地图视觉名称已存在，请重新输入"),
    BIG_SCREEN_PERSPECTIVE_DEPART_EXIST(90003, "该地图视觉部门已配置，请在其它记录查看"),
    GET_MONITOR_POINT_DETAIL_ERROR(100001, "监测点详情数据获取失败"),
    MONITOR_POINT_NOT_FIND_ERROR(100002, "监测点不存在"),
    /**
     * This carries the same message as MONITOR_POINT_NOT_FIND_ERROR, so only the code tells the
     * two apart.
     */
    MONITOR_POINT_TYPE_NOT_FIND_ERROR(100003, "监测点不存在"),
    NOTICE_COMPONENT_TYPE_NOT_EXIST(110001, "生成通知异常，组件类型不存在"),
    NOTICE_COMPONENT_DATA_ERROR(110002, "生成通知异常，组件数据异常"),
    NOTICE_NOT_CONFIGURATION_PARAM(110003, "考试通知内容模板参数配置错误"),
    HAS_SAME_CONTROL_MEASURES(120001, "存在相同的管控措施分类"),
    BASE_CONFIG_SYNC_OPEN_ERROE(130001, "配置同步开关错误"),
    /**
     * The lone semicolon ends the constant list, and the trailing comma before it lets new
     * constants be appended without editing the previous line.
     */
    ;

    private final int code;
    private final String zhMsg;

    Status(int code, String zhMsg) {
        this.code = code;
        this.zhMsg = zhMsg;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the raw Chinese text, with any placeholders still in it.
     */
    public String getMsg() {
        return this.zhMsg;
    }
}
