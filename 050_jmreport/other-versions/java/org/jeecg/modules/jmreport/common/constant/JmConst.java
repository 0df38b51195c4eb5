/*
 * Holds the shared string and number keys the report engine uses for report JSON fields, cell
 * style names, query modes, dataset types, formula names, date format codes and request
 * parameters. Several names share one value, for example HEADER_TOKEN_KEY and LOCAL_TOKEN_KEY, or
 * QRCODE_LIST and JSON_QRCODE, so either name matches the same JSON key or header.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * const 常量
 *
 */
public class JmConst {

    /**
     * 密码统一加盐
     */
    public static final String PASSWORD_PRE = "@JimuReport";

    /**
     * 联机excel默认code
     */
    public static final String OL_EXCEL_CODE = "excel_config_id";


    /**
     * 测试code
     */
    public static final String test_code = "test";

    /**
     * -1表示不是模板.0:决策报表.1:增强报表
     */
    public static final Integer TEMPLATE_FLAG_1 = 1;
    /**
     * These are boxed Integer values; compare them with equals when the other side is also an
     * Integer, since == between two Integer objects compares references.
     */
    public static final Integer TEMPLATE_FLAG_0 = 0;

    /**
     * 1表示字段占查询
     */
    public static final Integer FIELD_IS_QUERY = 1;
    /**
     * 查询字段与原始字段之间的拼接字符串
     */
    public static final String QUERY_SPLIT_STR = "__";
    /**
     * 查询方式
     * 1.单值
     * 2.范围值 rangeText
     * 3.下拉多选 multiText
     */
    public static final Integer QUERY_MODE_RANGE = 2;
    public static final Integer QUERY_MODE_MULTI_SELECT = 3;
    public static final Integer QUERY_MODE_SINGLE = 1;

    /**
     * 前端UMD代码组件
     */
    public static final String WIDGET_NUMBER = "number";
    /**
     * The widget names are lowercase, while WIDGET_TYPE_STRING further down is "String" with a
     * capital S; string equality is case-sensitive, so the two never match each other.
     */
    public static final String WIDGET_STR = "string";
    public static final String WIDGET_DATE = "date";
    public static final String WIDGET_DATETIME = "datetime";

    /**
     * 报表数据集类型:默认 sql
     */
    public static final String REPORT_DB_SQL = "0";
    /**
     * Dataset types are the strings "0" to "3", not numbers, so a stored type must be compared
     * with String equality against these values.
     */
    public static final String REPORT_DB_API = "1";
    public static final String REPORT_DB_JAVABEAN = "2";
    public static final String REPORT_DB_JSON = "3";



    /**
     * header 里面token的参数名
     */
    public static final String HEADER_TOKEN_KEY = "X-Access-Token";


    /**
     * URL 里面token的参数名
     */
    public static final String URL_TOKEN_KEY = "token";


    /**
     * domain URL
     */
    public static final String DOMAIN_KEY = "domainURL";


    /**
     * 属性库表字段
     */
    public static final String DICT_CODE = "dictCode";

    /** 创建人 */
    public static final String CREATE_BY = "createBy";
    /** 创建时间 */
    public static final String CREATE_TIME = "createTime";
    /** 更新人 */
    public static final String UPDATE_BY = "updateBy";
    /** 更新时间 */
    public static final String UPDATE_TIME = "updateTime";

    public static final String ID = "id";

    public static final String EXCEL_CONFIG_ID = "excelConfigId";

    /**
     * 整表打印
     */
    public static final String PRINT_ALL = "printAll";

    /**
     * 图表参数
     */
    public static final String CHART_LIST = "chartList";

    /**
     * 图片参数
     */
    public static final String IMG_LIST = "imgList";

    /**
     * 基础码参数
     */
    public static final String BARCODE_LIST = "barcodeList";

    /**
     * 二维码参数
     */
    public static final String QRCODE_LIST = "qrcodeList";

