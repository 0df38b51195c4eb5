/*
 * Implements the dataset service. Groups and datasets share one head table, and field items and
 * parameters live in child tables keyed by the head id. Saves and updates run a duplicate-name
 * count, then write the head, and for datasets replace the children within one transaction. Query
 * methods turn a dataset into data by source type: SQL runs on its data source after parameter
 * merging and template rendering, APIs are called over HTTP with a token, and JSON is parsed from
 * the stored text. Each of these attaches dictionary options per field. Statistics calls are
 * routed by formType to a MongoDB or an SQL service.
 */
package org.jeecg.modules.drag.service.dataset;

import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.DynamicDbUtil;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragDbUrlUtil;
import org.jeecg.modules.drag.util.DragSqlHelper;
import org.jeecg.modules.drag.util.HttpUtil;
import org.jeecg.modules.drag.util.RedisUtil;
import org.jeecg.modules.drag.util.SqlCheckUtil;
import org.jeecg.modules.drag.util.SqlExecutor;
import org.jeecg.modules.drag.util.template.TemplateRenderer;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.service.IOnlDragMongodbService;
import org.jeecg.modules.drag.service.IOnlDragSqlService;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;

/**
 * <p>
 * 拖拽分组和数据集头表 服务实现类
 * </p>
 *
 */
@Service("onlDragDatasetHeadServiceImpl")
public class DatasetHeadServiceImpl implements IOnlDragDatasetHeadService {

    private static final Logger log = LoggerFactory.getLogger(DatasetHeadServiceImpl.class);

    @Autowired
    private OnlDragDatasetHeadDao onlDragDatasetHeadDao;

    @Autowired
    private OnlDragDatasetItemDao onlDragDatasetItemDao;

    @Autowired
    private OnlDragDatasetParamDao onlDragDatasetParamDao;

    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;

    @Autowired
    private DynamicDbUtil onlDragDynamicDbUtil;

    @Autowired
    @Lazy
    private IOnlDragExternalService onlDragExternalService;

    @Autowired
    @Lazy
    private IOnlDragMongodbService onlDragMongodbService;

    @Autowired
    private IOnlDragSqlService onlDragSqlService;

