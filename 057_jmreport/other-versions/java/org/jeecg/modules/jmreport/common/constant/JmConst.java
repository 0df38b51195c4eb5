/*
 * Holds the string and number constants that the report code and the interceptors share by name:
 * JSON keys of the report layout, cell and style keys, query and widget settings, data-set type
 * codes and audit field names. Values are compared as exact, case-sensitive strings, so renaming a
 * value changes what every user of the constant matches.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * 积木报表统一命名规范
 *
 */
public class JmConst {
	//在线excel字典code
	public static final String OL_EXCEL_CODE="excel_config_id";

	/**
	 * Lower-case name, but it is an ordinary constant like the rest.
	 */
	public static final String test_code="test";


	//---------新的字段命名规范---------
	public static final Integer TEMPLATE_FLAG_1 = 1;
	/**
	 * Template flag values are boxed Integers, so they are compared with equals rather than ==.
	 */
	public static final Integer TEMPLATE_FLAG_0 = 0;
	public static final Integer FIELD_IS_QUERY = 1;
	/**
	 * A separator of two underscores, kept as a String so callers can split on it or join with it.
	 */
	public static final String QUERY_SPLIT_STR = "__";
	public static final Integer QUERY_MODE_RANGE = 2;
	public static final Integer QUERY_MODE_MULTI_SELECT = 3;
	/**
	 * Query modes are numbered 1 for single, 2 for range and 3 for multi-select; a new mode needs
	 * a number not already used here.
	 */
	public static final Integer QUERY_MODE_SINGLE = 1;

	//控件类型
	public static final String WIDGET_NUMBER = "number";
	/**
	 * Widget type names are lower case; WIDGET_TYPE_STRING further down is the capitalised
	 * "String", a separate value.
	 */
	public static final String WIDGET_STR = "string";
	public static final String WIDGET_DATE = "date";
	public static final String WIDGET_DATETIME = "datetime";


	//报表类型
	/**
	 * SQL数据集
	 */
	public static final String REPORT_DB_SQL = "0";

	/**
	 * API数据集
	 */
	public static final String REPORT_DB_API = "1";
	
	/**
	 * 自定义数据集(javabean)
	 */
	public static final String REPORT_DB_JAVABEAN = "2";
	
	/**
	 * header及URL中的token key
	 */
	public static final String HEADER_TOKEN_KEY="X-Access-Token";
	/**
	 * getToken in JmReportTokenServiceI checks this query parameter first and falls back to the
	 * HEADER_TOKEN_KEY header only when the parameter is missing.
	 */
	public static final String URL_TOKEN_KEY="token";
	
	/**
	 * URL中的domain key
	 */
	public static final String DOMAIN_KEY="domainURL";
	
	/**
	 * 字段
	 */
	public static final String DICT_CODE = "dictCode";
	/**
	 * MinidaoInterceptor matches entity field names against createBy and createTime on insert and
	 * against updateBy and updateTime on update, and fills them with the username and the current
	 * Date.
	 */
	public static final String CREATE_BY = "createBy";
	public static final String CREATE_TIME = "createTime";
	public static final String UPDATE_BY = "updateBy";
	public static final String UPDATE_TIME = "updateTime";
	/**
	 * Plain key names for record id, the Excel config link and print and media lists inside report
	 * JSON.
	 */
	public static final String ID = "id";
	public static final String EXCEL_CONFIG_ID = "excelConfigId";
	public static final String PRINT_ALL = "printAll";
	public static final String CHART_LIST = "chartList";
	public static final String IMG_LIST = "imgList";
	public static final String BARCODE_LIST = "barcodeList";
	public static final String QRCODE_LIST = "qrcodeList";
	public static final String BACKGROUND = "background";
	public static final String CELL_DISPLAY = "display";
	public static final String LAYER_ID = "layer_id";
	