    /**
     * 单元格背景
     */
    public static final String BACKGROUND = "background";

    /**
     * 是否显示
     */
    public static final String CELL_DISPLAY = "display";

    public static final String LAYER_ID = "layer_id";

    /**
     * JIMUJSON的关键字
     */
    public static final String JSON_DATA = "data";
    /**
     * JSON_TOTAL_DEF_NUM holds "0" as a string, not as an Integer.
     */
    public static final String JSON_LINKS = "links";
    public static final String JSON_TOTAL = "total";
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

    /**
     * JSON_QRCODE, JSON_CHART and JSON_IMG repeat the values of QRCODE_LIST, CHART_LIST and
     * IMG_LIST above, so both names address the same JSON key.
     */
    public static final String JSON_LOOP = "loopBlockList";
    public static final String JSON_ZONED = "zonedEditionList";
    public static final String JSON_QRCODE = "qrcodeList";
    public static final String JSON_CHART = "chartList";
    public static final String JSON_IMG = "imgList";
    public static final String CELL_LINE_START = "lineStart";

    /**
     * Same value as LEN further down; either constant reads the same "len" key.
     */
    public static final String JSON_LEN = "len";

    public static final String JSON_EXP_DATA = "expData";

    // 单元格
    public static final String JSON_CELLS = "cells";
    /**
     * DICT_TEXT further down holds the same "text" string.
     */
    public static final String JSON_CELL_TEXT  = "text";
    public static final String JSON_CELL_DYNAMICMERGE = "dynamicMerge";
    public static final String JSON_CELL_VIRTUAL = "virtual";
    /**
     * The sort values asc, desc and default are lowercase and are matched as exact strings.
     */
    public static final String JSON_CELL_SORT = "sort";
    public static final String JSON_CELL_SORT_ASC = "asc";
    public static final String JSON_CELL_SORT_DESC = "desc";
    public static final String JSON_CELL_SORT_DEFAULT = "default";
    // 起始行index
    public static final String JSON_SRI = "sri";
    // 结束行index
    public static final String JSON_ERI = "eri";
    // 起始列index
    public static final String JSON_SCI = "sci";
    // 结束列index
    public static final String JSON_ECI = "eci";
    // 循环次数
    public static final String JSON_LT = "loopTime";
    // 数据集
    public static final String JSON_DB = "db";
    // 层级关系
    public static final String JSON_DIRECTION = "direction";
    /**
     * JSON_DIRECTION_CUSTOM is "customGroup", the same word as ExpConstant.CUSTOMGROUP without its
     * opening parenthesis.
     */
    public static final String JSON_DIRECTION_UP = "up";
    public static final String JSON_DIRECTION_RIGHT = "right";
    public static final String JSON_DIRECTION_CUSTOM = "customGroup";
    //本期合计计算标识
    public static final String JSON_AGGREGATE = "aggregate";
    // 开启分组
    public static final String JSON_CELL_GROUP = "group";
    // 层级
    public static final String JSON_CELL_INDEX = "cellIndex";

    public static final String JSON_ROW_INDEX = "rowIndex";
    public static final String JSON_GROUP_FIELD = "groupField";
    public static final String JSON_IS_GROUP = "isGroup";

    public static final String JSON_DB_EXPS = "dbexps";

    public static final String DATA_LIST = "dataList";
    public static final String LINK_LIST = "linkList";


    /**
     * CELL_HEIGHT and JSON_HEIGHT both hold "height"; CELL_STYLE is "style" while JSON_STYLES is
     * the plural "styles", so those two are different keys.
     */
    public static final String CELL_WIDTH = "width";
    public static final String CELL_HEIGHT = "height";
    public static final String CELL_STYLE = "style";
    public static final String JSON_STYLES = "styles";

    public static final String JSON_HEIGHT = "height";

    /**
     * umd
     */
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
    /**
     * Unlike the other style words here, MIDDLE is uppercase, so a case-sensitive comparison with
     * "middle" does not match it.
     */
    public static final String MIDDLE = "MIDDLE";

