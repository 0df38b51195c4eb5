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
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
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

@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    /**
     * Shared prefix constant for temporary names.
     */
    private static final String TEMP_PREFIX = "temp_";
    /**
     * Matches a single opening, closing or self-closing tag that starts with a letter, such as
     * "<b>", "</div>", "<br/>" or "<a href='x'>". It does not match "< b>" or "<1>".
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
     * Spring fills this with every RenderHandler bean, keyed by bean name.
     */
    @Autowired
    Map<String, RenderHandler> renderHandlerMap;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private PyExecHandler pyExecHandler;
    /**
     * Marked optional, so startup does not fail when no implementation is present.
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
    /**
     * Static and per thread, with no initial value, so each thread reads null until it sets its
     * own map.
     */
    private static final ThreadLocal<Map<String, String>> THREAD_LOCAL_MAP = new ThreadLocal<>();
    private static final String JEECG_RP_TEMP = "jeecg_rp_temp";

    /**
     * Builds an insert script for one report: the report row first, then each data set followed by
     * its fields and then its params. Each field or param with a dict code is directly followed by
     * that dict's rows. A dict code shared by several fields or params is emitted once per use, so
     * the script can repeat the same dict inserts.
     */
    @Override
    public String getReportConfigSqlString(String reportId){
        // 创建StringBuffer对象
        StringBuffer sb = new StringBuffer();
        // 获取报表数据
        JimuReport report = reportDao.get(reportId);
        // 创建SQL语句
        String reportSql = JmReportUtil.toInsertSql(report, JimuReport.class, "jimu_report", null);
        // 将SQL语句添加到StringBuffer对象中
        sb.append(reportSql);
        // 获取报表数据库数据
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        // The column map is built once per list and only when there are rows to write. With no
        // data sets, the result holds only the report insert.
        if (dbList != null && dbList.size() > 0) {
            Map<String, String> jmReportDbMap = JmReportUtil.getColumnMap(JmReportDb.class);
            // 遍历报表数据库
            for (JmReportDb db : dbList) {
                // 创建SQL语句
                String dbSql = JmReportUtil.toInsertSql(db, JmReportDb.class, "jimu_report_db", jmReportDbMap);
                // 将SQL语句添加到StringBuffer对象中
                sb.append(dbSql);
                // 获取报表数据库字段数据
                List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(db.getId());
                // Fields are written before params for each data set.
                if (dbFieldList != null && dbFieldList.size() > 0) {
                    Map<String, String> jmReportDbFieldMap = JmReportUtil.getColumnMap(JmReportDbField.class);
                    // 遍历报表数据库字段
                    for (JmReportDbField dbField : dbFieldList) {
                        // 创建SQL语句
                        String dbFieldSql = JmReportUtil.toInsertSql(dbField, JmReportDbField.class, "jimu_report_db_field", jmReportDbFieldMap);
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
                    Map<String, String> jmReportDbParamMap = JmReportUtil.getColumnMap(JmReportDbParam.class);
                    // 遍历报表数据库参数
                    for (JmReportDbParam dbParam : dbParamList) {
                        // 创建SQL语句
                        String dbParamSql = JmReportUtil.toInsertSql(dbParam, JmReportDbParam.class, "jimu_report_db_param", jmReportDbParamMap);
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
     * A null or empty code returns "". Otherwise the dict row is written before its items, keeping
     * the parent ahead of the rows that reference it.
     */
    private  String buildDictSql(String dictCode){
        // 数据字典
        if (dictCode != null && !"".equals(dictCode)) {
            StringBuffer sb = new StringBuffer();
            // The line break is added for every non-empty code, so an unknown dict code still
            // yields "\r\n" and no insert statements.
            sb.append("\r\n");
            JimuReportDict dict = dictService.getByCode(dictCode);
            // A code with no matching dict contributes nothing beyond the leading line break.
            if (dict != null) {
                String dictSql = JmReportUtil.toInsertSql(dict, JimuReportDict.class, "jimu_dict", null);
                sb.append(dictSql);
                List<JimuReportDictItem> dictItemList = jimuDictItemService.selectItemsByMainId(dict.getId());
                String dictItemSql = JmReportUtil.toInsertSqlList(dictItemList, JimuReportDictItem.class, "jimu_dict_item");
                sb.append(dictItemSql);
            }
            return sb.toString();
        }
        return "";
    }

}
