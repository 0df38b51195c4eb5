/*
 * Central table of shared literal values: account name lists, JSON and request keys, header names,
 * style and format codes, date patterns, table names and numeric literals. They are all public
 * static fields of one class that has no methods. Many values appear under several names, for
 * example typeOne, typeOneB and typeOneC are all 1, and qrcodeListKey equals qrcodeListAlt, so
 * changing one field leaves its twins unchanged. Most fields are final, but superUsernames,
 * developerUsernames, defaultFontName and the two cache type names are not, and array elements can
 * be written in every case.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * Final String and primitive fields with literal values are compile-time constants that get copied
 * into each caller's class file, so changing one here takes effect only after the callers are
 * recompiled. Integer and array fields are read at run time instead.
 */
public class CommonConstants {
    /** 管理员账号*/
    public static String[] superUsernames = {"lowdeveloper","admin"};
    /** 开发者账号*/
    public static String[] developerUsernames = {"lowdeveloper","admin",  "dbadeveloper"};

    /**
     * developerUsernames above holds every entry of superUsernames plus one more name.
     */
    public static final String createdKey = "created";
    public static final String tenantKey = "tenant";
    /**
     * Chinese message texts: this one says the user account could not be obtained, and the next
     * says the tenant ID could not be obtained.
     */
    public static final String userNotFoundMsg = "获取不到用户账号";
    public static final String tenantNotFoundMsg = "获取不到租户ID";
    public final static String jimuReportMarker = "@JimuReport";
    public final static String jmAesMarker = "@JmAES";
    public final static String defaultConfigId = "c306e6eb-fdba-11e7-9bb0-00163e0004bf";
    /**
     * Snake-case form of the same name that excelConfigIdField spells in camel case; code must use
     * whichever spelling matches the data it reads.
     */
    public final static String excelConfigIdKey = "excel_config_id";
    public final static String testValue = "test";
    /**
     * Boxed Integer values are autoboxed through Integer.valueOf, which caches -128 to 127, so
     * typeOne, typeOneB and typeOneC share one object and even == between them is true; equals
     * compares by value for any range.
     */
    public static final Integer typeOne = 1;
    public static final Integer typeZero = 0;
    public static final Integer typeOneB = 1;
    /**
     * Holds the same two characters as doubleUnderscoreAlt further down.
     */
    public static final String doubleUnderscore = "__";
    public static final Integer typeTwo = 2;
    public static final Integer typeThree = 3;
    public static final Integer typeOneC = 1;

