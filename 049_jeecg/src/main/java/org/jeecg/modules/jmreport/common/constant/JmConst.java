/*
 * Collects the report module's shared values as static fields with no methods: JSON key names for
 * cells, styles and print settings, request header and parameter names, format and date patterns,
 * data-source and query-mode codes, role lists and small numeric limits, with designer data keys
 * in the nested ReportKeys class. Static final String and int fields set from literals are
 * compile-time constants, so the compiler copies their values into every class that uses them, and
 * a changed value only takes effect in classes recompiled against it. The Integer fields are boxed
 * objects and are not inlined that way. Several names share one value, such as HEADER_TOKEN_KEY
 * and LOCAL_TOKEN_KEY, so a change to one leaves the other as it was. Array fields give every
 * reader the same array instance, so a write to an element is seen everywhere.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * jimu constants data
 */
public class JmConst {
    /**
     * Role codes; ALLOW_DEV_SQL_ROLES on the next line repeats both entries and adds
     * "dbadeveloper". Neither field is final, so it can be pointed at a different array at
     * runtime, and every later reader then sees the new array.
     */
    public static String[] allowDevRoles = new String[]{"lowdeveloper", "admin"};
    public static String[] ALLOW_DEV_SQL_ROLES = new String[]{"lowdeveloper", "admin", "dbadeveloper"};

    /**
     * 创建模式
     */
    public static final String SAAS_MODE_CREATED = "created";
    /**
     * 租户模式
     */
    public static final String SAAS_MODE_TENANT = "tenant";
    public static final String SAAS_NOT_GET_USERACCOUNT = "获取不到用户账号";
    public static final String SAAS_NOT_GET_TENANT = "获取不到租户ID";

    public static final String PASSWORD_PRE = "@JimuReport";

    /**
     * AES加密的前缀
     */
    public static final String PASSWORD_PRE_NEW = "@JmAES";

    public static final String SECRET_KEY = "your-secret-key";

    public static final String OL_EXCEL_CODE = "excel_config_id";

    public static final String TEST_CODE = "test";

    /**
     * Boxed Integer flags. Calling equals on the constant, as in TEMPLATE_FLAG_1.equals(x), gives
     * false for a null x instead of throwing, which a comparison written the other way round would
     * not.
     */
    public static final Integer TEMPLATE_FLAG_1 = 1;

    public static final Integer TEMPLATE_FLAG_0 = 0;

    public static final String JIMUREPORT_XX_TOKEN = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";
    /**
     * 查询字段标识
     */
    public static final Integer FIELD_IS_QUERY = 1;

    /**
     * Holds the same two characters as JI_MU_COPY_CODE_SUFFIX, so text that carries that suffix
     * also contains this separator; for example, "abc__".split("__") gives ["abc"].
     */
    public static final String QUERY_SPLIT_STR = "__";

    /**
     * Search-mode numbers are single 1, range 2, multi-select 3 and fuzzy 4. SINGLE_CHOICE and
     * MULTIPLE_CHOICE further down reuse 3 and 4, so a bare number does not tell which set it
     * belongs to.
     */
    public static final Integer QUERY_MODE_RANGE = 2;

    public static final Integer QUERY_MODE_MULTI_SELECT = 3;
    public static final Integer QUERY_MODE_SINGLE = 1;
    /** Fuzzy query (search_mode 4). */
    public static final Integer QUERY_MODE_FUZZY = 4;

    /**
     * Widget type names are lowercase, but WIDGET_TYPE_STRING is "String" with a capital S, so
     * only equalsIgnoreCase treats it and WIDGET_STR as the same.
     */
    public static final String WIDGET_NUMBER = "number";
    public static final String WIDGET_STR = "string";
    public static final String WIDGET_DATE = "date";
    public static final String WIDGET_DATETIME = "datetime";

    /**
     * Data-source kind codes are the strings "0", "1", "2", "3", "5" and "6". The code "4" is not
     * in this group and is DB_TYPE_SHARED_DATASOURCE further down. Comparisons must use string
     * equality, since the Integer 0 never equals "0".
     */
    public static final String REPORT_DB_SQL = "0";
    public static final String REPORT_DB_API = "1";
    public static final String REPORT_DB_JAVABEAN = "2";
    public static final String REPORT_DB_JSON = "3";
    public static final String REPORT_DB_FILES = "5";
    public static final String REPORT_DB_SLG_FILES = "6";

    /**
     * HEADER_TOKEN_KEY and LOCAL_TOKEN_KEY hold the same header name, and URL_TOKEN_KEY and
     * TOKEN_KEY hold the same parameter name. Changing one of a pair without the other splits code
     * that today reads the same value.
     */
    public static final String HEADER_TOKEN_KEY = "X-Access-Token";
    public static final String URL_TOKEN_KEY = "token";
    public static final String DOMAIN_KEY = "domainURL";
    /**
     * 字典key
     */
    public static final String DICT_CODE = "dictCode";