    public static final String CENTER = "center";
    public static final String BORDER = "border";
    public static final String COLOR = "color";
    public static final String BG_COLOR = "bgcolor";
    public static final String FONT = "font";
    public static final String UNDERLINE = "underline";
    public static final String STRIKE = "strike";
    public static final String ITALIC = "italic";

    /**
     * 语句关键字
     */
    public static final String SQL_SELECT = "select";
    /**
     * The SQL keywords are lowercase; matching them against uppercase statement text needs a
     * case-insensitive comparison.
     */
    public static final String SQL_FROM = "from";
    public static final String SQL_WHERE = "where";

    /**
     * 字典值取值字段
     */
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
     * Read with the standard Java date-pattern letters, MM is month, mm is minute and HH is the
     * 24-hour hour, giving a 14-digit string with no separators.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * "NaN" is also the text Double.toString returns for a not-a-number value.
     */
    public static final String NAN = "NaN";
    public static final String LANDSCAPE = "landscape";


    public static final String RENDERED = "rendered";

    /**
     * 计算函数
     */
    public static final String SUM = "=SUM";
    public static final String AVERAGE = "=AVERAGE";
    public static final String MAX = "=MAX";
    public static final String MIN = "=MIN";
    public static final String COMMA = ",";
    public static final Integer PDF_NUMBER_1 = 1;
    public static final Integer PDF_NUMBER_2 = 2;
    public static final Integer PDF_NUMBER_3 = 3;
    public static final String EQUAL_SIGN = "=";

    /**
     * OPERATOR lists the same four characters as PDF_ADD, PDF_REDUCE, PDF_RIDE and PDF_EXCEPT in
     * the same order, and matches ExpConstant.OPERATOR.
     */
    public static final String[] OPERATOR = {
            "+", "-", "*", "/"
   };
    public static final String PDF_ADD = "+";
    public static final String PDF_REDUCE = "-";
    public static final String PDF_RIDE = "*";
    public static final String PDF_EXCEPT = "/";
    /**
     * Each formula constant above is EQUAL_SIGN plus one of these names: "=" + "SUM" gives "=SUM",
     * the value of SUM. ExpConstant.SUM adds an opening parenthesis and is therefore a different
     * string.
     */
    public static final String[] JIMUREPORT_FUNCTION = {
            "SUM", "AVERAGE", "MAX" , "MIN"
    };

    public static final String SYS_BASE_PATH = "sys_base_path";
    public static final String API_BASE_PATH = "api_base_path";
    /**
     * 日期
     */
    public static final String YYYY_MM_DD_1 = "yyyy\"年\"m\"月\"d\"日\";@";
    /**
     * These are spreadsheet number-format codes: in YYYY_MM_DD_1 the quoted characters are literal
     * text and the trailing ";@" adds a text section, and in HH_MM_SS the m after h stands for
     * minutes.
     */
    public static final String YYYY_MM_DD_2 = "yyyy/m/d;@";
    public static final String HH_MM_SS = "h:mm:ss;@";
    /**
     * The doubled backslash in the Java source yields one backslash, which escapes the following
     * space in the format code.
     */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy/m/d\\ h:mm:ss";

    /**
     * 日期格式替换
     */
    public static final String GENERAL_NUMBER = "General";
    /**
     * MM_MOUTH ("m") is a substring of MM_MINUTE ("mm"), so a plain contains or replace test for
     * the month letter also matches minute text.
     */
    public static final String YYYY_YEAR = "y";
    public static final String MM_MOUTH = "m";
    public static final String DD_DAY = "d";
    public static final String HH_HOUR = "h";
    public static final String MM_MINUTE = "mm";
    public static final String SS_SECOND = "s";


