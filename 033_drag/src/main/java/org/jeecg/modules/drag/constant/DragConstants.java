/*
 * Holds the shared constants of the drag module: request parameter and header names, model and
 * cache keys, saas mode values, SQL and aggregation keywords, date patterns and size limits.
 * Because this is an interface, every field is implicitly public static final. The controllers
 * pull these values in by static import.
 */
package org.jeecg.modules.drag.constant;

public interface DragConstants {

    String DATA_KEY = "data";

    /**
     * A %s template for String.format; an id string fills the placeholder.
     */
    String PAGE_VIEW_PATH = "/drag/page/view/%s";

    String ACCESS_TOKEN_HEADER = "X-Access-Token";

    String TOKEN_PARAM = "token";

    String DOMAIN_URL = "domainURL";

    /** The saas mode in which each user sees only the pages he created. */
    String CREATED_MODE = "created";

    /** The saas mode in which each tenant sees only its own pages. */
    String TENANT_MODE = "tenant";

    /** The key of an error page's message. */
    String ERROR_MSG_KEY = "errorMsg";

    String JSON_FORMAT = "json";

    String API_PATH = "api";

    String SQL_TYPE = "sql";

    boolean DEFAULT_DISABLED = false;

    /* 超管ID 请求头 */
    String SUPER_ID_HEADER = "X-Drag-Super-Id";

    int BATCH_SIZE = 50;

    int MAX_RECORDS = 200;

    int MAX_PREVIEW_ROWS = 200;

    int MAX_TEXT_LENGTH = 500;

    /* 默认分页页码 */
    int DEFAULT_PAGE_NO = 1;

    String SEMICOLON = ";";

    String QUESTION_MARK = "?";

    String EMPTY = "";

    String UNDEFINED_VALUE = "undefined";

    String BAD_SQL_GRAMMAR = "bad SQL grammar";

    /**
     * http请求 参数 token
     */
    String TOKEN_KEY = "token";

    /**
     * Has the same value as ACCESS_TOKEN_HEADER; likewise TOKEN_KEY matches TOKEN_PARAM and
     * DOMAIN_URL_KEY matches DOMAIN_URL.
     */
    String ACCESS_TOKEN_HEADER_KEY = "X-Access-Token";

    String TENANT_ID_HEADER = "X-Tenant-Id";

    /**
     * http请求参数 多租户id
     */
    String TENANT_ID_PARAM = "tenantId";

    String SINGLE_QUOTE = "'";

    /**
     * 获取 get 方法前缀
     */
    String GET_PREFIX = "get";

    String DOMAIN_URL_KEY = "domainURL";

    String SYS_BASE_PATH_KEY = "sys_base_path";

    String API_BASE_PATH_KEY = "api_base_path";

    String HTTP_SCHEME = "http";

    String SEMICOLON_SEPARATOR = ";";

    String HASH = "#";

    String MAP_DATA_KEY = "MAP:DATA:KEY";

    /**
     * Uses two {} placeholders instead of %s, so it must be filled by a formatter that replaces {}
     * markers in order, not by String.format.
     */
    String GEO_BOUND_URL_TEMPLATE = "https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}";

    String DRAG_MODULE = "drag";

    /**
     * Formatted with a data source id: id "1001" gives "drag:error:dbconn:1001". The data source
     * controller deletes this Redis key when that data source is edited or deleted.
     */
    String DB_CONN_ERROR_KEY_FORMAT = "drag:error:dbconn:%s";

    /**
     * testConnection refuses further attempts once a cached failure count reaches this value.
     */
    int MAX_CONNECT_FAILURES = 3;

    String JIMU_REPORT_ANNOTATION = "@JimuReport";

    String ALLOW_LOAD_LOCAL_INFILE = "allowLoadLocalInfile";

    String TRUE_FLAG = "1";

    String FALSE_FLAG = "0";

    String RECORD_COUNT_FIELD = "record_count";

    String AGG_SUM = "sum";
    String AGG_MAX = "max";
    String AGG_MIN = "min";
    String AGG_COUNT = "count";
    String AGG_AVG = "avg";

    String CHART_DOUBLE_LINE_BAR = "DoubleLineBar";

    String CHART_BUBBLE = "JBubble";

    String CHART_PIVOT_TABLE = "JPivotTable";

    String MODE_ONLINE = "online";

    String MODE_DESIGN = "design";

    String SORT_DESC = "DESC";
    String SORT_ASC = "ASC";

    String DOLLAR = "$";

    String CALC_VALUE_FIELD = "calcVal";

    String FORMULA_FIELD = "formula";

    String[] AREA_LINKAGE_TYPES = new String[]{"area-linkage", "pca"};

    String CODE_TWO = "2";

    String DEL_FLAG_COLUMN = "del_flag";

    /**
     * testConnection uses this as the starting failure count when it caches a new connection
     * configuration.
     */
    Integer ZERO_VALUE = 0;

    String CREATE_TIME_COLUMN = "create_time";

    /**
     * These patterns use %Y, %m, %d, %H and %i tokens, the syntax of MySQL's DATE_FORMAT function
     * rather than Java date patterns.
     */
    String DATE_FORMAT_YEAR = "%Y";

    String DATE_FORMAT_YEAR_MONTH = "%Y-%m";

    String DATE_FORMAT_DAY = "%Y-%m-%d";

    String DATE_FORMAT_HOUR = "%Y-%m-%d %H";

    String DATE_FORMAT_MINUTE = "%Y-%m-%d %H:%i";

    String DICT_VAL_SUFFIX = "_dictVal";

    String PAGE_CACHE_KEY = "drag:cache:page";

    /**
     * 低代码应用ID
     */
    String LOW_APP_ID_PARAM = "lowAppId";

    String TENANT_ID_COLUMN = "tenant_id";

    String LOW_APP_ID_HEADER = "X-Low-App-ID";

    /** del_flag of a row in use */
    Integer DEL_FLAG_NORMAL = 0;

    /** del_flag of a row in the recycle bin */
    Integer DEL_FLAG_DELETED = 1;
}