    public static final String CREATE_BY = "createBy";
    public static final String CREATE_TIME = "createTime";
    public static final String UPDATE_BY = "updateBy";
    public static final String UPDATE_TIME = "updateTime";
    public static final String ID = "id";
    public static final String EXCEL_CONFIG_ID = "excelConfigId";
    public static final String PRINT_ALL = "printAll";
    /**
     * CHART_LIST, IMG_LIST and QRCODE_LIST have the same text as JSON_CHART, JSON_IMG and
     * JSON_QRCODE below, so either name reads the same JSON key.
     */
    public static final String CHART_LIST = "chartList";
    public static final String IMG_LIST = "imgList";
    public static final String BARCODE_LIST = "barcodeList";
    public static final String QRCODE_LIST = "qrcodeList";
    public static final String BACKGROUND = "background";
    public static final String CELL_DISPLAY = "display";
    public static final String LAYER_ID = "layer_id";
    public static final String JSON_DATA = "data";
    public static final String JSON_LINKS = "links";

    /**
     * JSON_TOTAL_DEF_NUM is the text "0" rather than a number, so it fits where a total is carried
     * as a string.
     */
    public static final String JSON_TOTAL = "total";
    public static final String JEECG_TOTAL = "jeecg_total";
    public static final String JSON_RECORDS = "records";
    public static final String JSON_TOTAL_DEF_NUM = "0";
    public static final String JSON_COUNT = "count";

    public static final String JSON_MERGES = "merges";
    public static final String JSON_MERGE = "merge";
    public static final String JSON_ROW = "row";
    public static final String JSON_CELL = "cell";
    public static final String JSON_ROWS = "rows";
    public static final String JSON_COLS = "cols";
    public static final String JSON_COL = "col";
    public static final String JSON_LOOP = "loopBlockList";
    public static final String JSON_ZONED = "zonedEditionList";
    public static final String JSON_QRCODE = "qrcodeList";
    public static final String JSON_CHART = "chartList";
    public static final String JSON_IMG = "imgList";
    public static final String CELL_LINE_START = "lineStart";
    public static final String JSON_LEN = "len";
    public static final String JSON_EXP_DATA = "expData";
    /**
     * Wrapped in "&" on both sides, the same character as ALSO, so a search for this marker does
     * not match a plain "dbLink".
     */
    public static final String JSON_LINK_DATA = "&dbLink&";

    public static final String JSON_CELLS = "cells";
    public static final String JSON_CELL_TEXT = "text";
    public static final String JSON_CELL_IS_TOTAL_TITLE = "isTotalTitle";
    public static final String JSON_CELL_CALCFUNC = "calcfunc";
    public static final String DECIMAL_PLACES = "decimalPlaces";


    /**
     * JSON_CELL_VIRTUAL and VIRTUAL further down share the value "virtual", just as JSON_LEN and
     * LEN share "len".
     */
    public static final String JSON_CELL_DYNAMICMERGE = "dynamicMerge";
    public static final String JSON_CELL_VIRTUAL = "virtual";

    public static final String JSON_CELL_SORT = "sort";
    /**
     * The Java text is a backslash and then a pipe, which String.split reads as a regex for a
     * literal "|": "name|asc".split(JSON_CELL_TXT_SORT_SUFFIX) gives ["name","asc"]. A bare "|" is
     * an empty alternation and would split between every character.
     */
    public static final String JSON_CELL_TXT_SORT_SUFFIX = "\\|";

    public static final String JSON_CELL_JOINT_EXP_TEMP_TXT = "jeTempText";
    /**
     * The "$" characters are literal with String.replace. With replaceAll, however, they act as
     * anchors in the pattern and as group references in the replacement, so regex use needs
     * Pattern.quote and Matcher.quoteReplacement.
     */
    public static final String JSON_CELL_JOINT_EMP_PLACEHOLDER = "$expVal$";




    public static final String JSON_CELL_SORT_ASC = "asc";
    public static final String JSON_CELL_SORT_DESC = "desc";
    public static final String JSON_CELL_SORT_DEFAULT = "default";

    public static final String JSON_CELL_HIDDEN = "hidden";
    public static final String JSON_CELL_HIDDEN_CONDITIONS = "conditions";

    /**
     * The "^" character is a regex anchor, so splitting on this separator needs
     * Pattern.quote(JSON_CELL_TOTAL_SEPARATE); with indexOf or String.replace it matches as
     * written.
     */
    public static final String JSON_CELL_TOTAL_SEPARATE = "^JCTS^";
    /**
     * 自定义表头排序
     */
    public static final String JSON_CELL_CUSTOM_TABLE_TITLE_SORTS = "customTableTitleSorts";


    public static final String JSON_SRI = "sri";
    public static final String JSON_ERI = "eri";
    public static final String LOOP_BLOCK_ROWS = "loopBlockRows";
    public static final String JSON_SCI = "sci";
    public static final String JSON_ECI = "eci";