	/**
	 * 列表json key
	 */
	public static final String JSON_DATA = "data";
	public static final String JSON_LINKS = "links";
	public static final String JSON_TOTAL = "total";
	public static final String JSON_RECORDS = "records";
	/**
	 * The default total is the string "0", not a number, so it can go straight into string-valued
	 * JSON.
	 */
	public static final String JSON_TOTAL_DEF_NUM = "0";
	public static final String JSON_COUNT = "count";
	public static final String JSON_MERGES = "merges";
	public static final String JSON_MERGE = "merge";
	public static final String JSON_ROW = "row";
	public static final String JSON_CELL = "cell";
	public static final String JSON_ROWS = "rows";
	public static final String JSON_COLS = "cols";
	public static final String JSON_COL= "col";
	/**
	 * Key names in this block are matched exactly against the report layout JSON, so each must
	 * match the spelling used there.
	 */
	public static final String JSON_LOOP ="loopBlockList";
	public static final String CELL_LINE_START = "lineStart";
	public static final String JSON_LEN ="len";
	public static final String JSON_EXP_DATA ="expData";
	public static final String JSON_CELLS = "cells";
	public static final String JSON_CELL_TEXT = "text";
	/**
	 * Used as given; the paired keys sri and eri are kept side by side.
	 */
	public static final String JSON_SRI = "sri";
	public static final String JSON_ERI = "eri";
	public static final String JSON_DB = "db";
	public static final String JSON_DIRECTION = "direction";
	public static final String JSON_DIRECTION_UP = "up";
	public static final String JSON_DIRECTION_RIGHT = "right";
	public static final String JSON_AGGREGATE = "aggregate";
	public static final String JSON_CELL_GROUP = "group";
	public static final String JSON_CELL_INDEX = "cellIndex";
	public static final String JSON_ROW_INDEX = "rowIndex";
	public static final String JSON_GROUP_FIELD = "groupField";
	public static final String JSON_IS_GROUP = "isGroup";
	/**
	 * The key is the single lower-case word "dbexps", with no separator.
	 */
	public static final String JSON_DB_EXPS="dbexps";
	
	/**
	 * 数据上下文
	 */
	public static final String DATA_LIST = "dataList";
	/**
	 * Key names for the lists held in the data context.
	 */
	public static final String LINK_LIST = "linkList";
	
	
	/**
	 * 单元格key
	 */
	public static final String CELL_WIDTH = "width";
	/**
	 * CELL_HEIGHT and JSON_HEIGHT further down hold the same text "height"; changing one leaves
	 * the other as it is.
	 */
	public static final String CELL_HEIGHT = "height";
	public static final String CELL_STYLE = "style";
	public static final String JSON_STYLES = "styles";
	public static final String JSON_HEIGHT = "height";
	public static final String CELL_SRC = "src";
	
	/**
	 * 样式
	 */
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
	 * Unlike the other style values, this one is upper case, so an exact comparison against it
	 * needs "MIDDLE" spelt in capitals.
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
	 * 数据库
	 */
	public static final String SQL_SELECT = "select";
	/**
	 * SQL keywords are lower case; matching them against SQL text of another case needs a
	 * case-insensitive comparison.
	 */
	public static final String SQL_FROM = "from";
	public static final String SQL_WHERE = "where";
	/**
	 * DICT_TEXT shares the text "text" with JSON_CELL_TEXT and DICT_VALUE is "value"; the pairs
	 * are kept as separate constants.
	 */
	public static final String DICT_TEXT = "text";
	public static final String DICT_VALUE = "value";
	
	/**
	 * 查询条件
	 */
	public static final String FIELD_NAME = "fieldName";
	public static final String FIELD_TEXT = "fieldText";
	public static final String WIDGET_TYPE = "widgetType";
	public static final String ORDER_NUM = "orderNum";
	/**
	 * Capitalised "String", distinct from the lower-case WIDGET_STR value "string".
	 */
	public static final String WIDGET_TYPE_STRING = "String";
	
	/**
	 * java数据集spring-key
	 */
	public static final String SPRING_KEY = "spring-key";
	/**
	 * Key names for defining a JavaBean data set, one naming a Spring bean and one naming a Java
	 * class.
	 */
	public static final String JAVA_CLASS = "java-class";

	//是否可拖拽
	public static final String IS_DRAG = "isDrag";

	/**
	 * Same text as JSON_LEN; the two constants are independent.
	 */
	public static final String LEN = "len";

	public static final String VIRTUAL = "virtual";
	/**
	 * Pattern for a 14-digit timestamp with no separators: four year digits, then two digits each
	 * for month, day, hour (24-hour), minute and second.
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Same text that Double.toString gives for Double.NaN, so a formatted non-number can be
	 * compared against it.
	 */
	public static final String NAN = "NaN";

	/**
	 * 报表方向
	 */
	public static final String LANDSCAPE = "landscape";
	public static final String RENDERED = "rendered";
	public static final String SYS_BASE_PATH = "sys_base_path";
	/**
	 * Key names for base path settings, one for the system and one for the API.
	 */
	public static final String API_BASE_PATH = "api_base_path";
}