    @Lazy
    @Autowired
    private JmReportTokenClient dragTokenClient;

    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
        // 1.校验
        boolean l = isNameTaken(onlDragDatasetHead, true, false);
        if (l) {
            return Result.error("分组名称已存在");
        }
        //2.操作
        int i = onlDragDatasetHeadDao.insert(onlDragDatasetHead);
        if (i > 0) {
            return Result.OK("添加成功！");
        }
        return Result.error("添加失败！");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
        // 1.校验
        boolean l = isNameTaken(onlDragDatasetHead, true, true);
        if (l) {
            return Result.error("分组名称已存在");
        }
        //2.操作
        int i = onlDragDatasetHeadDao.update(onlDragDatasetHead);
        if (i > 0) {
            return Result.OK("更新成功！");
        }
        return Result.error("更新失败！");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result saveDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList) {
        // 1.校验
        boolean l = isNameTaken(onlDragDatasetHead, false, false);
        if (l) {
            return Result.error("数据集名称已存在");
        }
        //2.操作
        boolean ok = false;
        int insertId = onlDragDatasetHeadDao.insert(onlDragDatasetHead);
        if (insertId > 0) {
            //插入子表数据
            ok = insertChildRecords(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
        }
        if (ok) {
            return Result.OK("添加成功！");
        }
        return Result.error("添加失败！");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList) {
        // 1.校验
        boolean l = isNameTaken(onlDragDatasetHead, false, true);
        if (l) {
            return Result.error("数据集名称已存在");
        }
        //2.操作
        boolean ok = false;
        int u = onlDragDatasetHeadDao.update(onlDragDatasetHead);
        if (u > 0) {
            //更新 子表数据
            //第一步：删除子表数据
            onlDragDatasetItemDao.deleteByMainId(onlDragDatasetHead.getId());
            onlDragDatasetParamDao.deleteByMainId(onlDragDatasetHead.getId());
            //第二步：子表数据重新插入
            ok = insertChildRecords(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
        }
        if (ok) {
            return Result.OK("更新成功！");
        }
        return Result.error("更新失败！");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result delDragDataSetHeadGroup(String id) {
        //1.校验
        boolean b = hasChildren(id);
        if (b) {
            return Result.error("删除失败,该分组下已有数据集");
        }
        //2.操作
        int d = onlDragDatasetHeadDao.deleteById(id);
        if (d > 0) {
            return Result.ok("删除成功");
        }
        return Result.error("删除失败");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result delDragDataSetHead(String id) {
        //1.操作
        int d = onlDragDatasetHeadDao.deleteById(id);
        if (d > 0) {
            //2.删除数据集 需要删除子表数据
            onlDragDatasetItemDao.deleteByMainId(id);
            onlDragDatasetParamDao.deleteByMainId(id);
            return Result.ok("删除成功");
        }
        return Result.error("删除失败");
    }

    /**
     * 插入子表数据
     */
    private boolean insertChildRecords(String mianId, List<OnlDragDatasetItem> datasetItemList, List<OnlDragDatasetParam> datasetParamList) {
        // ok turns true only after both lists, each possibly null, have been inserted without an
        // exception.
        boolean ok = false;
        try {
            Optional.ofNullable(datasetItemList).ifPresent(entityList -> entityList.forEach(entity -> {
                entity.setHeadId(mianId);
                // The incoming id is cleared so every child goes in as a new row rather than under
                // the id it arrived with.
                entity.setId(null);
                onlDragDatasetItemDao.insert(entity);
            }));

            Optional.ofNullable(datasetParamList).ifPresent(entityList -> entityList.forEach(entity -> {
                entity.setHeadId(mianId);
                entity.setId(null);
                onlDragDatasetParamDao.insert(entity);
            }));

            ok = true;
        } catch (Exception e) {
            log.error(e.toString());
            // The exception is logged and swallowed, but the surrounding transaction is marked
            // rollback-only. Returning false then makes the caller answer with an error while the
            // head and any children already inserted are undone together.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }

        return ok;
    }

    /**
     * 校验数据集同名相关规则
     *
     * @param dragDatasetHead 实体
     * @param isJustGroup     是否是分组级别
     * @param notSelf         是否去除自已
     * @return 是或否
     */
    private boolean isNameTaken(OnlDragDatasetHead dragDatasetHead, Boolean isJustGroup, Boolean notSelf) {
        int count = onlDragDatasetHeadDao.count(dragDatasetHead, isJustGroup, notSelf);
        return count > 0;
    }

    /**
     * 判断某数据集（id）是否有数据集
     *
     * @param id 实例id
     * @return 是或否
     */
    private boolean hasChildren(String id) {
        int count = onlDragDatasetHeadDao.countParent(id);
        return count > 0;
    }

    /**
     * Wraps the MiniDao page in DragPage; pageNo and pageSize pass through unchanged.
     */
    @Override
    public DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDatasetHead, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragDatasetHead> all = onlDragDatasetHeadDao.getAll(onlDragDatasetHead, pageNo, pageSize);
        return new DragPage<>(all);
    }

    /**
     * Never returns null. An unknown id yields an empty page object with no child lists; a found
     * head is copied property by property and given both child lists.
     */
    @Override
    public OnlDragDatasetHeadPage queryById(String id) {
        OnlDragDatasetHeadPage dragDatasetHeadPage = new OnlDragDatasetHeadPage();
        OnlDragDatasetHead datasetHead = onlDragDatasetHeadDao.get(id);
        if (datasetHead != null) {
            BeanUtils.copyProperties(datasetHead, dragDatasetHeadPage);
            List<OnlDragDatasetItem> onlDragDatasetItemList = onlDragDatasetItemDao.selectByMainId(id);
            dragDatasetHeadPage.setDatasetItemList(onlDragDatasetItemList);
            List<OnlDragDatasetParam> onlDragDatasetParamsList = onlDragDatasetParamDao.selectByMainId(id);
            dragDatasetHeadPage.setDatasetParamList(onlDragDatasetParamsList);
        }
        return dragDatasetHeadPage;
    }

    @Override
    public OnlDragDatasetHead getById(String id) {
        OnlDragDatasetHead datasetHead = onlDragDatasetHeadDao.get(id);
        return datasetHead;
    }

    @Override
    public List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasetHead) {
        return onlDragDatasetHeadDao.getAll(onlDragDatasetHead);
    }

    @Override
    public List<OnlDragDatasetHead> queryToplist() {
        return onlDragDatasetHeadDao.queryToplist();
    }

    /**
     * 查询拖拽SQL,直接渲染
     *
     * @param querySql 渲染好的条件
     * @return Map<String, Object>
     */
    @Override
    public Map<String, Object> getChartData(String dbId, String querySql) {
        log.debug("========拖拽sql查询 进入getChartData==========dbId:{},querySql:{}", dbId, querySql);
        Map<String, Object> result = new HashMap<>(5);
        log.debug("拖拽查询 querySql=>\r\n" + querySql);
        //查询
        List<Map<String, Object>> rows = onlDragDynamicDbUtil.findList(dbId, querySql, new Object[0]);
        //限制查询条数
        if (rows != null && rows.size() > 1000) {
            rows.clear();
            throw new OnlDragException("线上环境，SQL结果集不允许超出1000条限制！");
        }
        log.debug("拖拽查询 pageList size =>\r\n" + rows.size());
        // The map holds only "data" here; getSqlData later adds "total" and "dictOptions".
        result.put("data", rows);
        return result;
    }

    /**
     * 解析上传sql
     *
     * @param sql        sql语法
     * @param dbId       数据源id
     * @param paramArray 参数
     * @return 解析结果
     */
    @Override
    public Map<String, Object> parseSql(String sql, String dbId, Object paramArray) {
        Map<String, Object> result = new HashMap<>(5);
        List<Map<String, Object>> list = null;
        //1.生成查询样本
        if (DragCommonUtil.isNotEmpty(paramArray)) {
            JSONArray paramJsonArray = JSONArray.parseArray(paramArray.toString());
            sql = DragSqlHelper.fillSqlWithArray(sql, null, paramJsonArray);
        } else {
            sql = DragSqlHelper.fillSqlWithArray(sql, null, null);
        }
        OnlDragDataSource dataSource = onlDragDatasourceDao.get(dbId);
        if (dataSource == null) {
            throw new OnlDragException("数据源不存在");
        }
        // The paged variant requests page 1 with size 1, a one-row sample written for the dialect
        // of the source's URL.
        String executeSql = MiniDaoUtil.createPageSql(dataSource.getDbUrl(), sql, 1, 1);
        try {
            //先解析不分页的SQL，结果为空时再走分页SQL
            list = SqlExecutor.execute(sql);
            boolean dataSourceSafe = false;
            if (jmBaseConfig.getFirewall() != null) {
                dataSourceSafe = jmBaseConfig.getFirewall().getDataSourceSafe();
            }
            // The unpaged execution has already run when this check happens. With firewall
            // data-source safety on, SQL that starts with SELECT, optional whitespace and then *
            // after upper-casing is rejected, and the paged fallback never runs. With it off, an
            // empty result falls back to the paged query on dbId, whose errors are only logged.
            if (dataSourceSafe) {
                String reg = "^SELECT *\\s*\\*";
                Pattern compile = Pattern.compile(reg);
                Matcher matcher = compile.matcher(sql.toUpperCase());
                if (matcher.find()) {
                    throw new OnlDragException(1001, "安全模式下不支持select * 开头的SQL语句解析！");
                }

            } else {
                try {
                    if (DragCommonUtil.isEmptyObject(list)) {
                        //走动态源分页解析
                        list = onlDragDynamicDbUtil.findList(dbId, executeSql, new Object[0]);
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                    DragSqlHelper.logError(e.getCause(), e);
                }
            }
        } catch (Exception ex) {
            //只有OnlDragException会被包装后抛出，其他异常忽略
            if (ex instanceof OnlDragException) {
                // Wrapped with code 1001 and a prefix; any other exception leaves list as it was,
                // and a null or empty list makes the method return an empty map.
                throw new OnlDragException(1001, "解析失败：" + ex.getMessage());
            }
        }
        if (list != null && !list.isEmpty()) {
            List<Map<String, String>> fieldList = new ArrayList<>();
            // Field names come from the keys of the first row only, and every type is reported as
            // "String". E.g. a first row {id=1, name=x} gives the fields id and name, with
            // fieldTxt equal to fieldName.
            Map<String, Object> sqlData = list.get(0);
            for (Map.Entry<String, Object> entry : sqlData.entrySet()) {
                String fieldName = entry.getKey();
                Map<String, String> eachField = new LinkedHashMap<>();
                eachField.put("fieldName", fieldName);
                eachField.put("fieldTxt", fieldName);
                eachField.put("fieldType", "String");
                fieldList.add(eachField);
            }
            result.put("fieldList", fieldList);
            result.put("paramList", DragSqlHelper.extractColumns(sql));
        }
        return result;
    }

    /**
     * 请求数据获取字段名称
     */
    @Override
    public List<Map<String, Object>> queryFieldByApi(String api, String method, Object paramArray, String token) {
        //1.如果有参数，填充sql参数
        if (paramArray != null) {
            api = DragSqlHelper.toSqlString(paramArray.toString(), api);
        }
        //2.如果URL中包含token，取token
        if (api.contains("token")) {
            // A token in the URL overrides the one passed in. The text from the first "token"
            // onward is split on "&", each "token=value" part loses its quotes, and a non-empty
            // value wins: "...?a=1&token='abc'&b=2" yields abc.
            String tokenPart = api.substring(api.indexOf("token"), api.length());
            String[] tokens = tokenPart.split("&");
            for (String token1 : tokens) {
                String[] split = token1.split("=");
                if (split.length > 1 && split[0].equals("token")) {
                    split[1] = split[1].replace("'", "").replace("'", "");
                    split[1] = split[1].replaceAll("\"", "");
                    if (DragCommonUtil.isNotEmpty((Object) split[1])) {
                        token = split[1];
                    }
                }
            }
        }
        //3.获取返回数据
        Object json = this.sendHttpRequest(api, method, token);
        List<Map<String, Object>> dd = new ArrayList<>();
        // Only a JSON array response yields a row: its first element's keys and values, kept in
        // source order by OrderedField, form one map. A null or empty response, or an empty array,
        // leaves the list empty before normalizeRows.
        if (ObjectUtil.isNotEmpty(json)) {
            String t = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
            Map<String, Object> m = new LinkedHashMap<>();
            if (json instanceof JSONArray) {
                JSONArray jsonArr = (JSONArray) JSON.parse(t, Feature.OrderedField);
                if (jsonArr != null && !jsonArr.isEmpty()) {
                    JSONObject jsonObj = jsonArr.getJSONObject(0);
                    for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
                        m.put(entry.getKey(), entry.getValue());
                    }
                    dd.add(m);
                }
            }
        }
        dd = DragSqlHelper.normalizeRows(dd);
        return dd;
    }

    /**
     * 根据sql获取最终SQL
     *
     * @param dataset 数据集参数
     * @param params  参数
     * @param token   token
     * @return 结果
     */
    @Override
    public Map<String, Object> getSqlData(OnlDragDatasetHeadPage dataset, Object params, String token) {
        Map<String, Object> result;
        String executeSql;
        Integer total = null;
        try {
            // The stored SQL is checked before anything runs; a failed check is rethrown as a new
            // OnlDragException with the same message.
            SqlCheckUtil.checkSql(dataset.getQuerySql());
        } catch (OnlDragException e) {
            throw new OnlDragException(e.getMessage());
        }
        //1.查询数据源
        OnlDragDataSource dragDataSource = onlDragDatasourceDao.get(dataset.getDbSource());
        if (dragDataSource == null) {
            throw new OnlDragException("数据源不存在");
        }
        //2.构造查询API的参数
        Map<String, Object> paramMap = this.buildQueryParams(dataset, dataset.getQuerySql(), params);
        //获得执行sql
        executeSql = buildExecutableSql(dataset, paramMap, token);

        // Paging happens only when the merged parameters contain pageNo, with 1 and 10 as the
        // defaults given to toInt. The total comes from a count query on the same source, and the
        // SQL is then rewritten for that page. Without pageNo, "total" is put into the result as
        // null.
        if (!CollectionUtils.isEmpty(paramMap) && paramMap.containsKey("pageNo")) {
            int pageNo = DragCommonUtil.toInt(paramMap.get("pageNo"), 1);
            int pageSize = DragCommonUtil.toInt(paramMap.get("pageSize"), 10);
            //4.1 取出查询总数的sql
            String totalSql = DragDbUrlUtil.getCountSql(executeSql);
            //4.2 查询总数据量
            Map<String, Object> totalMap = (Map<String, Object>) onlDragDynamicDbUtil.findOne(dragDataSource.getId(), totalSql, new Map[0]);
            // total is set only when the count row has a "total" column; e.g. {total=42} gives 42,
            // otherwise it stays null.
            if (!CollectionUtils.isEmpty(totalMap) && totalMap.containsKey("total")) {
                total = DragCommonUtil.toInt(totalMap.get("total"), 0);
            }
            //4.3返回
            executeSql = MiniDaoUtil.createPageSql(dragDataSource.getDbUrl(), executeSql, pageNo, pageSize);

        }
        try {
            // Any failure while running the SQL or loading dictionaries, the 1000-row limit
            // included, is logged and rethrown with the "SQL执行失败" prefix and the cause's message.
            result = this.getChartData(dragDataSource.getId(), executeSql);
            result.put("total", total);
            //3.2 获取字典数据
            addDictOptions(dataset, result);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OnlDragException("SQL执行失败！=> " + e.getMessage());
        }

        return result;
    }

    /**
     * 获取API数据
     *
     * @param dataset 数据集参数
     * @param params  参数
     * @param token   token
     * @return 返回值
     */
    @Override
    public Map<String, Object> getApiData(OnlDragDatasetHeadPage dataset, Object params, String token) {
        Map<String, Object> result = new HashMap<>(5);
        try {
            //构造解析解析样本
            String querySql = dataset.getQuerySql();
            // System variables from the token's user info are filled in before the parameters are
            // merged. buildQueryParams keeps only stored parameters whose names still appear in
            // the resulting text.
            Map userInfo = dragTokenClient.getUserInfo(token);
            //2.替换系统变量
            if (DragCommonUtil.isNotEmpty((Object) querySql)) {
                querySql = DragSqlHelper.fillNamedSql(querySql, userInfo, null);
                querySql = DragSqlHelper.escapeSql(querySql);
            }
            //3.根据入参构造解析sql
            Map<String, Object> resultMap = this.buildQueryParams(dataset, querySql, params);
            //4.替换API内的变量
            String querySqlNew = DragSqlHelper.processSqlTemplate(querySql, resultMap);
            //5.渲染
            String executeSql = TemplateRenderer.render(querySqlNew, resultMap);
            //6.构造请求样本
            String apiSend = executeSql;
            apiSend = apiSend.replace("'", "");
            String text = "";
            //7.请求API ,数据转换
            String method = dataset.getApiMethod();
            // A blank method or exactly "get" sends through quoteIdentifier with the token; any
            // other method goes through fillSqlWithJson with no body.
            if (StringUtils.isBlank(method) || "get".equals(method)) {
                text = DragSqlHelper.quoteIdentifier(apiSend, token);

            } else {
                text = DragSqlHelper.fillSqlWithJson(apiSend, token, null);
            }
            // Non-empty response text must parse as a JSON array. Any failure in this method
            // surfaces as "json解析失败", with the cause only in the log.
            if (DragCommonUtil.isNotEmpty((Object) text)) {
                JSONArray jsonArray = JSONArray.parseArray(text);
                result.put("data", jsonArray);
            }
            addDictOptions(dataset, result);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OnlDragException("json解析失败 ");
        }
        return result;
    }

    /**
     * 根据地图代码获取地图数据
     */
    @Override
    public Map<String, Object> getMapDataByCode(String code) {
        Map<String, Object> result = new HashMap<>(5);
        //如果值的长度小于6，向右补零
        String full = "";
        int l = 6;
        String l2 = "00";
        // Codes shorter than six characters are right-padded with zeros; e.g. "11" becomes
        // "110000".
        if (code.length() < l) {
            code = org.apache.commons.lang3.StringUtils.rightPad(code, 6, "0");
        }
        //判断字符串是否以00结尾
        boolean b = code.endsWith(l2);
        // A padded code ending in "00" gets the "_full" suffix in the request: "110000" asks for
        // "110000_full", while "110101" gets no suffix.
        if (b) {
            full = "_full";
        }
        //查询redis缓存，存在不请求
        String url = "https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}";
        // The cache key is the URL template plus the padded code, not the formatted URL. A cached
        // non-empty value skips the HTTP call, and set is called without an expiry argument.
        Object objFromRedis = redisUtil.get(url + code);
        Object obj;
        if (ObjectUtil.isEmpty(objFromRedis)) {
            // StrFormatter fills the template's two {} placeholders in order, with the code and
            // then the suffix.
            String detailMapUrl = StrFormatter.format(url, code, full);
            obj = HttpUtil.get(detailMapUrl, String.class).getBody();
            redisUtil.set(url + code, obj);
        } else {
            obj = objFromRedis;
        }

        result.put("mapData", obj);
        return result;
    }

    /**
     * 获取JSON 数据
     *
     * @param dataset 数据集参数
     * @return 结果
     */
    @Override
    public Map<String, Object> getJsonData(OnlDragDatasetHeadPage dataset) {
        Map<String, Object> result = new HashMap<>(5);
        try {
            String querySql = dataset.getQuerySql();
            // The stored querySql holds the JSON itself, and it must be an array: an object fails
            // the cast and is reported as "json解析失败".
            JSONArray jsonArray = (JSONArray) JSON.parse(querySql, Feature.OrderedField);
            result.put("data", jsonArray);
            //7 获取字典数据
            addDictOptions(dataset, result);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OnlDragException("json解析失败 ");
        }
        return result;
    }

    @Override
    public Map<String, Object> getTotalData(String tableName, String compName, JSONObject condition, JSONObject config, OnlDragLoginUserVo onlDragLoginUserVo) {
        // A formType of "design" in any letter case goes to the MongoDB service; every other
        // value, including a missing one, goes to the SQL service.
        Map<String, Object> data;
        //判断表单来源
        if ("design".equalsIgnoreCase(config.getString("formType"))) {
            data = onlDragMongodbService.queryMongodbData(tableName, compName, condition, config, onlDragLoginUserVo);
        } else {
            data = onlDragSqlService.querySqlData(tableName, compName, condition, config);
        }
        return data;
    }

    @Override
    public Map<String, Object> getTableTotalData(String tableName, String compName, JSONObject condition, JSONObject config, OnlDragLoginUserVo onlDragLoginUserVo) {
        Map<String, Object> data;
        //表格数据统计 固定一个type  JPivotTable
        if ("design".equalsIgnoreCase(config.getString("formType"))) {
            data = onlDragMongodbService.queryMongodbData(tableName, "JPivotTable", condition, config, onlDragLoginUserVo);
        } else {
            data = onlDragSqlService.getTableTotalData(tableName, condition, config);
        }
        // condition must be non-null, since the sort spec is read from it. When a sort spec is
        // present, the rows under "rawData" are re-sorted using config and put back into the same
        // map.
        JSONObject sorts = condition.getJSONObject("sorts");
        //排序不为空则排序
        if (DragCommonUtil.isNotEmpty(sorts)) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("rawData");
            rows = DragCipherUtil.sort(rows, config, sorts);
            data.put("rawData", rows);
        }
        return data;
    }

    /**
     * Counts with both flags false, the same rule saveDragDatasetHead applies to dataset name
     * clashes.
     */
    @Override
    public Integer count(OnlDragDatasetHead onlDragDatasetHead) {
        int count = onlDragDatasetHeadDao.count(onlDragDatasetHead, false, false);
        return count;
    }

    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject config, JSONArray condition) {
        Map<String, Object> data;
        // config must contain formType: its value is the receiver of equalsIgnoreCase, so a
        // missing one throws NullPointerException.
        if (config.getString("formType").equalsIgnoreCase("design")) {
            data = onlDragMongodbService.getRawTableData(tableName, config, condition);
        } else {
            data = onlDragSqlService.getRawTableData(tableName, config, condition);
        }
        return data;
    }

    private Map<String, Object> addDictOptions(OnlDragDatasetHeadPage datasetHead, Map<String, Object> result) {
        //3.1 获取数据集字段列表
        List<OnlDragDatasetItem> datasetItemList = datasetHead.getDatasetItemList();

        //3.2过滤数据集字段字典项列表
        Map<String, Object> dictOptions = new HashMap<>(5);
        // The item list must be non-null because it is streamed directly; only items with a
        // non-blank dictCode are looked up.
        List<OnlDragDatasetItem> dictItems = datasetItemList.stream().filter(t -> org.apache.commons.lang3.StringUtils.isNotBlank(t.getDictCode())).collect(Collectors.toList());

        //3.3遍历填充所有字段字典项数据
        for (int i = 0; i < dictItems.size(); i++) {
            OnlDragDatasetItem item = dictItems.get(i);
            String table = item.getDictTable();
            String dictCode = item.getDictCode();
            String text = item.getDictText();
            List ls = null;
            // An item with both a dict table and dict text reads its options from that table,
            // passing text and dictCode; otherwise the dictionary named by dictCode is used.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(table) && org.apache.commons.lang3.StringUtils.isNotBlank(text)) {
                ls = onlDragExternalService.getTableDictItems(table, text, dictCode);
            } else {
                ls = onlDragExternalService.getDictItems(dictCode);
            }

            if (dictOptions.get(dictCode) == null) {
                dictOptions.put(item.getFieldName(), ls);
            }
        }
        // Options are keyed by field name and stored in result under "dictOptions"; the same map
        // is also returned.
        result.put("dictOptions", dictOptions);
        return dictOptions;
    }

    /**
     * 发送API请求，返回JSON数组
     */
    public Object sendHttpRequest(String url, String method, String crudToken) {
        Object data;
        log.debug("拖拽API 查询sendHttpRequest 原始API=> " + url);
        // Named variables in the URL are filled from the token's user info and escaped, then all
        // single quotes are removed before sending.
        Map userInfo = dragTokenClient.getUserInfo(crudToken);
        String apiServiceUrl = DragSqlHelper.escapeSql(DragSqlHelper.fillNamedSql(url, userInfo, null));
        log.debug("拖拽API 查询sendHttpRequest 替换后API=> " + apiServiceUrl);
        log.debug("拖拽API 查询sendHttpRequest Method=> " + method);
        if (apiServiceUrl.contains("'")) {
            apiServiceUrl = apiServiceUrl.replace("'", "");
        }
        Object result = null;
        String text = "";
        try {
            //附上token获取数据
            if ("get".equals(method)) {
                text = DragSqlHelper.quoteIdentifier(apiServiceUrl, crudToken);
            } else {
                JSONObject jsonBody = DragSqlHelper.parseJsonConfig(apiServiceUrl);
                text = DragSqlHelper.fillSqlWithJson(apiServiceUrl, crudToken, jsonBody);
            }

            log.debug("拖拽API 查询sendHttpRequest result=> " + text);
            data = (JSONArray) JSON.parse(text, Feature.OrderedField);
            result = data;
        } catch (ResourceAccessException e) {
            log.warn("连接超时:" + e.getMessage());
            throw new OnlDragException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 构造查询参数
     *
     * @param datasetHead 数据集
     * @param sql         原始SQL
     * @param obj         参数
     * @return 结果
     */
    public Map buildQueryParams(OnlDragDatasetHeadPage datasetHead, String sql, Object obj) {
        Map<String, Object> paramMap = new HashMap<>(5);
        // Starts from the dataset's stored parameters, with their stored values, keeping only
        // those whose names appear in the SQL at an index above zero.
        List<OnlDragDatasetParam> queryParam = this.onlDragDatasetParamDao.selectByMainId(datasetHead.getId());
        for (OnlDragDatasetParam datasetParam : queryParam) {
            if (sql.indexOf(datasetParam.getParamName()) > 0) {
                paramMap.put(datasetParam.getParamName(), datasetParam.getParamValue());
            }
        }

        // Request parameters are serialized to JSON, read back as a Map and merged on top. A
        // request value replaces a stored one only when it is non-null and non-blank: stored {n=5}
        // with request {n=""} keeps 5, while {n="7"} gives 7. Keys that appear only in the request
        // are always added.
        Map<String, Object> paramMapHead = (Map<String, Object>) JSONObject.parseObject(JSON.toJSONString(obj), Map.class);
        if (paramMapHead != null && paramMapHead.size() > 0) {
            paramMap = Stream.concat(paramMap.entrySet().stream(), paramMapHead.entrySet().stream())
                    .collect(() -> new HashMap<String, Object>(), (m, e) -> {
                        Object p2 = e.getValue();
                        //如果第二个参数存在，覆盖
                        if (!m.containsKey(e.getKey()) || (p2 != null && StringUtils.isNotBlank(p2.toString()))) {
                            m.put(e.getKey(), p2);
                        }
                    }, Map::putAll);
        }
        return paramMap;
    }

    /**
     * 构件最终sql执行样本
     *
     * @param datasetHead 数据集参数
     * @param paramMap    参数
     * @param crudToken   token
     * @return 最终SQL
     */
    public String buildExecutableSql(OnlDragDatasetHeadPage datasetHead, Map paramMap, String crudToken) {
        // The stored SQL is decoded, then system variables are filled from the token's user info,
        // before the parameters are rendered in.
        String decodeQuerySql = DragSqlHelper.decodeSqlText(datasetHead.getQuerySql());
        String querySql = DragSqlHelper.fillSql(decodeQuerySql, dragTokenClient.getUserInfo(crudToken));
        log.debug("执行sql:" + querySql);
        //处理一下特殊字符
        Map<String, Object> params = new HashMap<>(5);
        for (Object key : paramMap.keySet()) {
            // Every value becomes a string, with null and empty turned into "". Each passes
            // through renderTemplate with no context before the final render, and keys are
            // stringified as well.
            String value = paramMap.get(key) == null ? "" : paramMap.get(key).toString();
            if (DragCommonUtil.isEmptyObject((Object) value)) {
                value = "";
            }
            String pureText = DragSqlHelper.renderTemplate(value, null);
            String field = pureText;
            if (field.contains(",")) {
            }
            params.put(key.toString(), field);
        }
        querySql = TemplateRenderer.render(querySql, params);
        return querySql;
    }
}