    public static final String JSON_LT = "loopTime";
    public static final String JSON_DB = "db";
    public static final String JSON_DIRECTION = "direction";
    public static final String JSON_DIRECTION_UP = "up";
    public static final String JSON_DIRECTION_RIGHT = "right";
    //自定义分组
    public static final String JSON_DIRECTION_CUSTOM = "customGroup";
    public static final String JSON_AGGREGATE = "aggregate";
    public static final String JSON_CELL_GROUP = "group";
    public static final String JSON_CELL_SUBTOTAL = "subtotal";
    public static final String JSON_CELL_INDEX = "cellIndex";
    public static final String JSON_ROW_INDEX = "rowIndex";
    public static final String JSON_GROUP_FIELD = "groupField";
    public static final String JSON_IS_GROUP = "isGroup";
    public static final String JSON_DB_EXPS = "dbexps";

    public static final String DATA_LIST = "dataList";
    public static final String SUB_DATA = "subData";
    public static final String LINK_LIST = "linkList";
    public static final String CELL_WIDTH = "width";
    public static final String CELL_HEIGHT = "height";
    public static final String CELL_STYLE = "style";
    public static final String JSON_STYLES = "styles";
    /**
     * JSON_HEIGHT and CELL_HEIGHT both hold "height".
     */
    public static final String JSON_HEIGHT = "height";

    public static final String CELL_SRC = "src";

    public static final String BOLD = "bold";
    public static final String SIZE = "size";
    public static final String THIN = "thin";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String TOP = "top";
    public static final String ALIGN = "align";
    public static final String VALIGN = "valign";
    public static final String MIDDLE = "middle";
    public static final String CENTER = "center";
    public static final String BORDER = "border";
    public static final String COLOR = "color";
    public static final String BG_COLOR = "bgcolor";
    public static final String FONT = "font";
    public static final String UNDERLINE = "underline";
    public static final String STRIKE = "strike";
    public static final String ITALIC = "italic";
    /**
     * These SQL keywords are lowercase, so a case-sensitive search finds "select" but not
     * "SELECT".
     */
    public static final String SQL_SELECT = "select";
    public static final String SQL_FROM = "from";
    public static final String SQL_WHERE = "where";
    public static final String DICT_TEXT = "text";
    public static final String DICT_VALUE = "value";
    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_TEXT = "fieldText";
    public static final String WIDGET_TYPE = "widgetType";
    public static final String ORDER_NUM = "orderNum";
    public static final String WIDGET_TYPE_STRING = "String";

    public static final String SPRING_KEY = "spring-key";
    public static final String JAVA_CLASS = "java-class";
    public static final String IS_DRAG = "isDrag";
    public static final String LEN = "len";
    public static final String VIRTUAL = "virtual";

    /**
     * A pattern with no separators that gives 14 characters once filled in; the same pattern is
     * also an entry in DATE_FORMATS.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";
    public static final String NAN = "NaN";
    public static final String LANDSCAPE = "landscape";
    public static final String RENDERED = "rendered";

    /**
     * These formula texts keep the leading "=", as in "=SUM", while JIMUREPORT_FUNCTION further
     * down holds bare names such as "SUM"; EQUAL_SIGN + "SUM" rebuilds SUM.
     */
    public static final String SUM = "=SUM";
    public static final String AVERAGE = "=AVERAGE";
    public static final String COUNT = "=COUNT";
    public static final String MAX = "=MAX";
    public static final String MIN = "=MIN";
    public static final String COUNTNZ = "=COUNTNZ";
    public static final String COMMA = ",";

    public static final Integer PDF_NUMBER_1 = 1;
    public static final Integer PDF_NUMBER_2 = 2;
    public static final Integer PDF_NUMBER_3 = 3;
    public static final String EQUAL_SIGN = "=";
    /**
     * Holds the same four symbols as PDF_ADD, PDF_REDUCE, PDF_RIDE and PDF_EXCEPT, in that order,
     * so Arrays.asList(OPERATOR).contains(PDF_RIDE) is true.
     */
    public static final String[] OPERATOR = new String[]{"+", "-", "*", "/"};
    public static final String PDF_ADD = "+";
    public static final String PDF_REDUCE = "-";
    public static final String PDF_RIDE = "*";
    public static final String PDF_EXCEPT = "/";

    /**
     * Four bare function names without "="; COUNT and COUNTNZ above have no entry here.
     */
    public static final String[] JIMUREPORT_FUNCTION = new String[]{"SUM", "AVERAGE", "MAX", "MIN"};

    public static final String SYS_BASE_PATH = "sys_base_path";
    public static final String API_BASE_PATH = "api_base_path";

    /**
     * These are spreadsheet number-format codes. Quoted text is shown literally, ";" separates
     * format sections and "@" stands for text. A lowercase "m" means month, except after an hour
     * or before seconds, where it means minutes.
     */
    public static final String YYYY_MM_DD_1 = "yyyy\"年\"m\"月\"d\"日\";@";
    public static final String YYYY_MM_DD_2 = "yyyy/m/d;@";
    public static final String HH_MM_SS = "h:mm:ss;@";
    /**
     * The Java text holds a backslash followed by a space, the spreadsheet escape that prints that
     * space literally between the date part and the time part.
     */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy/m/d\\ h:mm:ss";
    public static final String GENERAL_NUMBER = "General";