    /**
     * These are the same strings as CommonConstant.PAGESIZE and PAGENO;
     * TestDataSetFactory.createPageData reads its paging values under these keys.
     */
    public static final String PAGE_SIZE = "pageSize";
    public static final String PAGE_NO = "pageNo";
    /**
     * 数据源取值类型
     */
    public static final Integer DB_SEARCH_1 = 1;

    /**
     * 主子表
     */
    public static final String SUB_REPORT = "subReport";
    public static final String MAIN_FIELD = "mainField";
    public static final String SUB_PARAM = "subParam";
    public static final String SUB_CODE = "sub";
    public static final String MAIN_CODE = "main";

    /**
     * 所占行列
     */
    public static final String COLSPAN = "colspan";
    public static final String ROWSPAN = "rowspan";

    /**
     * 链接跳转类型
     */
    public static final String LINK_TYPE_4 = "4";


    public static final String DOWN_LOAD_HTTP = "http";

    /**
     * The caller's value is concatenated directly after the trailing code= query parameter; the
     * constant applies no encoding.
     */
    public static final String MAP_URL = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=";

    /**
     * 请求的Token
     */
    public static final String LOCAL_TOKEN_KEY = "X-Access-Token";

    /**
     * TOKEN_KEY and URL_TOKEN_KEY both hold "token", and LOCAL_TOKEN_KEY matches HEADER_TOKEN_KEY;
     * JmReportTokenServiceI.getToken uses the same two literals, URL parameter first, then header.
     */
    public static final String TOKEN_KEY = "token";

    public static final String MAP_FLAG = "0";

    public static final String MAP_TYPE_3 = "3";

    public static final String FONT_NAME = "name";

    /**
     * A relative path to a .TTC TrueType collection file, with ",0" carried in the same string.
     */
    public static final String FONT_PATH = "jmreport/font/SIMSUN.TTC,0";

    /**
     * 单元格格式化字典类型
     */
    public static final String CELL_FORMAT_NUMBER = "number";
    /**
     * CELL_FORMAT_NUMBER, CELL_FORMAT_DATE and CELL_FORMAT_DATETIME share their values with
     * WIDGET_NUMBER, WIDGET_DATE and WIDGET_DATETIME.
     */
    public static final String CELL_FORMAT_PERCENT = "percent";
    public static final String CELL_FORMAT_RMB = "rmb";
    public static final String CELL_FORMAT_USD = "usd";
    public static final String CELL_FORMAT_EUR = "eur";
    public static final String CELL_FORMAT_DATE = "date";
    public static final String CELL_FORMAT_DATE2 = "date2";
    public static final String CELL_FORMAT_TIME = "time";
    public static final String CELL_FORMAT_DATETIME = "datetime";

    /**
     * Only the five numeric formats are listed, so a lookup in this array is true for number,
     * percent, rmb, usd and eur and false for date, date2, time and datetime.
     */
    public static final String[] NUMBER_FUNCTION = {
            CELL_FORMAT_NUMBER,
            CELL_FORMAT_PERCENT,
            CELL_FORMAT_RMB, CELL_FORMAT_USD,
            CELL_FORMAT_EUR
    };

    /**
     * 默认字体
     */
    public static String FONT_FAMILY = "Microsoft YaHei";

    /**
     * REDIS, MONGODB and FONT_FAMILY are static but not final, so a reassignment changes the value
     * for every later reader. NO_SQL copies the two values when the class is initialised and keeps
     * the old strings after such a change.
     */
    public static String REDIS = "redis";

    public static String MONGODB = "mongodb";

    /**
     * 不支持的数据库
     */
    public static final String[] NO_SQL = {REDIS, MONGODB};
    /**
     * 分享查询控件参数
     */
    public static final String SHARED_QUERY_PARAM = "shared_query_param";

    /**
     * 解析表达式的前缀
     */
    public static final String FXG = "JIMUFXG";

    /**
     * 表达式中传的参数个数
     */
    public static final String JM_EXP_ARG_SIZE = "JM_EXP_ARG_SIZE";

}
