package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.DaoFormatChecker;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.CountSqlBuilder;
import org.jeecgframework.minidao.sqlparser.impl.SimpleSqlProcessor;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 积木报表-核心业务
 */
@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
    /** 识别 HTML 开闭标签 */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?>");
    /** 匹配 ${name} 占位符 */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private IJmReportDbFieldService jmReportDbFieldService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;
    private static final ThreadLocal<Map<String, String>> THREAD_VALUE_MAP = new ThreadLocal<>();

    /**
     * 拉取 api 的全量数据：带上 printAll=true 并按计算出的 pageSize 单次请求。
     * 无法得到 pageSize 时返回 null。
     */
    private List<Map<String, Object>> fetchAllApiData(JmReportDb reportDb, String token, JSONObject requestParam, long count) {
        Integer pageSize = getAllDataPageSize(reportDb.getDbCode(), count);
        if (pageSize == null) {
            return null;
        }
        JmReportDb allDb = new JmReportDb();
        // A copy is used so the caller's reportDb keeps its own apiUrl.
        BeanUtils.copyProperties(reportDb, allDb);
        allDb.setApiUrl(appendUrlParam(reportDb.getApiUrl(), "true", "printAll=true"));
        // The params are deep-cloned so the paging values put here do not leak into the caller's
        // request.
        JSONObject allParam = OkConvertUtils.jsonDeepClone(requestParam);
        putPageParams(allParam, pageSize);
        Map allData = getApiData(allDb, token, allParam);
        return (List<Map<String, Object>>) allData.get("dataList");
    }

    /** 计算当前报表中已声明的统计函数字段 */
    private void fillExpValues(JmReportDb reportDb, String sql, String condition, List<JmExpression> expList, Map<String, Object> sqlParamsMap) {
        // Null means not yet decided; the data source check runs at most once per call.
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
                        calciteSource = OkConvertUtils.isNotEmpty(dbSource)
                                && (jmReportDbSourceService.isFileDataSource(dbSource) || jmReportDbSourceService.isNoSql(dbSource));
                    }
                    if (calciteSource) {
                        exp.setValue(calcExpByNoSql(reportDb, exp, sql, condition, sqlParamsMap));
                    } else {
                        if ("sqlserver".equals(reportDb.getDbSourceType().toLowerCase()) && !sql.toUpperCase().contains("CONVERT")) {
                            try {
                                // The reassigned sql stays in effect for later expressions in the
                                // loop, so the ORDER BY is removed only once. SQL Server rejects
                                // ORDER BY in a derived table without TOP or OFFSET.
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
                                exp.setValue(backer == null ? "" : backer.getAskey());
                            } else {
                                // The empty default makes a failed lookup give "" instead of
                                // stopping the other expressions.
                                Map map = new HashMap<>(5);
                                try {
                                    map = (Map) jmreportDynamicDbUtil.findOne(reportDb.getDbSource(), expFullSql, sqlParamsMap);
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
            // The expression is renamed to the physical field only for building the query. The
            // finally block restores the logical name even when the query fails.
            exp.setField(physicsField);
            String expFullSql = exp.getFullSql(sql, condition);
            Object result = jmreportNoSqlService.findOneByCalcite(reportDb.getDbSource(), expFullSql, sqlParamsMap);
            if (result instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                    // The alias is matched case-insensitively because the engine may return
                    // "askey" in another case.
                    if ("askey".equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                        return entry.getValue() == null ? "" : entry.getValue().toString();
                    }
                }
            }
            // No matching column, or a result that is not a Map, gives "", the same as a failure.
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
        // A null or non-positive pageSize falls back to 10 so the division above never divides by
        // zero.
        int procPageSize = pageSize != null && pageSize > 0 ? pageSize : 10;
        int procCount = pageList == null ? 0 : pageList.size();
        Long procTotal = resultTotal;
        // 未给出总条数时从首行的 total 字段解析
        if (procTotal == null && procCount > 0) {
            // Only the first row is searched for a "total" column, and the key is matched
            // case-insensitively.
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
        // Ceiling division: a total of 23 with pageSize 10 gives (23 + 9) / 10 = 3 pages, and a
        // total of 0 gives 0 pages.
        dbInfo.setTotal((procTotal + procPageSize - 1) / procPageSize);
        dbInfo.setCount(procTotal);
    }

    /**
     * 存储过程使用分页参数时，补入 pageNo/pageSize；未用到分页参数的集合保持原样。
     */
    private Map<String, Object> withPageParams(JmReportDb reportDb, Map<String, Object> sqlParamsMap) {
        if (!JmReportUtil.hasPageParams(reportDb.getDbDynSql())) {
            return sqlParamsMap;
        }
        // The map is copied so the caller's parameters stay without paging. Page 1 with
        // maxDataRows rows, or 100000 if none is set, lets the procedure return all rows for
        // aggregation in one call.
        Map<String, Object> params = new HashMap<>(sqlParamsMap);
        params.put("pageNo", 1);
        params.put("pageSize", jmBaseConfig.getMaxDataRows() == null ? 100000 : jmBaseConfig.getMaxDataRows());
        return params;
    }

    private String calcCallExpression(String callSql, String dbKey, JmExpression exp, Map<String, Object> sqlParamsMap) {
        List pageList = jmreportDynamicDbUtil.findList(dbKey, callSql, sqlParamsMap);
        if (OkConvertUtils.isNotEmpty(pageList)) {
            pageList = ReportUtil.convertToJsonObjects(pageList);
            List<String> list = new ArrayList<>();
            for (Map map : (List<Map>) pageList) {
                // Rows without the field, and empty values, are skipped, so an all-empty column
                // leads to an empty argument list.
                if (map.containsKey(exp.getField())) {
                    Object value = map.get(exp.getField());
                    if (OkConvertUtils.isNotEmpty(value)) {
                        list.add(value.toString());
                    }
                }
            }
            // For SUM and values 1, 2, 3 this builds "=sum(1,2,3)". Values go in as plain text
            // without quoting.
            String expression = getExpFunctionPrefix(exp.getType().toUpperCase()) + String.join(",", list) + ")";
            Object execute = ExpressUtil.execute(expression, null);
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
        // Oracle wraps the query whenever there is a group field, even without conditions, because
        // its group ordering is always put on the outer query.
        if (OkConvertUtils.isNotEmpty(fieldConditionString) || (OkConvertUtils.isNotEmpty(groupField) && CountSqlBuilder.isOracle(dbType))) {
            if (CountSqlBuilder.isOracle(dbType)) {
                try {
                    sql = MiniDaoUtil.removeOrderBy(sql);
                } catch (Exception e) {
                    log.warn("removeOrderBy error: {}", e.getMessage());
                }
            }
            // Conditions built by buildFieldCondition refer to columns through the alias
            // jeecg_rp_temp.
            sql = "select * from (" + sql + ") jeecg_rp_temp ";
            if (OkConvertUtils.isNotEmpty(fieldConditionString)) {
                sql += " where " + fieldConditionString;
            }
            if (OkConvertUtils.isNotEmpty(groupField) && CountSqlBuilder.isOracle(dbType)) {
                // 在外层查询按分组字段排序
                sql += " order by jeecg_rp_temp." + groupField;
            }
        }
        //是否有分组字段设置
        if (OkConvertUtils.isNotEmpty(groupField)) {
            if (!CountSqlBuilder.isOracle(dbType)) {
                log.debug("获取sql语句,为分组字段增加orderBy[before]:{}", sql);
                // SQL matching SPECIAL_SQL_PATTERN is sent to SimpleSqlProcessor instead of
                // MiniDaoUtil to add the ORDER BY.
                if (RegexPatterns.SPECIAL_SQL_PATTERN.matcher(sql).find()) {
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
        String dbCode = reportDb.getDbCode();
        String dbSourceType = reportDb.getDbSourceType();
        // For a configured non-file data source, the type is replaced by the dialect read from its
        // URL, so conditions use the external database's syntax.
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
                // izExitEnd is passed from one field to the next, so the order of fieldList
                // matters.
                izExitEnd = JmReportUtil.appendQueryCondition(dbCode, dbSourceType, dbField, queryJson, conditionSql, sqlParamsMap, dbParamType, izExitEnd);
            }
            fieldConditionString = conditionSql.toString();
        }
        // Null means there are no flagged fields; an empty string means none of them added a
        // condition.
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
                // A search parameter takes its value from the request, with null turned into "".
                // Removing it from paramJson keeps the putAll below from undoing that
                // substitution.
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
                Boolean izExitDaoFormat = DaoFormatChecker.isDaoFormatParam(OkConvertUtils.getString(paramName, ""), sql);
                if (!izExitDaoFormat) {
                    // 参数位于 ORDER BY/LIMIT 子句时，校验后以字面量直接替换，不作为绑定参数
                    String structuralPos = findParamPosition(sql, param.getParamName());
                    // Only a value that parseOrderOrLimit accepts for that clause becomes a
                    // literal; a null literal falls through to ordinary binding.
                    String literal = structuralPos == null ? null : parseOrderOrLimit(structuralPos, OkConvertUtils.getString(paramValue, ""));
                    if (literal != null) {
                        // 替换带引号与不带引号的占位符
                        String quotedName = Pattern.quote(param.getParamName());
                        // quoteReplacement stops '$' or '\' in the literal from being read as
                        // group references by replaceAll.
                        String safeLiteral = Matcher.quoteReplacement(literal);
                        // The quoted form is replaced first so that the surrounding quotes go away
                        // with it. The other order would leave the literal wrapped in quotes.
                        sql = sql.replaceAll("'\\$\\{\\s*" + quotedName + "\\s*}'", safeLiteral);
                        sql = sql.replaceAll("\\$\\{\\s*" + quotedName + "\\s*}", safeLiteral);
                        // A parameter inlined as a literal is never put into sqlParamsMap, so the
                        // lookup at the end of the method does not rebind it.
                        continue;
                    }
                    // A name already in sqlParamsMap gets a random suffix so an earlier value is
                    // not overwritten. The placeholder is then rewritten to the suffixed name.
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
        // Remaining request keys are added here. A request key with the same name as a non-search
        // parameter replaces its configured value in queryJson.
        queryJson.putAll(paramJson);
        // 去掉sql结尾的分号
        sql = JmReportUtil.stripTrailingSemicolon(sql);
        // 在线报表sql支持系统参数
        String token = jimuTokenClient.getToken();
        if (OkConvertUtils.isNotEmpty(token)) {
            Map<String, Object> systemParam = jimuTokenClient.getUserInfo(token);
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
            // Every value, defaults included, goes through the expression engine before it is used
            // for binding or rendering.
            value = ExpressUtil.execute(value, null);
            paramMap.put(key, value);
            // 排除 sql 中以 dao 标签写法使用的参数
            boolean izExitDaoFormat = DaoFormatChecker.isDaoFormatParam(OkConvertUtils.getString(key, ""), sql);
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
                SqlInjectionUtil.checkSqlInjection(value);
            }

        }
        // Validation runs on the template before FreeMarker rendering, so the rendered parameter
        // values are not part of the text it checks.
        validateSql(sql);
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
            // The prefix is blanked so ORDER BY, LIMIT or OFFSET inside quoted text or a subquery
            // does not count; blanking keeps the length, so m.start() still lines up with it.
            String prefix = blankQuotedAndNested(sql.substring(0, m.start())).toLowerCase();
            int orderIdx = lastMatchIndex(prefix, "order\\s+by");
            int limitIdx = Math.max(lastMatchIndex(prefix, "limit"), lastMatchIndex(prefix, "offset"));
            String pos;
            // The keyword nearest before the placeholder decides. For "order by a limit ${n}"
            // LIMIT comes later and wins; for "order by ${f}" the result is ORDER_BY. OFFSET
            // counts as LIMIT.
            if (limitIdx >= 0 && limitIdx > orderIdx) {
                pos = "LIMIT";
            } else if (orderIdx >= 0) {
                pos = "ORDER_BY";
            } else {
                return null;
            }
            // If the same parameter appears in both kinds of clause, null is returned and the
            // parameter goes through the normal bound-parameter path.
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
        // The output has the same length as the input. Quote characters and brackets are blanked
        // too, and a stray ')' never takes the depth below zero.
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

    private int lastMatchIndex(String text, String wordRegex) {
        // Word boundaries keep names such as "unlimited" or "offsets" from matching. The start of
        // the last match is returned, or -1 if there is none.
        Matcher m = Pattern.compile("\\b" + wordRegex + "\\b").matcher(text);
        int idx = -1;
        while (m.find()) {
            idx = m.start();
        }
        return idx;
    }

}