    /**
     * Single-letter spreadsheet codes. MM_MINUTE is "mm" while MM_MOUTH is "m", following the
     * month and minute rule above.
     */
    public static final String YYYY_YEAR = "y";
    public static final String MM_MOUTH = "m";
    public static final String DD_DAY = "d";

    public static final String HH_HOUR = "h";
    public static final String MM_MINUTE = "mm";
    public static final String SS_SECOND = "s";

    /**
     * PAGE_NO, PAGE_SIZE and JM_VIEW_FIRST_LOAD make up TRANSLATE_IGNORE_FIELDS further down;
     * being constants, their values are already set when that array is built.
     */
    public static final String PAGE_SIZE = "pageSize";
    public static final String PAGE_NO = "pageNo";

    public static final Integer DB_SEARCH_1 = 1;
    public static final String SUB_REPORT = "subReport";
    public static final String MAIN_FIELD = "mainField";
    public static final String SUB_PARAM = "subParam";
    public static final String SUB_CODE = "sub";
    public static final String MAIN_CODE = "main";


    public static final String COLSPAN = "colspan";
    public static final String ROWSPAN = "rowspan";
    public static final String LINK_TYPE_4 = "4";
    public static final String DOWN_LOAD_HTTP = "http";

    /**
     * The base address of a public GeoJSON boundary service. It ends in "code=", so appending a
     * region code completes the query string.
     */
    public static final String MAP_URL = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=";


    public static final String LOCAL_TOKEN_KEY = "X-Access-Token";
    public static final String TOKEN_KEY = "token";

    public static final String MAP_TYPE_3 = "3";

    public static final String FONT_NAME = "name";

    /**
     * A ".TTC" file is a TrueType collection that holds several faces, and the trailing ",0" is an
     * index that picks the first one. The path is relative, so it resolves against whatever root
     * the loader uses.
     */
    public static final String FONT_PATH = "jmreport/font/SIMSUN.TTC,0";
    public static final String CELL_FORMAT_NUMBER = "number";
    public static final String CELL_FORMAT_PERCENT = "percent";
    public static final String CELL_FORMAT_BASIMG = "base64Img";
    public static final String CELL_FORMAT_RMB = "rmb";
    public static final String CELL_FORMAT_USD = "usd";
    public static final String CELL_FORMAT_EUR = "eur";
    public static final String CELL_FORMAT_RICH_TEXT = "richText";
    public static final String CELL_FORMAT_DATE = "date";
    public static final String CELL_FORMAT_DATE2 = "date2";
    public static final String CELL_FORMAT_TIME = "time";
    public static final String CELL_FORMAT_DATETIME = "datetime";
    public static final String CELL_FORMAT_MONTH = "month";
    public static final String CELL_FORMAT_YEAR = "year";
    /**
     * Five entries, equal to CELL_FORMAT_NUMBER, CELL_FORMAT_PERCENT, CELL_FORMAT_RMB,
     * CELL_FORMAT_USD and CELL_FORMAT_EUR. The date, time, image and rich-text formats are not in
     * it.
     */
    public static final String[] NUMBER_FUNCTION = new String[]{"number", "percent", "rmb", "usd", "eur"};
    /**
     * Not final, so it can be reassigned at runtime. It starts with the same text as FONT_SONG,
     * but after a reassignment the two differ.
     */
    public static String FONT_FAMILY = "宋体";

    /**
     * Not final. Its starting value is also the first entry of NO_SQL, but that entry is its own
     * literal and does not follow a reassignment.
     */
    public static String REDIS = "redis";
    public static final String MONGODB = "mongodb";

    /**
     * Three store names; "redis" and "mongodb" match REDIS and MONGODB, while "es" has no constant
     * of its own here.
     */
    public static final String[] NO_SQL = new String[]{"redis", "mongodb", "es"};
    public static final String SHARED_QUERY_PARAM = "shared_query_param";
    public static final String JM_EXP_ARG_SIZE = "JM_EXP_ARG_SIZE";
    public static final String CONVERT = "CONVERT";

    public static final String MONGO_DB_URL = "mongodb://";
    /**
     * Twenty-five patterns, running from those with seconds down to single fields. Any pattern
     * that is a prefix of another, such as "yyyy-MM-dd HH:mm" of "yyyy-MM-dd HH:mm:ss", is listed
     * after the longer one. Uppercase "MM" is month and lowercase "mm" is minutes.
     */
    public static final String[] DATE_FORMATS =
            {"yyyy-MM-dd HH:mm:ss",
                    "yyyy/MM/dd HH:mm:ss",
                    "yyyy-MM-dd HHmmss",
                    "yyyyMMddHHmmss",
                    "yyyy-MM-dd HH:mm",
                    "yyyy-MM-dd HHmm",
                    "yyyy/MM/dd HH:mm",
                    "yyyyMMddHHmm",
                    "yyyy-MM-dd HH",
                    "yyyy/MM/dd HH",
                    "yyyyMMddHH",
                    "yyyy-MM-dd",
                    "yyyy/MM/dd",
                    "yyyyMMdd",
                    "HH:mm:ss",
                    "HHmmss",
                    "yyyy-MM",
                    "yyyy/MM",
                    "yyyyMM",
                    "HH:mm",
                    "HHmm",
                    "yyyy",
                    "MM",
                    "HH",
                    "ss",
            };
    public static final String PARAM_NAME = "paramName";
    public static final String PARAM_VALUE = "paramValue";

