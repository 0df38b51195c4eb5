/*
 * Shared constants for the drag module, declared as interface fields and so implicitly public,
 * static and final. They cover request and auth names, paging limits, SQL and aggregation
 * keywords, chart type names and date format patterns. Several values appear under two names:
 * TOKEN_PARAM and TOKEN_KEY, ACCESS_TOKEN_HEADER and ACCESS_TOKEN_HEADER_NAME, DOMAIN_URL_KEY and
 * DOMAIN_URL_NAME, SEMICOLON and SEMICOLON_SEPARATOR. Changing one of a pair does not change the
 * other.
 */
package org.jeecg.modules.drag.constants;

public interface DragConstants {

    String API_BASE_PATH = "data";

    /** 拖拽应用自定义页面路由 */
    String VIEW_PAGE_PATH = "/drag/page/view/%s";

    /** 请求头鉴权token */
    String ACCESS_TOKEN_HEADER = "X-Access-Token";

    /** 请求参数鉴权token */
    String TOKEN_PARAM = "token";

    /** 域名配置 */
    String DOMAIN_URL_KEY = "domainURL";

    /** 返回json格式 */
    String JSON_FORMAT = "json";

    /** api */
    String API_PATH = "api";

    /** sql类型 */
    String SQL_TYPE = "sql";

    /**
     * A primitive boolean constant; the compiler may inline it into classes that use it, so they
     * need recompiling after a change.
     */
    boolean DISABLED = false;

    String SUPER_ID_HEADER = "X-Drag-Super-Id";

    /** 默认行数 */
    int DEFAULT_PAGE_SIZE = 10;

    /** 最大行数 */
    int MAX_PAGE_SIZE = 100;

    /**
     * Holds the same value as MAX_PAGE_SIZE, but the two are separate constants.
     */
    int PAGE_LIMIT = 100;

    /** HTTP请求成功编码 */
    int HTTP_OK = 200;

    int ONE = 1;

    /**
     * 分号
     */
    String SEMICOLON = ";";

    /**
     * 半角问号
     */
    String QUESTION_MARK = "?";

    /**
     * An empty string constant.
     */
    String EMPTY = "";

    /** undefined常量 */
    String UNDEFINED = "undefined";

    String BAD_SQL_GRAMMAR = "bad SQL grammar";

    String TOKEN_KEY = "token";

    String ACCESS_TOKEN_HEADER_NAME = "X-Access-Token";

    String QUOTE = "'";

    String GET_PREFIX = "get";

    String DOMAIN_URL_NAME = "domainURL";

    String SYS_BASE_PATH = "sys_base_path";

    /** api根地址配置 */
    String API_BASE_PATH_NAME = "api_base_path";

    String HTTP_PROTOCOL = "http";

    /**
     * 分号
     */
    String SEMICOLON_SEPARATOR = ";";

    String HASH = "#";

    // 地图数据缓存key
    String MAP_DATA_KEY = "MAP:DATA:KEY";

    /** 阿里云地图JSON数据接口 */
    String GEO_BOUND_URL_TEMPLATE = "https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}";

    // 拖拽模块编码
    String DRAG_MODULE = "drag";

    // 连接库信息错误->存入缓存key
    String DB_CONN_ERROR_KEY = "drag:error:dbconn:%s";

    // 重试连接次数
    int MAX_CONNECT_RETRIES = 3;

    String JIMU_REPORT_TAG = "@JimuReport";

    String ALLOW_LOAD_LOCAL_INFILE = "allowLoadLocalInfile";

    // 正确标识
    String TRUE_FLAG = "1";

    // 错误标识
    String FALSE_FLAG = "0";

    /** 固定的总计字段名：记录数 */
    String RECORD_COUNT = "record_count";

    // 聚合函数
    String AGG_SUM = "sum";

    /**
     * Lower-case aggregate function names, continuing from AGG_SUM above.
     */
    String AGG_MAX = "max";
    String AGG_MIN = "min";
    String AGG_COUNT = "count";
    String AGG_AVG = "avg";

    // 特殊图表类型
    String DOUBLE_LINE_BAR_TYPE = "DoubleLineBar";

    // 气泡图
    String BUBBLE_TYPE = "JBubble";

    // 透视表
    String PIVOT_TABLE_TYPE = "JPivotTable";

    /**
     * The two mode names, kept as plain strings.
     */
    String ONLINE_MODE = "online";
    String DESIGN_MODE = "design";

    // 升序降序符号
    String ORDER_DESC = "DESC";
    String ORDER_ASC = "ASC";
    String DOLLAR = "$";
    String CALC_VAL_KEY = "calcVal";
    String FORMULA_KEY = "formula";
    /**
     * A third flag value next to TRUE_FLAG ("1") and FALSE_FLAG ("0").
     */
    String TWO_FLAG = "2";

    /** 软删除字段名 */
    String DEL_FLAG_COLUMN = "del_flag";

    /**
     * Declared as a boxed Integer rather than an int, unlike the other numeric constants.
     */
    Integer ZERO = 0;

    /** 创建时间字段名 */
    String CREATE_TIME_COLUMN = "create_time";


    /**
     * Patterns in MySQL DATE_FORMAT syntax, each one level finer than the one before. In this
     * syntax %i is minutes and %H is the 24-hour hour.
     */
    String YEAR_FORMAT = "%Y";
    String MONTH_FORMAT = "%Y-%m";
    String DAY_FORMAT = "%Y-%m-%d";
    String HOUR_FORMAT = "%Y-%m-%d %H";
    String MINUTE_FORMAT = "%Y-%m-%d %H:%i";
}
