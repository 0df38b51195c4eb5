/*
 * Gathers the shared string keys, limits, SQL-side date patterns, table names, a placeholder regex
 * and date formatters used across the dashboard module. As interface fields, every one is
 * implicitly public static final, so code reads them as DragConstants.NAME. The list, Pattern and
 * formatter objects are created once, when the interface is first initialized.
 */
package org.jeecg.modules.drag.constant;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 公共常量类
 */
public interface DragConstants {

    String DATA_KEY = "data";
    /**
     * This is a String.format template. String.format(VIEW_PAGE_PATH, "abc") gives
     * "/drag/page/view/abc".
     */
    String VIEW_PAGE_PATH = "/drag/page/view/%s";
    String ACCESS_TOKEN_HEADER = "X-Access-Token";
    String TOKEN_PARAM = "token";
    String DOMAIN_URL_KEY = "domainURL";
    String SIGNATURE_SECRET_KEY = "signatureSecret";
    String DATA_SOURCE_SAFE_KEY = "dataSourceSafe";
    String JSON_FORMAT = "json";
    String API_TYPE = "api";
    String SQL_TYPE = "sql";
    String FILES_TYPE = "FILES";
    String SINGLE_FILE_TYPE = "singleFile";
    String CALL_TYPE = "call";
    boolean DEFAULT_SAFE = true;
    int PAGE_SIZE_LIMIT = 100;
    int ROW_LIMIT = 50000;
    int QUERY_ROW_LIMIT = 5000;
    int BATCH_SIZE = 1000;
    int CHUNK_SIZE = 1000;
    int FIRST_INDEX = 1;
    String SEMICOLON = ";";
    String QUESTION_MARK = "?";
    String EMPTY_STRING = "";
    String SLASH = "/";
    String UNDEFINED_VALUE = "undefined";
    String BAD_SQL_MESSAGE = "bad SQL grammar";
    String TOKEN_KEY = "token";
    /**
     * This holds the same value as ACCESS_TOKEN_HEADER, and TOKEN_KEY matches TOKEN_PARAM. They
     * are separate constants, so changing one does not change its twin.
     */
    String ACCESS_TOKEN_KEY = "X-Access-Token";
    String TENANT_ID_HEADER = "X-Tenant-Id";
    String TENANT_ID_KEY = "tenantId";
    String CUSTOM_HEADER_KEY = "jimubiCustomHeader";
    String GD_CONFIG_KEY = "jimubiGdConfig";
    String CUSTOM_LOGO_KEY = "jimubiCustomLogo";
    String QUOTE = "'";
    String GET_METHOD = "get";
    String DOMAIN_URL_NAME = "domainURL";
    String SYS_BASE_PATH = "sys_base_path";
    String API_BASE_PATH = "api_base_path";
    String HTTP_SCHEME = "http";
    String SEMICOLON_SEP = ";";
    String HASH_SIGN = "#";
    String MAP_DATA_KEY = "MAP:DATA:KEY";
    /**
     * This template uses {} placeholders rather than %s. String.format would return it unchanged,
     * so whatever fills it must replace the braces itself.
     */
    String GEO_JSON_URL_TEMPLATE = "https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}";
    String DRAG_MARKER = "drag";
    /**
     * String.format(DB_CONN_ERROR_FORMAT, "ds1") gives "drag:error:dbconn:ds1".
     */
    String DB_CONN_ERROR_FORMAT = "drag:error:dbconn:%s";
    int RETRY_COUNT = 3;
    int DEFAULT_SCALE = 10;
    String JIMU_REPORT_MARKER = "@JimuReport";
    String ALLOW_LOCAL_INFILE = "allowLoadLocalInfile";
    String FLAG_ON = "1";
    String FLAG_OFF = "0";
    String RECORD_COUNT_FIELD = "record_count";
    String ZERO_VALUE = "0";
    String AGG_SUM = "sum";
    String AGG_MAX = "max";
    String AGG_MIN = "min";
    String AGG_COUNT = "count";
    String AGG_AVG = "avg";
    String DOUBLE_LINE_BAR_TYPE = "DoubleLineBar";
    String BUBBLE_CHART_TYPE = "JBubble";
    String PIVOT_TABLE_TYPE = "JPivotTable";
    String ONLINE_MODE = "online";
    String DESIGN_MODE = "design";
    String SORT_DESC = "DESC";
    String SORT_ASC = "ASC";
    String DOLLAR_SIGN = "$";
    String CALC_VALUE_KEY = "calcVal";
    String FORMULA_KEY = "formula";
    String SUMMARY_KEY = "summary";
    String[] LINKAGE_COMPONENTS = { "area-linkage", "pca" };
    String TWO_FLAG = "2";
    String DEL_FLAG_FIELD = "del_flag";
    Integer ZERO_INTEGER = 0;
    String CREATE_TIME_FIELD = "create_time";
    String[] SELECT_COMPONENTS = { "select-depart", "select-user", "link-record" };
    /**
     * These are %-style SQL date patterns, not SimpleDateFormat patterns. Each step adds one finer
     * unit to the previous one.
     */
    String YEAR_FORMAT = "%Y";
    String MONTH_FORMAT = "%Y-%m";
    String DAY_FORMAT = "%Y-%m-%d";
    String HOUR_FORMAT = "%Y-%m-%d %H";
    String MINUTE_FORMAT = "%Y-%m-%d %H:%i";
    String DICT_VALUE_SUFFIX = "_dictVal";
    String DEFAULT_NAME = "default";
    String BIG_SCREEN_STYLE = "bigScreen";
    String COPY_SUFFIX = "副本";
    String[] PIVOT_CHART_TYPES = { PIVOT_TABLE_TYPE, DOUBLE_LINE_BAR_TYPE };
    /**
     * Arrays.asList returns a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    List<String> WHITELIST_CODES = Arrays.asList(
        "100",
        "100101",
        "100102",
        "100104",
        "100120",
        "200",
        "707153616621699072",
        "708970414976712704"
    );

    String PAGE_CACHE_KEY = "drag:cache:page";
    String DATASET_CACHE_KEY = "drag:cache:dataset";
    String LOW_APP_ID_KEY = "lowAppId";
    String TENANT_ID_COLUMN = "tenant_id";
    String LOW_APP_ID_HEADER = "X-Low-App-ID";
    String HEARTBEAT_PATH = "heartcheck";
    String CONVERT_OP = "CONVERT";
    String JOIN_LEFT = "left";
    String JOIN_INNER = "inner";
    String ALL_VALUE = "all";
    String[] RADIO_SELECT_TYPES = { "radio", "select" };
    /**
     * The reluctant .*? stops at the nearest closing $. "$a$ and $b$" yields groups "a" and "b",
     * not one group "a$ and $b".
     */
    Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$(.*?)\\$");

    SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing. This ThreadLocal gives
     * each thread its own instance, built by initialValue on that thread's first get().
     */
    ThreadLocal<SimpleDateFormat> DATE_FORMAT_LOCAL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        // Reachable only through initialValue, since the anonymous subclass has no name outside
        // this field.
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT_LOCAL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    String CAT_TREE_TYPE = "cat_tree";
    String SEL_USER_TYPE = "sel_user";
    String SEL_DEPART_TYPE = "sel_depart";
    String SEL_TREE_TYPE = "sel_tree";
    String NO_USER_ACCOUNT_MESSAGE = "获取不到用户账号";

    //******************onl_drag_ table list****************//
    String ONL_DRAG_TABLE = "onl_drag";
    /**
     * Names of the onl_drag_ tables that the module's SQL refers to.
     */
    String ONL_DRAG_COMPS_TABLE = "onl_drag_comps";
    String ONL_DRAG_DB_LIST_TABLE = "onl_drag_db_list";
    String ONL_DRAG_DB_FIELD_TABLE = "onl_drag_db_field_list";
    String ONL_DRAG_DB_PARAM_TABLE = "onl_drag_db_param";
    String ONL_DRAG_DICT_TABLE = "onl_drag_dict";
    String ONL_DRAG_DICT_ITEM_TABLE = "onl_drag_dict_item";

    //*******************static const define end *********************************//
}