    public static final String JSON_DATA_ID = "dataId";

    /**
     * As a regex a lone "." matches any character, so "a.b".split(DIAN) returns an empty array.
     * Splitting on a literal dot needs "\\." or Pattern.quote(DIAN).
     */
    public static final String DIAN = ".";

    /**
     * MAP_LOCAL_JSON_PATH is the last segment of MAP_STATIC_JSON_PATH, and both are relative with
     * no leading "/".
     */
    public static final String MAP_LOCAL_JSON_PATH = "mapjson";
    public static final String MAP_STATIC_JSON_PATH = "static/jmreport/desreport_/regionaljson/mapjson";

    public static final String CELL_FORMAT_NORMAL = "normal";

  
    public static final int  NUMBER_0= 0;

    public static final int NUMBER_1 = 1;
    public static final int NUMBER_2 = 2;
    public static final int NUMBER_3 = 3;
    public static final int NUMBER_4 = 4;
    /**
     * Six is the length of a hex color without "#", as in "ffffff". RGB_LENGTH_3, COLOR_LENGTH_4
     * and COLOR_LENGTH_7 further down match "fff", "#fff" and "#ffffff"; the last two are the
     * entries of BG_WHITE.
     */
    public static final int RGB_LENGTH = 6;
    public static final int DATE_TIME_LENGTH = 10;
    /**
     * NOW_FUNCTION_LENGTH and TIME_STAMP_LENGTH further down both hold 13.
     */
    public static final int NOW_FUNCTION_LENGTH = 13;
    public static final int EXCEL_SPOT_15 = 15;
    public static final int EXCEL_SPOT_16 = 16;
    public static final int FILL_COLOR = 64;
    public static final int NUMBER_99 = 99;
    public static final int WIDTH_150 = 150;
    public static final int WIDTH_160 = 160;
    public static final int WIDTH_186 = 186;
    public static final int WIDTH_240 = 240;
    public static final int WIDTH_260 = 260;
    public static final int WIDTH_270 = 270;

    public static final int NUMBER_1000 =1000;
    /**
     * "12.0".endsWith(STRING_SPOT_0) is true, and STRING_ZERO_0 itself also ends with
     * STRING_SPOT_0.
     */
    public static final String STRING_ZERO_0="0.0";
    public static final String NEGATIVE_ONE="-1";

    /**
     * DATE_FORMAT_HH is "hh", the 12-hour field in SimpleDateFormat patterns, unlike the "HH" used
     * in DATE_FORMATS.
     */
    public static final String DATE_FORMAT_YYYY="yyyy";
    public static final String DATE_FORMAT_MM="MM";
    public static final String DATE_FORMAT_DD="dd";
    public static final String DATE_FORMAT_HH="hh";
    public static final String DATE_FORMAT_SS="ss";
    public static final String DATE_FORMAT_YYYY_MM="yyyy-MM";

    public static final String JI_MU_ALERT_EXCEPTION="JimuAlertException";
    public static final String FORWARD_SLASH="/";

    public static final String TWO_FORWARD_SLASH="//";
    public static final String API_SINGLE_QUOTES="'";
    public static final String API_QUESTION_MARK="?";
    /**
     * Together with RIGHT_BRACKET this encloses an expression: EQUAL_LEFT_BRACKET + "A1" +
     * RIGHT_BRACKET gives "=(A1)".
     */
    public static final String EQUAL_LEFT_BRACKET="=(";
    public static final String RIGHT_BRACKET=")";
    /**
     * JI_MU_COPY_SUFFIX is plain text, while JI_MU_COPY_CODE_SUFFIX is "__", the same value as
     * QUERY_SPLIT_STR.
     */
    public static final String JI_MU_COPY_SUFFIX="副本";
    public static final String JI_MU_COPY_CODE_SUFFIX="__";

    public static final String JM_VIEW_FIRST_LOAD="jmViewFirstLoad";
    public static final String RP_BAR="rpbar";
    public static final String COMPLETE_BLANK_ROW_LIST="completeBlankRowList";

