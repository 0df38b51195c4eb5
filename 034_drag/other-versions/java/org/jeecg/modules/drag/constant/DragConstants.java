/*
 * Constants shared across the drag module: request header and parameter names, table and column
 * names, SQL aggregate and join keywords, chart type keys, date patterns and cache key prefixes.
 * As interface fields they are implicitly public, static and final, so any class can read them by
 * name or by implementing the interface. The two ThreadLocal formatters give each thread its own
 * SimpleDateFormat, created on that thread's first get().
 */
package org.jeecg.modules.drag.constant;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public interface DragConstants {


    String dataKey = "data";




    /**
     * A String.format pattern; an id of 42 gives /drag/page/view/42.
     */
    String viewPathFormat = "/drag/page/view/%s";


    /**
     * Holds the same text as accessTokenHeader, but the two are separate constants, so editing one
     * leaves the other unchanged.
     */
    String tokenHeader = "X-Access-Token";

    String tokenParam = "token";


    /**
     * Same text as domainUrlName; the two are independent constants.
     */
    String domainUrlKey = "domainURL";

    String signatureSecretKey = "signatureSecret";

    String dataSourceSafeKey = "dataSourceSafe";

    String jsonFormat = "json";

    String apiType = "api";

    String sqlType = "sql";

    String filesKey = "FILES";

    String singleFileKey = "singleFile";

    String callType = "call";

    boolean enabledFlag = true;

    int maxRowsLimit = 100;

    int maxBytesLimit = 50000;

    int cacheRowLimit = 5000;

    int pageSizeLimit = 1000;

    int batchSizeLimit = 1000;

    int oneValue = 1;

    String semicolonSeparator = ";";

    String questionMark = "?";

    String emptyString = "";

    String slashSeparator = "/";

    String undefinedText = "undefined";

    String badSqlGrammarMessage = "bad SQL grammar";


    String tokenKey = "token";

    String accessTokenHeader = "X-Access-Token";

    String tenantIdHeader = "X-Tenant-Id";

    String tenantIdKey = "tenantId";

    String customHeaderKey = "jimubiCustomHeader";

    String gdConfigKey = "jimubiGdConfig";

    String customLogoKey = "jimubiCustomLogo";

    String singleQuote = "'";

    String getMethod = "get";


    String domainUrlName = "domainURL";

    String sysBasePathKey = "sys_base_path";

    String apiBasePathKey = "api_base_path";

    String httpScheme = "http";


    String semicolonSuffix = ";";

    String hashSymbol = "#";

    String dataKeyMapKey = "MAP:DATA:KEY";

    /**
     * Has two adjacent {} placeholders, so two values are filled in one after the other with
     * nothing between them.
     */
    String geoDataUrlTemplate = "https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}";

    String dragPrefix = "drag";


    /**
     * With String.format, an argument of db1 yields drag:error:dbconn:db1.
     */
    String dbConnErrorFormat = "drag:error:dbconn:%s";

    int maxRetryCount = 3;

    int defaultLimit = 50;


    String jimuReportTag = "@JimuReport";


    String allowLocalInfileKey = "allowLoadLocalInfile";

    String oneText = "1";

    String zeroText = "0";

    String recordCountKey = "record_count";

    String zeroCode = "0";


    String sumFunction = "sum";

    String maxFunction = "max";

    String minFunction = "min";

    String countFunction = "count";

    String avgFunction = "avg";


    String doubleLineBarType = "DoubleLineBar";

    String jBubbleType = "JBubble";

    String jPivotTableType = "JPivotTable";


    String onlineMode = "online";

    String designMode = "design";


    String descOrder = "DESC";

    String ascOrder = "ASC";

    String dollarSign = "$";


    String calcValKey = "calcVal";

    String formulaKey = "formula";

    String summaryKey = "summary";

    String[] areaLinkageTypes = {"area-linkage", "pca"};

    String twoText = "2";



    String delFlagField = "del_flag";

    Integer zeroInteger = 0;

    String createTimeField = "create_time";



    String[] selectTypes = {"select-depart", "select-user", "link-record"};


    /**
     * Date patterns in the %-directive style (%Y year, %m month, %d day, %H hour, %i minute), each
     * one step finer than the last, from year down to minute.
     */
    String yearFormat = "%Y";

    String yearMonthFormat = "%Y-%m";

    String dateFormat = "%Y-%m-%d";

    String dateHourFormat = "%Y-%m-%d %H";

    String dateMinuteFormat = "%Y-%m-%d %H:%i";


    String dictValSuffix = "_dictVal";


    String defaultValue = "default";

    String bigScreenType = "bigScreen";

    String copyName = "副本";

    String[] pivotChartTypes = {"JPivotTable", "DoubleLineBar"};

    /**
     * Arrays.asList gives a fixed-size list: get and contains work, but add or remove throws
     * UnsupportedOperationException.
     */
    List<String> allowedAppIds = Arrays.asList("100", "100101", "100102", "100104", "100120", "200", "707153616621699072", "708970414976712704");



    String pageCacheKeyPrefix="drag:cache:page";

    String datasetCacheKeyPrefix="drag:cache:dataset";

    String lowAppIdKey="lowAppId";


    String tenantIdColumn="tenant_id";

    String lowAppIdHeader = "X-Low-App-ID";


    String heartCheckPath="heartcheck";


    String convertFunction = "CONVERT";


    String leftJoin = "left";


    String innerJoin = "inner";


    String allValue = "all";

    String[] inputTypes = {"radio", "select"};


    /**
     * Non-greedy, so in "$a$ and $b$" find() matches $a$ and then $b$, with group 1 holding a and
     * then b; a lone $ with no closing $ does not match.
     */
    Pattern variablePattern = Pattern.compile("\\$(.*?)\\$");

    /**
     * A single instance shared by every caller, unlike the two per-thread formatters below.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Each thread gets its own yyyy-MM-dd formatter, built by initialValue on that thread's first
     * get() and reused after that.
     */
    ThreadLocal<SimpleDateFormat> dateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };


    /**
     * Same per-thread scheme as dateFormatThreadLocal, with the yyyy-MM-dd HH:mm:ss pattern.
     */
    ThreadLocal<SimpleDateFormat> dateTimeFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateTimeFormat();
        }

        protected SimpleDateFormat createDateTimeFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };


    String catTreeType = "cat_tree";

    String selUserType = "sel_user";

    String selDepartType = "sel_depart";

    String selTreeType = "sel_tree";

    String userNotFoundMessage = "获取不到用户账号";

    String onlDragTable = "onl_drag";

    String onlDragCompsTable = "onl_drag_comps";

    String onlDragDbListTable = "onl_drag_db_list";

    String onlDragDbFieldListTable = "onl_drag_db_field_list";

    String onlDragDbParamTable = "onl_drag_db_param";

    String onlDragDictTable = "onl_drag_dict";

    String onlDragDictItemTable = "onl_drag_dict_item";



}
