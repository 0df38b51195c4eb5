/*
 * Gathers, renders, copies, imports, exports and deletes spreadsheet-style reports, working
 * through DAOs for reports, datasets, fields, params, links, sheets and dictionaries. The main
 * viewing path is show → getDataById → renderWithHandlers. show loads the sheet JSON and parks
 * inline base64 images in a thread-local cache. getDataById queries each dataset and builds one
 * ReportDbInfo per dataset code. Depending on the dataset, it uses SQL built by getDbSql and
 * getBaseSql, an HTTP call through getApiData, stored JSON, findListByCalcite or an
 * IDataSetFactory. A chosen RenderStrategy then renders the sheet, hidden rows and columns are
 * removed, and the images are put back. Paged queries share countCache, a Guava cache of total row
 * counts that expires five minutes after each write.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportCategoryDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportSheetDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.render.strategy2.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.desreport.util.CryptoUtil;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.JimuRowIdUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriUtils;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.stream.Stream;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.IdentityHashMap;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.springframework.web.multipart.MultipartFile;
import java.util.LinkedHashSet;
import java.util.Random;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.transaction.annotation.Transactional;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import java.util.Collections;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.FileCopyUtils;
import com.alibaba.druid.support.json.JSONUtils;
import java.util.Collection;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.strategy2.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.strategy2.SubmitFormStrategy;
import javax.servlet.http.HttpServletRequest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jetbrains.annotations.NotNull;
import java.util.regex.Matcher;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.util.DaoFormatChecker;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecgframework.minidao.sqlparser.impl.SimpleSqlProcessor;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import java.text.ParseException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecg.modules.jmreport.desreport.util.testdata.GenerateTestDataEnum;
import org.jeecg.modules.jmreport.desreport.util.testdata.RandomDataUtil;

/**
 * Every collaborator is a field-injected Spring bean, and the class holds no per-request instance
 * state. What a request needs across methods travels in arguments, in the static imageCache thread
 * local, or in the static countCache. Most data paths branch on two things: the dataset type
 * string, and whether dbSource is empty. An empty dbSource means the platform MiniDao connection
 * and the reportDbDao methods are used. A non-empty one means jmreportDynamicDbUtil queries a
 * named dynamic data source.
 */