    public static final String CHINESE_MINUTE="分";
    public static final String STRING_SPOT_0 =".0";
    /**
     * A lowercase phrase. String.contains is case-sensitive, so it finds this phrase only when
     * written with exactly this casing.
     */
    public static final String BAD_SQL_GRAMMAR ="bad SQL grammar";
    public static final String EXCEL_FAST="fast";
    public static final String EXCEL_PRIMARY = "primary";
    public static final String JSON_FORMAT="format";
    /**
     * Equals String.valueOf((Object) null), so it matches text made from a null reference as well
     * as a literal "null" input.
     */
    public static final String STRING_NULL="null";
    /**
     * Since "https" starts with "http", a startsWith test on STR_HTTP or DOWN_LOAD_HTTP already
     * accepts https addresses, while a test on HTTPS rejects plain http.
     */
    public static final String HTTPS="https";

    /**
     * 单选
     */
    public static final int SINGLE_CHOICE = 3;
    /**
     * 多选
     */
    public static final int MULTIPLE_CHOICE = 4;

    /**
     * 接口类型--SQL
     */
    public static final String SQL_TYPE="0";
    /**
     * 接口类型--Get
     */
    public static final String HTTP_GET="0";
    /**
     * 接口类型--POST
     */
    public static final String HTTP_POST="1";
    /**
     * 分页--否
     */
    public static final String IZ_PAGE_0="0";
    /**
     * 分页--是
     */
    public static final String IZ_PAGE_1="1";

    /**
     * 字符串拼接符号
     */
    public static final String WELL_NUMBER = "#";

    /**
     * sql_ 前缀
     */
    public static final String SQL_ = "sql_";

    /**
     * where and
     */
    public static final String SQL_WHERE_AND = "where and";

    /**
     * Fixed SQL text fragments whose spaces and case are part of the value. A plain contains or
     * replace finds them only when written exactly so; for example, "WHERE and" is not found by
     * SQL_WHERE_AND.
     */
    public static final String COMMA_WHERE = ", where";

    public static final String WHERE_SPACE = "where ";

    public static final String COMMA_SPACE = ", ";

    public static final String ALSO ="&";

    /**
     * The Java text is a backslash followed by "},", a regex for a literal "}," that suits split
     * or replaceAll. With String.replace the backslash would be searched for as well.
     */
    public static final String RIGHT_CURLY_BRACKET_COMMA ="\\},";

    /**
     * The reply Redis gives to a PING command; an equality test on it is case-sensitive.
     */
    public static final String PONG="PONG";

    /**
     * The name of a MySQL JDBC driver connection property, kept in its exact camel case.
     */
    public static final String ALLOWLOADLOCALINFILE="allowLoadLocalInfile";
    /**
     * 自动换行
     */
    public static final String TEXTWARP="textwrap";
    /**
     * 时间戳长度
     */
    public static final int TIME_STAMP_LENGTH = 13;
    /**
     * RGB长度
     */
    public static final int RGB_LENGTH_3=3;
    /**
     * 斜线长度3
     */
    public static final int SLASH_METER_LENGTH=3;
    /**
     * 数据库连接超时连接时间 5 秒
     */
    public static final int DB_CONNECT_MAX_TIME5=5;
    public static final int DB_CONNECT_MAX_TIME3=3;
    /**
     * message
     */
    public static final String STR_MESSAGE = "message";
    /**
     * http
     */
    public static final String STR_HTTP = "http";
    /**
     * API post
     */
    public static final String API_POST = "1";
    /**
     * API_GET
     */
    public static final String API_GET = "0";
    /**
     * 宋体
     */
    public static final String FONT_SONG = "宋体";
    /**
     * 横向(左右)扩展单元格数量
     */
    public static final int CROSS_CELL2=2;

    public static final int CROSS_CELL3=3;

    /**
     * A lowercase SQL keyword that begins a stored-procedure statement such as "call proc()"; a
     * case-sensitive check misses "CALL".
     */
    public static final String START_CALL = "call";
    /**
     * 时分秒日期格式
     */
    public static final String DATE_FORMAT_TYPE_1 = "yyyy-mm-dd HH:mm:ss";
    /**
     * 年月日日期格式
     */
    public static final String DATE_FORMAT_TYPE_2 = "yyyy-mm-dd";
    /**
     * 年份日期格式
     */
    public static final String DATE_FORMAT_TYPE_3 = "yyyy";
    /**
     * 年月日期格式
     */
    public static final String DATE_FORMAT_TYPE_4 = "yyyy-mm";
    /**
     * 月份日期格式
     */
    public static final String DATE_FORMAT_TYPE_5 = "MM";
    /**
     * 日期格式
     */
    public static final String DATE_FORMAT_TYPE_6 = "dd";

    /**
     * Same text as the Java field modifier keyword.
     */
    public static final String FIELDS_TYPE_TRANSIENT = "transient";
    /**
     * 颜色 字符串长度4
     */
    public static final int COLOR_LENGTH_4 = 4;
    /**
     * 颜色 字符串长度7
     */
    public static final int COLOR_LENGTH_7 = 7;
    /**
     * 不重复
     */
    public static final String NO_REPEAT = "no-repeat";

    /**
     * 全局样式配置
     */
    public static final String GENERAL_STYLE = "generalStyle";

    /**
     * 下拉框多选 分割符
     */
    public static final String DICT_SPLIT = "dictSplit";