    /**
     * The text of dateType and datetimeType is repeated later as dateTypeAlt and datetimeTypeAlt.
     */
    public static final String numberType = "number";
    public static final String stringType = "string";
    public static final String dateType = "date";
    public static final String datetimeType = "datetime";
    /**
     * String digits; the same texts recur as zeroValue, zeroStr1 to zeroStr5, oneStr, threeAlt and
     * others, so an equals check against any twin gives the same result.
     */
    public static final String zeroString = "0";
    public static final String oneString = "1";
    public static final String twoString = "2";
    public static final String threeString = "3";
    /**
     * Servlet header lookup by name ignores case; accessTokenHeaderAlt holds the identical text.
     */
    public static final String accessTokenHeader = "X-Access-Token";
    public static final String tokenKey = "token";
    public static final String domainUrlKey = "domainURL";
    public static final String dictCodeKey = "dictCode";
    public static final String createByKey = "createBy";
    public static final String createTimeKey = "createTime";
    public static final String updateByKey = "updateBy";
    public static final String updateTimeKey = "updateTime";
    public static final String idKey = "id";
    public static final String excelConfigIdField = "excelConfigId";
    public static final String printAllKey = "printAll";
    public static final String chartListKey = "chartList";
    public static final String imgListKey = "imgList";
    public static final String barcodeListKey = "barcodeList";
    public static final String qrcodeListKey = "qrcodeList";
    public static final String backgroundKey = "background";
    public static final String displayKey = "display";
    /**
     * The one snake-case key among the camel-case JSON keys around it, so it must be matched
     * exactly as written.
     */
    public static final String layerIdKey = "layer_id";
    public static final String dataKey = "data";
    public static final String linksKey = "links";
    public static final String totalKey = "total";
    public static final String jeecgTotalKey = "jeecg_total";
    public static final String recordsKey = "records";
    public static final String zeroValue = "0";
    public static final String countKey = "count";
    public static final String mergesKey = "merges";
    public static final String mergeKey = "merge";
    public static final String rowKey = "row";
    public static final String cellKey = "cell";
    public static final String rowsKey = "rows";
    public static final String colsKey = "cols";
    public static final String colKey = "col";
    public static final String loopBlockListKey = "loopBlockList";
    public static final String zonedEditionListKey = "zonedEditionList";
    /**
     * These three hold the same text as qrcodeListKey, chartListKey and imgListKey.
     */
    public static final String qrcodeListAlt = "qrcodeList";
    public static final String chartListAlt = "chartList";
    public static final String imgListAlt = "imgList";
    public static final String lineStartKey = "lineStart";
    public static final String lenKey = "len";
    public static final String expDataKey = "expData";
    /**
     * Contains no regex metacharacters, so String.split treats it literally, e.g. "a&dbLink&b"
     * splits into "a" and "b".
     */
    public static final String dbLinkSeparator = "&dbLink&";
    public static final String cellsKey = "cells";
    public static final String textKey = "text";
    public static final String calcFuncKey = "calcfunc";
    public static final String decimalPlacesKey = "decimalPlaces";
    public static final String dynamicMergeKey = "dynamicMerge";
    public static final String virtualKey = "virtual";
    public static final String sortKey = "sort";
    /**
     * Escaped because a bare "|" in a regex means alternation of two empty patterns;
     * "a|b".split(pipeRegex) gives "a" and "b", whereas an unescaped pipe would split between
     * every character.
     */
    public static final String pipeRegex = "\\|";
    public static final String jeTempTextKey = "jeTempText";
    /**
     * Contains "$", which String.replaceAll and Matcher treat as a group reference in replacement
     * text and as an end anchor in a pattern; String.replace and contains handle it literally.
     */
    public static final String expValPlaceholder = "$expVal$";
    public static final String ascKey = "asc";
    public static final String descKey = "desc";
    public static final String defaultKey = "default";
    public static final String hiddenKey = "hidden";
    /**
     * The "^" characters are regex anchors, so regex-based methods need Pattern.quote for this
     * marker, while contains and replace match it as plain text.
     */
    public static final String jctsMarker = "^JCTS^";
    /**
     * Stored text is the short form, so JSON read with these keys must carry the same short
     * spellings; startColIndex and endColIndex below follow the same scheme.
     */
    public static final String startRowIndex = "sri";
    public static final String endRowIndex = "eri";
    public static final String loopBlockRows = "loopBlockRows";
    public static final String startColIndex = "sci";
    public static final String endColIndex = "eci";
    public static final String loopTimeKey = "loopTime";
    public static final String dbKey = "db";
    public static final String directionKey = "direction";
    public static final String upDirection = "up";
    public static final String rightDirection = "right";
    public static final String customGroupKey = "customGroup";
    public static final String aggregateKey = "aggregate";
    public static final String groupKey = "group";
    public static final String cellIndexKey = "cellIndex";
    public static final String rowIndexKey = "rowIndex";
    public static final String groupFieldKey = "groupField";
    public static final String isGroupKey = "isGroup";
    public static final String dbexpsKey = "dbexps";
    public static final String dataListKey = "dataList";
    public static final String subDataKey = "subData";
    public static final String linkListKey = "linkList";
    /**
     * heightAlt further down repeats "height".
     */
    public static final String widthKey = "width";
    public static final String heightKey = "height";
    public static final String styleKey = "style";
    public static final String stylesKey = "styles";
    public static final String heightAlt = "height";
    public static final String srcKey = "src";
    public static final String boldKey = "bold";
    public static final String sizeKey = "size";
    public static final String thinKey = "thin";
    public static final String bottomBorder = "bottom";
    public static final String leftBorder = "left";
    public static final String rightBorder = "right";
    public static final String topBorder = "top";
    public static final String alignKey = "align";
    public static final String valignKey = "valign";
    public static final String middleKey = "middle";
    public static final String centerKey = "center";
    public static final String borderKey = "border";
    public static final String colorKey = "color";
    public static final String bgcolorKey = "bgcolor";
    public static final String fontKey = "font";
    public static final String underlineKey = "underline";
    public static final String strikeKey = "strike";
    public static final String italicKey = "italic";
    /**
     * Lowercase SQL words; equals is case-sensitive, so "SELECT" does not equal selectKey unless
     * the text is lowercased first.
     */
    public static final String selectKey = "select";
    public static final String fromKey = "from";
    public static final String whereKey = "where";
    public static final String textAlt = "text";
    public static final String valueKey = "value";
    public static final String fieldNameKey = "fieldName";
    public static final String fieldTextKey = "fieldText";
    public static final String widgetTypeKey = "widgetType";
    public static final String orderNumKey = "orderNum";
    /**
     * Equals String.class.getSimpleName().
     */
    public static final String stringName = "String";
    public static final String springKey = "spring-key";
    public static final String javaClassKey = "java-class";
    public static final String isDragKey = "isDrag";
    public static final String lenAlt = "len";
    public static final String virtualAlt = "virtual";
    /**
     * Produces a 14-character all-digit stamp with no separators, year first, so the lexical order
     * of two stamps matches their time order.
     */
    public static final String dateTimePattern = "yyyyMMddHHmmss";
    /**
     * Same text that Double.toString gives for NaN, and Double.parseDouble accepts it back.
     */
    public static final String nanValue = "NaN";
    public static final String landscapeKey = "landscape";
    public static final String renderedKey = "rendered";
    /**
     * These have no "(", so as prefixes they also match longer names that start with these
     * letters, unlike FormulaConstants.sumPrefix, which includes the parenthesis.
     */
    public static final String sumFormula = "=SUM";
    public static final String averageFormula = "=AVERAGE";
    public static final String countFormula = "=COUNT";
    public static final String maxFormula = "=MAX";
    public static final String minFormula = "=MIN";
    public static final String comma = ",";
    /**
     * Boxed like typeOne, so they share the cached Integer objects.
     */
    public static final Integer oneInt = 1;
    public static final Integer twoInt = 2;
    public static final Integer threeInt = 3;
    public static final String equalsSign = "=";
    /**
     * Same four symbols as plusOp to divideOp below and FormulaConstants.operators.
     */
    public static final String[] arithOps = {"+", "-", "*", "/"};
    public static final String plusOp = "+";
    public static final String minusOp = "-";
    public static final String multiplyOp = "*";
    public static final String divideOp = "/";
    /**
     * Names without "=" and without COUNT, so it has four entries against the five formula
     * prefixes above.
     */
    public static final String[] aggregateNames = {"SUM", "AVERAGE", "MAX", "MIN"};
    public static final String sysBasePathKey = "sys_base_path";
    public static final String apiBasePathKey = "api_base_path";
    /**
     * The Java escapes \" and \\ become a plain quote and a single backslash, so
     * slashDateTimePattern holds yyyy/m/d\ h:mm:ss at run time.
     */
    public static final String chineseDatePattern = "yyyy\"年\"m\"月\"d\"日\";@";
    public static final String slashDatePattern = "yyyy/m/d;@";
    public static final String timePattern = "h:mm:ss;@";
    public static final String slashDateTimePattern = "yyyy/m/d\\ h:mm:ss";
    public static final String generalFormat = "General";
    /**
     * minuteCode is doubled because the single m is already monthCode's value.
     */
    public static final String yearCode = "y";
    public static final String monthCode = "m";
    public static final String dayCode = "d";
    public static final String hourCode = "h";
    public static final String minuteCode = "mm";
    public static final String secondCode = "s";
    /**
     * These two texts, together with firstLoadKey's, are also written out as literals in
     * defaultParamNames.
     */
    public static final String pageSizeKey = "pageSize";
    public static final String pageNoKey = "pageNo";
    public static final Integer oneInteger = 1;
    public static final String subReportKey = "subReport";
    public static final String mainFieldKey = "mainField";
    public static final String subParamKey = "subParam";
    public static final String subTypeKey = "sub";
    public static final String mainTypeKey = "main";
    /**
     * Same spellings as the HTML table cell attributes.
     */
    public static final String colspanKey = "colspan";
    public static final String rowspanKey = "rowspan";
    public static final String fourString = "4";
    /**
     * A startsWith test with "http" also matches "https" text, since that begins with these four
     * letters.
     */
    public static final String httpScheme = "http";
    /**
     * Ends at an empty code= query value, so appending a code string directly completes the
     * request address.
     */
    public static final String geoJsonUrl = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=";
    public static final String accessTokenHeaderAlt = "X-Access-Token";
    public static final String tokenKeyAlt = "token";
    public static final String threeAlt = "3";
    public static final String nameKey = "name";
    public static final String fontPath = "jmreport/font/SIMSUN.TTC,0";
    /**
     * numberFormats lists these five texts in the same order.
     */
    public static final String numberFormat = "number";
    public static final String percentFormat = "percent";
    public static final String rmbFormat = "rmb";
    public static final String usdFormat = "usd";
    public static final String eurFormat = "eur";
    public static final String richTextType = "richText";
    public static final String dateTypeAlt = "date";
    public static final String date2Type = "date2";
    public static final String timeType = "time";
    public static final String datetimeTypeAlt = "datetime";
    public static final String monthType = "month";
    public static final String yearType = "year";
    public static final String[] numberFormats = {"number", "percent", "rmb", "usd", "eur"};
    /**
     * Not final, unlike songtiFont, which holds the same text.
     */
    public static String defaultFontName = "宋体";
    /**
     * cacheTypes copies these two values when the class initialises, so assigning new values to
     * these fields later leaves the array unchanged.
     */
    public static String cacheTypeRedis = "redis";
    public static String cacheTypeMongo = "mongodb";
    //采用何种方式缓存
    public static final String[] cacheTypes = {cacheTypeRedis, cacheTypeMongo};
    public final static String sharedQueryParam = "shared_query_param";
    public final static String expArgSizeKey = "JM_EXP_ARG_SIZE";