@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final String TEMP_PREFIX = "temp_";
    /**
     * Matches an opening, closing or self-closing tag whose name starts with a letter, such as
     * <b>, </div> or <br/>. getDataById uses it to find cell values that carry markup, and those
     * values are URL-encoded. A bare '<', as in "a < b" or "a<b", does not match, because a letter
     * must follow '<' and a '>' must close the tag.
     */
    private final static Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?>");
    // 匹配 ${...} 占位符
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JimuReportShareDao jimuReportShareDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private IJimuReportDictItemService jimuDictItemService;
    @Autowired
    private IJmReportDbFieldService jmReportDbFieldService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;
    /**
     * Spring fills this map with every RenderStrategy bean, keyed by bean name. renderWithHandlers
     * walks the values and renders with the first strategy whose supports() accepts the
     * RenderInfo. If that strategy returns an empty result, the walk moves on to the next
     * strategy.
     */
    @Autowired
    Map<String, RenderStrategy> renderHandlerMap;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private PyExecHandler pyExecHandler;
    /**
     * Lazy and optional. It stays unresolved until first use, and it may be absent. Every call
     * made through it needs the bean to exist: findListByCalcite, findOneByCalcite and findList
     * for NoSql sources, and the Calcite path for file-based dictionary sources.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    @Autowired
    private JimuReportCategoryDao jimuReportCategoryDao;
    @Autowired
    private IJimuReportSheetService jimuReportSheetService;
    @Autowired
    private IJimuReportI18nService jimuReportI18nService;
    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;
    @Autowired
    private JimuReportSheetDao reportSheetDao;

    // 写入后5分钟过期的缓存
    private static final Cache<String, Long> EXPIRING_LONG_CACHE = CacheBuilder.newBuilder().expireAfterWrite(5L, TimeUnit.MINUTES)
            .build();
    private static final ThreadLocal<Map<String, String>> THREAD_LOCAL_MAP = new ThreadLocal<>();
    /**
     * Alias used when SQL is wrapped as a derived table. applyConditionAndOrder and
     * applyCustomSort write the same text as a literal. applyCustomSort tests for it to avoid
     * wrapping SQL Server statements twice.
     */
    private static final String JEECG_RP_TEMP = "jeecg_rp_temp";

    /**
     * Produces a script of INSERT statements that recreates one report. The order is: the report
     * row, then for each dataset its row, each of its fields followed by that field's dictionary,
     * and each of its params followed by that param's dictionary. Parent rows therefore come
     * before the rows that reference them. A dictionary used by several fields or params is
     * emitted again at each use. A report without datasets yields only its own insert.
     */
    @Override
    public String getReportConfigSqlString(String reportId){
        // 创建StringBuffer对象
        StringBuffer sb = new StringBuffer();
        // 获取报表数据
        JimuReport report = reportDao.get(reportId);
        // 创建SQL语句
        String reportSql = JmReportUtil.buildInsertSql(report, JimuReport.class, "jimu_report", null);
        // 将SQL语句添加到StringBuffer对象中
        sb.append(reportSql);
        // 获取报表数据库数据
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        // A getter map for each entity class is built once per list and reused for every row of
        // that class. buildInsertSql then does not have to reflect on every row.
        if (dbList != null && dbList.size() > 0) {
            Map<String, String> jmReportDbMap = JmReportUtil.getFieldGetterMap(JmReportDb.class);
            // 遍历报表数据库
            for (JmReportDb db : dbList) {
                // 创建SQL语句
                String dbSql = JmReportUtil.buildInsertSql(db, JmReportDb.class, "jimu_report_db", jmReportDbMap);
                // 将SQL语句添加到StringBuffer对象中
                sb.append(dbSql);
                // 获取报表数据库字段数据
                List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(db.getId());
                if (dbFieldList != null && dbFieldList.size() > 0) {
                    Map<String, String> jmReportDbFieldMap = JmReportUtil.getFieldGetterMap(JmReportDbField.class);
                    // 遍历报表数据库字段
                    for (JmReportDbField dbField : dbFieldList) {
                        // 创建SQL语句
                        String dbFieldSql = JmReportUtil.buildInsertSql(dbField, JmReportDbField.class, "jimu_report_db_field", jmReportDbFieldMap);
                        // 将SQL语句添加到StringBuffer对象中
                        sb.append(dbFieldSql);
                        // 数据字典
                        String dictSql = buildDictSql(dbField.getDictCode());
                        // 添加字典
                        sb.append(dictSql);
                    }
                }
                // 获取报表数据库参数数据
                List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
                if (dbParamList != null && dbParamList.size() > 0) {
                    Map<String, String> jmReportDbParamMap = JmReportUtil.getFieldGetterMap(JmReportDbParam.class);
                    // 遍历报表数据库参数
                    for (JmReportDbParam dbParam : dbParamList) {
                        // 创建SQL语句
                        String dbParamSql = JmReportUtil.buildInsertSql(dbParam, JmReportDbParam.class, "jimu_report_db_param", jmReportDbParamMap);
                        // 将SQL语句添加到StringBuffer对象中
                        sb.append(dbParamSql);
                        // 数据字典
                        String dictSql = buildDictSql(dbParam.getDictCode());
                        // 添加字典
                        sb.append(dictSql);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the dictionary row insert followed by a batch insert of its items. The text is
     * prefixed by a CRLF so it starts on a new line of the script. A null or empty code gives "".
     * A code with no stored dictionary gives only the CRLF.
     */
    private  String buildDictSql(String dictCode){
        // 数据字典
        if (dictCode != null && !"".equals(dictCode)) {
            StringBuffer sb = new StringBuffer();
            sb.append("\r\n");
            JimuReportDict dict = dictService.getByCode(dictCode);
            if (dict != null) {
                String dictSql = JmReportUtil.buildInsertSql(dict, JimuReportDict.class, "jimu_dict", null);
                sb.append(dictSql);
                List<JimuReportDictItem> dictItemList = jimuDictItemService.selectItemsByMainId(dict.getId());
                String dictItemSql = JmReportUtil.buildBatchInsertSql(dictItemList, JimuReportDictItem.class, "jimu_dict_item");
                sb.append(dictItemSql);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Caches total row counts for paged SQL and findListByCalcite queries. The key is an MD5 hex
     * of user, report id, data source key, final SQL and the request JSON without pageNo, with the
     * view session id appended when one is present. On a miss, get stores -1, and callers read -1
     * as "not cached". An entry lives five minutes after write, so a shown total can lag inserted
     * rows by up to that long.
     */
    private static final Cache<String, Long> countCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();


    /**
     * Queries the datasets of one report and returns a map. Each queried dataset code maps to its
     * ReportDbInfo, alongside the keys "&dbLink&", "subData", "expData", "replaceParams" and
     * "numberFieldList". The steps run in order: read expressions and custom sorts from the report
     * JSON, put main datasets before sub datasets, and drop datasets nothing refers to. Each
     * remaining dataset is then queried by type, dictionary-translated, HTML-encoded, handed to
     * its subs and given row ids. An optional afterGetData Python script runs last.
     */
    @Override
    public Map<String, Object> getDataById(JimuReport jmHead, JSONObject apiConvertParam, boolean onlyPageData, List<String> excel) {
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>(5);
        // A null report yields an empty map that has none of the extra keys.
        if (jmHead == null) {
            return result;
        }
        // 请求参数副本，用于参数替换
        JSONObject jsonobject = new JSONObject();
        // The request must not be null, because putAll and the later getString calls read it
        // directly. jsonobject starts as a shallow copy of the request. translateParams and
        // translateDictParams then fill it with display text, and it is returned as replaceParams.
        jsonobject.putAll(apiConvertParam);
        // 获取报表的所有数据集
        List<JmReportDb> dbList = reportDbDao.selectList(jmHead.getId());
        // A null dataset list returns the empty result. An empty list runs the rest of the method
        // and yields only the expression, parameter and link keys.
        if (dbList == null) {
            return result;
        }
        // 分组字段
        String groupField = "";
        // 获取表头的js配置信息
        JSONObject head = jmHead.getJsonStrJson();
        JSONArray dbexps = null;
        List<JmExpression> expList = new ArrayList<>();
        // 是否需要循环查询子报表
        boolean loopQuerySub = false;
        if (head != null) {
            // The group field is read only when the report JSON has both a groupField and an
            // isGroup key. Its value has the form dbCode.field. getDbSql later applies it only to
            // the dataset whose code matches the part before the dot.
            if (head.containsKey("groupField") && head.containsKey("isGroup")) {
                groupField = head.getString("groupField");
            }
            // 表达式字段
            dbexps = head.getJSONArray("dbexps");
            // 是否需要循环查询子报表
            loopQuerySub = hasLoopBlocks(head);
            // 自定义排序字段
            collectCustomSorts(head, apiConvertParam);
        }
        // Expressions come from an explicit dbexps array when one exists. Otherwise they are
        // collected from the cell definitions under rows. Each JmExpression names a dataset code,
        // which also marks that dataset as used in the filter below.
        if (dbexps != null && dbexps.size() > 0) {
            for (int i = 0; i < dbexps.size(); i++) {
                String expString = dbexps.getString(i);
                JmExpression jmExp = new JmExpression(expString);
                expList.add(jmExp);
            }
        } else if (head != null) {
            // js中没有单独的dbexps字段，从rows字段中解析
            JSONObject rows = head.getJSONObject("rows");
            expList.addAll(JmExpression.collectFromRows(rows));
        }
        // Runs after all expressions are collected and before any dataset is queried.
        // Right-grouped expressions thus know their grouping columns when fillExpValues or
        // fillExpressionValues computes them.
        setGroupRightFieldsForExpressions(head, expList);
        // A non-empty printAll turns off paging for SQL, findListByCalcite and API datasets, so
        // every row is fetched. The SQL paths still cap the row count through checkRowLimit.
        String printAll = apiConvertParam.getString("printAll");
        // 主子数据集关联 结构：<主表编码，子表编码集合>
        List<JimuReportLink> linkData = jimuReportLinkDao.getLinkData("4", jmHead.getId());
        result.put("&dbLink&",linkData);
        // Links with an empty parameter are skipped. Several links naming the same sub under one
        // main collapse into one entry, because each group is collected into a Set.
        Map<String, Set<String>> mainSubRef = linkData.stream().filter(ld -> OkConvertUtils.isNotEmpty(ld.getParameter()))
                .map(ld -> JSONObject.parseObject(ld.getParameter().toString()))
                .collect(Collectors.groupingBy(param -> param.getString("main")
                        ,Collectors.mapping(param -> param.getString("sub"), Collectors.toSet())));
        // 调整数据集顺序
        dbList = sortMainDbsFirst(dbList, linkData);
        // 定义有父子报表关系的数据，用于报表间钻取区分
        Map<String, Stack<Map<String, Object>>> mainDataMap = new HashMap<>(5);
        // 克隆请求参数map
        JSONObject apiConvertParamClone = OkConvertUtils.jsonDeepClone(apiConvertParam);
        // 按数据集拆分请求参数
        Map reportDbParams = splitParamsByDb(dbList, apiConvertParam);
        // 数值类型字段列表
        List<String> allNumberFiledList = null;

        // The whole report JSON as text. A dataset counts as referenced by a cell when this text
        // contains "#{code." or "${code.". The same test is used by the used-code filter and by
        // the per-sheet check inside the loop.
        String tempJsonStr = jmHead.getJsonStrJson().toJSONString();
        // 收集被引用的数据集编码（主子关联、模板占位、表达式），用于跳过未使用的数据集查询
        Set<String> usedDbCodes = new HashSet<>(16);
        // Used codes come from three sources: both ends of every main/sub link, every template
        // placeholder naming a code, and the dataset of every expression.
        for (Map.Entry<String, Set<String>> e : mainSubRef.entrySet()) {
            usedDbCodes.add(e.getKey());
            usedDbCodes.addAll(e.getValue());
        }
        for (JmReportDb db : dbList) {
            String code = db.getDbCode();
            if (code != null
                    && (tempJsonStr.contains("#{" + code + ".") || tempJsonStr.contains("${" + code + "."))) {
                usedDbCodes.add(code);
            }
        }
        for (JmExpression exp : expList) {
            if (exp.getDbCode() != null) {
                usedDbCodes.add(exp.getDbCode());
            }
        }
        int originalSize = dbList.size();
        // Filtering runs only when at least one code is used and some dataset is unused. With
        // nothing referenced at all, every dataset is kept rather than none. Example: five
        // datasets with used codes {a, b} leave two datasets, while an empty used set leaves all
        // five.
        if (!usedDbCodes.isEmpty() && usedDbCodes.size() < originalSize) {
            dbList = dbList.stream()
                    .filter(db -> usedDbCodes.contains(db.getDbCode()))
                    .collect(Collectors.toList());
            log.debug("过滤未使用的数据集，原始数量: {}, 过滤后数量: {}, 使用的数据集: {}",
                    originalSize, dbList.size(), usedDbCodes);
        }

        // 遍历所有的数据集
        for (int j = 0; j < dbList.size(); j++) {
            // The loop bound is read again on every pass, because sub datasets can be appended to
            // dbList inside the loop. Each appended copy is therefore queried once, in its own
            // pass.
            JmReportDb reportDb = dbList.get(j);
            // onlyPageData为true时只查询分页数据集
            if (onlyPageData && !"1".equals(reportDb.getIsPage())) {
                // With onlyPageData set, each dataset whose isPage is not "1" is skipped. The
                // result then holds only paged datasets plus the shared keys.
                continue;
            }
            // A dataset is queried if it is a sub dataset. Otherwise it is queried only when both
            // of these hold: its code is not listed in excel, and either no non-default sheet is
            // current or the sheet JSON refers to it. So excel lists codes to leave out of an
            // export. On a specific sheet, only the datasets that sheet mentions are loaded.
            String dbCode = reportDb.getDbCode();
            // 判断当前sql主子报表中子表sql
            boolean isSub = mainSubRef.values().stream().anyMatch(subs -> subs.contains(dbCode));
            // excel导出：判断当前sheet是否需要查询 -- 主+子必查
            if ((isSub || null == excel || excel.size() <= 0 || !excel.contains(reportDb.getDbCode()))
                    && (isSub || !OkConvertUtils.isNotEmpty(jmHead.getCurrentSheetId())
                    || "default".equals(jmHead.getCurrentSheetId())
                    || tempJsonStr.contains("#{" + reportDb.getDbCode() + ".")
                    || tempJsonStr.contains("${" + reportDb.getDbCode() + "."))) {
                // 父表主数据
                List<Map<String, Object>> copyDataList = new ArrayList<>();
                // requestParam receives values only for API datasets, where calcGroupExpressions
                // reuses it. The request itself is cloned again from the untouched copy at the
                // start of every pass. Merges or key removals made for one dataset therefore never
                // leak into the next one.
                JSONObject requestParam = new JSONObject();
                // 低代码请求参数--克隆
                apiConvertParam = OkConvertUtils.jsonDeepClone(apiConvertParamClone);
                // 子数据集在subData中的key后缀
                String subDataKey = buildSubReportKey(reportDb, mainDataMap, reportDbParams, linkData);

                // 参数翻译
                translateParams(apiConvertParam, jsonobject, reportDb);
                // translateParams runs before translateDictParams. A dictionary-field translation
                // for key dbCode__x therefore replaces x. translateParams replaces an existing key
                // only when it found dictionary text for it. Both methods write display text into
                // jsonobject and never into the query parameters.
                translateDictParams(apiConvertParam, dbCode, jsonobject, reportDb);

                // Loaded once per pass. The list is used to append configured ORDER BY clauses for
                // plain SQL, and at the end of the pass to collect the names of number-type
                // fields.
                List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(reportDb.getId());

                // Datasets of type "2" take their rows from an IDataSetFactory resolved in
                // handleJavaBeanDataSource. Params split out of this dataset's dbCode__ keys are
                // merged over the request first, so a dataset-level value wins over a request key
                // of the same name.
                if ("2".equals(reportDb.getDbType())) {
                    JSONObject dbParams = (JSONObject) reportDbParams.get(dbCode);
                    if (null != dbParams && !dbParams.isEmpty()) {
                        // 合并当前页面请求参数与sql分解参数
                        apiConvertParam = this.mergeParams(apiConvertParam, dbParams);
                    }
                    // The deep copy shields the rows pushed to sub datasets from later in-place
                    // edits to the stored rows. Those edits are HTML encoding and row id
                    // assignment.
                    ReportDbInfo javaBeanDbInfo = this.handleJavaBeanDataSource(reportDb, apiConvertParam, expList);
                    if (!CollectionUtils.isEmpty(javaBeanDbInfo.getList())) {
                        copyDataList = OkConvertUtils.deepCopy(javaBeanDbInfo.getList());
                    }
                    result.put(dbCode, javaBeanDbInfo);
                }

                // Type "0" datasets run SQL, either as a stored procedure call, a NoSql statement,
                // or a query on a named dynamic source or the platform connection. All of them
                // store a ReportDbInfo under the dataset code for the shared post-processing
                // below.
                if ("0".equals(reportDb.getDbType())) {

                    // 根据dbCode分解传递的参数
                    JSONObject tempApiConvertParam = new JSONObject();
                    // The parameters that fill SQL placeholders are the shared request keys
                    // overlaid by this dataset's own keys. Example: the request {name:'x',
                    // a__name:'y'} gives dataset a the value name='y', while dataset b sees
                    // name='x'.
                    JSONObject sharedQueryParams = (JSONObject) reportDbParams.get("shared_query_param");
                    JSONObject currentDbParams = (JSONObject) reportDbParams.get(dbCode);
                    tempApiConvertParam.putAll(sharedQueryParams);
                    tempApiConvertParam.putAll(currentDbParams);

                    // sql查询参数
                    Map<String,Object> params = new HashMap<String,Object>();
                    // An empty data source key selects "minidao", the platform connection.
                    // Otherwise "jdbc" selects the named dynamic source. getBaseSql uses this
                    // choice to write :name or :sqlParamsMap.name bind placeholders.
                    String dbKey = reportDb.getDbSource();
                    // 数据源类型 jdbc:动态数据源方式 ;  minidao ：平台数据源方式
                    String method = "jdbc";
                    if(OkConvertUtils.isEmpty(dbKey)){
                        method = "minidao";
                    }
                    //安全模式禁止使用平台数据源
                    if(OkConvertUtils.isEmpty(dbKey) && jmBaseConfig.getFirewall() != null && jmBaseConfig.getFirewall().getDataSourceSafe()){
                        // With the firewall's dataSourceSafe setting on, a dataset without its own
                        // data source is refused outright instead of falling back to the platform
                        // connection.
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModePlatformDs", "安全模式下，不允许使用平台数据源（请配置数据源）！"));
                    }
                    // 解析替换sql占位参数，以及返回查询参数
                    String sql = getDbSql(reportDb, tempApiConvertParam, apiConvertParam, expList, groupField, params, method);
                    log.info("------报表【" + dbCode + "】，查询的sql: " + sql);
                    log.debug("------报表查询参数: " + params.toString());
					// pageSize and pageNo fall back to 10 and 1 when the request does not provide
					// them.
					Integer pageSize = OkConvertUtils.getInt(apiConvertParam.get("pageSize"), 10);
                    Integer pageNo = OkConvertUtils.getInt(apiConvertParam.get("pageNo"), 1);
                    // 解析存储过程语句
                    String callSql = JmReportUtil.toJdbcCallSql(sql);
                    // 执行存储过程
                    if (OkConvertUtils.isNotEmpty(callSql)) {
                        // A non-empty callSql means the SQL is a stored procedure call. Paging
                        // applies only when the dataset is paged and printAll is empty. If the
                        // procedure SQL itself uses page params, the procedure pages itself and
                        // reports its total. Otherwise the whole result is fetched and sliced here
                        // in memory.
                        ReportDbInfo procDbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                        boolean procPaging = "1".equals(reportDb.getIsPage()) && OkConvertUtils.isEmpty(printAll);
                        boolean procSelfPaging = procPaging && JmReportUtil.hasPageParams(reportDb.getDbDynSql());

                        // A one-slot array lets callProcedureWithTotal pass the total row count
                        // back to the caller. null tells it that no total is wanted.
                        Long[] procTotalHolder = procSelfPaging ? new Long[1] : null;
                        List<Map<String, Object>> procDataList = jmreportDynamicDbUtil.callProcedureWithTotal(dbKey, callSql, params, procTotalHolder);
						// 数据排序处理
						if (OkConvertUtils.isNotEmpty(procDataList)) {
							// Sorting happens before slicing, so custom column sorts apply to the
							// whole procedure result and not just to one page. Numeric columns are
							// detected from the values themselves.
							sortDataListWithNumberDetect(reportDb, apiConvertParam, procDataList, true);
						}
                        int procCount = procDataList == null ? 0 : procDataList.size();

                        if (procSelfPaging) {
                            // fillPageInfo derives the page count and total from the total the
                            // procedure reported. It falls back to a total column in the first
                            // row, and then to the size of the page.
                            fillPageInfo(procDbInfo, procDataList, procTotalHolder[0], pageSize, dbCode);
                        } else if (procPaging && procCount > 0) {
                            int procPageSize = pageSize != null && pageSize > 0 ? pageSize : 10;
                            // In-memory paging example: 23 rows at pageSize 10 give 3 pages.
                            // pageNo is clamped to 1..3, so a request for page 5 shows page 3,
                            // which is rows 20 to 22 (from 20 up to min(30, 23)). The procCount >
                            // 0 guard keeps the clamp away from zero pages, where min would yield
                            // page 0.
                            int procPages = (procCount + procPageSize - 1) / procPageSize;
                            int procPageNo = Math.min(Math.max(pageNo == null ? 1 : pageNo, 1), procPages);
                            int procFrom = (procPageNo - 1) * procPageSize;
                            int procTo = Math.min(procFrom + procPageSize, procCount);
                            // The sublist is copied into a new ArrayList, so the stored page no
                            // longer views the full procedure result.
                            List<Map<String, Object>> subList = new ArrayList<>(procDataList.subList(procFrom, procTo));
                            // total carries the page count and count carries the row count, the
                            // same meaning the other branches give these fields.
                            procDbInfo.setTotal(procPages);
                            procDbInfo.setCount(procCount);
                            procDataList = subList;
                        }

						if (OkConvertUtils.isNotEmpty(procDataList)){
							procDataList = ReportUtil.convertToJsonObjects(procDataList);
                        }
						procDbInfo.setList(procDataList);
						result.put(dbCode, procDbInfo);

                    } else {
                        // nosql数据源
                        if(jmReportDbSourceService.isNoSql(dbKey)){
                            // For NoSql sources, a SELECT statement goes through
                            // queryReportDbInfo, with paging and count caching through
                            // findListByCalcite. Any other statement goes to the NoSql service's
                            // findList as written and comes back unpaged.
                            ReportDbInfo reportDbInfo = null;
                            if(RegexMatches.isSelectStatement(sql)) {
                                reportDbInfo = queryReportDbInfo(jmHead.getId(),apiConvertParam, reportDbParams, dbCode, reportDb, expList,
                                    groupField, printAll);
                            }else{
                                reportDbInfo = new ReportDbInfo();
                                // 不返回分页列表
                                List<Map<String, Object>> dataLs = jmreportNoSqlService.findList(sql,dbKey);
                                if(OkConvertUtils.isNotEmpty(dataLs)){
                                    dataLs = ReportUtil.convertToJsonObjects(dataLs);
                                }
                                reportDbInfo.setList(dataLs);
                            }
                            result.put(dbCode, reportDbInfo);
                        }else{
                            // 根据字段配置处理sql
                            sql = JmReportUtil.appendOrderBy(sql,jmReportDbFields);
                            // appendOrderBy has just added any ordering configured on the dataset
                            // fields. A named data source runs through the dynamic DB util; the
                            // else branch further down uses the platform DAO instead.
                            if(OkConvertUtils.isNotEmpty(dbKey)) {
                                log.debug("------数据源 dbSourceKey:【" + dbKey + "】，printAll = " + printAll);
                                // printAll fetches every row in one query. checkRowLimit clears
                                // the list and throws once it exceeds maxDataRows. handleException
                                // turns any failure into a report exception, so this branch never
                                // stores partial data.
                                if (OkConvertUtils.isNotEmpty(printAll)) {
                                    ReportDbInfo reportDbInfo = new ReportDbInfo();
                                    // 不返回分页列表
                                    List<Map<String, Object>> dataLs = new ArrayList<>();
                                    try {
                                        dataLs = jmreportDynamicDbUtil.queryList(dbKey, sql, params);
                                        checkRowLimit(dataLs, jmBaseConfig.getMaxDataRows(), "打印全部", jmHead.getId());
                                    } catch (Exception e1) {
                                        handleException(e1);
                                    }
                                    if(OkConvertUtils.isNotEmpty(dataLs)){
                                        dataLs = ReportUtil.convertToJsonObjects(dataLs);
                                    }
                                    reportDbInfo.setList(dataLs);
                                    result.put(dbCode, reportDbInfo);
                                } else {
                                    // The count-cache key must stay the same from page to page.
                                    // pageNo and the view session id are therefore removed from
                                    // the cloned params. The session id is then added back as an
                                    // explicit suffix, so two viewing sessions never share a
                                    // count.
                                    JSONObject apiConvertParamClone2 = OkConvertUtils.jsonDeepClone(apiConvertParam);
                                    if (apiConvertParam.containsKey("pageNo")) {
                                        apiConvertParamClone2.remove("pageNo");
                                    }
                                    String viewSessionId = apiConvertParamClone2.getString("_viewSessionId");
                                    if(OkConvertUtils.isNotEmpty(viewSessionId)){
                                        apiConvertParamClone2.remove("_viewSessionId");
                                    }
                                    String md5;
                                    Long cachedTotal;
                                    try {
                                        // 当前用户名
                                        String user = jimuTokenClient.getUsername();
                                        String reportId = jmHead.getId();
                                        // 用户 + 报表id + 数据源 + sql + json参数 --> 缓存key
                                        String cacheKey = user + reportId + dbKey +sql+ apiConvertParamClone2.toJSONString();
                                        // 按查询会话隔离缓存
                                        if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                            cacheKey = cacheKey + "_session_" + viewSessionId;
                                        }
                                        // Hashing keeps the key short, since the raw key contains
                                        // the whole SQL and the parameter JSON.
                                        md5 = CryptoUtil.md5Hex(cacheKey);
                                        //缓存总条数
                                        cachedTotal = countCache.get(md5, () -> -1L);
                                    } catch (Exception e1) {
                                        throw new RuntimeException(e1);
                                    }

                                    Map<String, Object> queryCount = new HashMap<>(5);
                                    // 优先获取缓存总数量，如果没有缓存再去获取一次
                                    if (null != cachedTotal && -1L != cachedTotal) {
                                        queryCount.put("total", cachedTotal);
                                    } else {
                                        try {
                                            //根据数据源编码从缓存池获取动态数据源
                                            JmreportDynamicDataSourceVo jmreportDynamicDataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                                            // 验证动态数据源
                                            if (OkConvertUtils.isEmpty(jmreportDynamicDataSourceVo.getDbUrl())) {
                                                throw new JimuReportException(
                                                        JimuI18nUtils.get("jm.api.dsConfigInvalid", "数据源配置无效,请检查!")
                                                );
                                            }
												// The database type of the cached source chooses the
												// dialect of the count SQL. The source must have a
												// URL, otherwise the lookup above has already
												// thrown.
												String dbType = jmreportDynamicDataSourceVo.getDbType();
												// 构建count SQL
												String countSql = DbSqlUtils.buildPagedCountSql(sql, dbType);
												// SQL Server rejects ORDER BY inside a derived table
												// unless TOP is present, so the order clause is
												// removed from its count query.
												if ("sqlserver".equals(jmreportDynamicDataSourceVo.getDbType().toLowerCase())) {
													// 删除SQLServer的排序
													countSql = MiniDaoUtil.removeOrderBy(countSql);
                                            }
                                            // The count row is read through its total column. Only
                                            // a non-null total is cached, so a count that failed
                                            // or came back empty is tried again next time.
                                            queryCount = (Map<String, Object>) jmreportDynamicDbUtil.queryUnique(dbKey, countSql, params);
                                            Object total = queryCount.get("total");
                                            if(null!=total){
                                                countCache.put(md5, Long.valueOf(total.toString()));
                                            }
                                        } catch (Exception e1) {
                                            handleException(e1);
                                        }
                                    }
                                    // pageTotal is ceil(total / pageSize). For example, 45 rows at
                                    // pageSize 10 give 4.5, which rounds up to 5 pages. Without a
                                    // total there is 1 page and a count of 0.
                                    int pageTotal = 1;
                                    Object total = queryCount.get("total");
                                    int count = 0;
                                    if(total != null){
                                        count = Integer.parseInt(total.toString());
                                        double exactPageTotal = Double.parseDouble(total.toString()) / pageSize;
                                        pageTotal = (int) Math.ceil(exactPageTotal);
                                    }
                                    List<Map<String, Object>> dataList = null;
                                    // Only paged datasets wrap the SQL in a page query. Unpaged
                                    // ones fetch every row, capped by checkRowLimit.
                                    if ("1".equals(reportDb.getIsPage())) {
                                        // 根据数据源编码从缓存池获取动态数据源
                                        JmreportDynamicDataSourceVo jmreportDynamicDataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                                        // A leading WITH clause is split off first. Paging is
                                        // applied to the main query only, and the CTE is joined
                                        // back in front, so it stays at the start of the
                                        // statement.
                                        String[] split = DbSqlUtils.splitWithClause(sql, jmreportDynamicDataSourceVo.getDbType());
                                        String withPart = split[0];
                                        String mainQuery = split[1];
                                        // createPageSql picks the paging syntax from the data
                                        // source URL.
                                        String pagedMainQuery = MiniDaoUtil.createPageSql(jmreportDynamicDataSourceVo.getDbUrl(),
                                                mainQuery, pageNo, pageSize);
                                        String pageSql = DbSqlUtils.joinWithClause(withPart, pagedMainQuery);
                                        log.info("【DEBUG-SQLSERVER】pageSql={}", pageSql);
                                        log.info("【DEBUG-SQLSERVER】sqlParamsMap={}", params);
                                        try {
                                            dataList = jmreportDynamicDbUtil.queryList(dbKey, pageSql, params);
                                        } catch (Exception e) {
                                            // A query error is logged with its stack trace and
                                            // surfaced as a report exception that carries only the
                                            // driver's message.
                                            log.warn(e.getMessage(), e);
                                            // sql语句错误的提示
                                            throw new JimuReportException(e.getMessage());
                                        }
                                    } else {
                                        // 无分页也得查询全表数据
                                        try {
                                            dataList = jmreportDynamicDbUtil.queryList(dbKey, sql, params);
                                            checkRowLimit(dataList, jmBaseConfig.getMaxDataRows(), "无分页模式", jmHead.getId());
                                        } catch (Exception e) {
                                            log.warn(e.getMessage(), e);
                                            // sql语句错误的提示
                                            throw new JimuReportException(e.getMessage());
                                        }
                                    }
                                    // The ReportDbInfo carries the page count, row count and the
                                    // isPage and isList flags that the renderer reads.
                                    ReportDbInfo dbInfo = new ReportDbInfo(pageTotal, count, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                                    if(OkConvertUtils.isNotEmpty(dataList)){
                                        dataList = ReportUtil.convertToJsonObjects(dataList);
                                    }
                                    dbInfo.setList(dataList);
                                    result.put(dbCode, dbInfo);
                                }
                            }else{
                                // The platform path mirrors the dynamic-source path. printAll
                                // loads every row under the row cap. Paged datasets use
                                // selectPageBySql, which returns pages and a total itself. Unpaged
                                // datasets load every row under the cap. This path does not use
                                // countCache.
                                if (OkConvertUtils.isNotEmpty(printAll)) {
                                    ReportDbInfo reportDbInfo = new ReportDbInfo();
                                    // 不返回分页列表
                                    List<Map<String, Object>> dataLs = new ArrayList<>();
                                    try {
                                        dataLs = reportDbDao.selectListBySql(sql, params);
                                        checkRowLimit(dataLs, jmBaseConfig.getMaxDataRows(), "打印全部", jmHead.getId());
                                    } catch (Exception e1) {
                                        handleException(e1);
                                    }
                                    if(OkConvertUtils.isNotEmpty(dataLs)){
                                        dataLs = ReportUtil.convertToJsonObjects(dataLs);
                                    }
                                    reportDbInfo.setList(dataLs);
                                    result.put(dbCode, reportDbInfo);
                                } else {
                                    MiniDaoPage<Map<String, Object>> mapMiniDaoPage;
                                    String is_page = reportDb.getIsPage();
                                    String is_list = reportDb.getIsList();

                                    // An unpaged dataset always reads from page 1, whatever pageNo
                                    // the request carried.
                                    if ("0".equals(is_page)|| OkConvertUtils.isEmpty(is_page)) {
                                        pageNo = 1;
                                    }

                                    ReportDbInfo dbInfo = null;
                                    if ("1".equals(is_page)) {
                                        // 分页查询
                                        mapMiniDaoPage = new MiniDaoPage<>();
                                        try {
                                            mapMiniDaoPage = reportDbDao.selectPageBySql(sql, pageNo, pageSize, params);
                                        } catch (Exception e1) {
                                            // If the paged query fails, handleException throws, so
                                            // the empty MiniDaoPage created above is never read.
                                            handleException(e1);
                                        }
                                        dbInfo = new ReportDbInfo(mapMiniDaoPage.getPages(), mapMiniDaoPage.getTotal(), is_page, is_list, reportDb.getDbType());
                                        List<Map<String, Object>> results = mapMiniDaoPage.getResults();
                                        if(OkConvertUtils.isNotEmpty(results)){
                                            results = ReportUtil.convertToJsonObjects(results);
                                        }
                                        dbInfo.setList(results);
                                    } else {
                                        // 无分页也得查询全表数据
                                        List<Map<String, Object>> dataList = new ArrayList<>();
                                        try {
                                            dataList = reportDbDao.selectListBySql(sql, params);
                                            checkRowLimit(dataList, jmBaseConfig.getMaxDataRows(), "无分页模式", jmHead.getId());
                                        } catch (Exception e1) {
                                            handleException(e1);
                                        }
                                        if (dataList != null) {
                                            // An unpaged result reports one page, with its row
                                            // count as the total.
                                            dbInfo = new ReportDbInfo(1L, dataList.size(), is_page, is_list, reportDb.getDbType());
                                            if(OkConvertUtils.isNotEmpty(dataList)){
                                                dataList = ReportUtil.convertToJsonObjects(dataList);
                                            }
                                            dbInfo.setList(dataList);
                                        }
                                    }
                                    result.put(dbCode, dbInfo);
                                }
                            }
                        }
                    }

                    // 获取拷贝的数据
                    ReportDbInfo reportDbInfo = (ReportDbInfo) result.get(dbCode);
                    // The deep copy is taken before replaceDbCode runs. copyDataList thus keeps
                    // raw codes while the stored rows show dictionary text, so main rows pushed to
                    // sub datasets pass raw values as link parameters.
                    List<Map<String, Object>> tempcopyDataList = reportDbInfo.getList();
                    copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                    // 替换返回的数据的dbcode
                    replaceDbCode(reportDb, tempcopyDataList);
                    reportDbInfo.setList(tempcopyDataList);
                    result.replace(dbCode, reportDbInfo);
                } else if ("5".equals(reportDb.getDbType()) || "6".equals(reportDb.getDbType())) {
                    // Types "5" and "6" share the queryReportDbInfo path, which is paged with a
                    // cached count unless printAll is set. They are then dictionary-translated
                    // like SQL results.
                    ReportDbInfo reportDbInfo = queryReportDbInfo(jmHead.getId(), apiConvertParam, reportDbParams, dbCode, reportDb, expList,
                            groupField, printAll);
                    // 替换返回的数据的dbcode
                    List<Map<String, Object>> tempcopyDataList = reportDbInfo.getList();
                    copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                    replaceDbCode(reportDb, tempcopyDataList);
                    reportDbInfo.setList(tempcopyDataList);
                    result.put(dbCode, reportDbInfo);
                } else if ("1".equals(reportDb.getDbType())) {
                    // 当前数据集是API类型
                    requestParam = getApiRequestParams(reportDb, reportDbParams, printAll, groupField);
                    String token = jimuTokenClient.getToken();
                    Map<String, Object> restfulMap = new HashMap<>(5);
                    try {
                        // An API timeout and a report exception are rethrown with a user message.
                        // Any other failure is only logged, which leaves restfulMap empty, and the
                        // dataset is shown with no rows.
                        restfulMap = getApiData(reportDb, token, requestParam);
                    } catch (ResourceAccessException e) {
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.apiTimeout", "api连接超时，请重试！"));
                    } catch (JimuReportException e) {
                        throw new JimuReportException(e.getMessage());
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }

                    ReportDbInfo tempReportDbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                    Object linkList = restfulMap.get("dataList");
                    if (OkConvertUtils.isNotEmpty(linkList)) {
						// Custom column sorts are also applied in memory to the returned rows.
						// Numeric columns are detected from their values, since API rows carry no
						// field types.
						sortDataListWithNumberDetect(reportDb, apiConvertParam, (List<Map<String, Object>>) linkList, true);
                        tempReportDbInfo.setList((List<Map<String, Object>>) linkList);
                    }
                    Map<String, Object> map = restfulMap;
                    // Expressions for this dataset are computed before the paging info is stored.
                    // In paged mode this can cost a second API call for all rows, unless the API
                    // already returned expData.
                    calcGroupExpressions(reportDb, expList, map, tempReportDbInfo.getList(), printAll, token, requestParam);
                    // Link rows, the page count and the row count are taken from the API response
                    // only outside printAll. With printAll they keep their defaults.
                    if (OkConvertUtils.isEmpty(printAll)) {
                        // 获取联查字段
                        Object linkList1 = restfulMap.get("linkList");
                        if (OkConvertUtils.isNotEmpty(linkList1)) {
                            tempReportDbInfo.setLinkList((List<Map<String, Object>>) linkList1);
                        }
                        // 封装总页数
                        tempReportDbInfo.setTotal(ReportUtil2.toLongOrDefault(restfulMap.get("total"), 0L));
                        // 封装总记录数
                        tempReportDbInfo.setCount(ReportUtil2.toLongOrDefault(restfulMap.get("count"), 0L));
                    }
                    if (null != tempReportDbInfo.getList()) {
                        List<Map<String, Object>> tempcopyDataList = tempReportDbInfo.getList();
                        copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                        replaceDbCode(reportDb, tempcopyDataList);
                        tempReportDbInfo.setList(tempcopyDataList);
                    }
                    result.put(dbCode, tempReportDbInfo);
                }

                // Type "3" datasets read a JSON array stored on the dataset, then sort and filter
                // it in memory. Their expressions are computed from the filtered rows, with no
                // pre-computed values.
                if ("3".equals(reportDb.getDbType())) {
                    // js数据集
                    ReportDbInfo reportDbInfo = this.queryReportDbInfo(reportDb, apiConvertParam, printAll, dbCode);
                    this.fillExpressionValues(dbCode, expList, reportDbInfo.getList(), null);
                    copyDataList = OkConvertUtils.deepCopy(reportDbInfo.getList());
                    result.put(dbCode, reportDbInfo);
                }


                // Every dataset type handled above stored a ReportDbInfo under its code. The AI
                // translation service receives the rows before they are HTML-encoded.
                ReportDbInfo info = (ReportDbInfo) result.get(dbCode);
                // ai翻译处理
                jimuReportAiTranslateService.translateData(jmHead,info.getList());

                List<Map<String, Object>> maps = info.getList();
                for (int i = 0; i < maps.size(); i++) {
                    Map<String, Object> oneRow = maps.get(i);
                    // 含html标签的值进行编码
                    for (String key : oneRow.keySet()) {
                        Object value = oneRow.get(key);
                        if (value != null) {
                            String valueStr = value.toString();
                            // A value containing a tag-like sequence is replaced by its UTF-8 URL
                            // encoding. For example, "<b>hi</b>" becomes "%3Cb%3Ehi%3C%2Fb%3E". A
                            // value with '<' but no tag, such as "a<b", is left unchanged. Only
                            // values are replaced, not keys, so iterating the key set while
                            // putting is fine.
                            if (valueStr.indexOf('<') >= 0 && HTML_TAG_PATTERN.matcher(valueStr).find()) {
                                String newValue = UriUtils.encode(valueStr, "UTF-8");
                                oneRow.put(key, newValue);
                            } else if (valueStr.indexOf("\"") >= 0) {
                            }
                        }
                    }
                }

                // 添加子报表
                if (mainSubRef.containsKey(dbCode)) {
                    // 主数据集有多行时，按行数重复添加子数据集
                    if (loopQuerySub && null != info.getList() && info.getList().size() > 1 && ("1".equals(info.getIsList()) || "true".equals(printAll))) {
                        // Repeat rule: loop blocks must exist, and this main dataset must be a
                        // list, or printAll must be "true", with n > 1 rows. Each of its sub
                        // datasets is then appended n-1 more times to dbList, and the loop queries
                        // each sub once per main row. Example: 3 main rows append 2 copies of
                        // every sub, giving 3 sub queries in all.
                        int newSetSize = info.getList().size()-1;
                        Set<String> subDbs = mainSubRef.get(dbCode);
                        for (String sub : subDbs) {
                            // A sub is found by code in the current list. A sub that was filtered
                            // out earlier as unused is not repeated.
                            Optional<JmReportDb> det = dbList.stream().filter(db -> db.getDbCode().equals(sub)).findFirst();
                            if (det.isPresent()) {
                                JmReportDb subRepDb = det.get();
                                for (int i = 0; i < newSetSize; i++) {
                                    dbList.add(subRepDb);
                                }
                            }
                        }
                    }
                    // 保存主数据集数据，供子数据集使用
					pushSubReportData(reportDb, mainDataMap, copyDataList, linkData, loopQuerySub);
                }

                // Number-type field names from all queried datasets are returned as
                // numberFieldList. A repeated sub dataset adds its names again on every pass, so
                // the list can contain repeats.
                List<String> dbNumberFiled = jmReportDbFields.stream().filter(item ->
                    "number".equals(item.getWidgetType())
                ).map(item->item.getFieldName()).collect(Collectors.toList());

                if(CollectionUtils.isEmpty(allNumberFiledList)) {
                    allNumberFiledList = OkConvertUtils.deepCopy(dbNumberFiled);
                }else {
                    allNumberFiledList.addAll(dbNumberFiled);
                }
                // 添加rowid
                info.setList(JimuRowIdUtil.assignRowIds(info.getList()));
                // Row ids are assigned after HTML encoding and after the main rows were handed to
                // sub datasets, so only the stored rows carry the ids.
                result.replace(dbCode, info);

                // 封装子表报表数据
                if (isSub) {// 封装主子表报表关联数据：格式：  subData:{pk:[{List<Map>sub1},{List<Map>sub1}]}
                    // subData maps the dataset code plus the suffix from buildSubReportKey to the
                    // rows of that pass. Example: sub b linked on main field id, with main values
                    // 7 and 8, yields entries b8_ and b7_. Every repeated sub query therefore
                    // lands under its own key.
                    Map<String, List<Map<String, Object>>> subData = (Map<String, List<Map<String, Object>>>) result.get("subData");
                    if (null == subData) {
                        subData = new HashMap<>();
                    }
                    subData.put(dbCode + subDataKey, info.getList());
                    result.put("subData", subData);
                }
            }// 展示列数据循环结束
        }// 数据集循环结束

        // 后置python脚本
        tempJsonStr = tempJsonStr.replaceAll(".*","");
        // The Python hook is read from the report's pyStr, a JSON object whose afterGetData entry
        // names the script. A pyStr that does not parse as JSON is ignored, and no script runs.
        String pyStr = jmHead.getPyStr();
        if (null != pyStr && !pyStr.isEmpty()) {
            Map pyMap = null;
            try {
                pyMap = JSONObject.parseObject(pyStr, Map.class);
            } catch (Exception e) {
            }
            if (pyMap != null && pyMap.containsKey("afterGetData")) {
                String afterGetData = (String) pyMap.get("afterGetData");
                // runPyScript may replace dataset entries in result with objects parsed from the
                // script's output, and may add new keys.
                this.runPyScript(afterGetData, dbList, result);
            }
        }

        // 表达式字段数据
        Map<String, List<Map<String, String>>> expMap = JmExpression.getExpMapByList(expList);
        // expData holds the values computed into each JmExpression while the datasets were
        // queried, grouped by getExpMapByList.
        result.put("expData", expMap);
        // replaceParams is the request copy with dictionary display text. show uses it to replace
        // parameter placeholders in cell text.
        result.put("replaceParams", jsonobject);
        //将数值类型字段传回前台, 用于报表设计端
        result.put("numberFieldList", allNumberFiledList);

        long elapsedTime = System.currentTimeMillis() - start;
        return result;
    }

    /**
     * A second logger for the same class. queryReportDbInfo and its count path log through it,
     * while most methods use the Lombok log field.
     */
    private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);

    /**
     * Per-thread map from a rowKey_cellKey placeholder to the original data:image text.
     * extractBase64Images fills it before data loading, restoreBase64Images reads it after
     * rendering, and show removes it at the end so a pooled thread does not keep old images.
     */
    private static final ThreadLocal<Map<String,String>> imageCache = new ThreadLocal<>();

    /**
     * Decides whether sub datasets are queried once per main row. It is true when the report
     * declares a non-empty loopBlockList; otherwise each row under rows is tested by the rule
     * below. The caller passes a non-null report JSON.
     */
    private static boolean hasLoopBlocks(JSONObject reportJson){
        // 首先，判断json是否包含loopBlockList
        if(reportJson.containsKey("loopBlockList")){
            JSONArray loopBlock = reportJson.getJSONArray("loopBlockList");
            if(OkConvertUtils.isNotEmpty(loopBlock)){
                return true;
            }
        }
        // 其次,遍历json的rows，判断是否包含占位符或者列表区域
        JSONObject rows = reportJson.getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)){
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                String rowKey = entry.getKey();
                Object row = entry.getValue();
                if(OkConvertUtils.isNotEmpty(row) && row instanceof JSONObject){
                    String rowString = ((JSONObject) row).toJSONString();
                    // A row counts when countPlaceholderCells gives more than 1 and its JSON contains no "$".
                    if(RenderUtil.countPlaceholderCells((JSONObject) row) > 1 && !rowString.contains("$")){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 收集所有排序字段为后续获取数据排序使用
     * @param reportJson
     * @param paramJson
     */
    private void collectCustomSorts(JSONObject reportJson, JSONObject paramJson) {
        // The text search skips the whole row walk for reports that never define a column sort. It
        // runs before getDataById clones the request, so every per-dataset clone carries the
        // collected sorts.
        String jsonString = reportJson.toJSONString();
        if(!jsonString.contains("customTableTitleSorts")){
            return;
        }
        // 如果参数中已传了排序规则
        if(null != paramJson && paramJson.containsKey("customTableTitleSorts")){
            JSONArray sorts = paramJson.getJSONArray("customTableTitleSorts");
            if(null != sorts && !sorts.isEmpty()){
                // 不为空 直接返回
                return;
            }
        }
        // Sort definitions live in cells as customTableTitleSorts objects holding dbCode, field
        // and order. Entries whose order is "default" are left out. The list replaces a missing or
        // empty list in paramJson, while a non-empty list already sent with the request is kept.
        List<JSONObject> list = new LinkedList<>();
        JSONObject rows = reportJson.getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)) {
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                String rowKey = entry.getKey();
                // cells、isDrag、len 这几个 过滤掉
                if(!"cells".equals(rowKey) && !"isDrag".equals(rowKey) && !"len".equals(rowKey)){
                    JSONObject row = rows.getJSONObject(rowKey);
                    JSONObject cells = row.getJSONObject("cells");
                    for (String cIndex : cells.keySet()) {
                        JSONObject cellsObject  = cells.getJSONObject(cIndex);
                        // 含有customTableTitleSorts字段 ，这个字段存在cell中。
                        if(cellsObject.containsKey("customTableTitleSorts")){
                            JSONObject object = cellsObject.getJSONObject("customTableTitleSorts");
                            String order = object.getString("order");
                            if(OkConvertUtils.isNotEmpty(order) && "default".equals(order)){
                                continue;
                            }
                            list.add(object);
                        }
                    }
                }
            }
        }
        // 找到所有的自定义排序字段，放入最终的json对象中
        if(paramJson != null){
            // 不为空，放入最终参数中
            paramJson.put("customTableTitleSorts",list);
        }else{
            paramJson = new JSONObject();
            paramJson.put("customTableTitleSorts",list);
        }

    }


    /**
     * 查询单个数据集的数据
     * @param reportId
     * @param paramJson
     * @param reportDbParams
     * @param dbCode
     * @param jmReportDb
     * @param expList
     * @param groupField
     * @param printAll
     * @return
     */
    @SuppressWarnings("unchecked")
    private ReportDbInfo queryReportDbInfo(String reportId, JSONObject paramJson,Map<String, JSONObject> reportDbParams, String dbCode, JmReportDb jmReportDb, List<JmExpression> expList,String groupField, String printAll) {
        // Runs a dataset through the NoSql service's findListByCalcite methods. Parameters are the
        // shared request keys overlaid by this dataset's own keys, exactly as for plain SQL
        // datasets.
        JSONObject shardParams = reportDbParams.get("shared_query_param");
        JSONObject currentDbParams = reportDbParams.get(dbCode);

        JSONObject paramObject = new JSONObject();
        paramObject.putAll(shardParams);
        paramObject.putAll(currentDbParams);

        // Fields whose display name differs from their physical name need a mapping, because the
        // query runs on physical column names while the report refers to display names.
        List<JmReportDbField> jmReportDbFields = jmReportDbFieldService.queryFieldsByDbcode(jmReportDb.getJimuReportId(), jmReportDb.getDbCode());
        Map<String, String> fieldMapping = new HashMap<>();
        if(OkConvertUtils.isNotEmpty(jmReportDbFields)){
            Stream<JmReportDbField> jmReportDbFieldStream = jmReportDbFields.stream().filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()));
            // 包含别名字段，需要进行映射
            if(jmReportDbFieldStream.findAny().isPresent()){
                // The stream above only tested whether such an alias exists, and a stream can be
                // consumed only once, so the map is built from a fresh one. That stream drops null
                // names because Collectors.toMap rejects null values. Two fields with the same
                // display name make toMap throw IllegalStateException.
                fieldMapping = jmReportDbFields.stream()
                        .filter(f -> f.getFieldName() != null && f.getFieldNamePhysics() != null)
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldNamePhysics));
            }
        }
        // 分组字段是别名时替换为物理字段
        if(OkConvertUtils.isNotEmpty(groupField)){
            // groupField has the form dbCode.field, and only the field part is swapped. Example:
            // "a.amount" with amount→AMT_COL becomes "a.AMT_COL".
            String[] groupSplit = groupField.split("\\.");
            if(OkConvertUtils.isNotEmpty(groupSplit) && groupSplit.length > 1){
                String realGroupField = groupSplit[1];
                if(fieldMapping.containsKey(realGroupField)){
                    groupField = groupField.replace(realGroupField, fieldMapping.get(realGroupField));
                }
            }
        }
        // Sort entries for this dataset have their field rewritten in place to the physical name,
        // so the ORDER BY built later uses column names the query knows. The edits land in the
        // caller's paramJson.
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        // 排序字段是别名时替换为物理字段
        if(OkConvertUtils.isNotEmpty(customSortFields)){
            for (Object o : customSortFields) {
                if (o != null){
                    JSONObject customSortField = (JSONObject) o;
                    if(customSortField.getString("dbCode").equals(jmReportDb.getDbCode())){
                        String orderFieldName = customSortField.getString("field");
                        if(OkConvertUtils.isNotEmpty(orderFieldName) && fieldMapping.containsKey(orderFieldName)){
                            customSortField.put("field", fieldMapping.get(orderFieldName));
                        }
                    }
                }
            }
        }
        // The mapping is inverted, so the map handed to findListByCalcite goes from physical name
        // to display name.
        fieldMapping = fieldMapping.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<String, Object> sqlParamsMap = new HashMap<>();
        // 根据是否有表达式条件生成SQL
        String dbSql = getDbSql(jmReportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, "jdbc");

        logger.debug("------报表【"+dbCode+"】，查询的sql: " + dbSql);
        logger.debug("------报表查询参数: " + sqlParamsMap.toString());

        try {
            ReportDbInfo info = null;
            String dbSourceKey = jmReportDb.getDbSource();
            // 打印所有数据
            if (OkConvertUtils.isNotEmpty(printAll)) {
                // printAll returns every row, with no count query and no row cap, and leaves the
                // page info unset.
                List<Map<String, Object>> dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.convertToJsonObjects(dataList);
                }
                info = new ReportDbInfo();
                info.setList(dataList);
            } else {
                // 分页查询
                int pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                int pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);
                // page的值对于缓存是没有意义的，必须去掉否则每次查询缓存都会失效 所以克隆一份
                JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                if(paramJson.containsKey("pageNo")){
                    paramJsonCopy.remove("pageNo");
                }
                String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                if(OkConvertUtils.isNotEmpty(viewSessionId)){
                    paramJsonCopy.remove("_viewSessionId");
                }
                // 不同用户、报表、数据源、sql、参数的总条数缓存不同，以此拼接缓存key
                String baseKey = jimuTokenClient.getUsername() + reportId + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                // 加入视图id 区分缓存数据
                if(OkConvertUtils.isNotEmpty(viewSessionId)){
                    baseKey += "_session_" + viewSessionId;
                }
                // Same key scheme as the SQL path in getDataById, with this dataset's SQL in place
                // of the JDBC SQL.
                String cacheKey = CryptoUtil.md5Hex(baseKey);
                Long cacheCount = countCache.get(cacheKey, () -> -1L);
                Map<String, Object> queryCount = new HashMap<>(1);
                if(null != cacheCount && -1 != cacheCount){
                    queryCount.put("total", cacheCount);
                }else{
                    // 构建sql的count语句
                    String countSql = DbSqlUtils.buildCountSql(dbSql);
                    // buildCountSql wraps the SQL in a count. A null total leaves the cache
                    // untouched, so the next page tries the count again.
                    queryCount = (Map<String, Object>) jmreportNoSqlService.findOneByCalcite(dbSourceKey, countSql, sqlParamsMap);
                    // 然后放入缓存, 如果查询结果为空的话，不放入缓存
                    Object pageTotalObject = queryCount.get("total");
                    if(null != pageTotalObject){
                        countCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                    }
                }
                // 获取总条数 和 总页数
                int pageTotal = 1;
                // Pages are ceil(total / pageSize). For example, 21 rows at 10 per page give 3
                // pages.
                Object pageTotalObject = queryCount.get("total");
                int pageCount = 0;
                if (pageTotalObject != null) {
                    pageCount = Integer.parseInt(pageTotalObject.toString());
                    double tempTotal = Double.parseDouble(pageTotalObject.toString()) / pageSize;
                    pageTotal = (int) Math.ceil(tempTotal);
                }
                List<Map<String, Object>> dataList = new ArrayList<>();
                // 判断是否使用分页
                if ("1".equals(jmReportDb.getIsPage())) {
                    // The fixed "jdbc:mysql:" prefix makes createPageSql emit MySQL-style paging
                    // for every query on this path, whatever the underlying source.
                    String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", dbSql, pageNo, pageSize);
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, pageSql, sqlParamsMap, fieldMapping);
                } else {
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                }
                info = new ReportDbInfo(pageTotal, pageCount, jmReportDb.getIsPage(), jmReportDb.getIsList(), jmReportDb.getDbType());
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.convertToJsonObjects(dataList);
                }
                info.setList(dataList);
            }
            return info;
        } catch (Exception ex) {
            // Every failure, including one raised while counting, goes through handleException,
            // which always throws. The empty ReportDbInfo that follows is never actually returned.
            handleException(ex);
            return new ReportDbInfo();
        }
    }

    /**
     * 调用Py脚本
     * @param pyPath
     * @param dbList
     * @param resultMap
     */
    private void runPyScript(String pyPath, List<JmReportDb> dbList, Map<String, Object> resultMap) {
        // Sends the results of the datasets in dbList to the script at pyPath as one JSON
        // argument, Base64-encoded from its UTF-8 bytes. On success, each returned key that names
        // a dataset is parsed back into the class of the value sent (ReportDbInfo for dataset
        // entries). Other new keys are added as raw values. Existing non-dataset keys are never
        // overwritten.
        Map<String, Object> pyArgs = new HashMap<>();
        // 提取脚本中用到的dbcode
        dbList.stream().map(JmReportDb::getDbCode).forEach(dbCode -> {
            if (resultMap.containsKey(dbCode)) {
                pyArgs.put(dbCode, resultMap.get(dbCode));
            }
        });
        String jsonPyParam = JSONObject.toJSONString(pyArgs);
        // 如果不为空编码后传参
        if(!jsonPyParam.isEmpty()){
            jsonPyParam = CryptoUtil.base64Encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
        }
        // A failed run leaves resultMap unchanged. On success the result is cast to JSONObject, so
        // the script must answer with a JSON object.
        Result result = pyExecHandler.execScript(pyPath, new String[]{jsonPyParam});
        if (result.isSuccess()) {
            JSONObject pyResData = (JSONObject) result.getResult();
            pyResData.forEach((resKey, resData) -> {
                if (pyArgs.containsKey(resKey)) {
                    resultMap.put(resKey, JSONObject.parseObject(resData.toString(), pyArgs.get(resKey).getClass()));
                } else if (!resultMap.containsKey(resKey)) {
                    resultMap.put(resKey, resData);
                }
            });
        }
    }

    /**
     * 翻译查询参数中数据字典code到name
     * @param paramJson
     * @param dbCode
     * @param replaceParams
     * @param reportDb
     */
    @SuppressWarnings("unchecked")
    public void translateDictParams(JSONObject paramJson, String dbCode, JSONObject replaceParams, JmReportDb reportDb) {
        // For each request key of the form dbCode__field that has a value, the dataset field with
        // that name is looked up and its dictionary loaded, from an HTTP URL or by code or SQL.
        // The joined display text is written into replaceParams under the bare field name; without
        // any match the raw value is written. Example: a__sex=1,2 with items 1→Male and 2→Female
        // gives sex=Male,Female.
        List<JmReportDbField> list = dbFieldDao.listByDbIdNotNull(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        // 将请求的参数，翻译
        while (params.hasNext()) {
            String next = params.next();
            String newDbCode = dbCode+"__";
            if(next.contains(newDbCode)){
                Object text = paramJson.get(next);
                if(OkConvertUtils.isNotEmpty(text)) {
                    String replace = next.replace(newDbCode, "");
                    String dictText = "";
                    for (JmReportDbField dbfiled : list) {
                        if (replace.equals(dbfiled.getFieldName())) {
                            List<JmDictModel> jmDictModels = null;
                            // 字典code处理，补全字典code
                            String url = JmReportUtil.resolveApiUrl(dbfiled.getDictCode(), null, jmBaseConfig.getApiBasePath());
                            if (url.contains("http")) {
                                dbfiled.setDictCode(url);
                                jmDictModels = getDictByField(dbfiled);
                            } else {
                                jmDictModels = getDictListByCode(dbfiled,reportDb.getDbSource());
							}
                             List<JmDictModel> collect = new ArrayList<>();
                            // 翻译字典值对应的text
                            if(null!=jmDictModels){
                                dictText = joinDictTexts(jmDictModels, text.toString());
                            }
                        }
                    }
                    // joinDictTexts leaves a trailing comma, so the text is cut at the last comma:
                    // "Male,Female," becomes "Male,Female".
                    if (OkConvertUtils.isNotEmpty(dictText)) {
                        // 丢掉最后一个逗号
                        replaceParams.put(replace, dictText.substring(0,dictText.lastIndexOf(",")));
                    } else {
                        replaceParams.put(replace, text);
                    }
                }
            }
        }
    }

    /**
     * 翻译查询参数中数据字典code到name
     *
     * @param paramJson
     * @param replaceParams
     * @param reportDb
     */
    @SuppressWarnings("unchecked")
    public void translateParams(JSONObject paramJson, JSONObject replaceParams, JmReportDb reportDb) {
        // Translates request values whose key equals a dataset param's dictionary code. Keys
        // listed in TRANSLATE_IGNORE_FIELDS are skipped. Every other key is copied raw into
        // replaceParams, unless an earlier pass already put it there. Display text found for one
        // dataset is therefore not replaced by a raw value from the next.
        List<JmReportDbParam> paramList = dbParamDao.list(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            if (Arrays.asList(JmConst.TRANSLATE_IGNORE_FIELDS).contains(next)) {
                continue; // 忽略的参数，不处理
            }
            Object text = paramJson.get(next);
            String dictText = "";
            if (OkConvertUtils.isNotEmpty(text)) {
                // The match compares the param's dictionary code with the request key, not the
                // param's name. Dictionary options are loaded through queryDictListByCode for the
                // first page only.
                for (JmReportDbParam dbParam : paramList) {
                    List<JmDictModel> jmDictModels = dictService.queryDictListByCode(dbParam.getDictCode(), dbParam.getParamName(), null, reportDb.getDbSource(), dbParam.getExtJson(), 1, true);
                    // 查出当前请求参数对应的字典值 并组合成key,value
                    if (OkConvertUtils.isNotEmpty(dbParam.getDictCode()) && dbParam.getDictCode().equals(next)) {
                        dictText = joinDictTexts(jmDictModels, text.toString());
                    }
                }
            }
            if (OkConvertUtils.isNotEmpty(dictText)) {
                replaceParams.put(next, dictText.substring(0, dictText.lastIndexOf(",")));
            } else {
                if (!replaceParams.containsKey(next)) {// 已翻译的同名参数不被覆盖
                    replaceParams.put(next, text);
                }
            }
        }
    }

    /**
     * 拼接数据字典text到文本中
     * @param jmDictModels
     * @param text
     * @return
     */
    private String joinDictTexts(List<JmDictModel> jmDictModels, String text) {
        // Splits text on commas and, for each part, appends the text of the first dictionary item
        // whose value equals it, followed by a comma. Parts with no match are dropped. Example:
        // "1,9" with only 1→A gives "A,". No matches at all give "", which the callers treat as
        // "no translation".
        StringBuilder sb = new StringBuilder();
        List<JmDictModel> collect;

        collect = new ArrayList<>();
        if(null!=jmDictModels){
            // 匹配value
            String textValue = String.valueOf(text);
            String[] split = textValue.split(",");
            for (String str : split) {
                collect = jmDictModels.stream().filter(modal -> str.equals(modal.getValue())).collect(Collectors.toList());
                if (collect.size() > 0) {
                    sb.append(collect.get(0).getText()).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 构建子报表字段对应的key
     * @param reportDb
     * @param mapStack
     * @param reportDbParams
     * @param reportLinkList
     * @return
     */
    public String buildSubReportKey(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mapStack, Map<String, JSONObject> reportDbParams,List<JimuReportLink> reportLinkList) {
        // For a sub dataset, pops one main row per linked main field from the stacks filled by
        // pushSubReportData. It copies the main value into this dataset's params under subParam
        // and returns the main values joined with "_" as the suffix for subData. Stacks are
        // last-in first-out: with main rows 7 then 8 pushed, the first sub pass gets 8 and the
        // next gets 7. A dataset that is not a sub, or whose stack is empty, gets "".
        String dbCode = reportDb.getDbCode();
        if(null != reportLinkList && reportLinkList.size() >0){
            StringBuilder key = new StringBuilder();
            JSONObject jsonObject;
            for (JimuReportLink link : reportLinkList) {
                Object parameter = link.getParameter();
                if(null != parameter && "4".equals(link.getLinkType())){
                    jsonObject = jsonObject = JSONObject.parseObject(parameter.toString());
                    if (null != jsonObject && jsonObject.containsKey("subReport")) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        String sub = jsonObject.getString("sub");
                        String main = jsonObject.getString("main");
                        if(dbCode.equals(sub)) {
                            for (int i1 = 0; i1 < subReport.size(); i1++) {
                                JSONObject subJsonObject = subReport.getJSONObject(i1);
                                if (subJsonObject.containsKey("subParam")) {
                                    String subParam = subJsonObject.getString("subParam");
                                    String mainField = subJsonObject.getString("mainField");
                                    String str = main + "_" + mainField;
                                    // Stack keys are mainCode_mainField, the same form
                                    // pushSubReportData writes.
                                    Stack<Map<String, Object>> mainParamstack = mapStack.get(str);
                                    if (OkConvertUtils.isNotEmpty(mainParamstack)) {
                                        Map<String, Object> map = mainParamstack.pop();
                                        if (OkConvertUtils.isNotEmpty(map)) {
                                            Object mainParam = map.get(mainField);
                                            key.append(mainParam).append("_");
                                            JSONObject subDbParams = reportDbParams.get(dbCode);
                                            // The main value becomes an ordinary dataset param. A
                                            // ${subParam} placeholder in the sub's SQL, or the
                                            // matching API parameter, receives it on the query
                                            // that follows.
                                            subDbParams.put(subParam, mainParam);
                                            reportDbParams.put(dbCode, subDbParams);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return key.toString();
        }
        return "";
    }

    /**
     * 合并参数
     * @param paramJson
     * @param dbParams
     * @return
     */
    private JSONObject mergeParams(JSONObject paramJson, JSONObject dbParams) {
        // Later entries win: dataset params override request params with the same name. Both
        // inputs are left unchanged, because the merge goes into a new object.
        JSONObject result = new JSONObject();
        if (OkConvertUtils.isNotEmpty(paramJson)) {
            result.putAll(paramJson);
        }
        if (OkConvertUtils.isNotEmpty(dbParams)) {
            result.putAll(dbParams);
        }
        return result;
    }

    //主表排前
    private List<JmReportDb> sortMainDbsFirst(List<JmReportDb> dbList, List<JimuReportLink> linkData) {
        // Reorders the list so that datasets named as main in any type-4 link come first. Relative
        // order is kept within the mains and within the rest, because a sub needs its main rows
        // pushed before it runs. Shared datasets (type "4") are resolved here by copying the
        // source dataset's properties. With no links the list is returned untouched, and shared
        // datasets are not resolved on that path.
        List<JmReportDb> mainDbList = new ArrayList<>();
        List<JmReportDb> subDbList = new ArrayList<>();
        if (dbList.size() > 0) {
            if (null == linkData || linkData.size() == 0) {
                return dbList;
            }
            JSONObject jsonObject;
            for (JmReportDb reportDbs : dbList) {
                //从数据源定义中查询出相关的属性对象
                if ("4".equals(reportDbs.getDbType())) {
                    JmReportDb jmReportDb = reportDbDao.get(reportDbs.getJimuSharedSourceId());
                    if (null != jmReportDb) {
                        String dbCode = reportDbs.getDbCode();
                        String page = reportDbs.getIsPage();
                        // copyProperties overwrites every matching property, id included, so the
                        // dataset now points at the source's fields and params. Only the local
                        // code and isPage are restored afterwards.
                        BeanUtils.copyProperties(jmReportDb, reportDbs);
                        reportDbs.setDbCode(dbCode);
                        reportDbs.setIsPage(page);
                    }
                }
                boolean mainBol = false;
                for (JimuReportLink link : linkData) {
                    Object parameter = link.getParameter();
                    if (null != parameter && "4".equals(link.getLinkType())) {
                        jsonObject = jsonObject = JSONObject.parseObject(parameter.toString());
                        String main = jsonObject.getString("main");
                        if (main.equals(reportDbs.getDbCode())) {
                            mainBol = true;
                        }
                    }
                }
                if (mainBol) {
                    mainDbList.add(reportDbs);
                } else {
                    subDbList.add(reportDbs);
                }
            }
            // If no dataset is a main, the original list is returned as it was.
            if (null != mainDbList && mainDbList.size() > 0) {
                for (JmReportDb jmReportDb : subDbList) {
                    mainDbList.add(jmReportDb);
                }
                return mainDbList;
            }
        }
        return dbList;
    }


	/**
	 * 压入子查询数据
	 * 
	 * @param reportDb
	 * @param mainDataMap
	 * @param dataList
	 * @param linkData
	 * @param loopQuerySub
	 */
	private void pushSubReportData(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap, List<Map<String, Object>> dataList,
			List<JimuReportLink> linkData, boolean loopQuerySub) {
		// For each link whose main is this dataset, pushes rows onto the stack keyed
		// mainCode_mainField. All rows are pushed when loop blocks exist and the dataset is a
		// list; otherwise only the first row is. Rows are pushed in order, so buildSubReportKey
		// pops the last row first.
		String dbCode = reportDb.getDbCode();
		// 将主数据放入栈中以供循环使用
		for (JimuReportLink link : linkData) {
			Object parameter = link.getParameter();
			if ((null != parameter) && "4".equals(link.getLinkType())) {
				// 必须是子报表
				JSONObject jsonObject = JSONObject.parseObject(parameter.toString());
				if ((null != jsonObject) && jsonObject.containsKey("subReport")) {
					String main = jsonObject.getString("main");
					if (main.equals(dbCode)) {
						JSONArray subReport = jsonObject.getJSONArray("subReport");
						for (int j = 0; j < subReport.size(); j++) {
							JSONObject subJsonObject = subReport.getJSONObject(j);
							if (subJsonObject.containsKey("mainField")) {
								String mainField = subJsonObject.getString("mainField");
								// An empty main result pushes nothing. Sub datasets then run with
								// their own params and get an empty suffix.
								if (OkConvertUtils.isNotEmpty(dataList)) {
									String key = dbCode + "_" + mainField;
									Stack<Map<String, Object>> paramObjs = mainDataMap.get(key);
									if (null == paramObjs) {
										paramObjs = new Stack<Map<String, Object>>();
									}

									// With loop blocks, a non-list main still pushes a single row,
									// so each sub pass pops the same first row only once.
									boolean isList = "1".equals(reportDb.getIsList());
									// 是否循环查询子报表
									int subLoopTimes = 1;
									if (loopQuerySub) {
										subLoopTimes = isList ? dataList.size() : 1;
									}

									for (int k = 0; k < subLoopTimes; k++) {
										Map<String, Object> dataObject = dataList.get(k);
										// 压入栈
										paramObjs.push(dataObject);
									}
									mainDataMap.put(key, paramObjs);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 查询数据库返回参数
	 */
	public ReportDbInfo queryReportDbInfo(JmReportDb reportDb, JSONObject paramJson, String printAll, String dbCode){
		// Filters the JSON rows stored on the dataset in memory. Request keys lose their dbCode__
		// prefix, fields with search enabled drive the filter, and custom sorts are applied before
		// filtering.
		reportDb.getIsPage();
		
		Iterator<String> iter = paramJson.keySet().iterator();
		JSONObject requestParam = new JSONObject();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = paramJson.getString(key);
			//如果参数带有dbCode，比如: jimu_dict__xxxx : 需要去掉
			if(key.contains(dbCode)){
				key = key.replace(dbCode + "__","");
			}
			// getString turns every value into text, so the filter compares numbers and arrays as
			// strings.
			requestParam.put(key, value);
		}
		
		//开启查询的字段
		List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(reportDb.getId());
		Map<String,JmReportDbField> fieldList = new HashMap<>(5);
		if(dbFieldList!=null && dbFieldList.size()>0) {
			for (JmReportDbField dbField : dbFieldList) {
				if(JmConst.DB_SEARCH_1.equals(dbField.getSearchFlag())){
					fieldList.put(dbField.getFieldName(), dbField);
				}
			}
		}
		
		ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
		//JSON数据集的查询条件在java里过滤
		String jsonData = reportDb.getJsonData();
		// The stored JSON must be an object whose data entry is an array of row objects. Those
		// rows are sorted in place before filtering.
		JSONObject jsonObject = JSONObject.parseObject(jsonData);
		Object dataList = jsonObject.get("data");
		sortDataList(reportDb,paramJson,(List)dataList);
		
		if(log.isInfoEnabled()) {
			Map<String,Integer> fieldSearchModes = new HashMap<>(fieldList.size());
			for(Map.Entry<String,JmReportDbField> entry:fieldList.entrySet()) {
				fieldSearchModes.put(entry.getKey(), entry.getValue().getSearchMode());
			}
			log.info("JSON数据集[{}] 查询参数={}，开启查询字段及searchMode={}",dbCode,requestParam,fieldSearchModes);
		}
		
		int beforeSize = dataList instanceof List?((List)dataList).size():0;
		Map<String, Object> pageList = filterDataList(dataList, requestParam,fieldList);
		List<Map<String, Object>> resultList = (List<Map<String, Object>>) pageList.get("pageList");
		
		log.info("JSON数据集[{}] 条件过滤：{} 条 -> {} 条",dbCode,beforeSize,resultList.size());
		
		dbInfo.setList(resultList);
		return dbInfo;
	
	}
	/**
	 * 列表筛选
	 * @param dataList
	 * @param paramJson
	 * @param fieldList
	 * @return
	 */
	public static  Map<String, Object> filterDataList(Object dataList, JSONObject paramJson,Map<String,JmReportDbField> fieldList) {
		// Keeps the rows for which matchesSearchFilter holds, in their original order. The kept
		// rows go under pageList with no paging, so every matching row is returned.
		Map<String, Object> map = new HashMap<>(5);
		// 1.取出结果集
		List<Map<String, Object>> mapList = (List<Map<String, Object>>) dataList;

		// 2.设置新集合 用于储存对比后的数据
		List<Map<String, Object>> newMapList = new ArrayList<>();

		// 3.For循环对比
		for (Map<String, Object> maps : mapList) {
			boolean keep = true;
			//4.逐个参数查询
			keep = matchesSearchFilter(paramJson, fieldList, maps);
			if (keep) {
				newMapList.add(maps);
			}
		}
		// 5.新集合重新组装返回数据
		map.put("pageList", newMapList);
		return map;
	}

	/**
	 * 判断一行数据是否满足查询条件
	 * @param paramJson
	 * @param fieldList
	 * @param maps
	 * @return
	 */
	public static boolean matchesSearchFilter(JSONObject paramJson, Map<String, JmReportDbField> fieldList, Map<String, Object> maps) {
		// Checks each column of the row against a request value under the same key, or a key_begin
		// range key. A column is tested only when its field has search enabled and the row value
		// is non-null. The first failing test rejects the row; a row with no testable column
		// passes.
		for (Map.Entry<String, Object> mapValue : maps.entrySet()) {
			Object value = mapValue.getValue();
			String key = mapValue.getKey();
			Object object = paramJson.get(key);
			boolean hasValue = (null!=object && paramJson.containsKey(key));
			if(hasValue || paramJson.containsKey(key+"_begin")){
				JmReportDbField dbField = fieldList.get(key);
				Object begin = paramJson.get(key+"_begin");
				Object end = paramJson.get(key+"_end");
				if(null == dbField || null == value){
					//未开启查询的字段或值为空，跳过
					continue;
				}
				Integer searchMode = dbField.getSearchMode();
				String widgetType = dbField.getWidgetType();
				String dictCode = dbField.getDictCode();
				
				String strValue = String.valueOf(value);
				String valueOf = String.valueOf(object);
				
				// A field with no search mode is treated as mode 1, an exact match.
				if(null==searchMode){
					searchMode = 1;
				}
				
				// Dictionary fields compare the raw stored value with the request value exactly in
				// modes 1, 2 and 3, since dictionary choices send item values. Other modes do not
				// filter dictionary fields at all.
				if(OkConvertUtils.isNotEmpty(dictCode)) {
					// 字典的始终按照严格匹配
					boolean strictMode = (1==searchMode || 2==searchMode || 3==searchMode);
					if(strictMode) {
						if (!strValue.equals(valueOf)) {
							return false;
						}
					}
				}else {
					
					// 1、3 严格匹配
					boolean exactMode = (1==searchMode || 3==searchMode);
					if(exactMode) {
						if (!strValue.equals(valueOf)) {
							return false;
						}
					}
					
					// 2 范围查询
					if(2==searchMode){
						// Range mode: non-number fields compare as text, which orders yyyy-MM-dd
						// strings correctly. Number fields parse the value and both ends as
						// doubles, so "9" lies inside 1..10 even though "9" sorts after "10" as
						// text.
						String beginStr = String.valueOf(begin);
						String endStr = String.valueOf(end);
						if(!"number".equals(widgetType) && (strValue.compareTo(beginStr)<0 || strValue.compareTo(endStr)>0)){
							return false;
						}
						if("number".equals(widgetType)){
							Double strNumber = Double.valueOf(strValue);
							Double beginDouble = Double.valueOf(beginStr);
							Double endDouble = Double.valueOf(endStr);
							if(strNumber<beginDouble || strNumber>endDouble){
								return false;
							}
						}
					}
					// Mode 5 is a substring test with surrounding asterisks removed. "*ab*"
					// matches "cabd", and "ab" without asterisks is used as it is.
					if(5==searchMode){
						// 模糊匹配，去掉首尾的*
						String likeValue = valueOf;
						if(likeValue.length()>=2 && likeValue.startsWith("*") && likeValue.endsWith("*")){
							likeValue = likeValue.substring(1,likeValue.length()-1);
						}
						if(!strValue.contains(likeValue)){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 导入报表
	 */
	@Override
	public Map importExcel(MultipartFile file) throws IOException {
		// Reads the first sheet of an uploaded xls or xlsx file into the designer JSON. That JSON
		// has rows keyed by row number with cells keyed by column, a styles list that cells
		// reference by index, merged ranges, and column widths in pixels. Each non-blank cell, and
		// each blank cell outside a merge, gets its own style entry, so styleIndex grows by one
		// per such cell and equal styles are not shared.
		InputStream exlFile = file.getInputStream();
		Workbook wb = WorkbookFactory.create(exlFile);
		Sheet sheet = wb.getSheetAt(0);
		Map result = new IdentityHashMap(5);
		//单元格样式信息在返回结果json中cell的style字段中引用
		List mapStyle = new ArrayList();
		//行信息，key:行号
		Map rowMap = new IdentityHashMap(5);
		//合并格子信息
		List mergesList = new ArrayList();
		List arrList = new ArrayList();
		//列宽信息，key：列号
		Map colsMap = new HashMap(5);
		int styleIndex = 0;
		for (Row row : sheet) {
			int rowNumber = row.getRowNum(); //行号
			//行信息：cells和height
			Map rowInfo = new IdentityHashMap(5);
			//行内格子信息，key：列号
			Map cellMap = new IdentityHashMap(5);
			for (Cell cell : row) {
				String format = "";
				Map cellInfo = new IdentityHashMap(5);
				Map colMap = new IdentityHashMap(5);
				// Blank cells take the else branch, which records merges and styles but no text.
				if (cell.getCellType() != CellType.BLANK) {
					switch (cell.getCellType()) {
						case STRING:
							if (OkConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())) {
								cellInfo.put("text", cell.getRichStringCellValue().getString());
							}
							break;
						case NUMERIC:
								String dataFormatString = cell.getCellStyle().getDataFormatString();
								// Numeric cells with the General format and no date formatting
								// become plain numbers with trailing zeros stripped. 12.50 gives
								// "12.5" and 1000.0 gives "1000", and the style receives format
								// number.
								if(!DateUtil.isCellDateFormatted(cell) && "General".equals(dataFormatString)){
									format = "number";
									BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
									String text = bd.toPlainString();
									cellInfo.put("text", text);
								} else {
									// Numeric cells with any other format are read through
									// getDateCellValue and turned into text by formatDateCell, or
									// by Date.toString when the format string is empty.
									Date dateCellValue = cell.getDateCellValue();
									String dataFormat = "";
									if (OkConvertUtils.isNotEmpty(dataFormatString)) {
										if (OkConvertUtils.isNotEmpty(dateCellValue)) {
											dataFormat = formatDateCell(dataFormatString, dateCellValue, format);
										} else {
											dataFormat = "";
										}
									} else {
										dataFormat = cell.getDateCellValue().toString();
									}
									cellInfo.put("text", dataFormat);
								}
							break;
						case BOOLEAN:
							cellInfo.put("text", String.valueOf(cell.getBooleanCellValue()));
							break;
						default:
							break;
					}
					int cellNum = cell.getColumnIndex(); //列号（从零开始）
					//合并单元格
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						// The merge span [rows, columns] is attached only to the first cell seen
						// in a range. The key built from the range's bounds stops later cells of
						// the same range from repeating it. Example: A1:C2 gives merge [1,2].
						String s = mergedResult.getEndRow() + "," + mergedResult.getStartRow() + "," + mergedResult.getEndCol() + "," + +mergedResult.getStartCol();
						if (!arrList.contains(s)) {
							cellInfo.put("merge", arr);
							arrList.add(s);
						}
					}
					//单元格样式以，后序号表示，用于引用到style字段中
					CellStyle cellStyle = cell.getCellStyle();
					Map style = new HashMap(5);
					//处理XSSFCell样式
					if (cellStyle instanceof XSSFCellStyle) {
						style = buildCellStyleMap((XSSFCellStyle) cellStyle, cell,mergedResult.isMerged());
					}
					//处理HSSFCell样式
					if (cellStyle instanceof HSSFCellStyle) {
						style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell,mergedResult.isMerged(),(HSSFWorkbook) wb);
					}
					if (OkConvertUtils.isNotEmpty(format)) {
						style.put("format", format);
					}
					mapStyle.add(style);
					// Column width is taken from the last cell read in that column; every cell of
					// a column reports the same sheet width.
					colMap.put("width", (int) sheet.getColumnWidthInPixels(cellNum));
					colsMap.put(cellNum, colMap);
					cellInfo.put("style", styleIndex);
					cellMap.put(cellNum, cellInfo);
					styleIndex++;
				} else {
					int cellNum = cell.getColumnIndex(); //第几列
					//合并单元格
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr= new int[0];
						arr= new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						if (!arrList.contains(arr[0]+","+arr[1])) {
							cellInfo.put("merge", arr);
							arrList.add(arr[0]+","+arr[1]);
						}
					}else{
						//单元格样式以，后序号表示，用于引用到style字段中
						CellStyle cellStyle = cell.getCellStyle();
						Map style = new HashMap(5);
						//处理XSSFCell样式
						if (cellStyle instanceof XSSFCellStyle) {
							style = buildCellStyleMap((XSSFCellStyle) cellStyle, cell,mergedResult.isMerged());
						}
						//处理HSSFCell样式
						if (cellStyle instanceof HSSFCellStyle) {
							style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell,mergedResult.isMerged(),(HSSFWorkbook) wb);
						}
						mapStyle.add(style);
						cellInfo.put("style", styleIndex);
						cellMap.put(cellNum, cellInfo);
						styleIndex++;
					}
				}
				// styles, rows, merges and cols are put again for every cell and every row. Since
				// the same collection objects are reused, the final values are the complete
				// collections.
				result.put("styles", mapStyle);
				//行高额外加9.5
				rowInfo.put("cells", cellMap);
				rowInfo.put("height", row.getHeightInPoints() + 9.5);
			}
			// rowInfo stays empty for a row with no cells, so such rows are left out of rows.
			if (OkConvertUtils.isNotEmpty(rowInfo)) {
				rowMap.put(rowNumber, rowInfo);
			}
			result.put("rows", rowMap);
			result.put("merges", mergesList);
			result.put("cols", colsMap);
		}
		return result;
	}


	/**
	 * Builds the style map for an xls cell: font name, bold, italic and size, strike and underline
	 * flags, centre alignment, thin borders with palette colours, font colour and fill colour.
	 * Only thin borders get a side entry. A thicker border still adds the border key, but without
	 * that side.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private Map<String, Object> buildHssfCellStyle(HSSFCellStyle cellStyle, Cell cell, boolean isMerged,HSSFWorkbook workbook) {
		//样式
		Map cellstyle = new HashMap(5);
		Map border = new HashMap(5);
		Map font = new HashMap(5);
		String fontName = ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontName();
		if (OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name", fontName);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getItalic()) {
			font.put("italic", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getStrikeout()) {
			cellstyle.put("strike", true);
		}
		//获取字体下划线,添加到cellstyle中
		byte underline = ((HSSFCell) cell).getCellStyle().getFont(workbook).getUnderline();
		if (underline > 0) {
			cellstyle.put("underline", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		font.put("size", ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontHeightInPoints());
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			short color = cellStyle.getBottomBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			short color = cellStyle.getRightBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			short color = cellStyle.getTopBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("top", arrs);
		}
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		//未设置合并格子边框
		if (cellStyle.getBorderBottom() == BorderStyle.THIN &&
		    cellStyle.getBorderLeft() == BorderStyle.THIN &&
		    cellStyle.getBorderTop() == BorderStyle.THIN &&
				isMerged) {
			// A merged cell with thin bottom, left and top borders also gets a right border in the
			// left border's colour, so the merged area is drawn closed on its right edge.
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderRight() != BorderStyle.NONE||
				cellStyle.getBorderBottom() != BorderStyle.NONE||
				cellStyle.getBorderLeft() != BorderStyle.NONE||
				cellStyle.getBorderTop() != BorderStyle.NONE) {
			cellstyle.put("border", border);
		}
		HSSFFont hssfFont = ((HSSFCell) cell).getCellStyle().getFont(workbook);
		short fontColor = hssfFont.getColor();
		String fontExcelRgb = getPaletteColorHex(fontColor, workbook);
		cellstyle.put("color", fontExcelRgb);
		short backgroundColor = cellStyle.getFillForegroundColor();
		String backExcelRgb = "";
		// Fill palette index 64 is written as white instead of being looked up in the palette.
		if (64 == backgroundColor) {
			backExcelRgb = "#ffffff";
		} else {
			backExcelRgb = getPaletteColorHex(backgroundColor, workbook);
		}
		cellstyle.put("bgcolor", backExcelRgb);
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * 根据格式转换成需要的日期格式
	 *
	 * @param dataFormatString
	 * @param dateCellValue
	 * @param format
	 * @return
	 */
	private String formatDateCell(String dataFormatString, Date dateCellValue, String format) {
		// Maps an Excel date format to a Java date pattern. Four known formats give fixed
		// patterns. Any other format is built piece by piece from the letters it contains,
		// starting from the format argument. Example: "m/d/yy" has a y, a single m and a d, so it
		// becomes "yyyy-MM-dd".
		String dataFormat = "";
		//yyyy"年"m"月"d"日"
		if ("yyyy\"年\"m\"月\"d\"日\";@".equals(dataFormatString)) {
			dataFormat = ReportUtil2.formatDate(dateCellValue, "yyyy年MM月dd日");
			format = "date2";
		} else if ("yyyy/m/d;@".equals(dataFormatString)) {
			dataFormat = ReportUtil2.formatDate(dateCellValue, "yyyy/MM/dd");
			format = "date";
		} else if ("h:mm:ss;@".equals(dataFormatString)) {
			dataFormat = ReportUtil2.formatDate(dateCellValue, "HH:mm:ss");
			format = "time";
		} else if ("yyyy/m/d\\ h:mm:ss".equals(dataFormatString)) {
			dataFormat = ReportUtil2.formatDate(dateCellValue, "yyyy/MM/dd HH:mm:ss");
			format = "datetime";
		} else {
			if (dataFormatString.contains("y")) {
				format = format + "yyyy";
			}
			if (dataFormatString.contains("m")) {
				int m = StringUtils.countMatches(dataFormatString, "m");
				// A month is added only when the format has exactly one or three m letters. Any
				// "mm" also adds minutes in the check below.
				if (1 == m || 3 == m) {
					if (OkConvertUtils.isNotEmpty(format)) {
						format = format + "-MM";
					} else {
						format = format + "MM";
					}
				}
			}
			if (dataFormatString.contains("d")) {
				format = format + "-dd";
			}
			if (dataFormatString.contains("h")) {
				format = format + " HH";
			}
			if (dataFormatString.contains("mm")) {
				if (OkConvertUtils.isNotEmpty(format)) {
					format = format + ":mm";
				} else {
					format = format + "mm";
				}
			}
			if (dataFormatString.contains("s")) {
				format = format + ":ss";
			}
			dataFormat = ReportUtil2.formatDate(dateCellValue, format);
		}
		return dataFormat;
	}


	/**
	 * 返回单元格的字体、对齐方式、边框、字体颜色、背景色等样式MAP
	 *
	 * @param cellStyle
	 * @param cell
	 * @param IsMerged  是否为合并单元格
	 * @return
	 */
	private Map<String, Object> buildCellStyleMap(XSSFCellStyle cellStyle, Cell cell, boolean IsMerged) {
		// The xlsx counterpart of buildHssfCellStyle. It writes the same keys, but colours come
		// directly from the XSSFColor RGB bytes instead of a palette. Font colour and fill are set
		// only when the cell defines them.
		Map<String, Object> cellstyle = new HashMap<String, Object>(5);
		Map<String, Object> border = new HashMap<String, Object>(5);

		Map<String, Object> font = new HashMap<String, Object>(5);

		String fontName = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getFontName();
		if (OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name", fontName);
		}

		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getBold())) {
			font.put("bold", true);
		}
		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getItalic())) {
			font.put("italic", true);
		}
		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getStrikeout())) {
			cellstyle.put("strike", true);
		}
		byte Underline = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getUnderline();
		if (Underline > 0) {
			cellstyle.put("underline", true);
		}
		font.put("size", ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
		String importExcelRgb = "";
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getBottomBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getRightBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getTopBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("top", arrs);
		}

		//cell的align
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		if (cellStyle.getBorderBottom() == BorderStyle.THIN
				&& cellStyle.getBorderLeft() == BorderStyle.THIN
				&& cellStyle.getBorderTop() == BorderStyle.THIN
				&& IsMerged) {
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (!(cellStyle.getBorderRight() == BorderStyle.NONE &&
				cellStyle.getBorderBottom() == BorderStyle.NONE &&
				cellStyle.getBorderLeft() == BorderStyle.NONE &&
				cellStyle.getBorderTop() == BorderStyle.NONE)) {
			cellstyle.put("border", border);
		}

		XSSFFont font1 = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont();
		if (font1.getXSSFColor() != null) {
			XSSFColor xssfColor = font1.getXSSFColor();
			byte[] fontCol = xssfColor.getRGB();
			if (fontCol.length > 2) {
				// %02X on a byte prints its unsigned two-digit form, so a byte of -1 prints as FF.
				String fontColor = String.format("#%02X%02X%02X", fontCol[0], fontCol[1], fontCol[2]);
				cellstyle.put("color", fontColor);
			}
		}
		XSSFColor backgroundColor = cellStyle.getFillForegroundXSSFColor();
		if (null != backgroundColor) {
			byte[] brgb = backgroundColor.getRGB();
			if (null != brgb) {
				String strrgb = "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
				String backgroundRgb = toHexColor(backgroundColor);
				cellstyle.put("bgcolor", backgroundRgb);
			}

		}
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * 从poi颜色索引到实际颜色
	 *
	 * @param index
	 * @return
	 */
	public String getPaletteColorHex(short index, HSSFWorkbook workbook) {
		// Looks the index up in the workbook's custom palette, and an unknown index gives
		// "#000000". HSSF triplets are 0–255 shorts, so each prints as two hex digits; for example
		// {255,0,0} gives "#FF0000".
		HSSFColor hc = workbook.getCustomPalette().getColor(index);
		if(hc != null){
			short[] colors = hc.getTriplet();
			if( 3 == colors.length ){
				return "#" + String.format("%02X", colors[0]) + String.format("%02X", colors[1]) + String.format("%02X", colors[2]);
			}
		}
		return "#000000";
	}

	/**
	 * Excel的color转成16进制颜色
	 *
	 * @param xssfcolor
	 * @return
	 */
	public String toHexColor(XSSFColor xssfcolor) {
		// A null colour, or one without RGB bytes, falls back to black, "#000000".
		if (xssfcolor != null) {
			byte[] brgb = xssfcolor.getRGB();
			if (null != brgb) {
				return "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
			}
			return "#000000";
		} else {
			return "#000000";
		}
	}


	/**
	 * Returns true when the name is free. An existing report that keeps its own name passes
	 * without a lookup. Otherwise the number of reports with that name, scoped to the tenant in
	 * tenant SaaS mode, must be zero. An id that matches no stored report is treated like a new
	 * report.
	 */
	@Override
	public boolean excelQueryName(JimuReport design) {
		boolean bol = false;
		Integer count = 0;
		String tenantId = null;
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			// 租户ID验证（SaaS模式）
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		if (OkConvertUtils.isNotEmpty(design.getId())) {
			JimuReport jimuReport = reportDao.get(design.getId());
			if (null != jimuReport && jimuReport.getName() != null) {
				if (!jimuReport.getName().equals(design.getName())) {
					count = reportDao.getCountByName(design.getName(),tenantId);
					if (count == 0) {
						bol = true;
					}
				} else {
					bol = true;
				}
			} else {
				count = reportDao.getCountByName(design.getName(),tenantId);
				if (count == 0) {
					bol = true;
				}
			}
		} else {
			count = reportDao.getCountByName(design.getName(),tenantId);
			if (count == 0) {
				bol = true;
			}
		}
		return bol;
	}

	/**
	 * 复制报表实际操作方法
	 * */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void reportCopy(JimuReport report) {
		// Copies a report in one transaction. The copy gets a new snowflake id, code and name,
		// plus its sheets, type-2 link records, datasets with their fields and params, type-4
		// links and updated chart dataset references. In the created and tenant SaaS modes it then
		// copies every dictionary used by fields, params and fillForm cells from the original
		// owner to the current user.
		JimuReport jimuReport = reportDao.get(report.getId());
		Set<String> dictCodes = new LinkedHashSet<String>();
		String dictOwnerCreateBy = jimuReport == null ? null : jimuReport.getCreateBy();
		String dictOwnerTenantId = jimuReport == null ? null : jimuReport.getTenantId();
		if (jimuReport != null) {
			jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));

			// random is a zero-padded four-digit number from 0000 to 9998.
			String random = String.format("%04d", (new Random()).nextInt(9999));
			String jimuReportCode = "";
			String jimuReportName = "";
			// On a first copy, the code gets "__NNNN" and the name gets the copy marker plus NNNN.
			// When copying a copy, the code is cut to its first 14 characters before "__NNNN" is
			// appended. The name is cut at its existing copy marker, unless the marker is at
			// position 0, so markers do not pile up.
			if(jimuReport.getName().indexOf("副本") == -1 && jimuReport.getCode().indexOf("__")==-1) {
				jimuReportCode = jimuReport.getCode() + "__" + random;
				jimuReportName = jimuReport.getName() + "副本" + random;
			}else{
				String reportCode = jimuReport.getCode();
				if (reportCode.length() > 14) {
					reportCode = reportCode.substring(0, 14);
				}
				jimuReportCode = reportCode + "__" + random;

				int suffix_index = jimuReport.getName().length();
				if(jimuReport.getName().indexOf("副本") > 0) {
					suffix_index = jimuReport.getName().indexOf("副本");
				}
				jimuReportName = jimuReport.getName().substring(0,suffix_index) + "副本" + random;
			}
			// A copied template becomes an ordinary report: its type is reset here and its
			// template flag is set to 0 below.
			if(OkConvertUtils.isNotEmpty(jimuReport.getTemplate())
					&& JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())){
				jimuReport.setType(String.valueOf(JmConst.TEMPLATE_FLAG_0));
			}

			// Link records are copied first, so chart linkIds in the JSON can be remapped to the
			// new link ids before the report row is inserted.
			JSONObject jsonStr = copyReportLinks(report.getId(), jimuReport.getId(), jimuReport.getJsonStrJson());
			dictCodes.addAll(collectDictCodes(jsonStr));
			jimuReport.setJsonStrJson(jsonStr);

			jimuReport.setName(jimuReportName);
			jimuReport.setCode(jimuReportCode);
			jimuReport.setTemplate(0);
			// The creator and create time come from the request object, not from the original
			// report.
			jimuReport.setCreateBy(report.getCreateBy());
			jimuReport.setCreateTime(report.getCreateTime());
			jimuReport.setViewCount(0L);
			jimuReport.setUpdateTime(null);
			jimuReport.setUpdateBy(null);
			reportDao.insert(jimuReport);
			// Sheets are read by the original report id, and each is copied with its own link
			// remapping and its own dictionary collection.
			List<JimuReportSheet> sheets = reportSheetDao.selectByReportId(report.getId());
		    if(sheets!=null&&sheets.size()>0) {
		      for(JimuReportSheet sheet:sheets){
		         JimuReportSheet newSheet = new JimuReportSheet();
		         newSheet.setId(String.valueOf(SnowflakeIdWorker.generateId()));
		         newSheet.setReportId(jimuReport.getId());
		         newSheet.setSheetName(sheet.getSheetName());
		         newSheet.setSheetOrder(sheet.getSheetOrder());
				 JSONObject jsonSheetStr =   copyReportLinks(sheet.getReportId(), jimuReport.getId(), sheet.getJsonStrJson());
				 dictCodes.addAll(collectDictCodes(jsonSheetStr));
		         newSheet.setJsonStrJson(jsonSheetStr);
		         newSheet.setCreateTime(new Date());
		         newSheet.setUpdateTime(new Date());
		         newSheet.setCreateBy(sheet.getCreateBy());
		         newSheet.setUpdateBy(sheet.getUpdateBy());
		         reportSheetDao.insert(newSheet);
		      }
		      jimuReport.setIsMultiSheet(1);
		    }

		}
		// 报表下的数据源一同复制
		JSONObject jsonObject = jimuReport.getJsonStrJson();
		Object chartList = jsonObject.get("chartList");

		List<JmReportDb> jmReportDbList = reportDbDao.selectList(report.getId());
		if (jmReportDbList.size() > 0) {
			for (JmReportDb jimuReportDb : jmReportDbList) {
				List<JmReportDbField> listJrdbf = dbFieldDao.listByDbId(jimuReportDb.getId());

				List<JmReportDbParam> listJrdbp = dbParamDao.list(jimuReportDb.getId());
				// Dictionary codes are collected before the field and param ids change. Empty
				// codes are removed before any copying.
				listJrdbf.forEach(field -> dictCodes.add(field.getDictCode()));
				listJrdbp.forEach(param -> dictCodes.add(param.getDictCode()));
				String oldId = jimuReportDb.getId();
				jimuReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				jimuReportDb.setJimuReportId(jimuReport.getId());
				// 替换图表中引用的数据集id
				if(OkConvertUtils.isNotEmpty(chartList)){
					// Each chart whose expData, or else extData, has a dataId equal to the old
					// dataset id gets the new id.
					JSONArray chartArray = replaceChartDataIds((JSONArray) chartList, oldId, jimuReportDb.getId());
					chartList = chartArray;
				}
				reportDbDao.insert(jimuReportDb);
				if (listJrdbf.size() > 0) {
					for (JmReportDbField jimuReportDbField : listJrdbf) {
						jimuReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jimuReportDbField.setJimuReportDbId(jimuReportDb.getId());
						dbFieldDao.insert(jimuReportDbField);
					}
				}
				if (listJrdbp.size() > 0) {
					for (JmReportDbParam jimuReportDbParam : listJrdbp) {
						jimuReportDbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jimuReportDbParam.setJimuReportHeadId(jimuReportDb.getId());
						dbParamDao.insert(jimuReportDbParam);
					}
				}
			}
		}
		// 复制钻取链接
		copyDrillLinks(report.getId(), jimuReport.getId());
		// The report row is updated again only when charts exist, since chart dataIds are the only
		// thing changed after the insert.
		if (OkConvertUtils.isNotEmpty(chartList)) {
			jsonObject.put("chartList", chartList);
			jimuReport.setJsonStrJson(jsonObject);
			reportDao.update(jimuReport);
		}
		// Dictionary copying runs only in the created and tenant SaaS modes. A failure for one
		// code is logged and the other codes still proceed.
		if ("created".equals(jmBaseConfig.getSaasMode()) || "tenant".equals(jmBaseConfig.getSaasMode())) {
			dictCodes.removeIf(dictCode -> OkConvertUtils.isEmpty(dictCode));
			for (String dictCode : dictCodes) {
				try {
					dictService.copyDictToCurrentUser(dictOwnerCreateBy, dictOwnerTenantId, dictCode);
				} catch (Exception e) {
					log.warn("复制报表时字典[{}]没能复制给当前用户。原因：{}", dictCode, e.getMessage());
				}
			}
		}

	}

	/**
	 * Copies the original report's type-2 links under the new report with new ids. Each chart's
	 * comma-separated extData.linkIds is then rewritten through the old→new id map. Example: "11,
	 * 12" with 11→91 gives "91, 12". Ids are trimmed for the lookup, and an unmapped part keeps
	 * its original spacing.
	 */
	private JSONObject copyReportLinks(String oldReportId, String newReportId, JSONObject jsStr) {
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("2", oldReportId);
		if (!CollectionUtils.isEmpty(linkList)) {
			// 旧联动id到新联动id的映射
			Map<String,String> idMap = new HashMap<>(linkList.size());
			for (JimuReportLink link : linkList) {
				String oldId = link.getId();
				link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				link.setReportId(newReportId);
				jimuReportLinkDao.insert(link);
				idMap.put(oldId, link.getId());
			}

			// 修改图表联动id
			if(jsStr.containsKey("chartList")){
				JSONArray jsonArray = jsStr.getJSONArray("chartList");
				for(int i=0;i<jsonArray.size();i++){
					JSONObject chartData = jsonArray.getJSONObject(i);
					if(chartData.containsKey("extData")){
						JSONObject extData = chartData.getJSONObject("extData");
						if(extData.containsKey("linkIds")){
							String oldIds = extData.getString("linkIds");
							if(OkConvertUtils.isNotEmpty(oldIds)){
								String[] parts = oldIds.split(",");
								for(int k=0; k<parts.length; k++){
									String  pid = parts[k].trim();
									String nid = idMap.get(pid);
									if(OkConvertUtils.isNotEmpty(nid)){
										parts[k] = nid;
									}
								}
								String newIds = String.join(",", parts);
								extData.put("linkIds", newIds);
								chartData.put("extData", extData);
								jsonArray.set(i, chartData);
							}
						}
					}
				}
			}
		}
		return jsStr;
	}

	/***
	 * 替换jsonArray中图表选中的数据集id
	 */
	private JSONArray replaceChartDataIds(JSONArray chartArray, String oldId, String newId) {
		// Walks the charts in place. A chart whose expData, or else extData, has a dataId equal to
		// oldId has that object stored under extData with newId.
		int i = 0;
		for(Object chart: chartArray){
			JSONObject charts = (JSONObject) chart;
			// expData is preferred when it is non-empty; otherwise extData is used.
			Object extData = OkConvertUtils.isNotEmpty(charts.get("expData")) ? charts.get("expData") : charts.get("extData");
			if (OkConvertUtils.isNotEmpty(extData)) {
				JSONObject jsonObject = (JSONObject) extData;
				Object dataId = jsonObject.get("dataId");
				if (OkConvertUtils.isNotEmpty(dataId) && oldId.equals(dataId)) {
					jsonObject.put("dataId", newId);
					charts.put("extData", jsonObject);
					chartArray.set(i, charts);
				}
			}
			i++;
		}
		return chartArray;
	}

	/**
	 * 复制钻取链接
	 *
	 * @param oldReportId
	 * @param newReportId
	 */
	private void copyDrillLinks(String oldReportId, String newReportId) {
		// Copies type-4 links, the main/sub links used by getDataById, to the new report with
		// fresh ids. Their parameters name dataset codes, which stay valid because copied datasets
		// keep their codes.
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("4", oldReportId);
		if (!OkConvertUtils.isEmptyIterable(linkList)) {
			for (JimuReportLink link : linkList) {
				if("4".equals(link.getLinkType())) {
					link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					link.setReportId(newReportId);
					jimuReportLinkDao.insert(link);
				}
			}
		}
	}

	/**
	 * 遍历合并单元格
	 *
	 * @param sheet
	 * @param row
	 * @param column
	 * @param mergesList
	 */
	private MergedResult findMergedRegion(Sheet sheet, int row, int column, List<String> mergesList) {
		// Scans every merged region for one that contains (row, column), so the cost grows with
		// the number of regions for each cell read. A cell outside every region returns a
		// non-merged result with zero bounds.
		int sheetMergeCount = sheet.getNumMergedRegions(); // 获得合并单元格数量
		// 遍历合并单元格
		for (int i = 0; i < sheetMergeCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			int firstColumn = range.getFirstColumn();
			int lastColumn = range.getLastColumn();
			int firstRow = range.getFirstRow();
			int lastRow = range.getLastRow();
			if (row >= firstRow && row <= lastRow) {
				if (column >= firstColumn && column <= lastColumn) {
					String s = range.formatAsString();
					if (!mergesList.contains(s)) {
						mergesList.add(s);
					}
					return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
				}
			}
		}
		return new MergedResult(false, 0, 0, 0, 0);
	}

	/**
	 * 获取API数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map getApiData(JmReportDb reportDb,String token, JSONObject requestParam){
		// 1.获取变量
		String apiUrl = reportDb.getApiUrl();

		// 2.解析${var} 动态变量
		Map systemParam = new HashMap<>(5);
		// Calls an API dataset and reduces its answer to dataList, linkList, total, count and
		// expData. The URL gets system variables from the token's user info, is made absolute, and
		// loses any ${...} left unresolved. A GET then carries requestParam in its query string,
		// while a POST sends it as a JSON body.
		if(OkConvertUtils.isNotEmpty(token)) {
			// 只有当token不为空的时候才获取系统变量对象
			systemParam = jimuTokenClient.getUserInfo(token);
		}
		apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());

		apiUrl = JmReportUtil.toAbsoluteUrl(apiUrl);
		log.debug("  原始 apiUrl="+ apiUrl);
		// 未解析的变量默认值为空字符串
		apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
		log.debug("  替换${} apiUrl="+ apiUrl );
		String apiResult = "";
		// GET merge rule: a param missing from the URL is appended with ? or &. A param already
		// present has its value replaced only when the new value is non-empty. Example:
		// /list?type=a with {type:'b', page:2} becomes /list?type=b&page=2.
		if("0".equals(reportDb.getApiMethod())){
			for (Iterator it = requestParam.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = requestParam.getString(key);
				if(apiUrl.indexOf(key + "=") < 0){
					//如果是地址栏原本没有的参数，就拼接上
					if(apiUrl.indexOf("?") > 0){
						apiUrl += "&" + key + "=" + value;
					}else{
						apiUrl += "?" + key + "=" + value;
					}
				}else{
					//如果地址栏已有当前参数，替换其值
					if(OkConvertUtils.isNotEmpty(value)){
						// The old value runs from key= up to the next & or to the end of the URL,
						// and that whole substring is replaced.
						int i1 = apiUrl.indexOf(key+ "=");
						int i2 = apiUrl.indexOf("&",i1);
						if(i2 > 0){
							apiUrl = apiUrl.replace(apiUrl.substring(i1, i2),key+ "=" + value);
						}else{
							apiUrl = apiUrl.replace(apiUrl.substring(i1),key+ "=" + value);
						}
					}
				}
			}
			// 对URL中的查询参数进行编码处理
			apiUrl = JmReportUtil.encodeQueryString(apiUrl);
			// 发起http get请求获取api返回的结果
			apiResult = JmReportUtil.httpGetWithToken(apiUrl, token);
		}else{
			// POST sends the params as JSON together with the token. The URL still carries any
			// flags appended by getApiRequestParams.
			apiResult = JmReportUtil.httpPostJson(apiUrl, token, requestParam);
		}
		Map map = new HashMap<>(5);
		// Any failure while parsing is printed, and the map is returned with whatever entries were
		// set before the failure.
		try {
			JSONObject jso = new JSONObject();
			if (OkConvertUtils.isNotEmpty(apiResult)) {
				jso = JSONObject.parseObject(apiResult.toString());
			}
			String data = "";
			String links = "";
			String total = "";
			String count = "";
			JSONObject expData = null;
			String apiConvert = reportDb.getApiConvert();
			// Without a converter, the API must answer with a JSON object whose data, links,
			// total, count and expData keys are read directly. A total or count key present with
			// null becomes "0"; an absent key stays "".
			if(OkConvertUtils.isEmpty(apiConvert)){
				if(jso.containsKey("data")&&OkConvertUtils.isNotEmpty(jso.get("data"))){
					data = jso.get("data").toString();
				}
				if(jso.containsKey("links")&&OkConvertUtils.isNotEmpty(jso.get("links"))) {
					links = jso.get("links").toString();
				}
				if (jso.containsKey("total")) {
					if (jso.get("total") != null) {
						total = jso.get("total").toString();
					} else {
						total = "0";
					}
				}
				if (jso.containsKey("count")) {
					if (jso.get("count") != null) {
						count = jso.get("count").toString();
					} else {
						count = "0";
					}
				}
				if (jso.get("expData") instanceof Map) {
					expData = jso.getJSONObject("expData");
				}
			}else{
				// 兼容第三方的api返回数据
				Object convertCls = JimuSpringContextUtils.getBean(apiConvert);
				if(convertCls == null || !(convertCls instanceof ApiDataConvertAdapter)){
					throw new JimuReportException(JimuI18nUtils.get("jm.api.apiConverterUnknown", "api转换器不识别，请确认!"));
				}
				ApiDataConvertAdapter adapter = (ApiDataConvertAdapter) convertCls;
				data = adapter.getData(jso);
				links = adapter.getLinks(jso);
				total = adapter.getTotal(jso);
				count = adapter.getCount(jso);
				expData = adapter.getExpData(jso);
			}

			List<Map<String, Object>> listObjectSec = new ArrayList<>();
			// data may be a single object, which is wrapped into a one-row list, or an array that
			// is used as the row list.
			if(OkConvertUtils.isNotEmpty(data)) {
				Object dataSec = JSON.parse(data);
				if (dataSec instanceof JSONObject) {
					Map<String, Object> result = ((JSONObject) dataSec).toJavaObject(new TypeReference<Map<String, Object>>() {
					});
					listObjectSec.add(result);
				} else {
					listObjectSec = (List<Map<String, Object>>) dataSec;
				}
			}
			List linkList= JSONArray.parseObject(links,List.class);
			map.put("dataList", listObjectSec);
			map.put("linkList", linkList);
			map.put("total", total);
			map.put("count", count);
			map.put("expData", expData);
			if(null!=listObjectSec){
				log.debug("报表API请求结果返回数量：" + listObjectSec.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;

	}


	/**
	 * Exports a report as one JSON object whose values are URL-encoded JSON strings. The keys are
	 * jimu_report and jimu_report_db_list; per-dataset field and param lists keyed by suffixing
	 * the dataset id; dictionaries keyed by code, with their items keyed by dictionary id; and
	 * jimu_report_link. importReportJson reads these same keys back.
	 */
	@Override
	public String getExportReportConfigJsonString(String reportId) throws Exception {
		Map<String, Object> dataMap = new HashMap<>(5);

		//报表主表数据
		JimuReport report = reportDao.get(reportId);
		String rptStr = ReportUtil2.toUrlEncodedJson(report);
		dataMap.put("jimu_report", rptStr);

		//报表数据源数据
		List<JmReportDb> dbList = reportDbDao.selectList(reportId);
		String dbListStr = ReportUtil2.toUrlEncodedJson(dbList);
		dataMap.put("jimu_report_db_list", dbListStr);

		if(dbList!=null && dbList.size()>0) {
			for (JmReportDb db : dbList) {
				//报表数据源字段数据
				List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
				if (dbFields != null && dbFields.size() > 0) {
					String key = "jimu_report_db_field_list" + db.getId();
					String value = ReportUtil2.toUrlEncodedJson(dbFields);
					dataMap.put(key, value);

					//处理字典数据
					for (JmReportDbField dbField : dbFields) {
						String dictCode = dbField.getDictCode();
						putDictData(dataMap, dictCode);
					}
				}

				//报表数据源参数数据
				List<JmReportDbParam> dbParams = dbParamDao.list(db.getId());
				if (dbParams != null && dbParams.size() > 0) {
					String key = "jimu_report_db_param" + db.getId();
					String value = ReportUtil2.toUrlEncodedJson(dbParams);
					dataMap.put(key, value);

					//处理字典数据
					for (JmReportDbParam dbParam : dbParams) {
						String dictCode = dbParam.getDictCode();
						putDictData(dataMap, dictCode);
					}
				}
			}
		}

		//查询按钮数据
		List<JimuReportLink> linkDatas = jimuReportLinkDao.getLinkDataByReportId(reportId);
		// Besides links stored for the report itself, links named by id in cells' linkIds are
		// exported too, so referenced links travel with the file.
		JSONObject rows = report.getJsonStrJson().getJSONObject("rows");
		if (OkConvertUtils.isNotEmpty(rows)) {
			List<String> linkIds = new ArrayList<>();
			rows.values().stream().filter(Objects::nonNull).filter(o -> o instanceof JSONObject).map(o -> (JSONObject) o).forEach(row -> {
				if (row.containsKey("cells")) {
					JSONObject cells = row.getJSONObject("cells");
					cells.values().stream().filter(Objects::nonNull).filter(cell -> cell instanceof JSONObject).map(cell -> (JSONObject) cell).filter(cell -> cell.containsKey("linkIds")).forEach(cell -> {
						String[] ids = cell.getString("linkIds").split(",");
						if (OkConvertUtils.isNotEmpty(ids)) {
							linkIds.addAll(Arrays.asList(ids));
						}
					});
				}
			});
			if (OkConvertUtils.isNotEmpty(linkIds)) {
				List<JimuReportLink> linkDataExtends = jimuReportLinkDao.queryByIds(linkIds);
				if (OkConvertUtils.isNotEmpty(linkDataExtends)) {
					linkDatas.addAll(linkDataExtends);
				}
			}
		}
		if (OkConvertUtils.isNotEmpty(linkDatas)) {
			// Links are de-duplicated by id, keeping the first, since one link can be both stored
			// for the report and referenced from a cell.
			Map<String, JimuReportLink> map = linkDatas.stream()
					.collect(Collectors.toMap(JimuReportLink::getId, link -> link, (k1, k2) -> k1));
			linkDatas = new ArrayList<>(map.values());
			String str = ReportUtil2.toUrlEncodedJson(linkDatas);
			dataMap.put("jimu_report_link", str);
		}

		return JmReportUtil.toJsonString(dataMap);
	}

	/**
	 * Adds the dictionary under jimu_dict plus its code and its items under jimu_dict_item plus
	 * its id. A blank or unknown code adds nothing, and a code used again rewrites the same
	 * entries.
	 */
	private void putDictData(Map<String, Object> dataMap, String dictCode) {
		if(StringUtils.isNotBlank(dictCode)) {
			JimuReportDict dict = dictService.getByCode(dictCode);
			if(OkConvertUtils.isNotEmpty(dict)){

				String dictJson = ReportUtil2.toUrlEncodedJson(dict);
				dataMap.put("jimu_dict"+dictCode, dictJson);

				List dictItemList =	jimuDictItemService.selectItemsByMainId(dict.getId());
				String dictItemJson = ReportUtil2.toUrlEncodedJson(dictItemList);
				dataMap.put("jimu_dict_item"+dict.getId(), dictItemJson);
			}
		}
	}

	/**
	 * Imports a file produced by getExportReportConfigJsonString, in one transaction. Only a name
	 * ending in .json is accepted. The report, its datasets with fields, params and dictionaries,
	 * and its links are inserted with new ids. valueMapping collects the old→new ids and dataset
	 * codes, and the report JSON is finally rewritten through that map so cells, charts and links
	 * point at the new records.
	 */
	@Override
	@Transactional(rollbackFor=Exception.class)
	public void importReportJson(MultipartFile file,String type) throws Exception {
		String fileName = file.getOriginalFilename();
		if (null != fileName) {
			String suffix = FilenameUtils.getExtension(fileName);
			if (!"json".equals(suffix)) {
				throw new JimuReportException(JimuI18nUtils.get("jm.api.uploadJsonOnly","请上传json文件"));
			}
		} else {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.uploadJsonOnly","请上传json文件"));
		}

		InputStream inputStream = file.getInputStream();
		String json = org.apache.commons.io.IOUtils.toString(inputStream, StandardCharsets.UTF_8);

		if(StringUtils.isNotBlank(json)){
			String username = jimuTokenClient.getUsername();
			String tenantId = jimuTokenClient.getTenantId();
			Map<String,String> valueMapping = new HashMap<>(5);

			JSONObject dataJson = JSONObject.parseObject(json);
			if(dataJson.containsKey("jimu_report")) {
				//主表数据
				String reportData = dataJson.getString("jimu_report");
				// Each section was URL-encoded on export, so it is decoded before parsing.
				String reportJsonString = URLDecoder.decode(reportData, "UTF-8");
				JimuReport report = JSON.parseObject(reportJsonString).toJavaObject(JimuReport.class);

				//校验报表名称
				JmReportUtil.validateReportName(report.getName());

				//处理主表参数
				String originalReportId = report.getId();
				report.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				// The imported report gets a timestamp code, the importing user and tenant, and is
				// never a template, whatever the file says.
				report.setCode(ReportUtil2.formatDate(new Date(), "yyyyMMddHHmmss"));
				report.setViewCount(0L);
				report.setTenantId(tenantId);
				report.setDelFlag(DelFlagConstant.DEL_FLAG_DEFAULT);
				report.setTemplate(JmConst.TEMPLATE_FLAG_0);
				report.setCreateBy(username);
				report.setCreateTime(new Date());

				// 设置报表类型，未传时默认为0
				if(OkConvertUtils.isNotEmpty(type)) {
					report.setType(type);
				}else{
					report.setType("0");
				}
				//保存主表
				reportDao.insert(report);
				//处理主表ID映射
				valueMapping.put(originalReportId, report.getId());

				//导入报表数据集，包括字段和参数
				importDbs(valueMapping, dataJson, report);

				//导入按钮数据
				importLinks(valueMapping, dataJson, report);

				// The report JSON is rewritten last, after datasets and links have added their ids
				// and codes to valueMapping. replaceWithPatterns swaps each old value for its new
				// one in the serialized text.
				String reportJsonStr = report.getJsonStrJson().toJSONString();
				reportJsonStr = ReportUtil2.replaceWithPatterns(reportJsonStr, valueMapping);
				report.setJsonStrJson(JSON.parseObject(reportJsonStr));

				//修改主表reportJson内容
				reportDao.update(report);
			}
		}
	}

	//按钮数据导入
	private void importLinks(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws UnsupportedEncodingException {
		// Links of type "0" go through importLink. Every other link gets a new id under the new
		// report, and the main and sub codes in its parameter are remapped to the imported dataset
		// codes. A parameter that fails to parse is inserted unchanged. Each old link id is mapped
		// to its new one for the final JSON rewrite.
		if(dataJson.containsKey("jimu_report_link")) {
			String linkDataStr = dataJson.getString("jimu_report_link");
			if (OkConvertUtils.isNotEmpty(linkDataStr)) {
				String unCodeLinkDataStr = URLDecoder.decode(linkDataStr, "UTF-8");
				List<JimuReportLink> linkDataList = JSONObject.parseArray(unCodeLinkDataStr, JimuReportLink.class);
				linkDataList.forEach(jimuReportLink -> {
					//链接类型为0的按钮单独处理
					if (jimuReportLink.getLinkType().equalsIgnoreCase("0")) {
						importLink(valueMapping, report, jimuReportLink);
					} else {
						String originId = jimuReportLink.getId();
						String newId = String.valueOf(SnowflakeIdWorker.generateId());
						jimuReportLink.setId(newId);
						jimuReportLink.setReportId(report.getId());
						String parameter1 = (String) jimuReportLink.getParameter();
						if (OkConvertUtils.isNotEmpty(parameter1)) {
							try {
								JSONObject parameterJson = JSON.parseObject(parameter1);
								String mainCode = ReportUtil2.replaceFromMap(parameterJson.getString("main"), valueMapping);
								parameterJson.put("main", mainCode);
								String subCode = ReportUtil2.replaceFromMap(parameterJson.getString("sub"), valueMapping);
								parameterJson.put("sub", subCode);
								parameter1 = parameterJson.toJSONString();
								jimuReportLink.setParameter(parameter1);
							} catch (Exception ex) {
							}
						}
						jimuReportLinkDao.insert(jimuReportLink);
						valueMapping.put(originId, newId);
					}
				});


			}
		}
	}

	/**
	 * Handles type-0 links, which may belong to another report. These are parked under ids and
	 * report ids with the temp_ prefix, so a later import can pick them up. A link of the imported
	 * report itself adopts any links parked under temp_ plus its old report id; otherwise it is
	 * stored as temp_ plus its old id. A link of another report either updates a parked copy or is
	 * parked under temp_ plus its own report id, with its parameters remapped.
	 */
	private void importLink(Map<String, String> valueMapping, JimuReport report, JimuReportLink jimuReportLink) {
		// A one-element array lets the lambda below hand back the old report id, found by reverse
		// lookup of the new id in valueMapping.
		String[] originReportId = {""};
		valueMapping.forEach((key, val) -> {
			if (val.equals(report.getId())) {
				originReportId[0] = key;
			}
		});
		if (jimuReportLink.getReportId().equalsIgnoreCase(originReportId[0])) {
			String tempLinkReportId = "temp_" + originReportId[0];
			List<JimuReportLink> existsLinkDatas = jimuReportLinkDao.getLinkDataByReportId(tempLinkReportId);
			if (OkConvertUtils.isNotEmpty(existsLinkDatas)) {
				existsLinkDatas.forEach(existsLinkData -> {
					//重新设置，保存
					existsLinkData.setReportId(report.getId());
					jimuReportLinkDao.update(existsLinkData);
				});
			} else {
				String tempId = "temp_" + jimuReportLink.getId();
				JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
				if (OkConvertUtils.isEmpty(existsLinkData)) {
					//重新设置，保存
					jimuReportLink.setId(tempId);
					jimuReportLink.setReportId(report.getId());
					jimuReportLinkDao.insert(jimuReportLink);
				}
			}
		} else {
			String tempId = "temp_" + jimuReportLink.getId();
			JimuReportLink existsLinkData = jimuReportLinkDao.get(tempId);
			if (OkConvertUtils.isNotEmpty(existsLinkData)) {
				String originId = jimuReportLink.getId();
				String newId = String.valueOf(SnowflakeIdWorker.generateId());
				existsLinkData.setId(newId);
				String parameter = (String) existsLinkData.getParameter();
				if (OkConvertUtils.isNotEmpty(parameter)) {
					parameter = ReportUtil2.replaceFromMap(parameter, valueMapping);
					existsLinkData.setParameter(parameter);
				}
				//重新设置，保存
				valueMapping.put(originId, newId);
				jimuReportLinkDao.update(existsLinkData);
			} else {
				String originId = jimuReportLink.getId();
				String newId = String.valueOf(SnowflakeIdWorker.generateId());
				jimuReportLink.setId(newId);
				String tempLinkReportId = "temp_" + jimuReportLink.getReportId();
				jimuReportLink.setReportId(tempLinkReportId);
				String parameter = (String) jimuReportLink.getParameter();
				if (OkConvertUtils.isNotEmpty(parameter)) {
					parameter = ReportUtil2.replaceFromMap(parameter, valueMapping);
					jimuReportLink.setParameter(parameter);
				}
				valueMapping.put(originId, newId);
				jimuReportLinkDao.insert(jimuReportLink);
			}
		}
	}

	//导入数据集、字段、参数数据
	private void importDbs(Map<String, String> valueMapping, JSONObject dataJson, JimuReport report) throws Exception{
		// Each dataset gets a new snowflake id and a code of ten random letters. Both are recorded
		// in valueMapping, so the report JSON and link parameters can be rewritten. Fields and
		// params are read from keys suffixed with the dataset's old id and reinserted under the
		// new one.
		if(dataJson.containsKey("jimu_report_db_list")) {
			String username = jimuTokenClient.getUsername();
			jimuTokenClient.getTenantId();

			String dbDataStr = dataJson.getString("jimu_report_db_list");
			String dbJsonString = URLDecoder.decode(dbDataStr, "UTF-8");
			List<JmReportDb> dbList = JSONObject.parseArray(dbJsonString, JmReportDb.class);
			if(!CollectionUtils.isEmpty(dbList)){
				for(JmReportDb db:dbList){
					String originalId = db.getId();
					String originalDbCode = db.getDbCode();

					String dbId = String.valueOf(SnowflakeIdWorker.generateId());
					db.setId(dbId);
					db.setDbCode(JmReportUtil.randomLetters(10));
					db.setJimuReportId(report.getId());
					db.setCreateBy(username);
					db.setCreateTime(new Date());
					reportDbDao.insert(db);
					valueMapping.put(originalId, dbId);
					valueMapping.put(originalDbCode, db.getDbCode());

					//导入字段数据
					String dbFieldsKey = "jimu_report_db_field_list"+originalId;
					if(dataJson.containsKey(dbFieldsKey)) {
						String dbFieldsStr = dataJson.getString(dbFieldsKey);
						String dbFieldJsonString = URLDecoder.decode(dbFieldsStr, "UTF-8");
						List<JmReportDbField> dbFieldList = JSONObject.parseArray(dbFieldJsonString, JmReportDbField.class);
						for(JmReportDbField dbField : dbFieldList){
							dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
							dbField.setJimuReportDbId(dbId);
							dbField.setCreateBy(username);
							dbField.setCreateTime(new Date());
							dbFieldDao.insert(dbField);

							//处理字典
							String dictCode = importDict(dataJson, dbField.getDictCode());
							// A non-blank result means importDict created the dictionary from the
							// file, and the field is saved again with that code.
							if(StringUtils.isNotBlank(dictCode)) {
								dbField.setDictCode(dictCode);
								dbFieldDao.update(dbField);
							}

						}
					}


					//导入参数数据
					String dbParamsKey = "jimu_report_db_param"+originalId;
					if(dataJson.containsKey(dbParamsKey)) {
						String dbParamsStr = dataJson.getString(dbParamsKey);
						String dbParamJsonString = URLDecoder.decode(dbParamsStr, "UTF-8");
						List<JmReportDbParam> dbParamFieldList = JSONObject.parseArray(dbParamJsonString, JmReportDbParam.class);
						for(JmReportDbParam dbParam : dbParamFieldList){
							String dbParamId = String.valueOf(SnowflakeIdWorker.generateId());
							dbParam.setId(dbParamId);
							dbParam.setJimuReportHeadId(dbId);
							dbParam.setCreateBy(username);
							dbParam.setCreateTime(new Date());
							dbParamDao.insert(dbParam);

							//处理字典
							String dictCode = importDict(dataJson, dbParam.getDictCode());
							if(StringUtils.isNotBlank(dictCode)) {
								dbParam.setDictCode(dictCode);
								dbParamDao.update(dbParam);
							}

						}
					}
				}
			}
		}
	}

    /**
     * 方法描述:导入字典
     * @Param dataJson
     * @Param code
     * @return {@link String }
     */
    private String importDict(JSONObject dataJson, String code) {
        // Creates a dictionary and its items from the file only when the file contains it and no
        // dictionary with that code exists yet. It returns the code, or "" when skipped. Items are
        // read from jimu_dict_item plus the dictionary's old id, which matches the export key.
        try {
            String key = "jimu_dict" + code;
            if (!StringUtils.isNotBlank(code) || !dataJson.containsKey(key)) {
                return "";
            }
            JimuReportDict reportDict = dictService.getByCode(code);
            // An existing dictionary with the same code is reused as it is; nothing from the file
            // replaces it.
            if (!OkConvertUtils.isEmpty(reportDict)) {
                return "";
            }
            String userName = jimuTokenClient.getUsername();
            String tenantId = jimuTokenClient.getTenantId();
            //导入字典
            String dictCodeDecode = dataJson.getString(key);
            String dictCodeJsonString = URLDecoder.decode(dictCodeDecode, "UTF-8");
            JimuReportDict dict = JSONObject.parseObject(dictCodeJsonString).toJavaObject(JimuReportDict.class);
            String oldId = dict.getId();
            dict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            dict.setDictCode(code);
            dict.setCreateBy(userName);
            dict.setCreateTime(new Date());
            dict.setTenantId(tenantId);
            dictService.save(dict);
            //导入字典项
            String dictItemlistStr = "jimu_dict_item" + oldId;
            String dictItemDecode = dataJson.getString(dictItemlistStr);
            String dictItemJsonString = URLDecoder.decode(dictItemDecode, "UTF-8");
            List<JimuReportDictItem> dictItemList = JSONObject.parseArray(dictItemJsonString, JimuReportDictItem.class);
            dictItemList.forEach(dictItem -> {
                dictItem.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                dictItem.setDictId(dict.getId());
                dictItem.setCreateBy(userName);
                dictItem.setCreateTime(new Date());
                jimuDictItemService.save(dictItem);
            });
            return dict.getDictCode();
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }


    /**
     * 查询报表参数
     * 
     * @param reportId
     * @return
     */
    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }
    
    /**
     * 根据报表ID，获取查询列表
     * 
     * @return
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
    	//租户方式权限，关联字段补丁
    	JimuReport report = reportDao.get(reportId);
    	// Builds the query form for a report. There is one QueryVO per searchable field not
    	// shadowed by a param of the same name, then one per searchable param, sorted by QueryVO's
    	// natural order. Defaults come from configured search values resolved against system
    	// params, or for params from the caller's params JSON. Field names repeated across
    	// datasets are flagged as duplicates; a param name repeated across datasets appears only
    	// once.
    	dictService.bindReportOwner(report);
    	
        //流程:查询主表 关联的子表list 判断子表数量 ,执行查询设计器接口
        List<QueryVO> queryList = null;//最终返回数据
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);//查询子表
        //获取系统参数
        String token = jimuTokenClient.getToken();
        Map<String, Object> systemParam = new HashMap(5);
        // System params come from the token's user info when a token exists; otherwise
        // JmReportUtil supplies them.
        if(OkConvertUtils.isNotEmpty(token)){
        	systemParam = jimuTokenClient.getUserInfo(token);
        }else {
        	systemParam = JmReportUtil.getSystemParam();
        }
        if(dbList!=null && dbList.size()>0) {
        	queryList = new ArrayList<>();
        	Set<String> duplidateName = new HashSet<>();//字段重复
        	List<String> nameList = new ArrayList<>();
        	Set<String> duplidateParam = new HashSet<>();//参数重复
        	for(JmReportDb db:dbList) {
        		String dbCode = db.getDbCode();
        		String dbText = db.getDbChName();
        		//如果是共享数据集的话，使用共享来源id
				if ("4".equals(db.getDbType())&&OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())){
					// A shared dataset borrows the source's id and data source, so its params,
					// fields and dictionaries are read from the shared source.
					JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(db.getJimuSharedSourceId());
					db.setId(dbDataByReportDbId.getId());
					db.setDbSource(dbDataByReportDbId.getDbSource());
				}
				List<JmReportDbParam> allParamList=dbParamDao.list(db.getId());
				Set<String> paramNames = new HashSet<>();
				if(allParamList!=null) {
					for(JmReportDbParam p:allParamList) {
						paramNames.add(p.getParamName());
					}
				}
				List<JmReportDbParam> paramList = new ArrayList<>();
				if(allParamList!=null) {
					for(JmReportDbParam p:allParamList) {
						if(JmConst.FIELD_IS_QUERY.equals(p.getSearchFlag())) {
							paramList.add(p);
						}
					}
				}
	        	List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
	        	if(fieldList!=null && fieldList.size()>0) {
	        		for(JmReportDbField field:fieldList) {
	        			if(JmConst.FIELD_IS_QUERY.equals(field.getSearchFlag())) {
	        				// A field whose name is also a param of the same dataset is left to
	        				// the param loop, so the form has one input per name.
	        				if(paramNames.contains(field.getFieldName())) {
	        					continue;
	        				}
	        				String name = field.getFieldName();
	        				// nameList spans all datasets, so duplicates are detected across the
	        				// whole report. Both copies stay in the list and are flagged at the
	        				// end.
	        				if(nameList.contains(name)){
	        					//存在重复字段名
	        					duplidateName.add(name);
	        				}
							nameList.add(name);
	        				String title = field.getFieldText();
	        				Integer mode = field.getSearchMode();
	        				String type = field.getWidgetType();
		        			QueryVO vo =new QueryVO(name, title,type,mode,dbCode,dbText);
		        			String defValue = ExpressUtil.resolveConfig(field.getSearchValue(), mode, systemParam);
		        			vo.setDefaultValue(defValue);
		        			vo.setSort(field.getOrderNum());
		        			vo.setFormat(field.getSearchFormat());
		        			//查询条件区间选择类型多传realType
		        			String realType = JmReportUtil.resolveWidgetType(type, field.getSearchFormat());
		        			vo.setRealType(realType);
		        			// Dictionary options are loaded for the first page only, with no
		        			// search text.
		        			List<JmDictModel> ls = queryQueryDictList(db, field, null, params, 1);
		        			vo.setDictList(ls);
		        			vo.setDictCode(field.getDictCode());
		        			String extJson = field.getExtJson();
		        			//获取要远程加载的树地址
		        			applyTreeLoadUrls(vo, extJson);
		        			// 设置必填标记
		        			applyRequiredFlag(vo,extJson);
		        			//多选返回集合
		        			applyTreeMultiple(vo,extJson);
							queryList.add(vo);
	        			}
	        		}
	        	}
	        	if(paramList!=null && paramList.size()>0) {
	        		for(JmReportDbParam p:paramList) {
	        			if(JmConst.FIELD_IS_QUERY.equals(p.getSearchFlag())) {
	        				String name = p.getParamName();
	        				// The first dataset that declares a param name wins, and later
	        				// declarations of that name are skipped.
	        				if(duplidateParam.contains(name)){
	        					//存在重复参数名
	        					continue;
	        				}
	        				duplidateParam.add(name);
	        				String title = p.getParamTxt();
	        				String dictCode = p.getDictCode();
	        				Integer mode = p.getSearchMode();
	        				// A missing search mode defaults to 1 and a missing widget type to
	        				// String.
	        				if(mode ==null) {
	        					mode =1;
	        				}
	        				String type = p.getWidgetType();
							if(type==null || "".equals(type)) {
								type = "String";
							}
	        				QueryVO vo = new QueryVO(name, title, type, mode,dbCode,dbText);
	        				String defValue = ExpressUtil.resolveConfig(p.getParamValue(), mode, systemParam);
							// A value under the param's name in the caller's params JSON overrides
							// the configured default. Date values are parsed and reformatted with
							// the search format.
							defValue = resolveParamValue(p.getSearchFormat(),params,defValue,type,name,mode);
	        				vo.setDefaultValue(defValue);
							vo.setParamSearch(true);
							vo.setSort(p.getOrderNum());
							vo.setFormat(p.getSearchFormat());
							//查询条件区间选择类型多传realType
							String realType = JmReportUtil.resolveWidgetType(type, p.getSearchFormat());
							vo.setRealType(realType);
							List<JmDictModel> ls = dictService.queryDictListByCode(dictCode, name, null, db.getDbSource(), p.getExtJson(), 1, false);
	        				vo.setDictList(ls);
	        				vo.setDictCode(p.getDictCode());
							String extJson = p.getExtJson();
							//获取要远程加载的树地址
							applyTreeLoadUrls(vo, extJson);
							// 设置必填标记
							applyRequiredFlag(vo,extJson);
							//多选返回集合
							applyTreeMultiple(vo,extJson);
	        				queryList.add(vo);
	        			}
	        		}
	        	}
        	}
        	//队列中存在重复字段
        	if(queryList.size()>0){
				for(QueryVO vo:queryList){
					if(duplidateName.contains(vo.getName())){
						vo.setDuplicate(true);
					}
				}
			}
        }
        
        //排序
        if(queryList!=null && queryList.size()>0) {
        	Collections.sort(queryList);
        }
        return queryList;
    }

    /**
     * 获取必填标记
     * @param vo
     * @param extJson
     */
    private void applyRequiredFlag(QueryVO vo,String extJson){
		// Reads required from extJson. Without extJson the flag is left untouched; with extJson
		// but no required key it becomes false.
		if(OkConvertUtils.isNotEmpty(extJson)){
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object required = jsonObject.get("required");
			if(null!=required){
				vo.setRequired(Boolean.valueOf(required.toString()));
			}else{
				vo.setRequired(false);
			}
		}
	}

	/** 判断返回字段是否为多选集合
	 * @param vo
	 * @param extJson
	 */
	private void applyTreeMultiple(QueryVO vo,String extJson){
		// Without a treeMultiple key, multiple selection defaults to true. Any value other than
		// "true", ignoring case, gives false.
		if(OkConvertUtils.isNotEmpty(extJson)){
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object treeMultiple = jsonObject.get("treeMultiple");
			if(null!=treeMultiple){
				vo.setTreeMultiple(Boolean.valueOf(treeMultiple.toString()));
			}else{
				vo.setTreeMultiple(true);
			}
		}
	}

	/**
	 * 查询数据集的查询参数名及参数值
	 * @param id
	 * @return
	 */
	public List<Map<String, String>> querySearchParams(String id) {
		// Returns name/value pairs for the dataset's search params, with the configured values
		// left unresolved.
		List<JmReportDbParam> paramList = dbParamDao.querySearchParam(id);
		List<Map<String, String>> list = new ArrayList<>();
		for (JmReportDbParam dbParam : paramList) {
			Map<String, String> map = new HashMap<>(5);
			String paramValue = dbParam.getParamValue();
			map.put("paramName", dbParam.getParamName());
			map.put("paramValue", paramValue);
			list.add(map);
		}
		return list;
	}

	/**
	 * 替换动态sql中的${}参数
	 * @param db 报表数据集信息
	 * @param mapReq 请求参数
	 * @return java.lang.String
	 */
	private String buildDbSql(JmReportDb db, Map<String, String[]> mapReq) {
		// Replaces ${key} in the dataset SQL with the joined request values, after each value
		// passes the online-report injection filter. When the request is empty, each param's
		// configured value is used instead. Newlines become spaces first, so the SQL is one line.
		String dynSql = db.getDbDynSql().replace("\n", " ");
		boolean status = dynSql.contains("$");
		if (status) {
			List<JmReportDbParam> listJrdp = dbParamDao.list(db.getId());
			if (mapReq.size() > 0 && !mapReq.isEmpty()) {
				for (String key : mapReq.keySet()) {
					String[] keys = mapReq.get(key);
					String mapStr = OkConvertUtils.join(keys, null, 0, keys.length);
					if (OkConvertUtils.isNotEmpty(mapStr)) {
						try {
							SqlInjectionUtil.specialFilterContentForOnlineReport(mapStr);
						} catch (Exception e) {
							throw new JimuReportException(e.getMessage());
						}
					}
					dynSql = dynSql.replace("${" + key + "}", mapStr);
				}
			}else{
				for (JmReportDbParam jmReportDbParam : listJrdp) {
					dynSql = dynSql.replace("${" + jmReportDbParam.getParamName() + "}", jmReportDbParam.getParamValue());
				}
			}
		}
		return dynSql;
	}

	
	/**
	 * 意图修改rowJson中key的值
	 * @param rowJson
	 * @param mapMore 1 更具key名称修改此key的值 2 map对应key 是参数名称，value对应的是rowJson中存放value的值
	 * @return
	 */
	private JSONObject renameRowKeys(JSONObject rowJson, Map<String,String> mapMore){
			// Moves each value from key k to key v for every k→v in mapMore, then puts the moved
			// entries back after the untouched ones. Example: {a:1, b:2} with a→x ends with b:2
			// and x:1.
			JSONObject rowJsonObject = new JSONObject(true);
			mapMore.forEach((k, v) -> rowJsonObject.put(v, rowJson.get(k)));
			mapMore.forEach((k, v) -> rowJson.remove(k));
			for (Iterator<String> rowI = rowJsonObject.keySet().iterator(); rowI.hasNext();){
				String row = rowI.next();
				rowJson.put(row, rowJsonObject.get(row));
			}
			return rowJson;
	}

	// 意图：根据key值大小排序函数
	private JSONObject sortRowsByIndex(JSONObject rowJson){
		// Returns a new ordered object with numeric row keys in ascending numeric order, so "10"
		// follows "9". Keys that are empty or "NaN" are dropped, and any other non-numeric key
		// makes parseInt throw.
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<String> rowI = rowJson.keySet().iterator(); rowI.hasNext();) {
			String row = rowI.next();
			if(OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)) {
				list.add(Integer.parseInt(row));
			}
		}
		Collections.sort(list);
		JSONArray jsonArray = new JSONArray();
		JSONObject rowJsonObject = new JSONObject(true);
		for (Integer integer : list) {
			JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(integer));
			jsonArray.add(jsonObject);
			rowJsonObject.put(String.valueOf(integer), jsonObject);
		}
		return rowJsonObject;
	}
	/**
	 * 意图：将Map中的key转换为小写形式的工具类。
	 * @param orgMap 原始的Map
	 * @return 转换后的Map
	 */
	public static Map<String, Object> toLowerCaseKeys(Map<String, Object> orgMap) {
		// Keys that differ only in case collapse into one, holding the value of whichever key is
		// iterated last. Null or empty input gives an empty map.
		Map<String, Object> resultMap = new HashMap<>(5);
		if (orgMap == null || orgMap.isEmpty()) {
			return resultMap;
		}
		Set<String> keySet = orgMap.keySet();
		for (String key : keySet) {
			String newKey = key.toLowerCase();
			resultMap.put(newKey, orgMap.get(key));
		}
		return resultMap;
	}
	/**
	 * 判断 Excel 中的某一行是否为空行。
	 * @param row Excel 中的某一行
	 * @return 如果 row 是空行返回为 true，如果 row 不是空行则返回 false
	 */
	public static boolean isBlankRow(Row row) {
		// A row with no cells has first and last cell index -1, so the loop does not run and the
		// row counts as blank. A cell holding an empty string is of STRING type, so it makes the
		// row non-blank.
		if (row == null) {
			return true;
		}
		for (int cellIndex = row.getFirstCellNum(); cellIndex < row.getLastCellNum(); cellIndex++) {
			Cell cell = row.getCell(cellIndex);
			if (cell != null && cell.getCellType() != CellType.BLANK) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析树形组件的远程加载地址
	 */
	private void applyTreeLoadUrls(QueryVO vo, String extJson) {
		// Expands the loadTree and loadTreeByValue URLs with the API base path and the current
		// user's system variables. Without a token, the variables resolve against an empty map.
		if (OkConvertUtils.isNotEmpty(extJson)) {
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object loadTree = jsonObject.get("loadTree");
			Map<String, Object> systemParam = new HashMap<>(5);
			String token = jimuTokenClient.getToken();
			if (OkConvertUtils.isNotEmpty(token)) {
				systemParam = jimuTokenClient.getUserInfo(token);
			}
			if (OkConvertUtils.isNotEmpty(loadTree)) {
				String url = JmReportUtil.resolveApiUrl(loadTree.toString(), systemParam, jmBaseConfig.getApiBasePath());
				vo.setLoadTree(url);
			}
			Object loadTreeByValue = jsonObject.get("loadTreeByValue");
			if (OkConvertUtils.isNotEmpty(loadTreeByValue)) {
				String url = JmReportUtil.resolveApiUrl(loadTreeByValue.toString(), systemParam, jmBaseConfig.getApiBasePath());
				vo.setLoadTreeByValue(url);
			}
		}
	}

	/**
	 * 获取下拉搜索的查询框一页显示的条数
	 */
	private int getSelectSearchPageSize(String extJson){
		//默认条数
		int size=10;
		// Defaults to 10. A selectSearchPageSize value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		if (OkConvertUtils.isNotEmpty(extJson)) {
			JSONObject jsonObject = JSONObject.parseObject(extJson);
			Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
			if (OkConvertUtils.isNotEmpty(selectSearchPageSize)) {
				return Integer.valueOf(selectSearchPageSize.toString());
			}
		}
		return size;
	}

	/**
	 * 方法描述: 查询界面查询项字典引用数据查询
	 * @param db
	 * @param field
	 * @param text
	 * @param params
	 * @param pageNo
	 * @return {@link List }<{@link  JmDictModel }>
	 **/
	@Override
	public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField field, String text, String params, Integer pageNo) {
		// Loads dictionary options for a query field, filtered by text and paged by pageNo. A
		// field without a dictCode yields null rather than an empty list.
		String dictCode = field.getDictCode();
		field.getWidgetType();
		List<JmDictModel> ls = null;
		Integer mode = field.getSearchMode();
		boolean flag =  (mode!=null && (3==mode || 4==mode)) ;
		if ( dictCode != null && !"".equals(dictCode)) {
			ls = dictService.queryDictListByCode(dictCode, field.getFieldName(), text, db.getDbSource(), field.getExtJson(), pageNo, false);
		}
		return ls;
	}

	/**
	 * Cuts any value longer than 19 characters to its first 19 and uses that cut value as the text
	 * as well, so the original text is replaced. A 25-character value keeps characters 0 to 18.
	 */
	private void truncateDictValues(List<JmDictModel> dictCodeByDb) {
		for(JmDictModel dictModel: dictCodeByDb){
			int length = dictModel.getValue().length();
			if(length>19){
				String value = dictModel.getValue();
				dictModel.setValue(value.substring(0, 19));
				dictModel.setText(value.substring(0, 19));
			}
		}
	}
	
	/**
	 * 返回字典翻译数据
	 * @param dbField
	 * @param dbSource
	 * @return
	 */
	@Override
	public List<JmDictModel> getDictListByCode(JmReportDbField dbField,String dbSource) {
		// A dictCode containing both select and from, in any case, is treated as SQL. It gets #{}
		// system variables replaced, must pass the injection filter, and runs on the dictionary's
		// configured source. File sources go through findListByCalcite, other sources through
		// JDBC, and an empty source through the platform DB. The SQL must return text and value
		// columns. Any other code is looked up locally, then through the token client.
		String dictCode = dbField.getDictCode();
		List<JmDictModel> ls = null;
		if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
			// extJson can name a different data source for the dictionary than the dataset's own.
			dbSource = JmReportUtil.getDictDbSource(dbField.getExtJson(), dbSource);

            // 安全模式: 若使用自定义sql
            boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
            // With dataSourceSafe on, SQL dictionaries must name a data source; the platform DB is
            // refused.
            if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModeDictDs", "安全模式下，字典不允许使用平台数据源（请配置数据源）！"));
            }
			try{
				Map<String, Object> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				dictCode = JmReportUtil.replaceHashParams(dictCode, systemParam);
				//sql防注
				SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
			}catch(Exception e){
				// Any failure while replacing variables or filtering becomes error 1001, with the
				// cause's message appended.
				throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
			}
			if (OkConvertUtils.isNotEmpty(dbSource)) {
				List<Map<String, Object>> list;
				if (jmReportDbSourceService.isFileDataSource(dbSource)) {
					list = jmreportNoSqlService.findListByCalcite(dbSource,dictCode,new HashMap<>(4));
				} else {
					list = jmreportDynamicDbUtil.queryList(dbSource, dictCode, new HashMap<>(5));
				}
				ls = toDictModels(list);
            }else {
            	ls = reportDao.queryDictBySql(dictCode);
            }

		}else {
			//走字典查询
			ls = dictService.queryDictItemsByCode(dictCode);
			// The token client is asked only when the local dictionary has no items.
			if(CollectionUtils.isEmpty(ls) && null!=jimuTokenClient){
				ls = jimuTokenClient.getDictItems(dictCode);
			}
		}
		//字典数据多语言翻译
		return JimuI18nUtils.translateDict(ls);
	}

    /**
     * Loads a chart template JSON from the classpath under static/jmreport/desreport_/chartjson,
     * by chart type. A missing file prints the error and returns null.
     */
    @Override
    public JSONObject addChart(String chartType) {
		JSONObject chartObj = null;
		try {
			String jsonPath = "static/jmreport/desreport_/chartjson/"+chartType+".json";
			ClassPathResource classPathResource = new ClassPathResource(jsonPath);
			byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
			String json = new String(bytes,"UTF-8");
			chartObj = JSON.parseObject(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chartObj;
	}

		/**
		 * With an id, the design is updated and its creator becomes the updater. Without one it is
		 * inserted with a create time. Both paths set the normal delete flag and the update time.
		 */
		@Override
		public JimuReport excelCreate(JimuReport design) {
			Date now = new Date();
			design.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
			design.setUpdateTime(now);
			if(OkConvertUtils.isNotEmpty(design.getId())) {
				design.setUpdateBy(design.getCreateBy());
				reportDao.update(design);
			}else{
				design.setCreateTime(now);
				reportDao.insert(design);
			}
			return design;
		}

	/**
	 * Delegates with a null sheet id.
	 */
	@Override
	public Result<JimuReport> show(String id, String params, List<String> codeList) {
		return show(id, params, codeList, null);
	}


	/**
	 * Shows a report, in this order. The sheet JSON is loaded and its base64 images are swapped
	 * for short keys. Data for all datasets is fetched between startCollect and finishCollect.
	 * Blank rows are padded, expressions and parameter text filled, and the JSON rendered by a
	 * strategy. Cell formulas are evaluated, i18n applied, and hidden rows and columns removed.
	 * The images are restored last. params is a JSON string; onlyPageData "1" limits fetching to
	 * paged datasets.
	 */
	@Override
    public Result<JimuReport> show(String id,String params,List<String> dbCode, String sheetId) {
		JSONObject paramsJson = new JSONObject();
		boolean onlyPageData = false;
		// Without params, paramsJson is an empty object, so getDataById still has a request to
		// copy.
		if(OkConvertUtils.isNotEmpty(params)) {
			paramsJson = JSON.parseObject(params);
			onlyPageData = "1".equals(paramsJson.getString("onlyPageData"));
		}

		log.debug("============EXCEL JSON\u6570\u636e\u67e5\u8be2==========");

		JimuReport design = reportDao.get(id);
        dictService.bindReportOwner(design);
		JSONObject jsonStrJson = jimuReportSheetService.getSheetJsonStr(design, sheetId);

		design.setJsonStrJson(jsonStrJson);
		design.setCurrentSheetId(sheetId);
		log.debug("==== begin \u521d\u59cb\uff0c\u914d\u7f6e\u7684json\u5b57\u7b26\u4e32===" + design.getJsonStrJson());
        // During data fetching and rendering the image cells carry only the short keys.
        // restoreBase64Images puts the images back at the end.
        jsonStrJson = extractBase64Images(jsonStrJson);

		// On the first view load, the page size configured in rpbar replaces the request's
		// pageSize before any data is fetched.
		applyPageSize(paramsJson, jsonStrJson);

        jimuReportAiTranslateService.startCollect();
        Map dataList;
        String i18nTaskId;
        // finishCollect runs in finally, so collection is closed even when data fetching throws.
        // Its task id is returned with the report.
        try {
            dataList = getDataById(design, paramsJson, onlyPageData, dbCode);
        } finally {
            i18nTaskId = jimuReportAiTranslateService.finishCollect();
        }
        // Blank-row padding works on the ReportDbInfo lists in dataList, before expressions and
        // rendering read them.
        fillBlankRows(jsonStrJson, dataList);
        design.setDataList(dataList);
        log.debug("==== end \u5904\u7406\u540e\uff0c\u914d\u7f6e\u7684json\u5b57\u7b26\u4e32===" + design.getJsonStrJson());

		// Expression values from dataList are written into the template before parameter text is
		// replaced.
		jsonStrJson = ReportUtil.fillDataExpressions(dataList, jsonStrJson);
        JSONObject replaceParams = (JSONObject) dataList.get("replaceParams");
        jsonStrJson = ReportUtil.replaceParamText(jsonStrJson, replaceParams);
        design.setJsonStrJson(jsonStrJson);

		RenderInfo renderInfo = new RenderInfo(design);
		// submitForm 1 names SubmitFormStrategy; anything else, including null, names
		// BaseRenderStrategy. renderWithHandlers then uses whichever registered strategy supports
		// this info.
		if (null == design.getSubmitForm() || 1 != design.getSubmitForm()) {
			renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        } else {
			renderInfo.setStrategyName(SubmitFormStrategy.class.getSimpleName());
        }
        JimuReport jimuReportResult = renderWithHandlers(renderInfo);
        JSONObject jsonStrData = jimuReportResult.getJsonStrJson();

        Result result = Result.OK();

		// renderCells returns an error text for cell formulas that failed. It becomes the result
		// message while the result stays OK.
		String errorMsg = ExpressUtil.renderCells(jsonStrData);
		if (OkConvertUtils.isNotEmpty(errorMsg)) {
			result.setMessage(errorMsg);
		}

        jimuReportI18nService.translateReport(jsonStrData, design);

		// Hidden rows and columns are removed from the rendered JSON. Their conditions are
		// evaluated on an environment built from dataList.
		applyHiddenRowsAndCols(id, jsonStrData, dataList);

        restoreBase64Images(jsonStrData);

        jimuReportResult.setJsonStrJson(jsonStrData);
        jimuReportResult.setI18nTaskId(i18nTaskId);
        result.setResult(jimuReportResult);
        // Clears the thread-local image cache, so the pooled request thread starts the next
        // request empty.
        imageCache.remove();
		return result;
	}

    /**
     * This uses the same thread-local cache filled by extractBase64Images. Every cell displayed as
     * base64Img whose text is a cache key gets its text replaced by the cache value. It must run
     * after applyHiddenRowsAndCols, because it walks the final rows.
     */
    private void restoreBase64Images(JSONObject jsonObject) {
        Map cache =  imageCache.get();
        if(null == cache || cache.isEmpty()){
            return;
        }
        imageCache.set(cache);
        JSONObject rowsObj = jsonObject.getJSONObject("rows");
        Map finalCache = cache;
        rowsObj.forEach((rowKey, rowObj) -> {
            if (rowObj instanceof JSONObject) {
                JSONObject cellsObj = ((JSONObject) rowObj).getJSONObject("cells");
                if (null != cellsObj) {
                    cellsObj.forEach((cellKey, cellObj) -> {
                        if (cellObj instanceof JSONObject) {
                            JSONObject cell = (JSONObject) cellObj;
                            boolean display = "base64Img".equals(cell.getString("display"));
                            // Only cells still displayed as base64Img whose text equals a cache
                            // key are restored. The match is by text, not position, so a key still
                            // works after rendering has moved its cell.
                            if(display && finalCache.containsKey(cell.getString("text"))) {
                                String key = cell.getString("text");
                                cell.put("text",finalCache.get(key));
                            }
                        }
                    });
                }
            }
        });
    }
    /**
     * Replaces every base64Img cell text that starts with data:image/ by the key rowKey_cellKey;
     * row 3, cell 2 becomes "3_2". The original text is stored under that key in the thread-local
     * cache. The JSON object is edited in place and also returned.
     */
    private JSONObject extractBase64Images(JSONObject jsonObject) {
        Map cache = imageCache.get();
        if(cache == null){
            cache = new HashMap<>();
        }
        imageCache.set(cache);
        if (jsonObject.containsKey("rows")) {
            JSONObject rowsObj = jsonObject.getJSONObject("rows");
            Map finalCache = cache;
            rowsObj.forEach((rowKey, rowObj) -> {
                if (rowObj instanceof JSONObject) {
                    JSONObject cellsObj = ((JSONObject) rowObj).getJSONObject("cells");
                    if (null != cellsObj) {
                        cellsObj.forEach((cellKey, cellObj) -> {
                            if (cellObj instanceof JSONObject) {
                                JSONObject cell = (JSONObject) cellObj;
                                boolean display = "base64Img".equals(cell.getString("display"));
                                if(display) {
                                    String cellText = cell.getString("text");
                                    if(OkConvertUtils.isNotEmpty(cellText) && cellText.startsWith("data:image/")){
                                        String cacheKey = rowKey + "_" + cellKey;
                                        finalCache.put(cacheKey,cell.getString("text"));
                                        cell.put("text",cacheKey);
                                    }
                                }
                            }
                        });

                    }
                }
            });
        }
        return jsonObject;
    }

    /**
     * Only when jmViewFirstLoad is "1" and the template's rpbar has a pageSize does the request
     * take that page size, overriding any pageSize it already had.
     */
    private void applyPageSize(JSONObject paramsJson, JSONObject tempJson) {
        if (paramsJson.containsKey("jmViewFirstLoad") && String.valueOf(1).equals(paramsJson.getString("jmViewFirstLoad"))) {
            if (tempJson.containsKey("rpbar")) {
                JSONObject rpBar = tempJson.getJSONObject("rpbar");
                if (rpBar.containsKey("pageSize")) {
                    Integer pageSize = rpBar.getInteger("pageSize");
                    if (pageSize != null && !"".equals(pageSize)) {
                        paramsJson.put("pageSize", pageSize);
                    }
                }
            }
        }
    }

    /**
     * Pads the dataset lists named in completeBlankRowList up to a multiple of that entry's rows
     * value. Padding rows have the first row's keys, all holding empty strings. Example: 7 rows
     * with rows 5 gives 7 % 5 = 2, so 3 blank rows are added for 10 in total. 10 rows get none. An
     * empty list gets 5 rows with no keys.
     */
    private void fillBlankRows(JSONObject json, Map<String, Object> map) {
        if (json.containsKey("completeBlankRowList")) {
            JSONArray arr = json.getJSONArray("completeBlankRowList");
            if (arr.size() > 0) {
                for (String key : map.keySet()) {
                    JSONObject configJson = null;
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject blankRowConfig = arr.getJSONObject(i);
                        // Each config must carry a db key; the first config whose db equals the
                        // dataset code is used.
                        if (blankRowConfig.getString("db").equals(key)) {
                            configJson = blankRowConfig;
                            break;
                        }
                    }

                    if (configJson != null) {
                        Integer completeBlankRow = configJson.getInteger("rows");
                        if (completeBlankRow != null && completeBlankRow > 0) {
                            Object obj = map.get(key);

                            if (obj instanceof ReportDbInfo) {
                                ReportDbInfo dbInfo = (ReportDbInfo) obj;
                                List list = dbInfo.getList();
                                int len = list.size();
                                // The same defaultRow instance is added each time, so all padding
                                // rows of one list share one object.
                                int restRow = len % completeBlankRow;
                                JSONObject defaultRow = new JSONObject();

                                if (list == null) {
                                    list = new ArrayList<>();
                                } else if (len != 0) {
                                    Map firstRow = (Map)list.get(0);
                                    for (String k : (Set<String>)firstRow.keySet()) {
                                        defaultRow.put(k, "");
                                    }
                                }

                                if (restRow > 0 || len == 0) {
                                    restRow = completeBlankRow - restRow;
                                    while (restRow > 0) {
                                        list.add(defaultRow);
                                        restRow--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first strategy in renderHandlerMap whose supports() accepts the info. Zoned edition
     * areas are cut out of the rows first, the remainder is prepared and rendered, then each area
     * is rendered separately and merged back. If the result is empty the loop goes on to later
     * strategies. The report held by renderInfo is returned when none produces a result.
     */
    private JimuReport renderWithHandlers(RenderInfo renderInfo) {
        if (OkConvertUtils.isNotEmpty(renderHandlerMap)) {
            for (RenderStrategy renderHandler : renderHandlerMap.values()) {
                if (renderHandler.supports(renderInfo)) {
                    JimuReport jimuReport = renderInfo.getReport();
                    JSONObject jsonObject = jimuReport.getJsonStrJson();
                    JSONArray zonedEditList = splitZonedEditions(renderInfo, jsonObject, jimuReport);

                    renderHandler.prepare(renderInfo);
                    JimuReport result = renderHandler.render(renderInfo);
                    mergeZonedEditions(zonedEditList, result, renderHandler, renderInfo, jsonObject, jimuReport);

                    if (OkConvertUtils.isNotEmpty(result)) {
                        return result;
                    } else {
                        Result.OK(renderInfo.getReport());
                    }
                }
            }
        }
        return renderInfo.getReport();
    }

    /**
     * Moves the cells of each zoned edition area out of the report rows and stores them as a JSON string under "jsons".
     */
    private JSONArray splitZonedEditions(RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
        JSONArray zonedEditList = jsonObject.getJSONArray("zonedEditionList");

        if (OkConvertUtils.isNotEmpty(zonedEditList)) {
            JSONObject rows = jsonObject.getJSONObject("rows");
            for (Object zoned : zonedEditList) {
                JSONObject resultList = new JSONObject(true);
                JSONObject zonedObj = ((JSONObject) zoned);
                // sri, eri, sci and eci are the inclusive start and end row and column indexes. An
                // area missing any of them is skipped, and one with a negative start row gets an
                // empty jsons.
                Integer startRowIndex = zonedObj.getInteger("sri");
                Integer endRowIndex = zonedObj.getInteger("eri");
                Integer startCellIndex = zonedObj.getInteger("sci");
                Integer endCellIndex = zonedObj.getInteger("eci");
                if (startRowIndex == null || endRowIndex == null || startCellIndex == null || endCellIndex == null) {
                    continue;
                }
                if (startRowIndex >= 0) {
                    for (int r = startRowIndex; r <= endRowIndex; r++) {
                        JSONObject rowObj = rows.getJSONObject(""+r);

                        if (OkConvertUtils.isNotEmpty(rowObj)) {
                            JSONObject result = new JSONObject(true);
                            for (int c = startCellIndex; c <= endCellIndex; c++) {
                                // Each cell of the area is moved: copied into the area's rows and
                                // removed from the main rows, so the main render never sees it. A
                                // row key that is absent from rows contributes nothing.
                                JSONObject cellObj = rowObj.getJSONObject("cells");

                                if (OkConvertUtils.isNotEmpty(cellObj)) {
                                    JSONObject cell = cellObj.getJSONObject(""+c);
                                    result.put(""+c, cell);
                                    cellObj.remove(""+c);
                                }
                            }
                            JSONObject newCellObj = new JSONObject(true);
                            newCellObj.put("cells", result);
                            resultList.put(""+r,newCellObj);
                        }
                    }
                }
                // The Druid JSONUtils serializer turns the area rows into a JSON string.
                // mergeZonedEditions later puts that string back as the rows value for the area's
                // own render.
                zonedObj.put("jsons", JSONUtils.toJSONString(resultList));
            }
            jsonObject.put("rows", rows);
            jimuReport.setJsonStrJson(jsonObject);
            renderInfo.setReport(jimuReport);
        }
        // The list is set on renderInfo even when it is empty or null, so strategies can read it
        // without a presence check.
        renderInfo.setZonedEditionList(zonedEditList);
        return zonedEditList;
    }

    /**
     * Renders each zoned edition area separately and merges its rows back into the rendered result.
     */
    private void mergeZonedEditions(JSONArray zonedEditList, JimuReport jimuReportResult, RenderStrategy renderHandler, RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
        if (OkConvertUtils.isNotEmpty(zonedEditList)) {
            JSONObject resultJson = jimuReportResult.getJsonStrJson();
            JSONObject resultRows = resultJson.getJSONObject("rows");

            for (Object json : zonedEditList) {
                JSONObject zonedObj = (JSONObject) json;
                String jsons = zonedObj.getString("jsons");
                Integer startRowIndex = zonedObj.getInteger("sri");
                Integer endRowIndex = zonedObj.getInteger("eri");

                if (startRowIndex != null && endRowIndex != null) {
                    // Each area is rendered on a property copy of the report whose rows are the
                    // area's JSON string.
                    JimuReport newJimuReport = new JimuReport();
                    BeanUtils.copyProperties(jimuReport, newJimuReport);
                    JSONObject newJsonObj = newJimuReport.getJsonStrJson();
                    newJsonObj.put("rows", jsons);
                    newJimuReport.setJsonStrJson(newJsonObj);
                    renderInfo.setReport(newJimuReport);
                    renderHandler.prepare(renderInfo);
                    renderHandler.render(renderInfo);
                    JSONObject areaResultJson = jimuReportResult.getJsonStrJson();
                    JSONObject areaRows = areaResultJson.getJSONObject("rows");
                    if (OkConvertUtils.isNotEmpty(areaRows)) {
                        // Area rows are read from jimuReportResult's JSON. A row already present
                        // in the result gets the area's cells added to its cells; otherwise the
                        // whole row is inserted.
                        for (Map.Entry ent : areaRows.entrySet()) {
                            String objKey = ent.getKey().toString();
                            Object row = ent.getValue();

                            if (row instanceof JSONObject) {
                                JSONObject currentRow = (JSONObject) row;
                                JSONObject cells = currentRow.getJSONObject("cells");
                                JSONObject check = resultRows.getJSONObject(objKey);

                                if (OkConvertUtils.isNotEmpty(check) && check.containsKey("cells")) {
                                    check.getJSONObject("cells").putAll(cells);
                                } else {
                                    resultRows.put(objKey,row);
                                }
                            }
                        }
                        jsonObject.put("rows",resultRows);
                        jimuReport.setJsonStrJson(jsonObject);
                        renderInfo.setReport(jimuReport);
                    }
                }
            }
        }
    }

    /**
     * Removes hidden rows and columns (fixed ranges and conditional ones) and renumbers the remaining rows, cells and columns.
     */
    private void applyHiddenRowsAndCols(String reportId, JSONObject data, Map<String, Object> dataList) {
        JSONObject rows = data.getJSONObject("rows");
        if (OkConvertUtils.isEmpty(rows)) {
            return;
        }
        List<Integer> hiddenRows;
        List<Integer> hiddenCols;
        JSONObject newRows = new JSONObject();
        // hidden.rows and hidden.cols hold inclusive range strings "begin:end"; ["2:4"] hides rows
        // 2, 3 and 4. Entries without a colon are ignored, and repeated indexes are kept once.
        JSONObject hiddenRowsAndCols = data.getJSONObject("hidden");
        if(null != hiddenRowsAndCols) {
            JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
            if(null != hiddenRowsJson && !hiddenRowsJson.isEmpty()) {
                hiddenRows = hiddenRowsJson.stream().filter(Objects::nonNull)
                        .map(Object::toString)
                        .map(hiddenRange -> {
                            List<Integer> tempHiddenRows = new ArrayList<>();
                            if(null != hiddenRange && hiddenRange.contains(":")){
                                String[] rangeSplit = hiddenRange.split(":");
                                int begin = Integer.parseInt(rangeSplit[0]);
                                int end = Integer.parseInt(rangeSplit[1]);
                                for(int i = begin;i<=end;i++){
                                    tempHiddenRows.add(i);
                                }
                            }
                            return tempHiddenRows;
                        })
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                hiddenRows = new ArrayList<>();
            }

            JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
            if(null != hiddenColsJson && !hiddenColsJson.isEmpty()) {
                hiddenCols = hiddenColsJson.stream().filter(Objects::nonNull)
                        .map(Object::toString)
                        .map(hiddenRange -> {
                            List<Integer> tempHiddenCols = new ArrayList<>();
                            if(null != hiddenRange && hiddenRange.contains(":")){
                                String[] rangeSplit = hiddenRange.split(":");
                                int begin = Integer.parseInt(rangeSplit[0]);
                                int end = Integer.parseInt(rangeSplit[1]);
                                for(int i = begin;i<=end;i++){
                                    tempHiddenCols.add(i);
                                }
                            }
                            return tempHiddenCols;
                        })
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                hiddenCols = new ArrayList<>();
            }

            // Conditions are evaluated against env, which maps each dataset code to its first row,
            // with number fields turned into BigDecimal.
            Map env = buildEnvFromDataMap(reportId, dataList);

            JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")) {
                JSONObject rowsConditions = conditions.getJSONObject("rows");
                rowsConditions.forEach((hiddenRange, condition) -> {
                    // A row condition is checked by checkExpression and then evaluated; a true
                    // result hides its range. An error here propagates to show, while column
                    // conditions below log the error and skip the range.
                    ExpressUtil.checkExpression(condition.toString());
                    Object res = ExpressUtil.evaluator.execute(condition.toString(), env);
                    if(res instanceof Boolean && (Boolean) res) {
                        String[] rangeSplit = hiddenRange.split(":");
                        int begin = Integer.parseInt(rangeSplit[0]);
                        int end = Integer.parseInt(rangeSplit[1]);
                        for(int i = begin;i<=end;i++){
                            hiddenRows.add(i);
                        }
                    }
                });
            }

            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")) {
                JSONObject colsConditions = conditions.getJSONObject("cols");
                colsConditions.forEach((hiddenRange, condition) -> {
                    try {
                        ExpressUtil.checkExpression(condition.toString());
                        Object res = ExpressUtil.evaluator.execute(condition.toString(), env);
                        if(res instanceof Boolean && (Boolean) res) {
                            String[] rangeSplit = hiddenRange.split(":");
                            int begin = Integer.parseInt(rangeSplit[0]);
                            int end = Integer.parseInt(rangeSplit[1]);
                            for(int i = begin;i<=end;i++){
                                hiddenCols.add(i);
                            }
                        }
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                });
            }
        } else {
            hiddenCols = new ArrayList<>();
            hiddenRows = new ArrayList<>();
        }


        // Column entries are renumbered like cells. A key equal to a hidden column is dropped, and
        // each hidden column below a key shifts it down by one. Example: cols 0–5 with hidden [2]
        // become 0, 1, 3→2, 4→3, 5→4. Non-numeric keys such as len are dropped.
        if (!hiddenCols.isEmpty()) {
            JSONObject cols = data.getJSONObject("cols");
            JSONObject newCols = new JSONObject();
            cols.forEach((colKey, col) -> {
                Integer newCellKey = null;
                try {
                    newCellKey = Integer.parseInt(colKey);
                } catch (NumberFormatException ignored) {
                }
                if(OkConvertUtils.isNotEmpty(newCellKey)){
                    int cellKeyInt = Integer.parseInt(colKey);
                    for (Integer hiddenCelKey : hiddenCols) {
                        if (cellKeyInt > hiddenCelKey) {
                            newCellKey--;
                        } else if (cellKeyInt == hiddenCelKey) {
                            return;
                        }
                    }
                    newCols.put("" + newCellKey, col);
                }
            });
            data.put("cols", newCols);
        }


        // Rows are renumbered the same way. With hidden rows [1, 2], row 0 stays 0, rows 1 and 2
        // disappear, and row 5 becomes 3. Non-numeric row keys are logged and dropped, and a cells
        // key or a non-object value is skipped.
        rows.forEach((rowKey, row) -> {
            if (!(row instanceof JSONObject)) {
                return;
            }
            if (rowKey.equals("cells")) {
                return;
            }
            int newRowKey = 0;

            try {
                newRowKey = Integer.parseInt(rowKey);
            } catch (NumberFormatException e) {
                log.warn(e.getMessage(), e);
                return;
            }
            if (!hiddenRows.isEmpty()) {
                for (Integer hiddenRowKey : hiddenRows) {
                    int rowKeyInt = Integer.parseInt(rowKey);
                    if (rowKeyInt > hiddenRowKey) {
                        newRowKey--;
                    } else if (rowKeyInt == hiddenRowKey) {
                        return;
                    }
                }
            }

            JSONObject cells = ((JSONObject) row).getJSONObject("cells");
            if (null == cells) {
                newRows.put(String.valueOf(newRowKey), row);
                return;
            }
            JSONObject newCells = new JSONObject();
            cells.forEach((cellKey, cellObj) -> {
                int newCellKey = Integer.parseInt(cellKey);
                if (!hiddenCols.isEmpty()) {
                    for (Integer hiddenCelKey : hiddenCols) {
                        int cellKeyInt = Integer.parseInt(cellKey);
                        if (cellKeyInt > hiddenCelKey) {
                            newCellKey--;
                        } else if (cellKeyInt == hiddenCelKey) {
                            return;
                        }
                    }
                }
                if (cellObj instanceof JSONObject) {
                    JSONObject cell = (JSONObject) cellObj;
                    Integer hidden = cell.getInteger("hidden");
                    // Cells flagged hidden=1 keep their position but show a single space and lose
                    // their fillForm input.
                    if (null != hidden && hidden == 1) {
                        cell.put("text", " ");
                        cell.remove("fillForm");
                    }

                    // Shrink the column span of merged cells by the number of hidden columns inside it
                    JSONArray mergeArr = cell.getJSONArray("merge");
                    if (mergeArr != null && mergeArr.size() >= 2 && !hiddenCols.isEmpty()) {
                        int origCol = Integer.parseInt(cellKey);
                        int colSpan = mergeArr.getIntValue(1);
                        if (colSpan > 0) {
                            // Example: a cell at column 1 spanning 3 extra columns (columns 1 to
                            // 4), with hidden [3], shrinks to span 2. Hidden columns at or before
                            // the start column are not counted.
                            int colEnd = origCol + colSpan;
                            int shrink = 0;
                            for (Integer hc : hiddenCols) {
                                if (hc > origCol && hc <= colEnd) {
                                    shrink++;
                                }
                            }
                            if (shrink > 0) {
                                mergeArr.set(1, colSpan - shrink);
                            }
                        }
                    }
                }
                newCells.put("" + newCellKey, cellObj);
            });
            ((JSONObject) row).put("cells", newCells);
            newRows.put(String.valueOf(newRowKey), row);
        });
        data.put("rows", newRows);
    }

    /**
     * Builds the expression environment for hidden-row and hidden-column conditions. Each
     * ReportDbInfo entry becomes code → its first row. Values of number-type fields that look
     * numeric are replaced by BigDecimal, so comparisons work numerically. The first row is edited
     * in place, so the returned data shares the converted values. Entries without rows are left
     * out.
     */
    @NotNull
    private Map<String, Object> buildEnvFromDataMap(String reportId, Map<String, Object> dataList) {
        Map<String, Object> env = new HashMap<>();
        dataList.forEach((key,dataObj) -> {
            if(dataObj instanceof ReportDbInfo){
                JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, key);
                List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(jmReportDb.getId());
                if (OkConvertUtils.isNotEmpty(((ReportDbInfo) dataObj).getList())) {
                    Map<String, Object> dataMap = ((ReportDbInfo) dataObj).getList().get(0);
                    for (JmReportDbField jmReportDbField : jmReportDbFields) {
                        if(OkConvertUtils.isNotEmpty(jmReportDbField)){
                            if (OkConvertUtils.isNotEmpty(jmReportDbField.getWidgetType()) &&
                                    !"String".equalsIgnoreCase(jmReportDbField.getWidgetType())) {
                                Object fieldValue = dataMap.get(jmReportDbField.getFieldName());
                                if("number".equalsIgnoreCase(jmReportDbField.getWidgetType()) && fieldValue != null) {
                                    String val = fieldValue.toString();
                                    if(OkConvertUtils.isNotEmpty(val) && JmReportUtil.isNumericText(String.valueOf(val))){
                                        dataMap.put(jmReportDbField.getFieldName(), new BigDecimal(val));
                                    }
                                }
                            }
                        }
                    }
                    env.put(key, dataMap);
                }
            }
        });
        return env;
    }

    /**
     * Saves designer JSON. With no excel_config_id and no designerObj, or with a designerObj whose
     * id is empty, nothing is stored; a fresh id is returned with isRefresh false. Otherwise an
     * unknown id inserts a new report (isRefresh true). A known id updates the name, type and
     * JSON, either on the report or on the named sheet.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
        String userName = jimuTokenClient.getUsername(request);
        log.debug("============EXCEL JSON数据正在保存==========");
        String id = json.getString("excel_config_id");
        JimuReport design = new JimuReport();
        if (OkConvertUtils.isEmpty(id) && !json.containsKey("designerObj")) {
            design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            design.setIsRefresh(false);
            return design;
        }
        JSONObject jsonReport = json.getJSONObject("designerObj");
        if(jsonReport != null && jsonReport.containsKey("id")){
            id = jsonReport.getString("id");
            if(OkConvertUtils.isEmpty(id)){
                design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                design.setIsRefresh(false);
                return design;
            }
        }
        design = this.reportDao.get(id);
        String jimRepName = "";
        String jimRepType = "0";
        Integer submitForm = 0;
        Integer updateCount = null;
        if (jsonReport != null) {
            jimRepName = jsonReport.getString("name");
            // The name is validated before anything is written.
            JmReportUtil.validateReportName(jimRepName);
            jimRepType = jsonReport.getString("type");
            if (OkConvertUtils.isEmpty(jimRepType)) {
                jimRepType = "0";
            }
            updateCount = jsonReport.getInteger("updateCount");
            submitForm = jsonReport.getInteger("submitForm");
            if (OkConvertUtils.isEmpty(submitForm)) {
                submitForm = 0;
            }
            //删除设计器对象
            json.remove("designerObj");
        }
        // 保存的时候抽取出sheet相关信息
        String sheetId = json.getString("sheetId");
        String sheetName = json.getString("sheetName");
        String sheetOrder = json.getString("sheetOrder");
        // The sheet keys are removed so they are not stored inside the report JSON, just as
        // designerObj was.
        if(json.containsKey("sheetId")){
            json.remove("sheetId");
            json.remove("sheetName");
            json.remove("sheetOrder");
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        // A new code is the current time as yyyyMMddHHmmss followed by the last six characters of
        // the id; an id shorter than six characters is used whole.
        String newsNo = df.format(new Date())+id.substring(Math.max(0, id.length()-6));
        if (design == null) {
            JimuReport r = new JimuReport();
            r.setId(id);
            r.setCode(newsNo);
            r.setViewCount(0L);
            r.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
            r.setTemplate(JmConst.TEMPLATE_FLAG_0);
            r.setJsonStrJson(json);
            r.setName(jimRepName);
            r.setType(jimRepType);
            r.setCreateBy(userName);
            r.setUpdateCount(DelFlagConstant.DEL_FLAG_NORMAL);
            Date now = new Date();
            r.setCreateTime(now);
            r.setUpdateTime(now);
            r.setSubmitForm(submitForm);
            r.setIsMultiSheet(0);
            json.remove("excel_config_id");
            this.reportDao.insert(r);
            design = new JimuReport();
            design.setIsRefresh(true);
        } else {
            design.setName(jimRepName);
            design.setType(jimRepType);
            design.setUpdateBy(userName);
            design.setUpdateTime(new Date());
            // 多sheet相关保存
            if(OkConvertUtils.isNotEmpty(sheetId)){
                jimuReportSheetService.saveSheetJsonStr(design, sheetId, json, sheetName, sheetOrder);
            }else{
                design.setJsonStrJson(json);
            }
            // saas模式下只有创建人可以修改报表
            if ("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
                String username = jimuTokenClient.getUsername(request);
                if (design.getCreateBy().equals(username)) {
                    this.reportDao.update(design);
                } else {
                    throw new JimuReportException(JimuI18nUtils.get("jm.api.saveFail", "保存失败！"));
                }
            } else {
                this.reportDao.update(design);
            }
            design.setIsRefresh(false);
        }
        return design;
    }

    /**
     * Translates the dictionary-backed fields of the given rows in place. For each field with a
     * dict code, the dictionary is loaded from an HTTP URL or by code or SQL. translateDictFields
     * then replaces the values, splitting them on the dictSplit separator from extJson when one is
     * set.
     */
    @Override
    public void replaceDbCode(JmReportDb reportDb, List<Map<String, Object>> dataList) {
        String reportDbId = reportDb.getId();
        if (OkConvertUtils.isNotEmpty(reportDbId)) {
            List<JmReportDbField> list = this.dbFieldDao.listByDbIdNotNull(reportDbId);
            for (JmReportDbField dbfiled : list) {
                if (OkConvertUtils.isEmpty(dbfiled.getDictCode())) {
                    continue;
                }
                List<JmDictModel> jmDictModels = null;
                // User info is fetched for each dictionary field, so system variables in
                // dictionary URLs resolve for the current user.
                Map<String, Object> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                String url=JmReportUtil.resolveApiUrl(dbfiled.getDictCode(),systemParam,jmBaseConfig.getApiBasePath());
                if(url.contains("http")){
                    dbfiled.setDictCode(url);
                    jmDictModels = getDictByField(dbfiled);
                }else{
                    jmDictModels = getDictListByCode(dbfiled,reportDb.getDbSource());
                }
                String extJson = dbfiled.getExtJson();
                JSONObject jsonObject = JSONObject.parseObject(extJson);
                String dictionarySeparator = "";
                if (null != jsonObject && jsonObject.containsKey("dictSplit")) {
                    dictionarySeparator = jsonObject.getString("dictSplit");
                }
                translateDictFields(dataList, dbfiled, jmDictModels, dictionarySeparator);
            }
        }
    }
    /**
     * Replaces each row's value with the matching item's text and adds field_dictValue with the
     * item's value. With separator ",", "1,3" where only 1→A exists becomes "A,3" with dictValue
     * "1,3". Without a separator, an unmatched value is left unchanged and gets no _dictValue key.
     */
    public void translateDictFields(List<Map<String, Object>> dataList, JmReportDbField dbfiled,
                                     List<JmDictModel> jmDictModels, String dictionarySeparator) {
        for (Map map : dataList) {
            Object fieldValue = map.get(dbfiled.getFieldName());
            String originalStr = fieldValue==null ? null :fieldValue.toString();
            List<JmDictModel> collect = new ArrayList<>();
            if (OkConvertUtils.isNotEmpty(originalStr) && null != jmDictModels) {
                if (OkConvertUtils.isNotEmpty(dictionarySeparator)) {
                    // split treats the separator as a regular expression.
                    String[] originalSplit = originalStr.split(dictionarySeparator);
                    StringBuilder dictTextBuilder = new StringBuilder();
                    StringBuilder dictValueBuilder = new StringBuilder();
                    for (String original : originalSplit) {
                        String finalOriginal = original;
                        String value = original;
                        // 获取翻译后的值
                        collect = jmDictModels.stream().filter(modal -> original.equals(modal.getValue())).collect(Collectors.toList());
                        if(collect.size() > 0){
                            finalOriginal = collect.get(0).getText();
                            value = collect.get(0).getValue();
                        }

                        dictTextBuilder.append(finalOriginal).append(dictionarySeparator);
                        dictValueBuilder.append(value).append(dictionarySeparator);
                    }
                    if (OkConvertUtils.isNotEmpty(dictTextBuilder.toString())) {
                        //移除末尾字符
                        map.replace(dbfiled.getFieldName(), dictTextBuilder.substring(0, dictTextBuilder.toString().lastIndexOf(dictionarySeparator)));
                        //添加新字段，用于前端判断字典译文
                        map.put(dbfiled.getFieldName() + "_dictValue", dictValueBuilder.substring(0, dictValueBuilder.toString().lastIndexOf(dictionarySeparator)));
                    }
                    continue;
                } else if(OkConvertUtils.isNotEmpty(originalStr)) {
                    // 获取翻译后的值
                    collect = jmDictModels.stream().filter(modal -> originalStr.equals(modal.getValue())).collect(Collectors.toList());
                }
                if(collect.size() > 0){
                    // 字典翻译，将text 赋值给原始字段
                    map.replace(dbfiled.getFieldName(), collect.get(0).getText());
                    //添加新字段，用于前端判断字典译文
                    map.put(dbfiled.getFieldName() + "_dictValue", collect.get(0).getValue());
                }
            }
        }
    }

    @Override
    public List<JimuReport> getReportByUser(String username, String reportId, String tenantId) {
        return this.reportDao.getReportByUser(username, reportId, tenantId, null);
    }

    /**
     * Finds the chart whose layer_id equals charId on the sheet, translates its config and
     * extData, and loads its data from the dataset named by extData.dbCode through queryCharData.
     * Returns null when no chart matches or the chart has no extData.
     */
    @Override
    public JSONObject getCharData(String reportId, String charId, String params, String token, String sheetId) {
        JSONObject newObject = new JSONObject();
        JimuReport report = this.reportDao.get(reportId);
        JSONObject sheetJsonStr = jimuReportSheetService.getSheetJsonStr(report,sheetId);
        Object chartList = sheetJsonStr.get("chartList");
        JSONObject charObject = new JSONObject();
        if (null != chartList) {
            JSONArray charArray = JSONArray.parseArray(chartList.toString());
            for (int i1 = 0; i1 < charArray.size(); i1++) {
                Object layerId = charArray.getJSONObject(i1).get("layer_id");
                if (null != layerId && charId.equals(layerId.toString())) {
                    charObject = charArray.getJSONObject(i1);
                }
            }
        }
        if (null != charObject) {
            Object config = charObject.get("config");
            Object extData = charObject.get("extData");
            // 图表配置多语言翻译
            config = jimuReportI18nService.translateChartConfig(config,report);
            extData = jimuReportI18nService.translateChartConfig(extData,report);
            newObject.put("config", config);
            newObject.put("extData", extData);
            if (null != extData) {
                JSONObject extDataObject = JSONObject.parseObject(extData.toString());
                String dbCode = String.valueOf(extDataObject.get("dbCode"));
                String charData = queryCharData(report, dbCode, params, token);
                newObject.put("dataList", charData);
                return newObject;
            }
        }
        return null;
    }

    @Override
    public JimuReport getById(String id) {
        return this.reportDao.get(id);
    }

    @Override
    public Integer updateById(JimuReport rp) {
        return this.reportDao.update(rp);
    }

    @Override
    public int updateViewCount(String id) {
        return this.reportDao.updateViewCount(id);
    }

    /**
     * params is a JSON array of objects, whose keys become both FreeMarker values and query
     * params. SQL datasets (type "0") run getBaseSql on their own source or the platform DB. Their
     * rows are dictionary- and AI-translated and returned as a JSON list text with lower-case
     * keys. Other types render the API URL as a FreeMarker template with single quotes removed and
     * return the list's toString, or null when empty.
     */
    private String queryCharData(JimuReport report, String dbCode, String params, String token) {
        String reportId = report.getId();
        JmReportDb jmReportDb = this.reportDbDao.getReportDb(reportId, dbCode);
        // A null params string makes parseArray return null, so the loop below needs a non-null
        // array.
        JSONArray jsonArray = JSONArray.parseArray(params);
        Map<String, Object> map = new HashMap<>(5);
        JSONObject jsonObject = new JSONObject();
        for (Object object : jsonArray) {
            if (object instanceof JSONObject) {
                JSONObject json = JSONObject.parseObject(object.toString());
                Iterator queryItor = json.keySet().iterator();
                while (queryItor.hasNext()) {
                    String key = (String) queryItor.next();
                    String value = json.getString(key);
                    map.put(key, value);
                    jsonObject.put(key, value);
                }
            }
        }
        List<Map<String, Object>> dataLs;
        if (jmReportDb.getDbType().equals("0")) {
            String baseSql;
            Map<String, Object> sqlParamsMap = new HashMap<>(5);
            String dbParamType = "jdbc";
            if (OkConvertUtils.isEmpty(jmReportDb.getDbSource())) {
                dbParamType = "minidao";
            }
            baseSql = getBaseSql(jmReportDb, jsonObject, sqlParamsMap, dbParamType);
            dataLs = new ArrayList<>();
            if (OkConvertUtils.isNotEmpty(jmReportDb.getDbSource())) {
                try {
                    // A query error on a named source is logged, and the chart gets no rows.
                    dataLs = this.jmreportDynamicDbUtil.queryList(jmReportDb.getDbSource(), baseSql, sqlParamsMap);
                } catch (Exception e) {
                    log.warn(e.getMessage(),e);
                }
            } else {
                dataLs = this.reportDbDao.selectListBySql(baseSql, sqlParamsMap);
            }
            replaceDbCode(jmReportDb, dataLs);
            // AI 翻译数据
            jimuReportAiTranslateService.translateData(report, dataLs);
            return toLowerKeyJsonList(dataLs);
        } else {
            log.debug("报表API getCharData(获取图表数据)");
            JSONObject requestParam = new JSONObject();
            String dbApi = jmReportDb.getApiUrl();
            // FreeMarker fills the API URL from the chart params, and single quotes are removed
            // from the result.
            dbApi = FreeMarkerUtils.renderTemplate(dbApi, map);
            dbApi = dbApi.replace("'", "");
            jmReportDb.setApiUrl(dbApi);
            Map<String, Object> apiData = this.getApiData(jmReportDb, token, requestParam);
            Object data = apiData.get("dataList");
            if(OkConvertUtils.isNotEmpty(data)){
                replaceDbCode(jmReportDb, (List<Map<String, Object>>) data);
                // AI 翻译数据
                jimuReportAiTranslateService.translateData(report, (List<Map<String, Object>>) data);
                return String.valueOf(data);
            }
        }
        return null;
    }
    /**
     * 如果存在当前dbCode的表达式，则计算表达式值
     * @param dbCode 数据集dbCode
     * @param expList 表达式列表
     * @param allDataList 全部数据
     * @param expData API返回的统计值数据
     */
    private void fillExpressionValues(String dbCode, List<JmExpression> expList, List<Map<String,Object>> allDataList, Map<String,Object> expData) {
        // For each expression of this dataset, right-grouped expressions compute per-group values
        // from allDataList. Other expressions take a value from expData when present, else compute
        // it from allDataList, else get an empty value. A null expList does nothing.
        if(expList == null){
            return;
        }
        for (JmExpression exp : expList) {
            if(!dbCode.equals(exp.getDbCode())){
                continue;
            }
            if(exp.isGroupRight()){
                //横向分组：按全部数据计算分组统计值
                exp.calcGroupValuesByList(allDataList);
                continue;
            }
            if(exp.fillValueByExpData(expData)){
                //统计值已由数据集返回
                continue;
            }
            if(allDataList != null){
                //从全量数据中统计出表达式值
                exp.calcValueByList(allDataList);
            }else{
                //没有全量数据时置空
                exp.setValue("");
            }
        }
    }

    /**
     * 如果存在当前dbCode的表达式，则计算表达式值
     */
    private void calcGroupExpressions(JmReportDb reportDb, List<JmExpression> expList, Map<?, ?> apiResult, List<Map<String,Object>> dataList, String printAll, String token, JSONObject requestParam) {
        // Decides where API expression values come from. Outside paging, or with printAll, the
        // returned rows are the full data. When paged, a second call fetches all rows only if the
        // API gave no expData or a right-grouped expression needs rows; otherwise expData alone is
        // used.
        String dbCode = reportDb.getDbCode();
        if (!hasExpressionFor(dbCode, expList)) {
            return;
        }

        // API 数据集已经返回表达式值时，优先使用返回值，避免重复查全量数据
        Map<String, Object> apiExpData = (Map<String, Object>) apiResult.get("expData");

        // 确定全量数据：分页时需要额外拉一份，非分页（printAll 视为全量上下文）时信任当前 dataList
        List<Map<String, Object>> allDataList = null;
        boolean isPageQuery = "1".equals(reportDb.getIsPage()) && OkConvertUtils.isEmpty(printAll);
        if (!isPageQuery) {
            allDataList = dataList;
        } else if (OkConvertUtils.isEmpty(apiExpData) || hasGroupRightExpression(dbCode, expList)) {
            // The API's count sizes the second fetch. Above maxDataRows, fetchAllApiData returns
            // null, and expressions fall back to expData or empty values.
            long apiCount = ReportUtil2.toLongOrDefault(apiResult.get("count"), 0L);
            allDataList = fetchAllApiData(reportDb, token, requestParam, apiCount);
        }

        fillExpressionValues(dbCode, expList, allDataList, apiExpData);
    }

    private boolean hasExpressionFor(String dbCode, List<JmExpression> expList) {
        return expList != null && expList.stream().anyMatch(exp -> dbCode.equals(exp.getDbCode()));
    }

    private boolean hasGroupRightExpression(String dbCode, List<JmExpression> expList) {
        return expList != null && expList.stream().anyMatch(exp -> exp.isGroupRight() && dbCode.equals(exp.getDbCode()));
    }

    /**
     * 为横向分组模式（groupRight=true）的表达式设置 groupRightFields
     * @param reportJson 报表json配置
     * @param expList 表达式列表
     */
    private void setGroupRightFieldsForExpressions(JSONObject reportJson, List<JmExpression> expList) {
        // Gives each right-grouped expression the column names of the right-direction group
        // columns from its own dataset, ordered by row key, without duplicates. A report JSON
        // without rows leaves those fields unset.
        if (reportJson == null || expList.stream().noneMatch(JmExpression::isGroupRight)) {
            return;
        }
        JSONObject rows = reportJson.getJSONObject("rows");
        if (rows == null) {
            return;
        }
        // 收集右侧分组列
        List<GroupColumn> groupRightColumns = ReportUtil.collectGroupColumns(rows).stream()
                .filter(col -> "right".equals(col.getDirection()))
                .sorted(Comparator.comparingInt(col -> OkConvertUtils.getInt(col.getRowKey(), 0)))
                .collect(Collectors.toList());
        // 根据每个表达式的数据集标识，找出其关联列，填充 groupRightFields
        for (JmExpression exp : expList) {
            if (!exp.isGroupRight()) {
                continue;
            }
            // A group column belongs to an expression when its data set key equals the
            // expression's dataset code.
            List<String> fields = groupRightColumns.stream()
                    .filter(col -> exp.getDbCode().equals(col.getDataSetKey()))
                    .map(GroupColumn::getNoSuffixColumn)
                    .distinct()
                    .collect(Collectors.toList());
            exp.setGroupRightFields(fields);
        }
    }

    /**
     * 单独计算一个横向分组表达式
     */
    private void calcGroupValue(JmReportDb reportDb, JmExpression exp, String sql, String condition, Map<String, Object> sqlParamsMap) {
        // 必须有右侧分组列才能做横向小计；没有则无从分行，跳过
        if (exp.getGroupRightFields().isEmpty()) {
            log.warn("数据集【{}】没有横向分组，统计函数 {} 不计算", reportDb.getDbCode(), exp.getText());
            return;
        }
        // getGroupFullSql builds the grouped aggregate over the dataset SQL and condition. It runs
        // on the platform DB or the named source. A failure is logged and leaves rows null, and
        // null is passed on as it is.
        String groupSql = exp.getGroupFullSql(sql, condition);
        List rows = null;
        try {
            if (OkConvertUtils.isEmpty(reportDb.getDbSource())) {
                rows = this.reportDbDao.selectListBySql(groupSql, sqlParamsMap);
            } else {
                rows = this.jmreportDynamicDbUtil.queryList(reportDb.getDbSource(), groupSql, sqlParamsMap);
            }
        } catch (Exception e) {
            log.warn("数据集【{}】统计函数 {} 计算失败：{}", reportDb.getDbCode(), exp.getText(), e.getMessage());
        }
        // Rows are converted to JSON objects only when there are any.
        exp.fillGroupValuesBySqlResult(OkConvertUtils.isEmpty(rows) ? rows : ReportUtil.convertToJsonObjects(rows));
    }

    /**
     * 查询全部数据（用于统计函数等场景的全量计算）
     * @param factory 数据集工厂
     * @param param 查询参数
     * @param dbCode 数据集标识（用于日志）
     * @param total 数据总条数（用于计算pageSize）
     * @return 全部数据列表，如果 maxDataRows 保护阈值被触发则返回 null
     */
    private List<Map<String, Object>> queryAllPageData(IDataSetFactory factory,
                                                       Map<String, Object> param,
                                                       String dbCode,
                                                       long total) {
        // Requests all rows as a single page: pageNo 1, pageSize from getAllDataPageSize, and
        // printAll true. These go into a new map, so the caller's params stay paged.
        Integer pageSize = getAllDataPageSize(dbCode, total);
        if (pageSize == null) {
            return null;
        }

        Map<String, Object> allParam = new HashMap<>(param);
        putPageParams(allParam, pageSize);

        JmPage allPage = factory.createPageData(allParam);
        return allPage == null ? null : allPage.getRecords();
    }

    private void putPageParams(Map<String, Object> param, int pageSize) {
        param.put("pageNo", 1);
        param.put("pageSize", pageSize);
        param.put("printAll", true);
    }

    /**
     * Returns the page size for a single all-rows request: the count itself, 10000 when the count
     * is not positive, or null when the count exceeds maxDataRows (100000 when unset). Example: a
     * count of 2500 gives 2500, and a count of 200000 with the default gives null.
     */
    private Integer getAllDataPageSize(String dbCode, long count) {
        // maxDataRows 配置限制查询数量
        int maxRows = jmBaseConfig.getMaxDataRows() == null ? 100000 : jmBaseConfig.getMaxDataRows();
        if (count > maxRows) {
            log.warn("报表数据集【{}】总条数 {} 超过 maxDataRows({})，统计函数不再查全部数据计算，可让数据集返回 expData 统计值",
                    dbCode, count, maxRows);
            return null;
        }
        return count > 0 ? (int) count : 10000;
    }
    private static final ThreadLocal<Map<String, String>> THREAD_VALUE_MAP = new ThreadLocal<>();

    /**
     * 拉取 api 的全量数据：带上 printAll=true 并按计算出的 pageSize 单次请求。
     * 无法得到 pageSize 时返回 null。
     */
    private List<Map<String, Object>> fetchAllApiData(JmReportDb reportDb, String token, JSONObject requestParam, long count) {
        // Works on a property copy of the dataset and a deep clone of the params, so the paged
        // call's URL and params stay untouched.
        Integer pageSize = getAllDataPageSize(reportDb.getDbCode(), count);
        if (pageSize == null) {
            return null;
        }
        JmReportDb allDb = new JmReportDb();
        BeanUtils.copyProperties(reportDb, allDb);
        allDb.setApiUrl(appendUrlParam(reportDb.getApiUrl(), "true", "printAll=true"));
        JSONObject allParam = OkConvertUtils.jsonDeepClone(requestParam);
        putPageParams(allParam, pageSize);
        Map allData = getApiData(allDb, token, allParam);
        return (List<Map<String, Object>>) allData.get("dataList");
    }

    /** 计算当前报表中已声明的统计函数字段 */
    private void fillExpValues(JmReportDb reportDb, String sql, String condition, List<JmExpression> expList, Map<String, Object> sqlParamsMap) {
        // Computes aggregate values for this dataset's expressions by one of three routes.
        // Procedure SQL has its rows aggregated in memory by calcCallExpression. File or NoSql
        // sources run the aggregate through calcExpByNoSql. Other SQL runs the expression's full
        // SQL on the platform DB or the named source and reads its askey column, with
        // right-grouped expressions going through calcGroupValue.
        Boolean calciteSource = null;
        for (JmExpression exp : expList) {
            if (reportDb.getDbCode().equals(exp.getDbCode())) {
                String callSql = JmReportUtil.toJdbcCallSql(sql);
                if (OkConvertUtils.isNotEmpty(callSql)) {
                    String dbTextByCall = calcCallExpression(callSql, reportDb.getDbSource(), exp, withPageParams(reportDb, sqlParamsMap));
                    if (OkConvertUtils.isNotEmpty(dbTextByCall)) {
                        exp.setValue(dbTextByCall);
                    }
                } else {
                    // 文件或 NoSql 数据源走 Calcite 计算，判定结果在循环内复用
                    if (calciteSource == null) {
                        String dbSource = reportDb.getDbSource();
                        // The file or NoSql test runs once per call and is reused for later
                        // expressions.
                        calciteSource = OkConvertUtils.isNotEmpty(dbSource)
                                && (jmReportDbSourceService.isFileDataSource(dbSource) || jmReportDbSourceService.isNoSql(dbSource));
                    }
                    if (calciteSource) {
                        exp.setValue(calcExpByNoSql(reportDb, exp, sql, condition, sqlParamsMap));
                    } else {
                        // For SQL Server sources, the ORDER BY is removed unless the SQL contains
                        // CONVERT. Because sql is reassigned, later expressions in the loop use
                        // the stripped SQL too.
                        if ("sqlserver".equalsIgnoreCase(reportDb.getDbSourceType()) && !sql.toUpperCase().contains("CONVERT")) {
                            try {
                                sql = MiniDaoUtil.removeOrderBy(sql);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (exp.isGroupRight()) {
                            calcGroupValue(reportDb, exp, sql, condition, sqlParamsMap);
                        } else {
                            String expFullSql = exp.getFullSql(sql, condition);
                            //如果为空，则使用当前数据源
                            if (OkConvertUtils.isEmpty(reportDb.getDbSource())) {
                                //获取数据,目前仅支持取第一条数据值
                                JmExpBacker backer = reportDao.queryExpValue(expFullSql, sqlParamsMap);
                                // Only the first row's askey is read; no row gives an empty value.
                                exp.setValue(backer == null ? "" : backer.getAskey());
                            } else {
                                Map map = new HashMap<>(5);
                                try {
                                    map = (Map) jmreportDynamicDbUtil.queryUnique(reportDb.getDbSource(), expFullSql, sqlParamsMap);
                                } catch (Exception e) {
                                    log.warn(e.getMessage(), e);
                                }
                                exp.setValue(map.get("askey") == null ? "" : map.get("askey").toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /** NoSql/文件类数据源：按物理字段名通过 Calcite 计算统计函数 */
    private String calcExpByNoSql(JmReportDb reportDb, JmExpression exp, String sql, String condition, Map<String, Object> sqlParamsMap) {
        // Swaps the expression's field for the physical column name for the duration of the query
        // and restores it in finally, so the expression object is unchanged afterwards. The askey
        // column is found ignoring case.
        String field = exp.getField();
        String physicsField = field;
        List<JmReportDbField> dbFields = jmReportDbFieldService.queryFieldsByDbcode(reportDb.getJimuReportId(), reportDb.getDbCode());
        if (OkConvertUtils.isNotEmpty(dbFields)) {
            for (JmReportDbField dbField : dbFields) {
                if (field.equals(dbField.getFieldName()) && OkConvertUtils.isNotEmpty(dbField.getFieldNamePhysics())) {
                    physicsField = dbField.getFieldNamePhysics();
                    break;
                }
            }
        }
        try {
            exp.setField(physicsField);
            String expFullSql = exp.getFullSql(sql, condition);
            Object result = jmreportNoSqlService.findOneByCalcite(reportDb.getDbSource(), expFullSql, sqlParamsMap);
            if (result instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                    if ("askey".equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                        return entry.getValue() == null ? "" : entry.getValue().toString();
                    }
                }
            }
            return "";
        } catch (Exception e) {
            log.warn("数据集【{}】统计函数 {} 计算失败：{}", reportDb.getDbCode(), exp.getText(), e.getMessage());
            return "";
        } finally {
            // 恢复统计函数原来的字段名
            exp.setField(field);
        }
    }

    /**
     * 回填分页信息：按总条数与 pageSize 计算总页数与条数。
     *
     * @param resultTotal 解析出的总条数，未能解析时为 null（回退到 total 字段或本页条数）
     */
    private void fillPageInfo(ReportDbInfo dbInfo, List<Map<String, Object>> pageList, Long resultTotal, Integer pageSize, String dbCode) {
        // Example: a total of 45 at pageSize 10 gives (45 + 9) / 10 = 5 pages and a count of 45. A
        // pageSize that is null or not positive is treated as 10.
        int procPageSize = pageSize != null && pageSize > 0 ? pageSize : 10;
        int procCount = pageList == null ? 0 : pageList.size();
        Long procTotal = resultTotal;
        // 未给出总条数时从首行的 total 字段解析
        if (procTotal == null && procCount > 0) {
            for (Map.Entry<String, Object> entry : pageList.get(0).entrySet()) {
                if ("total".equalsIgnoreCase(entry.getKey())) {
                    procTotal = JmReportUtil.toLongOrNull(entry.getValue());
                    break;
                }
            }
        }
        // 仍无总条数时按本页条数兜底
        if (procTotal == null) {
            log.warn("报表【{}】存储过程使用了分页参数但没有返回总条数，请在第二个结果集或 total 列返回总条数", dbCode);
            procTotal = (long) procCount;
        }
        dbInfo.setTotal((procTotal + procPageSize - 1) / procPageSize);
        dbInfo.setCount(procTotal);
    }

    /**
     * 存储过程使用分页参数时，补入 pageNo/pageSize；未用到分页参数的集合保持原样。
     */
    private Map<String, Object> withPageParams(JmReportDb reportDb, Map<String, Object> sqlParamsMap) {
        // The copy leaves the caller's map unchanged. pageSize is maxDataRows, or 100000 when
        // unset, so the procedure returns everything as one page.
        if (!JmReportUtil.hasPageParams(reportDb.getDbDynSql())) {
            return sqlParamsMap;
        }
        Map<String, Object> params = new HashMap<>(sqlParamsMap);
        params.put("pageNo", 1);
        params.put("pageSize", jmBaseConfig.getMaxDataRows() == null ? 100000 : jmBaseConfig.getMaxDataRows());
        return params;
    }

    /**
     * Collects the expression field's non-empty values from the procedure rows and evaluates them
     * as a formula. For example, values 3, 4 and 5 with type sum become "=sum(3,4,5)", which
     * yields 12.
     */
    private String calcCallExpression(String callSql, String dbKey, JmExpression exp, Map<String, Object> sqlParamsMap) {
        List pageList = jmreportDynamicDbUtil.queryList(dbKey, callSql, sqlParamsMap);
        if (OkConvertUtils.isNotEmpty(pageList)) {
            pageList = ReportUtil.convertToJsonObjects(pageList);
            List<String> list = new ArrayList<>();
            for (Map map : (List<Map>) pageList) {
                if (map.containsKey(exp.getField())) {
                    Object value = map.get(exp.getField());
                    if (OkConvertUtils.isNotEmpty(value)) {
                        list.add(value.toString());
                    }
                }
            }
            String expression = getExpFunctionPrefix(exp.getType().toUpperCase()) + String.join(",", list) + ")";
            Object execute = ExpressUtil.resolveExpression(expression, null);
            if (OkConvertUtils.isNotEmpty(execute)) {
                return execute.toString();
            }
        }
        return "";
    }

    /**
     * 获取函数前缀
     */
    private String getExpFunctionPrefix(String type) {
        // Maps the first four EXP_TYPES entries to sum, max, min and average; any other type gives
        // "".
        String expression = "";
        if (JmExpression.EXP_TYPES[0].equals(type)) {
            expression = "=sum(";
        } else if (JmExpression.EXP_TYPES[1].equals(type)) {
            expression = "=max(";
        } else if (JmExpression.EXP_TYPES[2].equals(type)) {
            expression = "=min(";
        } else if (JmExpression.EXP_TYPES[3].equals(type)) {
            expression = "=average(";
        }
        return expression;
    }

    /**
     * 条件、排序条件是否加sql包装
     */
    private String applyConditionAndOrder(String sql, String fieldConditionString, String groupField, String dbType) {
        // With a field condition, or an Oracle group field, the SQL is wrapped as select * from
        // (sql) jeecg_rp_temp, with the condition as its where clause. Oracle also drops the inner
        // ORDER BY and orders the outer query by the group field. Other databases add the group
        // ORDER BY to the SQL itself, using SimpleSqlProcessor when the SQL has a WITH clause.
        // Example: "select * from t" with condition C becomes "select * from (select * from t)
        // jeecg_rp_temp  where C".
        if (OkConvertUtils.isNotEmpty(fieldConditionString) || (OkConvertUtils.isNotEmpty(groupField) && DbSqlUtils.isOracle(dbType))) {
            if (DbSqlUtils.isOracle(dbType)) {
                try {
                    sql = MiniDaoUtil.removeOrderBy(sql);
                } catch (Exception e) {
                    log.warn("removeOrderBy error: {}", e.getMessage());
                }
            }
            sql = "select * from (" + sql + ") jeecg_rp_temp ";
            if (OkConvertUtils.isNotEmpty(fieldConditionString)) {
                sql += " where " + fieldConditionString;
            }
            if (OkConvertUtils.isNotEmpty(groupField) && DbSqlUtils.isOracle(dbType)) {
                // 在外层查询按分组字段排序
                sql += " order by jeecg_rp_temp." + groupField;
            }
        }
        //是否有分组字段设置
        if (OkConvertUtils.isNotEmpty(groupField)) {
            if (!DbSqlUtils.isOracle(dbType)) {
                log.debug("获取sql语句,为分组字段增加orderBy[before]:{}", sql);
                if (RegexPatterns.CTE.matcher(sql).find()) {
                    SimpleSqlProcessor simpleSqlProcessor = new SimpleSqlProcessor();
                    sql = simpleSqlProcessor.addOrderBy(sql, groupField, true);
                } else {
                    sql = MiniDaoUtil.addOrderBy(sql, groupField, true);
                }
                log.debug("获取sql语句,为分组字段增加orderBy[after]:{}", sql);
            }
        }
        log.debug("最终执行的sql:{}", sql);
        return sql;
    }

    /**
     * 数据集字段数据过滤与查询条件
     */
    private String buildFieldCondition(JmReportDb reportDb, JSONObject queryJson, Map<String, Object> sqlParamsMap, String dbParamType) {
        // Builds the WHERE text from the fields flagged for search, passing each field to
        // appendQueryCondition. That call appends to conditionSql, adds bind values, and hands the
        // izExitEnd flag on from one call to the next. A named non-file source has its dialect
        // read from its URL. Returns null when no field is flagged.
        String dbCode = reportDb.getDbCode();
        String dbSourceType = reportDb.getDbSourceType();
        if (OkConvertUtils.isNotEmpty(reportDb.getDbSource()) && !"FILES".equals(dbSourceType)) {
            JmReportDataSource dataSource = jimuReportDataSourceDao.get(reportDb.getDbSource());
            if (dataSource != null) {
                dbSourceType = MiniDaoUtil.getDbType(dataSource.getDbUrl()); //更新类型为外部数据源方言
            }
        }
        List<JmReportDbField> fieldList = dbFieldDao.listByDbIdFlag(reportDb.getId());
        String fieldConditionString = null;
        if (fieldList != null && fieldList.size() > 0) {
            StringBuffer conditionSql = new StringBuffer();
            boolean izExitEnd = false;
            for (JmReportDbField dbField : fieldList) {
                izExitEnd = JmReportUtil.appendQueryCondition(dbCode, dbSourceType, dbField, queryJson, conditionSql, sqlParamsMap, dbParamType, izExitEnd);
            }
            fieldConditionString = conditionSql.toString();
        }
        return fieldConditionString;
    }

    /**
     * 获取基本sql信息
     *
     * @param jmReportDb
     * @param paramJson
     * @param sqlParamsMap
     * @param dbParamType  SQL（mybatis）或存储过程(jdbc)
     * @return
     */
    @Override
    public String getBaseSql(JmReportDb jmReportDb, JSONObject paramJson, Map<String, Object> sqlParamsMap, String dbParamType) {
        // Turns the dataset's SQL template into executable SQL. A searchable param takes its
        // request value, which is removed from paramJson; a non-searchable one takes its
        // configured value. A ${name} outside dao tags becomes a bind placeholder, or a validated
        // literal when it sits in ORDER BY or LIMIT. Then #{} system variables are replaced,
        // values are resolved as expressions, number params are parsed, dao-tag values are
        // filtered, and FreeMarker renders the rest.
        String dbId = jmReportDb.getId();
        String dbCode = jmReportDb.getDbCode();
        String sql = jmReportDb.getDbDynSql();
        Map<String, String> sqlParamsOptionMap = new HashMap<>(5);
        JSONObject queryJson = new JSONObject();
        List<String> paramNumber = new ArrayList<String>();
        List<JmReportDbParam> paramList = dbParamDao.list(dbId);
        if (paramList != null && !paramList.isEmpty()) {
            for (JmReportDbParam param : paramList) {
                String tempKey = param.getParamName();
                // sql处理参数处理可通过queryJson对象管理
                Object paramValue = "";
                // searchFlag 1 takes the request value, or an empty string when absent. Otherwise
                // the configured value is used even if the request sent one.
                if (param.getSearchFlag() == 1) {
                    paramValue = paramJson.get(param.getParamName());
                    if (paramValue == null) {
                        paramValue = "";
                    }
                    queryJson.put(tempKey, paramValue);
                    paramJson.remove(tempKey);
                } else {
                    queryJson.put(tempKey, param.getParamValue());
                    paramValue = param.getParamValue();
                }
                if (OkConvertUtils.isNotEmpty(param.getWidgetType()) && "number".equals(param.getWidgetType())) {
                    paramNumber.add(tempKey);
                }
                String paramName = param.getParamName();
                Boolean izExitDaoFormat = DaoFormatChecker.containsDaoFormat(OkConvertUtils.getString(paramName, ""), sql);
                if (!izExitDaoFormat) {
                    // 参数位于 ORDER BY/LIMIT 子句时，校验后以字面量直接替换，不作为绑定参数
                    String structuralPos = findParamPosition(sql, param.getParamName());
                    // parseOrderOrLimit returns null for an empty value, so an empty sort or limit
                    // param falls through to a normal bind placeholder.
                    String literal = structuralPos == null ? null : parseOrderOrLimit(structuralPos, OkConvertUtils.getString(paramValue, ""));
                    if (literal != null) {
                        // 替换带引号与不带引号的占位符
                        String quotedName = Pattern.quote(param.getParamName());
                        String safeLiteral = Matcher.quoteReplacement(literal);
                        // The quoted form is replaced first, so '${x}' does not keep its quotes
                        // around the literal. Pattern.quote and quoteReplacement keep regex
                        // characters in the name or value from being interpreted.
                        sql = sql.replaceAll("'\\$\\{\\s*" + quotedName + "\\s*}'", safeLiteral);
                        sql = sql.replaceAll("\\$\\{\\s*" + quotedName + "\\s*}", safeLiteral);
                        continue;
                    }
                    // If sqlParamsMap already holds this name, five random letters are appended to
                    // the bind name to keep the two values apart.
                    if (sqlParamsMap.containsKey(paramName)) {
                        paramName = paramName + JmReportUtil.randomLetters(5);
                    }
                    // sql sqlParamsMap 替换占位符--批量替换
                    if ("jdbc".equals(dbParamType)) {
                        sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":" + paramName);
                        sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":" + paramName);
                    } else {
                        sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":sqlParamsMap." + paramName);
                        sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":sqlParamsMap." + paramName);
                    }
                    sqlParamsMap.put(paramName, paramValue);
                }
            }
        }
        // Request keys that are not declared params are added last, so they also reach FreeMarker
        // as template values.
        queryJson.putAll(paramJson);
        // 去掉sql结尾的分号
        sql = JmReportUtil.stripTrailingSemicolon(sql);
        // 在线报表sql支持系统参数
        String token = jimuTokenClient.getToken();
        if (OkConvertUtils.isNotEmpty(token)) {
            Map<String, Object> systemParam = jimuTokenClient.getUserInfo(token);
            // #{...} system variables are replaced from the token's user info. Without a token,
            // replaceHashParams gets null.
            sql = JmReportUtil.replaceHashParams(sql, systemParam);
        } else {
            sql = JmReportUtil.replaceHashParams(sql, (Map<String, Object>) null);
        }
        Map<String, Object> paramMap = new HashMap<String, Object>(5);
        for (String key : queryJson.keySet()) {
            String value = queryJson.getString(key);
            if (OkConvertUtils.isEmpty(value)) {
                value = "";
            }
            // Each value goes through resolveExpression, so a value written as an expression is
            // replaced by its result before binding and rendering.
            value = ExpressUtil.resolveExpression(value, null);
            paramMap.put(key, value);
            // 排除 sql 中以 dao 标签写法使用的参数
            boolean izExitDaoFormat = DaoFormatChecker.containsDaoFormat(OkConvertUtils.getString(key, ""), sql);
            //如果查询参数不为空且不包含dao标签参数则通过
            if (sqlParamsMap.containsKey(key) && !izExitDaoFormat && OkConvertUtils.isNotEmpty(value)) {
                if (paramNumber.contains(key)) {
                    Object numberValue = JmReportUtil.parseNumber(value);
                    sqlParamsMap.put(key, numberValue);
                } else {
                    sqlParamsMap.put(key, value);
                }
            }
            // 表达式入参检查，防止 sql 注入
            if (izExitDaoFormat && OkConvertUtils.isNotEmpty(value)) {
                //----------------------------1 sql参数验证
                SqlInjectionUtil.specialFilterContentForOnlineReport(value);
                //----------------------------2 过滤sql注入攻击参数
                SqlInjectionUtil.filterValues(value);
            }

        }
        // The whole SQL is filtered once more, before FreeMarker renders it with paramMap.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        // 使用FreeMarker处理模板
        sql = FreeMarkerUtils.renderTemplate(sql, paramMap);
        return sql;
    }

    /**
     * 定位 ${name} 占位符所在的 SQL 结构位置（ORDER_BY/LIMIT）。
     * 不在这两种子句中，或多处出现且位置不一致时返回 null。
     */
    private String findParamPosition(String sql, String paramName) {
        Matcher m = Pattern.compile("\\$\\{\\s*" + Pattern.quote(paramName) + "\\s*\\}").matcher(sql);
        String result = null;
        while (m.find()) {
            // Quoted text and parenthesised parts are blanked first, so an "order by" inside a
            // string or a subquery does not count. For "select * from t order by ${s}" the prefix
            // ends with "order by", giving ORDER_BY. A "limit" or "offset" after the last "order
            // by" gives LIMIT.
            String prefix = blankQuotedAndNested(sql.substring(0, m.start())).toLowerCase();
            int orderIdx = lastMatchIndex(prefix, "order\\s+by");
            int limitIdx = Math.max(lastMatchIndex(prefix, "limit"), lastMatchIndex(prefix, "offset"));
            String pos;
            if (limitIdx >= 0 && limitIdx > orderIdx) {
                pos = "LIMIT";
            } else if (orderIdx >= 0) {
                pos = "ORDER_BY";
            } else {
                return null;
            }
            if (result != null && !result.equals(pos)) {
                return null;
            }
            result = pos;
        }
        return result;
    }

    /**
     * 将引号内文字及括号内的内容替换成空白，只保留当前查询层级的文字。
     */
    private String blankQuotedAndNested(String s) {
        // Keeps the string's length and positions. Each quoted or nested character becomes a
        // space, a quote opens on ', " or ` and closes on the same character, and an unmatched ')'
        // never makes depth negative. Example: "a (b) 'c' d" becomes "a", nine spaces, then "d".
        StringBuilder sb = new StringBuilder(s.length());
        int depth = 0;
        char quote = 0;
        for (int i1 = 0; i1 < s.length(); i1++) {
            char c = s.charAt(i1);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                sb.append(' ');
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
                sb.append(' ');
            } else if (c == '(') {
                depth++;
                sb.append(' ');
            } else if (c == ')') {
                if (depth > 0) {
                    depth--;
                }
                sb.append(' ');
            } else {
                sb.append(depth > 0 ? ' ' : c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the start of the last whole-word match, or -1. The \b boundaries keep "limit" from
     * matching inside "unlimited".
     */
    private int lastMatchIndex(String text, String wordRegex) {
        Matcher m = Pattern.compile("\\b" + wordRegex + "\\b").matcher(text);
        int idx = -1;
        while (m.find()) {
            idx = m.start();
        }
        return idx;
    }

	/**
     * ORDER BY: 支持 "field" / "field asc" / "t.field" / "t.field desc" 的逗号组合，方向仅允许 asc/desc
     * LIMIT 只接受数字（或逗号分隔的两个数字）
     * 每个字段的点号分段各自做 SQL 注入过滤（SqlInjectionUtil.filterIdentifier），方向关键字保持裸值
     */
    private String parseOrderOrLimit(String position,String value){
        if(OkConvertUtils.isEmpty(value) || value.trim().isEmpty()){
            return null;
        }
        // Examples: LIMIT "10, 20" returns "10,20", and "10;drop" throws. ORDER_BY "t.name DESC,
        // age" returns "t.name desc, age" once each name part passes checkFieldName, while "a b c"
        // or "x.y.z" throws.
        String val = value.trim();
        if("LIMIT".equals(position)){
            if(!val.matches("\\d+(\\s*,\\s*\\d+)?")){
                throw new JimuReportException(1001,"分页参数只允许数字，实际值: "+value);
            }
            return val.replaceAll("\\s+","");
        }else{
            StringBuilder sb = new StringBuilder();
            for(String item : val.split(",")){
                String seg = item.trim();
                if(seg.isEmpty()){continue;}
                String[] parts = seg.split("\\s+");
                if(parts.length>2){
                    throw new JimuReportException(1001,"排序参数格式不合法，实际值: "+value);
                }
                // field 或 table.field，最多两级；每级独立过滤
                String[] segments = parts[0].split("\\.",-1);
                if(segments.length>2){
                    throw new JimuReportException(1001,"排序字段最多支持一级限定，实际值: "+value);
                }
                StringBuilder field = new StringBuilder();
                for(String one : segments){
                    if(field.length()>0){field.append('.');}
                    field.append(SqlInjectionUtil.checkFieldName(one));
                }
                if(sb.length()>0){sb.append(", ");}
                sb.append(field);
                if(parts.length==2){
                    String dir = parts[1].toLowerCase();
                    if(!"asc".equals(dir) && !"desc".equals(dir)){
                        throw new JimuReportException(1001,"排序方向只允许 asc/desc，实际值: "+value);
                    }
                    sb.append(" ").append(dir);
                }
            }
            if(sb.length()==0){return null;}
            return sb.toString();
        }
    }

    /**
     * SQL 中残留的 ${...} 若不是函数调用，说明参数未声明，拒绝执行
     */
    private void checkUndeclaredPlaceholders(String sql) {
        // Any ${...} whose content does not begin like a call, an identifier followed by "(", is
        // rejected with error 1001. "${fn(x)}" passes, while "${userId}" throws.
        if (OkConvertUtils.isEmpty(sql)) {
            return;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(sql);
        while (matcher.find()) {
            String inner = matcher.group(1).trim();
            if (!inner.matches("[a-zA-Z_][a-zA-Z0-9_.]*\\s*\\(.*")) {
                log.error("SQL存在未声明的参数占位符，拒绝执行: {}", inner);
                throw new JimuReportException(1001,
                        "SQL存在未声明的参数占位符${" + inner + "}，请先在数据集中声明该参数");
            }
        }
    }

    /**
     * Lists reports for the management page. type filters by one folder type unless it is empty or
     * "0", and name is wrapped in % for a pattern match. The created and tenant SaaS modes
     * restrict by creator or tenant. recycleBin switches the delete flag, and templates are
     * excluded. Creator and updater real names are filled in afterwards.
     */
    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize,Boolean izFolder) {
        JimuReport report = new JimuReport();
        List<String> typeList = new ArrayList<String>();
        String parentId = "";
        if (OkConvertUtils.isNotEmpty(type) && !"0".equals(type) ) {
            typeList.add(type);
        }

        if (OkConvertUtils.isNotEmpty(name)) {
            report.setName("%" + name + "%");
        }
        if("created".equals(jmBaseConfig.getSaasMode())) {
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
            report.setCreateBy(userName);
        }
        // 如果是多租户系统
        if("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        if("recycleBin".equals(type)) {
            report.setDelFlag(ReportConstants.ACTIVATED);
        }else {
            report.setDelFlag(ReportConstants.UN_ACTIVATED);
        }

        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        String submitForm = request.getParameter("submitForm");
        if(OkConvertUtils.isNotEmpty(submitForm)){
        	report.setSubmitForm(OkConvertUtils.getInt(submitForm, 0));
        }
        String sortBy = request.getParameter("sortBy");
        MiniDaoPage page;
        // The type list is passed only when izFolder is true and no name was given; otherwise the
        // type filter is dropped.
        if(izFolder==false) {
            page=reportDao.pageList(report, pageNo, pageSize, null, sortBy);
        }else{
            if(OkConvertUtils.isNotEmpty(name)) {
                page=reportDao.pageList(report, pageNo, pageSize, null, sortBy);
            }else {
                page=reportDao.pageList(report, pageNo, pageSize, typeList, sortBy);
            }
        }
        fillRealnames(page.getResults());
		JmPage jmPage = PageConvertUtil.toJmPage(page);
        return Result.OK(jmPage);
    }

    /**
     * 批量填充 createByName / updateByName,单次调用
     */
    private void fillRealnames(List<JimuReport> list) {
        // One lookup covers all distinct creator and updater names. An empty map from the token
        // client leaves the names unset.
        if (list == null || list.isEmpty()) {
            return;
        }
        Set<String> usernames = new LinkedHashSet<>();
        for (JimuReport item : list) {
            if (OkConvertUtils.isNotEmpty(item.getCreateBy())) {usernames.add(item.getCreateBy());}
            if (OkConvertUtils.isNotEmpty(item.getUpdateBy())) {usernames.add(item.getUpdateBy());}
        }
        Map realnameMap = jimuTokenClient.getRealnameByUsernames(new ArrayList<>(usernames));
        if (realnameMap.isEmpty()) {
            return;
        }
        for (JimuReport item : list) {
            if (item.getCreateBy() != null) {
                item.setCreateByName((String) realnameMap.get(item.getCreateBy()));
            }
            if (item.getUpdateBy() != null) {
                item.setUpdateByName((String) realnameMap.get(item.getUpdateBy()));
            }
        }
    }

    /**
     * Lists only templates that are not deleted, matched by name, with no creator, tenant or type
     * filter.
     */
    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize, Boolean izFolder) {
        JimuReport report = new JimuReport();
        List<String> typeList = new ArrayList<String>();
        if (OkConvertUtils.isNotEmpty(name)) {
            report.setName("%" + name + "%");
        }
        report.setDelFlag(ReportConstants.UN_ACTIVATED);
        report.setTemplate(JmConst.TEMPLATE_FLAG_1);
        // 这里没有传 createBy tenantId
        MiniDaoPage page= reportDao.pageList(report, pageNo, pageSize, typeList, null);

        fillRealnames(page.getResults());
		JmPage jmPage = PageConvertUtil.toJmPage(page);
        return Result.OK(jmPage);
    }


    /* 根据字段的字典配置获取API字典 */
    public List<JmDictModel> getDictByField(JmReportDbField dbField){
        // The dictionary code holds an HTTP URL here, and the field name is sent as the dictCode
        // query parameter.
        return getApiDictValue2(dbField.getDictCode(),dbField.getFieldName());
    }

    // 报表API获取api字典
    public List<JmDictModel> getApiDictValue2(String apiUrl, String dbFieldName) {
        // Fetches an HTTP dictionary. The URL is expanded with system variables and stripped of
        // single quotes. dictCode=<field> and queryAll=true are appended when a field name is
        // given. The response must be a JSON array of {text, value}. Any item missing either key,
        // or any failure, makes the whole result null. The request is sent with a null token.
        log.debug("报表API getApiDictValue(获取api字典)");
        log.debug("报表API getApiDictValue(获取api字典)原始api ="+apiUrl);

        //param: 拼接请求token
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
        if(apiUrl.contains("'")){
            apiUrl = apiUrl.replace("'", "");
        }

        if (dbFieldName != null && !"".equals(dbFieldName)) {
            if (apiUrl.contains("?")) {
                apiUrl = apiUrl + "&dictCode=" + dbFieldName;
            } else {
                apiUrl = apiUrl + "?dictCode=" + dbFieldName;
            }
            apiUrl = apiUrl + "&queryAll=true";
        }
        log.debug("报表API getApiDictValue(获取api字典)替换参数后的api ="+apiUrl);
        try {
            String apiResult = JmReportUtil.httpGetWithToken(apiUrl, null);
            JSONArray jsonArray = JSONObject.parseArray(apiResult);
            List<JmDictModel> list = new ArrayList<>();
            for (int i1 = 0; i1 < jsonArray.size(); i1++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i1);
                Object text = jsonObject.get("text");
                Object value = jsonObject.get("value");
                if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
                    return null;
                }
                JmDictModel dictModel = new JmDictModel();
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
            log.debug("报表API 请求结果返回数量："+list.size());
            return list;
        } catch (Exception e) {
            return null;
        }
    }
    
    //报表sql本地字典查询
    public List<JmDictModel> getLocalDictValues(JmReportDbField field,List<Map<String, Object>> dataLs) {
    	// Builds dictionary options from the data itself, for a searchable field whose mode is not
    	// SEARCH_MODE_NO_DICT. Each row's value under a key equal to the field name, after
    	// lower-casing the key, becomes both text and value, with duplicates kept. Returns null
    	// for other fields.
    	Integer searchFlag = field.getSearchFlag();
        Integer searchMode = field.getSearchMode(); 
    	String fieldName = field.getFieldName();
		if (ReportConstants.SEARCH_FLAG_ON.equals(searchFlag) && !ReportConstants.SEARCH_MODE_NO_DICT.equals(searchMode)) {
			List<JmDictModel> list = new ArrayList<>();
			for (Map<String, Object> map : dataLs) {
				for (String key : map.keySet()) {
					if (key.toLowerCase().equals(fieldName)){
						String value = String.valueOf(map.get(key));
						if(OkConvertUtils.isNotEmpty(value)) {
							JmDictModel dictModel = new JmDictModel();
							dictModel.setText(value);
							dictModel.setValue(value);
							list.add(dictModel);
						}
					}
				}
			}
			return list;
		}
		return null;
    }
    
    /**
     * Keeps, in order, the rows that have non-empty text and value columns; other rows are
     * dropped.
     */
    public List<JmDictModel> toDictModels(List<Map<String, Object>> dataLs) {
    	List<JmDictModel> list = new ArrayList<>();
        for (Map<String, Object> map : dataLs) {
            JmDictModel dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
        }
        return list;
    }
    
    
    /**
     * Serializes each row with lower-case keys and joins the rows with List.toString, giving
     * "[{...}, {...}]" with a comma and a space between rows. An empty list gives null.
     */
    public String toLowerKeyJsonList(List<Map<String, Object>> list) {
    	List<String> lists = new ArrayList<String>();
		for (Map<String, Object> map : list) {
			Map<String, Object> lowerKeyMap = new LinkedHashMap<String, Object>(map.size());
			map.forEach((key, value) -> lowerKeyMap.put(key == null ? null : key.toLowerCase(),value));
			String json = JSONObject.toJSONString(lowerKeyMap);
			lists.add(json);
		}
		if(lists.size()>0) {
			return lists.toString();
		}
		return null;
    }
    
    

	/**
	 * 构建请求返回数据
	 * @param db
	 * @param paramJson
	 * @param expList
	 * @return
	 */
	private ReportDbInfo handleJavaBeanDataSource(JmReportDb db, JSONObject paramJson, List<JmExpression> expList){
		// Builds the parameters for a factory dataset. Defaults come from the declared params.
		// Then the request adds keys carrying this dataset's dbCode__ prefix, with the prefix
		// stripped, and keys that are declared params, pageNo, pageSize or printAll. Other request
		// keys are ignored, and null values are skipped. Custom sorts are passed through as well.
		ReportDbInfo info = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
		
		//构造请求java的参数
		String dbCode = db.getDbCode();
		Map param = new HashMap(5);
		List<JmReportDbParam> paramList = this.dbParamDao.list(db.getId());
		List<String> paramNameList = new ArrayList<>();
		paramNameList.add("pageNo");
		paramNameList.add("pageSize");
		paramNameList.add("printAll");
		// A declared param with a non-empty default is pre-filled, and a matching request key then
		// replaces it.
		if(JmReportUtil.isNotEmptyList(paramList)){
			for(JmReportDbParam dbParam : paramList){
				paramNameList.add(dbParam.getParamName());
				String defValue = dbParam.getParamValue();
				// 有默认值时先放入默认值
				if(defValue!=null && !"".equals(defValue)){
					param.put(dbParam.getParamName(), defValue);
				}
			}
		}
		Iterator it = paramJson.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object obj = paramJson.get(key);
			if(obj==null){
				continue;
			}
			if (key.startsWith(dbCode)) {
				key = key.replace(dbCode+"__", "");
				param.put(key, obj);
			} else {
				// 只接收已声明的参数
				if (paramNameList.indexOf(key) >= 0) {
					param.put(key, obj);
				}
			}
		}
		
		//调用javabean接口
		String javaType = db.getJavaType();
		String javaValue = db.getJavaValue();
		// The factory is resolved from javaType and javaValue; when none resolves, an empty info
		// with only the flags is returned.
		IDataSetFactory factory = JmReportUtil.resolveDataSetFactory(javaType,javaValue);
		if(factory==null){return info;}

        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isNotEmpty(customSortFields)) {
            param.put("customTableTitleSorts", customSortFields);
        }


		/**
		 * 1.判断是否含有分页
		 */
		if(String.valueOf(1).equals(db.getIsPage())) {
			// A paged factory returns one page together with its page count and total. Expressions
			// then use the page's expData, the current rows under printAll, or a second all-rows
			// request through queryAllPageData.
			JmPage page = factory.createPageData(param);
			info.setList(page.getRecords());
			info.setTotal(page.getPages());
			info.setCount(page.getTotal());

			/**
			 * 2.是否包含表达式
			 */
			if (this.hasExpressionFor(dbCode, expList)) {
				// 分页查询时，getExpData可能是空的，导致表达式无法计算，这里把所有数据都查询出来
				// 如果实现了自定义的表达式计算方法，就使用该方法
				Map javabeanExpData = page.getExpData();
				List<Map<String,Object>> allDataList = null;
				if (OkConvertUtils.isNotEmpty(param.get("printAll"))) {
					// 打印全部时
					allDataList = info.getList();
				} else {
					// 非打印全部时，javabeanExpData为空时还是手动计算
					if (OkConvertUtils.isEmpty(javabeanExpData) || this.hasGroupRightExpression(dbCode, expList)) {
						allDataList = this.queryAllPageData(factory, param, dbCode, page.getTotal());
					}
				}
				this.fillExpressionValues(dbCode, expList, allDataList, javabeanExpData);
			}
		}else {
			// An unpaged factory returns all rows, and those rows are also the input for the
			// expressions.
			List<Map<String,Object>> list = factory.createData(param);
			info.setList(list);
			
			/**
			 * 2.是否包含表达式
			 */
			this.fillExpressionValues(dbCode, expList, list, null);
		}
		// Dictionary translation runs after the expressions, so the expressions see the raw
		// values.
		if(null!= info.getList()){
			List<Map<String,Object>> dataList2 = info.getList();
			replaceDbCode(db,dataList2);
			info.setList(dataList2);
		}
		return info;
	}

	/**
	 * Appends paramStr with ? or & only when condition is non-empty. ("/a?x=1", "true",
	 * "printAll=true") gives "/a?x=1&printAll=true".
	 */
	private String appendUrlParam(String apiUrl, String condition, String paramStr) {
        if(OkConvertUtils.isNotEmpty(condition)){
            if (apiUrl.contains("?")) {
                apiUrl = apiUrl + "&" + paramStr;
            } else {
                apiUrl = apiUrl + "?" + paramStr;
            }
        }
        return apiUrl;
    }

	/**
	 * 获取api请求参数
	 * @param printAll
	 * @param groupField
	 * @return
	 */
	@Override
	public JSONObject getApiRequestParams(JmReportDb db, Map<String,JSONObject> reportDbParams, String printAll, String groupField) {
		// Builds the request params for an API dataset and also rewrites db.apiUrl. Custom sorts
		// are sent URL-encoded, and paging keys are copied from the shared params. Unpaged
		// datasets ask for page 1 with 10000 rows, and paged ones default to 10 rows per page.
		String dbCode = db.getDbCode();
		String apiUrl = db.getApiUrl();
		JSONObject dbParamJson = new JSONObject();
		JSONObject requestParam = new JSONObject();
		JSONObject sharedParams = reportDbParams.get("shared_query_param");
		JSONArray customSortFields = sharedParams.getJSONArray("customTableTitleSorts");
		if (OkConvertUtils.isNotEmpty(customSortFields)) {
			String customSortJsonStr = customSortFields.toJSONString();
			// URLEncoder.encode without a charset argument uses the platform's default charset.
			customSortJsonStr = URLEncoder.encode(customSortJsonStr);
			requestParam.put("customTableTitleSorts", customSortJsonStr);
		}
		JSONObject jsonObject = reportDbParams.get(dbCode);
		// 如果是分页的，还应该传入pageSize和pageNo两个参数
		String isPage = db.getIsPage();

        //跟随分页参数
        String[] pageArgNames={"pageNo","pageSize","currentPageNo","currentPageSize"};
        for(String argName:pageArgNames){
            if(sharedParams.containsKey(argName)){
                requestParam.put(argName,sharedParams.get(argName));
            }
        }

		// This runs after the copy, so an unpaged dataset always requests pageNo 1 and pageSize
		// 10000, whatever the shared params held.
		if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
			requestParam.put("pageNo", 1);
			requestParam.put("pageSize", 10000);
		}
		if("1".equals(isPage) && !requestParam.containsKey("pageSize")){
			requestParam.put("pageSize",10);
		}
		List<JmReportDbParam> paramList = this.dbParamDao.list(db.getId());
		if(JmReportUtil.isNotEmptyList(paramList)){
			// 取值优先级：数据集参数 > 共享参数 > 默认值
			for(JmReportDbParam dbParam : paramList){
				String name = dbParam.getParamName();
				String value = dbParam.getParamValue();
				// Declared params take the dataset-specific value first, then the shared value,
				// then the configured default.
				if(sharedParams.containsKey(name)){
					value = sharedParams.getString(name);
				}
				if(jsonObject.containsKey(name)){
					value = jsonObject.getString(name);
				}
				dbParamJson.put(name, value);
				requestParam.put(name, value);
			}
		}
		Iterator it = dbParamJson.keySet().iterator();
		String apiMethod = db.getApiMethod();
		while (it.hasNext()) {
			String paramName = (String) it.next();
			String value = dbParamJson.getString(paramName);
			// A param whose name appears in the URL is substituted there, quoted form first, so
			// '${id}' and ${id} both become the value. For GET, it is then dropped from the
			// request params.
			if (apiUrl.indexOf(paramName)>0) {
				if (OkConvertUtils.isEmpty(value)) {
					value = "";
				}
				// 先替换带引号的 '${参数}'，再替换 ${参数}
				apiUrl = apiUrl.replace("'${" + paramName + "}'", value);
				apiUrl = apiUrl.replace("${" + paramName + "}", value);
				if("0".equals(apiMethod)){
					// get请求参数已拼在路径里，不再放入请求参数
					requestParam.remove(paramName);
				}
			}

		}
        //增加是否打印全部标识
        apiUrl = appendUrlParam(apiUrl,printAll,"printAll=true");
        //增加分组字段
        apiUrl = appendUrlParam(apiUrl,groupField,"groupField="+groupField);
		db.setApiUrl(apiUrl);
		//模糊查询参数格式处理
		JSONObject queryParam = reportDbParams.get(dbCode);
		// 预建模糊字段名集合
		Set<String> fuzzyFieldNames = new HashSet<>();
		List<JmReportDbField> apiDbFieldList = this.dbFieldDao.listByDbId(db.getId());
		if (JmReportUtil.isNotEmptyList(apiDbFieldList)) {
			for (JmReportDbField f : apiDbFieldList) {
				if (JmConst.QUERY_MODE_FUZZY.equals(f.getSearchMode()) && OkConvertUtils.isNotEmpty(f.getFieldName())) {
					fuzzyFieldNames.add(f.getFieldName());
				}
			}
		}
		// Every dataset-specific request key is passed on as well. Fuzzy fields lose surrounding
		// asterisks, so "*ab*" becomes "ab".
		for (String key : queryParam.keySet()) {
			Object val = queryParam.get(key);
			// 模糊字段值以 * 包裹时去掉 *
			if (val instanceof String && fuzzyFieldNames.contains(key)) {
				String strVal = (String) val;
				if (strVal.length() >= 2 && strVal.startsWith("*") && strVal.endsWith("*")) {
					val = strVal.substring(1, strVal.length() - 1);
				}
			}
			requestParam.put(key, val);
		}
		log.info("API数据集[{}] 请求地址={}，请求参数={}",dbCode,db.getApiUrl(),requestParam);
		return requestParam;
	}

	/**
	 * 将前台所有参数根据dbCode分组
	 *
	 * @param paramJson
	 * @param dbList
	 * @return
	 */
	private  Map<String, JSONObject> splitParamsByDb(List<JmReportDb> dbList, JSONObject paramJson) {
		// Splits the request into one object per dataset, holding its dbCode__ keys without the
		// prefix, plus shared_query_param holding every key that matched no dataset. Example:
		// {a__x:1, y:2} with datasets a and b gives a:{x:1}, b:{} and shared:{y:2}.
		Map<String, JSONObject> map = new HashMap<>(5);
		// 自定义排序、API请求的分页等共享字段
		JSONObject sharedQueryParams = OkConvertUtils.jsonDeepClone(paramJson);
		for (JmReportDb db : dbList) {
			String dbCode = db.getDbCode();
			JSONObject json = new JSONObject();
			Iterator it = paramJson.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String keyPrefix = dbCode + "__";
				if (key.startsWith(keyPrefix)) {
					String realKey = key.replace(keyPrefix, "");
					json.put(realKey, paramJson.get(key));
					sharedQueryParams.remove(key);
				}
			}
			map.put(dbCode, json);
		}
		/**
		 * 剩下的为共享参数，自定义排序和API接口分页字段可以从此获取
		 */
		map.put("shared_query_param", sharedQueryParams);
		return map;
	}
	
	/**
	 * Always throws. A message containing "bad SQL grammar", Spring's wording for a bad SQL
	 * statement, becomes a generic syntax message. Anything else becomes a report exception
	 * carrying the original message.
	 */
	public void handleException(Exception e) {
		log.warn(e.getMessage(), e);
		if (e.getMessage() != null && e.getMessage().contains("bad SQL grammar")) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlSyntaxError","SQL语法错误,请查看后台日志"));
		}
		throw new JimuReportException(e.getMessage());
	}

	/**
	 * Assembles a dataset's final SQL in a fixed order. First the base SQL from getBaseSql, which
	 * fills sqlParamsMap, then an injection check against the data source, then the field search
	 * condition. Next, expression values are computed on the base SQL and condition, and the group
	 * field is kept if it belongs to this dataset. Finally the SQL is wrapped by
	 * applyConditionAndOrder and custom sorts are added, except for procedure calls. Group
	 * handling is skipped for procedures and NoSql sources.
	 */
	@Override
    public String getDbSql(JmReportDb reportDb,JSONObject params,JSONObject paramJson,List<JmExpression> expressions,String groupField, Map<String, Object> sqlParamsMap, String dbParamType) {
		//1.实际执行sql
        String baseSql = getBaseSql(reportDb, params, sqlParamsMap, dbParamType);
		// SQL注入关键词检查
		SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(),baseSql);
		//2.解析查询值（查询、排序等）
        String fieldConditionString = buildFieldCondition(reportDb, paramJson, sqlParamsMap, dbParamType);
        //3.填充表达式值到condition语句
        fillExpValues(reportDb, baseSql, fieldConditionString, expressions, sqlParamsMap);

		//4.处理勾选分组字段
		String realGroupField = null;
		boolean isNoSql = jmReportDbSourceService.isNoSql(reportDb.getDbSource());
		// 判断是否为存储过程调用的SQL
		boolean isCallProcedure = OkConvertUtils.isNotEmpty(JmReportUtil.toJdbcCallSql(baseSql));
		if(OkConvertUtils.isNotEmpty(groupField) && !isCallProcedure && !isNoSql){
			//只处理属于当前数据集的group by字段
            String[] codeAndFieldArray = groupField.split("\\.");
            int length = 2;
            // groupField "orders.region" applies only to the dataset orders, giving region. A
            // value without a dot, or with more than one, is ignored.
            if (codeAndFieldArray.length == length && reportDb.getDbCode().equals(codeAndFieldArray[0])) {
                realGroupField = codeAndFieldArray[1];
            }
        }
		//5.确定数据库类型并拼接条件
		String dbType = reportDb.getDbSourceType();
        // Without a configured source type, the type is looked up from the data source code.
        if (OkConvertUtils.isEmpty(dbType)) {
            String dbSource = reportDb.getDbSource();
            dbType = ReportUtil2.getDatabaseTypeByCode(dbSource);
        }
        String executeSql = applyConditionAndOrder(baseSql, fieldConditionString, realGroupField, dbType);

		//6.拼接自定义排序
		if (!isCallProcedure) {
			executeSql = applyCustomSort(reportDb, executeSql, paramJson, dbType);
		}
		return executeSql;
    }

    /**
     * 应用自定义排序（customTableTitleSorts）到已构建好的 SQL。
     *
     * @param reportDb   当前数据集（用于匹配排序项的 dbCode）
     * @param sql        已构建好的 SQL 语句
     * @param paramJson  包含 customTableTitleSorts 的 JSON
     * @param dbType     数据库类型
     * @return 追加排序后的 SQL
     */
    private String applyCustomSort(JmReportDb reportDb, String sql, JSONObject paramJson, String dbType) {
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isEmpty(customSortFields)) {
            return sql;
        }
        boolean isSqlserver = DbSqlUtils.isSqlServer(dbType);
        boolean sqlserverWrapped = false;
        for (Object o : customSortFields) {
            if (o == null) {
                continue;
            }
            JSONObject customSortField = (JSONObject) o;
            String dbCode = customSortField.getString("dbCode");
            if (!dbCode.equals(reportDb.getDbCode())) {
                continue;
            }
            String fieldName = customSortField.getString("field");
            String order = customSortField.getString("order");
            // Directions other than asc or desc are skipped, and field names pass checkFieldName,
            // before any text reaches the SQL.
            if (!isValidSortOrder(order)) {
                continue;
            }
            fieldName = SqlInjectionUtil.checkFieldName(fieldName);
            if (isSqlserver) {
                // SQL Server 先去掉原排序并包装成子查询，再追加排序
                if (!sqlserverWrapped && !sql.contains("jeecg_rp_temp")) {
                    try {
                        sql = MiniDaoUtil.removeOrderBy(sql);
                    } catch (Exception e) {
                        log.warn("removeOrderBy error: {}", e.getMessage());
                    }
                    sql = "select * from (" + sql + ") jeecg_rp_temp ";
                    sqlserverWrapped = true;
                }
                fieldName = "jeecg_rp_temp." + fieldName;
            }
            sql = MiniDaoUtil.addOrderBy(sql, fieldName, "asc".equalsIgnoreCase(order));
        }
        return sql;
    }

    /**
     * 在内存中按自定义排序项对数据进行排序
     */
    private List<Map<String, Object>> sortDataList(JmReportDb reportDb, JSONObject paramJson, List<Map<String, Object>> dataList) {
        return sortDataListWithNumberDetect(reportDb, paramJson, dataList, false);
    }

    /**
     * 在内存中按自定义排序项对数据进行排序，并可选地根据数据内容自动检测数字列。
     * <p>
     * 当 detectNumber=true 且排序列的非空值都是数字时，将 widgetType 设为 "number"。
     * </p>
     */
    private List<Map<String, Object>> sortDataListWithNumberDetect(JmReportDb reportDb, JSONObject paramJson, List<Map<String, Object>> dataList, boolean detectNumber) {
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isEmpty(customSortFields)) {
            return dataList;
        }
        List<GroupColumn> sortColumns = new ArrayList<>();
        for (Object o : customSortFields) {
            if (o == null) {
                continue;
            }
            JSONObject customSortField = (JSONObject) o;
            String dbCode = customSortField.getString("dbCode");
            if (!dbCode.equals(reportDb.getDbCode())) {
                continue;
            }
            String fieldName = customSortField.getString("field");
            String order = customSortField.getString("order");
            if (!isValidSortOrder(order)) {
                continue;
            }
            GroupColumn sortColumn = new GroupColumn();
            sortColumn.setSort(order);
            sortColumn.setColumn(fieldName);
            if (detectNumber && isNumericColumn(dataList, fieldName)) {
                sortColumn.setWidgetType("number");
            }
            sortColumns.add(sortColumn);
        }
        if (OkConvertUtils.isNotEmpty(sortColumns)) {
            // RenderUtil sorts dataList in place, in the order the sort entries appear, and the
            // same list is returned.
            RenderUtil.sortByColumns(dataList, sortColumns);
        }
        return dataList;
    }

    /**
     * 判断指定列数据是否全部为数字。
     * <p>
     * 扫描 dataList 中指定列的所有非空值，
     * 若存在非空值且均匹配 NUMBER_PATTERN，返回 true。
     * </p>
     */
    private static boolean isNumericColumn(List<Map<String, Object>> dataList, String fieldName) {
        if (OkConvertUtils.isEmpty(dataList) || OkConvertUtils.isEmpty(fieldName)) {
            return false;
        }
        boolean hasValue = false;
        for (Map<String, Object> row : dataList) {
            Object value = row == null ? null : row.get(fieldName);
            // 跳过空值，不计入判定
            if (OkConvertUtils.isEmpty(value)) {
                continue;
            }
            if (!RegexPatterns.NUMBER.matcher(value.toString()).matches()) {
                return false;
            }
            hasValue = true;
        }
        // 存在非空值且都是数字
        return hasValue;
    }

    /**
     * 校验排序方向是否合法，仅允许 ASC / DESC 值
     */
    private static boolean isValidSortOrder(String order) {
        return "asc".equalsIgnoreCase(order) || "desc".equalsIgnoreCase(order);
    }

    /**
     * Deletes child rows before the report row: fields, params, datasets, links and shares, all by
     * report id, then the report itself.
     */
    @Override
	public void deleteById(String id) {
		//字段信息
		dbFieldDao.deleteByJmReportId(id);
		//数据集参数
		dbParamDao.deleteByJmReportId(id);
		//数据集
		reportDbDao.deleteByJmReportId(id);
		//链接
		jimuReportLinkDao.deleteByJmReportId(id);
		// 单点分享
		jimuReportShareDao.deleteByJmReportId(id);
		// 主表
		reportDao.deleteById(id);
	}

	/**
	 * Produces ten rows from a JSON array of {fieldName, widgetType}. A generator matched by field
	 * name wins. Otherwise strings, rich text and unknown types take getRandomBoyName on even rows
	 * and getRandomGirlName on odd rows. Numbers get a random BigDecimal between 0 and 100000, and
	 * dates get a random time.
	 */
	@Override
	public List<Map<String, Object>> generateTestData(String fields) {
		List<Map<String,Object>> datas = new ArrayList<>();
		JSONArray fieldArray = JSONArray.parseArray(fields);
		for(int i=0;i<10;i++){
			Map<String,Object> valueMap = new HashMap<>();
			for (Object item: fieldArray) {
				if(OkConvertUtils.isNotEmpty(item)){
					JSONObject obj = JSONObject.parseObject(item.toString());
					String fieldName = obj.getString("fieldName");
					String widgetType = obj.getString("widgetType");
					Object testData = GenerateTestDataEnum.generateRandomData(fieldName);
					if(OkConvertUtils.isNotEmpty(testData)){
						valueMap.put(fieldName,testData);
					}else if("string".equals(widgetType) || "richText".equals(widgetType)){
						String value = "";
						if(i%2==0){
							value = RandomDataUtil.getRandomBoyName();
						}else{
							value = RandomDataUtil.getRandomGirlName();
						}
						valueMap.put(fieldName,value);
					}else if("number".equals(widgetType)){
						BigDecimal bigDecimal = RandomDataUtil.randomBigDecimal(0, 100000);
						valueMap.put(fieldName,bigDecimal);
					}else if("date".equals(widgetType)){
						String value = RandomDataUtil.getRandomTime();
						valueMap.put(fieldName,value);
					}else{
						String value = "";
						if(i%2==0){
							value = RandomDataUtil.getRandomBoyName();
						}else{
							value = RandomDataUtil.getRandomGirlName();
						}
						valueMap.put(fieldName,value);
					}
				}
			}
			datas.add(valueMap);
		}
		return datas;
	}

	@Override
	public Integer getCount() {
		return reportDao.getCount(null);
	}

	@Override
	public Integer getSubmitFormCount() {
		return reportDao.getCount(1);
	}

	/**
	 * True when any of the request's roles appears in ALLOW_DESIGN_AND_VIEW_ROLE.
	 */
	@Override
	public boolean izAllowDesignAndView(HttpServletRequest request) {
		String[] roles = jimuTokenClient.getRoles(request);
		if (ReportUtil2.containsAny(roles, JmConst.ALLOW_DESIGN_AND_VIEW_ROLE)) {
			return true;
		}
		return false;
	}

	/**
	 * 校验是否有查看权限
	 */
	@Override
	public boolean izAllowView(HttpServletRequest request) {
		// True when any of the request's roles appears in ALLOW_VIEW_ROLE.
		String[] roles = jimuTokenClient.getRoles(request);
		if (ReportUtil2.containsAny(roles, JmConst.ALLOW_VIEW_ROLE)) {
			return true;
		}
		return false;
	}

	/**
	 * Permanently deletes the recycle-bin reports of the current user in created mode, or of the
	 * current tenant in tenant mode, in one transaction. It refuses while deleted folders remain,
	 * and it deletes child rows before the reports. In other modes username and tenantId stay
	 * empty strings for the DAO queries.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public void clearRecycleBin(HttpServletRequest request) {
		//设置租户id
		//设置用户账号
		String username = "";
		String tenantId = "";
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			username = jimuTokenClient.getUsername(request);
		} else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			tenantId = jimuTokenClient.getTenantId();
		}
		List<String> categoryIds = jimuReportCategoryDao.selectDelReportIds(username,tenantId);
		if(!CollectionUtils.isEmpty(categoryIds)){
			throw new JimuReportException(JimuI18nUtils.get("jm.api.clearBinHasFolder","清空回收站时，不允许存在文件夹！"));
		}
		List<String> reportIds = reportDao.selectDelReportIds(username,tenantId);
		if(!CollectionUtils.isEmpty(reportIds)){
			//删除报表相关信息
			dbFieldDao.deleteByJmReportIds(reportIds);
			dbParamDao.deleteByJmReportIds(reportIds);
			reportDbDao.deleteByJmReportIds(reportIds);
			jimuReportLinkDao.deleteByJmReportIds(reportIds);
			jimuReportShareDao.deleteByJmReportIds(reportIds);
			reportDao.deleteByReportIds(reportIds);
		}
	}

	/**
	 * Replaces the report's JS, CSS and pyStr; a key missing from obj sets that value to null.
	 * pyStr is the JSON that getDataById reads for afterGetData. An unknown id throws.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public JimuReport editEnhance(JSONObject obj) {
		String cssStr = obj.getString("cssStr");
		String jsStr = obj.getString("jsStr");
		String id = obj.getString("id");
		obj.getInteger("updateCount");
		JimuReport rp = reportDao.get(id);
		if (rp == null) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.reportNotExist2","报表不存在!"));
		}
		rp.setJsStr(jsStr);
		rp.setCssStr(cssStr);
		rp.setPyStr(obj.getString("pyStr"));
		reportDao.update(rp);
		return rp;
	}

	/**
	 * Validates the new name, then writes an entity that holds only the id and the name. An
	 * unknown id throws before validation.
	 */
	@Override
    public void updateNameById(JimuReport report){
        JimuReport jimuReport = reportDao.get(report.getId());
        if (null == jimuReport) {
			throw new JimuReportException(JimuI18nUtils.get("jm.api.renameReportNotFound","更新名称失败，未找到报表信息！"));
		} else {
			JmReportUtil.validateReportName(report.getName());
			JimuReport jm = new JimuReport();
            jm.setId(report.getId());
            jm.setName(report.getName());
            this.updateById(jm);
        }
    }

	/**
	 * Removes every descendant folder depth first. Children are processed before their ids are
	 * batch-deleted and then completely deleted. The folder passed in is left in place.
	 */
	private void deleteCategoryTree(JimuReportCategory reportCategory) {
		if (null != reportCategory) {
			List<String> childrenReportCategories = jimuReportCategoryDao.getIdsByParentId(reportCategory.getId());
			if (!CollectionUtils.isEmpty(childrenReportCategories)) {
				for (int i=0; i<childrenReportCategories.size(); i++) {
					JimuReportCategory jimuReportCategory = jimuReportCategoryDao.get(childrenReportCategories.get(i));
					deleteCategoryTree(jimuReportCategory);
				}
				jimuReportCategoryDao.deleteBatch(childrenReportCategories);
				jimuReportCategoryDao.completelyDeleteByCategoryIds(childrenReportCategories);
			}
		}
	}

	/**
	 * 从扩展参数中获取查询条件的值
	 */
	private String resolveParamValue(String searchFormat,
									 String params,
									 String defValue,
									 String type,
									 String name,
									 Integer mode) {
		// A value under the param's name in the params JSON replaces the default. Date params are
		// parsed and reformatted with the search format, which is yyyy-MM-dd when unset. A parse
		// failure is logged and keeps the default.
		if (OkConvertUtils.isNotEmpty(params)) {
			JSONObject jsonObject = JSONObject.parseObject(params);
			if (jsonObject.containsKey(name)) {
				if ("date".equals(type)) {
					if (OkConvertUtils.isEmpty(searchFormat)) {
						searchFormat = "yyyy-MM-dd";
					}
					try {
						String value = jsonObject.getString(name);
						Date date = DateUtils.parseDateWithPattern(value, searchFormat);
						defValue = DateUtils.formatAs(date, searchFormat);
					} catch (ParseException e) {
						log.error("日期格式化失败:{}", e.getMessage(), e);
					}
				} else {
					defValue = jsonObject.getString(name);
				}
			}
		}
		return defValue;
	}

	/**
	 * 检查查询返回数据是否超过系统上限，超限时清理内存并抛出业务异常
	 * <p>用于"无分页查询"场景下防止 OOM</p>
	 * @param dataList 查询结果列表
	 * @param maxRows 最大允许行数
	 * @param biz 场景标识，用于日志
	 * @param reportId 报表ID，用于日志定位
	 * @throws JimuReportException 当数据量超过 maxRows 时抛出
	 */
	private void checkRowLimit(List<Map<String, Object>> dataList, int maxRows, String biz, String reportId) {
		if (OkConvertUtils.isEmpty(dataList)) {
			return;
		}
		// Example: 150000 rows with maxRows 100000 clears the list and throws with both counts,
		// while exactly 100000 rows pass. An empty or null list returns at once.
		if (dataList.size() > maxRows) {
			int dataSize = dataList.size();
			// 及时清空引用列表并请求 GC，避免超限结果继续占用堆内存
			dataList.clear();
			System.gc();
			String errorMsg = JimuI18nUtils.getAndReplace("jm.api.noPageTooMany", "无分页查询，数据量超限！查询返回 {0} 条记录，超过系统限制 {1} 条。", dataSize, maxRows);
			log.warn("------报表【{}】{} 数据量超限警告：查询返回 {} 条记录，超过系统限制 {} 条。建议：1）开启分页模式；2）调整配置参数 jeecg.jmreport.maxDataRows（默认10万）",
					reportId, biz, dataSize, maxRows);
			throw new JimuReportException(errorMsg);
		} else {
			log.info("------报表【{}】{} 查询数据量: {} 条", reportId, biz, dataList.size());
		}
	}

	/**
	 * 收集报表单元格 fillForm 中使用的字典 code（仅 dataSource=dict，排除系统字典）
	 */
	public static Set<String> collectDictCodes(JSONObject jsonObject) {
		Set<String> dictCodes = new LinkedHashSet<>();
		JSONObject rows = jsonObject == null ? null : jsonObject.getJSONObject("rows");
		if (rows == null) {
			return dictCodes;
		}
		for (Object r : rows.values()) {
			JSONObject row = r instanceof JSONObject ? (JSONObject) r : null;
			JSONObject cells = row == null ? null : row.getJSONObject("cells");
			if (cells == null) {
				continue;
			}
			for (Object c : cells.values()) {
				JSONObject cell = c instanceof JSONObject ? (JSONObject) c : null;
				JSONObject fillForm = cell == null ? null : cell.getJSONObject("fillForm");
				if (fillForm == null) {
					continue;
				}
				String dictCode = fillForm.getString("dictCode");
				if (OkConvertUtils.isEmpty(dictCode)) {
					continue;
				}
				// Only cells whose fillForm has dataSource dict and a dictType other than sys
				// count. Codes are kept in first-seen order, without duplicates.
				if ("dict".equals(fillForm.getString("dataSource")) && !"sys".equals(fillForm.getString("dictType"))) {
					dictCodes.add(dictCode);
				}
			}
		}
		return dictCodes;
	}
}
