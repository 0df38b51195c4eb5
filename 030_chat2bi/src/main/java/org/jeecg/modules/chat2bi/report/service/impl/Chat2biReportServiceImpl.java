package org.jeecg.modules.chat2bi.report.service.impl;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.stereotype.Service;

// Report service implementation. Shared constants: mapper, status and kind names, size and row
// limits, time format, and the regex patterns and user-facing messages.
@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    /**
     * ObjectMapper is thread-safe once configured, so one static instance is shared by all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String STATUS_OK = "ok";
    private static final String STATUS_FAIL = "fail";
    private static final String KIND_KPI = "kpi";
    private static final String KIND_CHART = "chart";
    private static final String KIND_TABLE = "table";
    /**
     * Set.of sets are immutable, reject duplicates at class load, and throw NullPointerException
     * from contains(null), so callers must null-check a kind first.
     */
    private static final Set<String> ANALYSIS_KINDS = Set.of(KIND_KPI, KIND_CHART, KIND_TABLE);
    private static final String TEXT_KIND = "text";
    private static final Set<String> SIZES = Set.of("s", "m", "l");
    private static final Set<String> SCALAR_KINDS = Set.of("number", "gauge");
    private static final Set<String> MATRIX_KINDS = Set.of("heatmap", "sankey");
    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    private static final int MAX_ACTION_ITEMS = 8;
    private static final int DEFAULT_TITLE_LIMIT = 12;
    private static final int MAX_NAME_LENGTH = 16;
    private static final int MAX_ROWS = 500;
    private static final int MAX_CELLS = 1000;
    private static final int MAX_TOTAL_CELLS = 1_000_000;
    /**
     * Descending row caps, 200 then 100 then 50.
     */
    private static final int[] ROW_LIMITS = {200, 100, 50};
    private static final int MAX_ATTEMPTS = 2;
    private static final int CELL_TEXT_LIMIT = 50;
    private static final int MAX_OPTIONS = 30;
    private static final int CHART_ROW_CAP = 500;
    private static final int MAX_SCAN_ROWS = 2000;
    private static final int MAX_QUESTION_LENGTH = 500;
    private static final int MAX_RETRY_STEPS = 5;
    private static final String SAMPLE_DATA_NOTICE = "示例数据，非真实业务数据";

    private static final int MAX_PROMPT_CHARS = 12000;
    private static final int MAX_SEARCH_RESULTS = 10;
    private static final int MAX_TOP_N = 5;
    private static final int MAX_TABLES = 5;
    private static final int MAX_RELATION_HOPS = 4;
    private static final int MAX_TITLE_LENGTH = 120;
    private static final int MAX_DIGITS = 8;
    private static final int MAX_NOTE_LENGTH = 200;
    private static final int MAX_TIMELINE = 12;
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fixed GMT+8 offset with no daylight-saving shifts.
     */
    private static final TimeZone CHINA_TIME_ZONE = TimeZone.getTimeZone("GMT+8");
    private static final String SENSITIVE_BLOCKED_MESSAGE =
            "抱歉，你的需求包含敏感内容，已被安全策略拦截，无法生成报告。";
    private static final String SENSITIVE_EDIT_MESSAGE =
            "抱歉，修改内容包含敏感内容，已被安全策略拦截。";
    private static final String SENSITIVE_TITLE_MESSAGE =
            "标题或说明包含敏感内容，已被安全策略拦截。";

    private static final Pattern NUMBER_PATTERN =
            Pattern.compile("(?<![\\d.])([+-]?)(\\d+(?:\\.\\d+)?)");
    /**
     * Matches only a comma between a digit and three more digits; replacing matches with "" turns
     * "1,234,567" into "1234567".
     */
    private static final Pattern THOUSANDS_PATTERN = Pattern.compile("(?<=\\d),(?=\\d{3})");
    private static final Pattern CHINESE_MULTIPLIER_PATTERN =
            Pattern.compile("([零〇一二两三四五六七八九十百千万亿半几]+\\s*(倍|成|万|亿|千))|百分之");
    private static final Pattern DECLINE_PATTERN =
            Pattern.compile("下降|减少|下滑|降低|回落|缩减|萎缩|亏损|下跌|跌|负|减");
    private static final Pattern CONNECTION_ERROR_PATTERN =
            Pattern.compile("(?i)(communications link|connection refused|connect timed out|"
                    + "connection timed out|could not connect|unable to connect|unknownhost|"
                    + "unknown host|no route to host|network is unreachable|login timeout|"
                    + "cannot create poolable|connection is not available|mongotimeout|"
                    + "timed out while waiting|mongosocket|连接失败|无法连接|连接超时|"
                    + "拒绝连接|获取连接|数据源连接)");
    private static final String UNIT_WORDS = "个项名位类家种条组次周月季年天日号期";
    private static final String PERCENT_UNITS = "%％倍万亿千元";

}