    public final static String convertKey = "CONVERT";

    public final static String mongoPrefix = "mongodb://";

    /**
     * Twenty-five patterns in date-pattern letters (MM for month, mm for minutes, HH for the
     * 24-hour clock), ordered from full date-time down to single fields, with each longer form
     * ahead of its shorter prefix.
     */
    public static final String[] dateTimePatterns = {
        "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HHmmss",
        "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HHmm",
        "yyyy/MM/dd HH:mm", "yyyyMMddHHmm", "yyyy-MM-dd HH",
        "yyyy/MM/dd HH", "yyyyMMddHH", "yyyy-MM-dd",
        "yyyy/MM/dd", "yyyyMMdd", "HH:mm:ss", "HHmmss",
        "yyyy-MM", "yyyy/MM", "yyyyMM",
        "HH:mm", "HHmm",
        "yyyy", "MM", "HH", "ss"
    };
    public static final String paramNameKey = "paramName";
    public static final String paramValueKey = "paramValue";
    public static final String dataIdKey = "dataId";
    /**
     * As a regex "." matches any character, so "a.b".split(dotSeparator) returns an empty array;
     * splitting on a literal dot needs Pattern.quote or "\\.".
     */
    public static final String dotSeparator = ".";
    public static final String mapJsonName = "mapjson";
    /**
     * The last segment equals mapJsonName and there is no trailing slash, so a "/" must be added
     * before a file name.
     */
    public static final String mapJsonPath = "static/jmreport/desreport_/regionaljson/mapjson";
    public static final String normalType = "normal";
    /**
     * Primitive int constants, unlike the Integer fields above, so they compare with == by value
     * and can serve as switch case labels.
     */
    public static final int zeroInt = 0;
    public static final int oneIntD = 1;
    public static final int twoIntD = 2;
    public static final int threeIntD = 3;
    public static final int fourInt = 4;
    public static final int sixInt = 6;
    public static final int tenIntD = 10;
    public static final int thirteenInt = 13;
    public static final int fifteenInt = 15;
    public static final int sixteenInt = 16;
    public static final int sixtyFourInt = 64;
    public static final int ninetyNineInt = 99;
    public static final int oneFiftyInt = 150;
    public static final int oneSixtyInt = 160;
    public static final int oneEightySixInt = 186;
    public static final int twoFortyInt = 240;
    public static final int twoSixtyInt = 260;
    public static final int twoSeventyInt = 270;
    public static final int thousandInt = 1000;
    public static final String zeroPointZero = "0.0";
    public static final String minusOneStr = "-1";
    public static final String yearPattern = "yyyy";
    public static final String monthPattern = "MM";
    public static final String dayPattern = "dd";
    /**
     * In java.text date patterns hh is the 12-hour field (01 to 12), unlike the HH in
     * dateTimePatterns.
     */
    public static final String hourPattern = "hh";
    public static final String secondPattern = "ss";
    public static final String yearMonthPattern = "yyyy-MM";
    public static final String jimuAlertExceptionName = "JimuAlertException";
    public static final String slashStr = "/";
    public static final String doubleSlash = "//";
    public static final String quoteStr = "'";
    public static final String questionMark = "?";
    public static final String equalsParen = "=(";
    public static final String closeParen = ")";
    /**
     * Chinese for "copy".
     */
    public static final String copyString = "副本";
    public static final String doubleUnderscoreAlt = "__";
    /**
     * The same text appears as a literal in defaultParamNames.
     */
    public static final String firstLoadKey = "jmViewFirstLoad";
    public static final String rpbarKey = "rpbar";
    public static final String completeBlankRowKey = "completeBlankRowList";
    public static final String fenString = "分";
    /**
     * Double.toString gives whole numbers this ending, e.g. 5.0 becomes "5.0".
     */
    public static final String dotZero = ".0";
    public static final String badSqlGrammarMsg = "bad SQL grammar";
    public static final String fastKey = "fast";
    public static final String primaryKey = "primary";
    public static final String formatKey = "format";
    /**
     * The four-letter text that String.valueOf prints for a null reference; it is not equal to
     * null itself.
     */
    public static final String nullString = "null";
    public static final String httpsScheme = "https";
    public static final int threeIntE = 3;
    public static final int fourIntE = 4;
    public static final String zeroStr1 = "0";
    public static final String zeroStr2 = "0";
    public static final String zeroStr3 = "0";
    public static final String oneStr = "1";
    public static final String hashString = "#";
    public static final String sqlPrefix = "sql_";
    public static final String whereAndString = "where and";
    public static final String commaWhere = ", where";
    public static final String whereString = "where ";
    public static final String commaSpace = ", ";
    public static final String ampersand = "&";
    /**
     * Regex text in which the backslash escapes the brace, so as a pattern it matches a literal
     * "}," sequence.
     */
    public static final String closeBraceComma = "\\},";
    /**
     * The reply text a Redis server sends to PING.
     */
    public static final String pongString = "PONG";
    public final static String allowLoadLocalInfileKey = "allowLoadLocalInfile";
    public final static String textWrapKey = "textwrap";
    public final static int thirteenIntE = 13;
    public final static int threeIntB = 3;
    public final static int threeIntC = 3;
    public final static int fiveInt = 5;
    public final static int threeIntF = 3;
    public static final String messageKey = "message";
    public static final String httpSchemeAlt = "http";
    public static final String oneStrAlt = "1";
    public static final String zeroStr4 = "0";
    /**
     * Same text as defaultFontName, but final.
     */
    public static final String songtiFont = "宋体";
    public static final int twoIntE = 2;
    public static final int threeIntG = 3;
    public static final String callKey = "call";
    public static final String dateTimeMinutePattern = "yyyy-mm-dd HH:mm:ss";
    public static final String dateMinutePattern = "yyyy-mm-dd";
    public static final String yearPatternAlt = "yyyy";
    public static final String yearMinutePattern = "yyyy-mm";
    public static final String monthCodeAlt = "MM";
    public static final String dayCodeAlt = "dd";
    public static final String transientKey = "transient";
    public static final int fourIntF = 4;
    public static final int sevenInt = 7;
    /**
     * Same keyword that CSS background-repeat accepts.
     */
    public static final String noRepeatString = "no-repeat";
    public static final String generalStyleKey = "generalStyle";
    public static final String dictSplitKey = "dictSplit";
    /**
     * Two spellings of a tenant header name; tenantIdKey below holds the plain key.
     */
    public static final String tenantIdHeaderJm = "JmReport-Tenant-Id";
    public static final String tenantIdHeaderX = "X-Tenant-Id";
    public static final String tenantIdKey = "tenantId";
    public static final String shareTokenHeader = "JmReport-Share-Token";
    public static final String shareTokenKey = "shareToken";
    public static final String reportKey = "report";
    public static final String zeroStr5 = "0";
    public static final String oneStr3 = "1";
    public static final String printInfoKey = "printinfo";
    /**
     * Both paths start and end with "/", so an id appended directly gives, for example,
     * "/jmreport/view/" + "42" = "/jmreport/view/42".
     */
    public static final String indexPath = "/jmreport/index/";
    public static final String viewPath = "/jmreport/view/";
    /**
     * Written as literals, so renaming or changing pageNoKey, pageSizeKey or firstLoadKey does not
     * update this array.
     */
    public static final String[] defaultParamNames = {"pageNo", "pageSize", "jmViewFirstLoad"};
    public static final String jimuReportTable = "jimu_report";
    public static final String jimuReportDbListTable = "jimu_report_db_list";
    public static final String jimuReportDbFieldTable = "jimu_report_db_field_list";
    public static final String jimuReportDbParamTable = "jimu_report_db_param";
    public static final String jimuReportDataSourceTable = "jimu_report_data_source";
    public static final String jimuDictTable = "jimu_dict";
    public static final String jimuDictItemTable = "jimu_dict_item";
    public static final String superIdHeader = "X-Jm-Super-Id";
    public static final int fiveIntAlt = 5;
    public static final int tenIntAlt = 10;
    public static final int tenIntAltB = 10;
    public static final int fiftyInt = 50;
    public static final String emptyString = "";
}