    /**
     * 租户参数
     */
    public static final String HEADER_TENANT_ID = "JmReport-Tenant-Id";
    /**
     * There are two tenant header names, HEADER_TENANT_ID above and HEADER_TENANT_KEY, plus
     * TENANT_ID as a parameter name. Each is a separate string, so code that reads one does not
     * see a value sent under another.
     */
    public static final String HEADER_TENANT_KEY = "X-Tenant-Id";
    public static final String TENANT_ID = "tenantId";

    /**
     * A header name and a parameter name for the share token, split the same way as
     * HEADER_TOKEN_KEY and URL_TOKEN_KEY.
     */
    public static final String JMREPORT_SHARE_TOKEN = "JmReport-Share-Token";
    public static final String SHARE_TOKEN = "shareToken";

    /**
     * report数据源 sql查询类型参数代码 关联表
     */
    public static final String DB_SOURCE_TYPE_REPORT = "report";
    /**
     * 列表--否
     */
    public static final String IZ_LIST_0="0";
    /**
     * 列表--是
     */
    public static final String IZ_LIST_1="1";
    /**
     * 打印配置
     */
    public static final String JSON_PRINTINFO="printinfo";

    /**
     * 设计地址
     */
    public static final String JM_DESIGN_URL="/jmreport/index/";

    /**
     * 访问地址
     */
    public static final String JM_VIEW_URL="/jmreport/view/";


    /**
     * pageNo,pageSize,jmViewFirstLoad 在翻译时需要过滤掉
     */
    public static final String[] TRANSLATE_IGNORE_FIELDS = new String[]{PAGE_NO, PAGE_SIZE,JM_VIEW_FIRST_LOAD};


    /**
     * 导出报表
     */
    public static final String EXPORT_REPORT_KEY = "jimu_report";

    /**
     * 导出数据表
     */
    public static final String EXPORT_DB_KEY = "jimu_report_db_list";

    /**
     * 导出数据字段
     */
    public static final String EXPORT_DBFIELD_KEY = "jimu_report_db_field_list";

    /**
     * 导出数据参数
     */
    public static final String EXPORT_DBPARAM_KEY = "jimu_report_db_param";

    /**
     * 导出数据源
     */
    public static final String EXPORT_DATASOURCE_KEY = "jimu_report_data_source";

    /**
     * 导出数据字典
     */
    public static final String EXPORT_DICT_KEY = "jimu_dict";

    /**
     * 导出数据字典项
     */
    public static final String EXPORT_DICTITEM_KEY = "jimu_dict_item";

    /**
     * 导出联动配置
     */
    public static final String EXPORT_LINK_KEY = "jimu_report_link";


    public static final String STRING_EMPTY = "";

    public static final String JSON_CELL_FILTER_NEGATIVE = "filterNegative";
    public static final String JSON_CELL_FILTER_EMPTY_VALUE = "filterEmptyValue";
    public static final String JSON_CELL_FILTER_ZERO_VALUE = "filterZeroValue";

    public static final String JSON_CELL_NO_CALCULATE = "noCalculate";


    public static final String JSON_CELL_FIXED_HEAD = "fixedHead";
    public static final String JSON_CELL_FIXED_TAIL = "fixedTail";


    public static final String JSON_CELL_TEMP_LINE_END = "tempLineEndCells";

    public static final String JSON_CELL_RIGHT_FOLLOW_EXTEN = "rightFollowExten";

    public static final String JSON_CELL_DYNAMIC_DATA_TYPE = "dynamicDataType";

    /**
     * 允许有设计和查看权限角色
     */
    public static final String[] ALLOW_DESIGN_AND_VIEW_ROLE=new String[]{"admin"};

    /**
     * 允许有查看权限角色
     */
    public static final String[] ALLOW_VIEW_ROLE = new String[]{"admin","test"};

    /**
     * 小计文本
     */
    public static final String JSON_CELL_SUBTOTAL_TEXT = "subtotalText";

    /**
     * 字典翻译值后缀
     */
    public static final String DICT_VALUE_SUFFIX = "_dictValue";

    /**
     * Only the two lowercase spellings of white. An exact match against this array misses "#FFF"
     * or "#FFFFFF", so lowercasing the input first lets both cases match.
     */
    public static final String[] BG_WHITE=new String[]{"#fff", "#ffffff"};

    /**
     * base64图片头部
     */
    public static final String BASE_IMAGE_PREFIX="data:image/";

    public static final String JSON_PRINT_CONFIG = "printConfig";

    public static final String PAGINATION_START = "paginationStart";

    public static final String JSON_PRINT_WATERMARK_SHOW = "watermarkShow";

    public static final String JSON_PRINT_WATERMARK_TEXT = "watermarkText";

    public static final String JSON_PRINT_WATERMARK_COLOR = "watermarkColor";

    public static final String JSON_PRINT_FONTSIZE = "fontsize";

    public static final String JSON_PRINT_ROTATION_ANGLE = "rotationAngle";

    public static final String JSON_PRINT_HEADER_FOOTER_SHOW = "headerFooterShow";

    public static final String HEADER_LOCATION = "headerLocation";

    public static final String FOOTER_LOCATION = "footerLocation";

    public static final String HEADER_TEXT = "headerText";

    public static final String FOOTER_TEXT = "footerText";

    /**
     * 共享数据源type
     */
    public static final String DB_TYPE_SHARED_DATASOURCE = "4";

    /**
     * 共享数据源代码
     */
    public static final Integer IS_SHARED_SOURCE = 1;




    /**
     * Uppercase "FILES", unlike the numeric REPORT_DB_FILES code "5" above; the two are different
     * values and are not interchangeable.
     */
    public static final String DATA_SOURCE_DB_TYPE_FILES = "FILES";
    public static final String JSON_CELL_BORDER_STYLE_THIN = "thin";
    public static final String JSON_CELL_BORDER_STYLE_MEDIUM = "medium";
    public static final String JSON_CELL_BORDER_STYLE_THICK = "thick";
    public static final String JSON_CELL_BORDER_STYLE_DASHED = "dashed";
    public static final String JSON_CELL_BORDER_STYLE_DOTTED = "dotted";

    /**
     * String and int forms of the same 1/0 flag. "1" never equals the int 1, so compare a value
     * with the constant of its own type.
     */
    public static final String COMMON_YEA="1";
    public static final String COMMON_NAY="0";

    public static final int COMMON_YEA_INT=1;
    public static final int COMMON_NAY_INT=0;

    /**
     * Three level names; any other text matches none of them, so code that branches on them needs
     * its own default case.
     */
    public static final String SQL_INJECTION_LEVEL_STRICT = "strict";
    public static final String SQL_INJECTION_LEVEL_BASIC = "basic";
    public static final String SQL_INJECTION_LEVEL_NONE = "none";
    /**
     * One comma-joined string rather than an array. Splitting on COMMA gives five names:
     * base64Img, img, qrcode, barcode and richText. DISPLATE.contains("img") is true, while
     * contains("Img") is also true because it matches inside "base64Img", so checks should split
     * first.
     */
    public static final String DISPLATE="base64Img,img,qrcode,barcode,richText";

    public static final String AUTO_HEIGHT="autoHeight";
    public static final String PAGING_ROW="pagingRow";

    /**
     * 图片布局类型
     */
    public static final String IMG_SIZE = "imgSize";

    /**
     * Image layout codes run as strings from "0" to "5" and belong with the IMG_SIZE key.
     */
    public static final String IMG_SIZE_COVER = "0";

    public static final String IMG_SIZE_CONTAIN = "1";

    public static final String IMG_SIZE_WIDTH = "2";

    public static final String IMG_SIZE_HEIGHT = "3";

    public static final String IMG_SIZE_CENTER = "4";

    public static final String IMG_SIZE_TENSILE = "5";

    public static final String NO_HALF_UP="noHalfUp";

    public static final String EXPORT_TYPE_EXCEL = "excel";

    public static final String EXPORT_TYPE_PDF = "pdf";

    public static final String EXPORT_TYPE_WORD = "word";



    /**
     * 单元格宽度高度
     */
    public static final String MEDIA_CELL_WIDTH_HEIGHT = "WidthAndHeight";

    /**
     * 报表设计器使用的json数据键
     */
    public static class ReportKeys {
        /**
         * String keys for the designer's JSON, grouped in a nested static class; negativeOne has
         * the same text as NEGATIVE_ONE in the outer class.
         */
        public static final String negativeOne = "-1";

        public static final String reportIdKey = "reportId";

        public static final String datasKey = "datas";

        public static final String submitHandlersKey = "submitHandlers";

        public static final String typeKey = "type";

        public static final String isMainKey = "isMain";

        public static final String apiUrlKey = "apiUrl";

        public static final String javaTypeKey = "javaType";

        public static final String javaValueKey = "javaValue";

        public static final String dbTableKey = "dbTable";

        public static final String dbSourceKey = "dbSource";

        public static final String fkFieldKey = "fkField";

        public static final String idFieldKey = "idField";

        public static final String idStrategyKey = "idStrategy";

        public static final String recordSubTableOrCollectionKey = "recordSubTableOrCollection";

        public static final String groupKey = "group";

        public static final String rangeKey = "range";

        public static final String recordKey = "record";

        public static final String fillFormKey = "fillForm";

        public static final String fieldKey = "field";

        public static final String originFieldKey = "originField";

        public static final String componentFlagKey = "componentFlag";

        public static final String precisionKey = "precision";

        public static final String multipleKey = "multiple";

        public static final String valueKey = "value";

        public static final String dateFormatKey = "dateFormat";

        public static final String dbFieldBindKey = "dbFieldBind";

        public static final String recordIndexKey = "recordIndex";

        public static final String defaultValueKey = "defaultValue";

        public static final String jmRecordIdKey = "jmRecordId";

        public static final String queryFormSettingKey = "queryFormSetting";

        public static final String useQueryFormKey = "useQueryForm";
    }

}
