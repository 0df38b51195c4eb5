/*
 * Serves the dataset screens under /drag/onlDragDatasetHead: create, edit, delete and list dataset
 * headers and their groups, read their fields from SQL or an API, and load chart data. Handlers
 * take request context (tenant id via RequestUtil, user name and roles via the token client, and
 * an access token from the "token" query parameter or else the X-Access-Token header) and then
 * hand off to IOnlDragDatasetHeadService. Saves, edits and chart loads first pass the SQL through
 * TableUtil.checkSql. Between calls the controller keeps no state beyond its injected
 * collaborators. Chart loading picks its data path from the dataset's dataType.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.util.DragChartDataUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.util.RequestUtil;
import org.jeecg.modules.drag.util.TableUtil;
import org.jeecg.modules.drag.vo.DragLogDTO;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * 数据集主表
 * 前端控制器
 * </p>
 *
 */
@RestController("onlDragDatasetHeadController")
@RequestMapping("/drag/onlDragDatasetHead")
public class OnlDragDatasetHeadController {

    private static final Logger log = LoggerFactory.getLogger(OnlDragDatasetHeadController.class);

    @Autowired
    private final IOnlDragDatasetHeadService onlDragDatasetHeadService;

    @Autowired
    private final IOnlDragDatasetItemService onlDragDatasetItemService;

    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    @Autowired
    private IOnlDragExternalService onlDragExternalService;

    /**
     * Resolves the current user name and roles from the request; used by the list filter and
     * getLoginUser.
     */
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;
    /**
     * Read only in the getChartData error path, where a per-source counter becomes the log's cost
     * time.
     */
    @Autowired
    @Lazy
    private DragRedisUtil redisUtil;
    /**
     * Its SaaS mode decides how listDatasetHead scopes the query.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Pages dataset headers after narrowing the bound filter entity by SaaS mode. With "created",
     * only the caller's own records are asked for. With "tenant", the tenant id from the request
     * is used. Any other mode adds no scope. A non-empty name is rewritten by buildLikePattern
     * before the service runs the page query.
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<?> listDatasetHead(OnlDragDatasetHead onlDragDatasetHead,
                                     @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                     @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                     HttpServletRequest req) {
        Result<Object> result = new Result<>();
        String username = onlDragTokenClient.getUsername(req);
        String saasMode = jmBaseConfig.getSaasMode();
        if ("created".equals(saasMode)) {
            onlDragDatasetHead.setCreateBy(username);
        } else if ("tenant".equals(saasMode)) {
            // The tenant id arrives as a string and is converted with EmptyCheckUtil.toInteger
            // before it is set on the filter.
            Integer tenantId = EmptyCheckUtil.toInteger(RequestUtil.getTenantId(req));
            onlDragDatasetHead.setTenantId(tenantId);
        }

        if (EmptyCheckUtil.isNotEmpty(onlDragDatasetHead.getName())) {
            onlDragDatasetHead.setName(DragChartDataUtil.buildLikePattern(onlDragDatasetHead.getName()));
        }

        result.setResult(onlDragDatasetHeadService.pageList(onlDragDatasetHead, pageNo, pageSize));
        return result;
    }

    /**
     * 添加
     *
     * @param pageSheet
     * @return
     */
    @AutoLog(value = "数据集主表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody OnlDragDatasetHeadPage pageSheet, HttpServletRequest req) {
        // The tenant id goes on the new header before the page properties are copied over it.
        // Integer.parseInt throws on a non-numeric tenant value and stops the add.
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        String tenantId = RequestUtil.getTenantId(req);
        if (StringUtils.isNotBlank(tenantId)) {
            onlDragDatasetHead.setTenantId(Integer.parseInt(tenantId));
        }
        // Rejected SQL ends the request here by exception, before any copy or save. The item and
        // param lists are passed on their own because only the header receives copied properties.
        TableUtil.checkSql(pageSheet.getQuerySql());
        BeanUtils.copyProperties(pageSheet, onlDragDatasetHead);
        return onlDragDatasetHeadService.saveDragDatasetHead(onlDragDatasetHead, pageSheet.getDatasetItemList(), pageSheet.getDatasetParamList());
    }

    /**
     * 添加
     *
     * @param head
     * @return
     */
    @AutoLog(value = "数据集分组-添加")
    @PostMapping(value = "/addGroup")
    public Result<?> addGroup(@RequestBody OnlDragDatasetHead head, HttpServletRequest request) {

        // The tenant id is applied only when the request carries a non-blank one. A non-numeric
        // value fails in parseInt.
        String tenantId = RequestUtil.getTenantId(request);
        if (StringUtils.isNotBlank(tenantId)) {
            head.setTenantId(Integer.parseInt(tenantId));
        }
        return onlDragDatasetHeadService.saveDataSetGroup(head);
    }

    /**
     * 更新分组
     *
     * @param onlDragDatasetHead
     * @return
     */
    @AutoLog(value = "数据集分组-添加")
    @PostMapping(value = "/updateGroup")
    public Result<?> updateGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead) {
        // Unlike addGroup, no tenant id is taken from the request; the body goes to the service
        // unchanged.
        return onlDragDatasetHeadService.updateDataSetGroup(onlDragDatasetHead);
    }

    /**
     * 编辑
     *
     * @param pageSheet
     * @return
     */
    @AutoLog(value = "数据集-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody OnlDragDatasetHeadPage pageSheet, HttpServletRequest request) {
        // The order differs from add: properties are copied first, then the SQL is checked, then
        // the request's tenant id is set. A non-blank tenant from the request therefore replaces
        // any tenantId copied from the body.
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        BeanUtils.copyProperties(pageSheet, onlDragDatasetHead);
        TableUtil.checkSql(onlDragDatasetHead.getQuerySql());
        String tenantId = RequestUtil.getTenantId(request);
        if (StringUtils.isNotBlank(tenantId)) {
            onlDragDatasetHead.setTenantId(Integer.parseInt(tenantId));
        }
        return onlDragDatasetHeadService.updateDragDatasetHead(onlDragDatasetHead, pageSheet.getDatasetItemList(), pageSheet.getDatasetParamList());
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集分组-通过id删除")
    @DeleteMapping(value = "/delDragDataSetHeadGroup")
    public Result<?> delDragDataSetHeadGroup(@RequestParam(name = "id", required = true) String id) {
        // Removes a group record; the service builds the Result, including any refusal.
        return onlDragDatasetHeadService.delDragDataSetHeadGroup(id);
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集主表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        // Removes a dataset header by id; the service decides what else goes with it and returns
        // the Result.
        return onlDragDatasetHeadService.delDragDataSetHead(id);
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集主表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // Returns only the header row from getById, without items or params; see queryAllById for
        // the full view. An unknown id yields an OK result with no data.
        OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadService.getById(id);
        return Result.OK(onlDragDatasetHead);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param onlDragDatasetHead
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, OnlDragDatasetHead onlDragDatasetHead) {
        // Step.1 查询主表及明细
        List<OnlDragDatasetHeadPage> pageList = new ArrayList<OnlDragDatasetHeadPage>();
        // Builds one export row per matching header and attaches that header's items with one
        // selectByMainId query each, so a list of 20 headers costs 21 queries.
        List<OnlDragDatasetHead> onlDragDatasetHeads = onlDragDatasetHeadService.getlist(onlDragDatasetHead);
        for (OnlDragDatasetHead head : onlDragDatasetHeads) {
            OnlDragDatasetHeadPage vo = new OnlDragDatasetHeadPage();
            BeanUtils.copyProperties(head, vo);
            List<OnlDragDatasetItem> onlDragDatasetItemList = onlDragDatasetItemService.selectByMainId(head.getId());
            vo.setDatasetItemList(onlDragDatasetItemList);
            pageList.add(vo);
        }

        // Step.2 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", "数据集主表");
        mv.addObject("entity", OnlDragDatasetHeadPage.class);
        mv.addObject("params", new ExportParams("数据集主表数据", "导出人", "数据集主表"));
        mv.addObject("data", pageList);
        return mv;
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping("/queryAllById")
    public Result<?> queryAllById(@RequestParam(name = "id", required = true) String id) {
        // Returns the service's page view of the dataset, not the bare header that queryById
        // gives.
        OnlDragDatasetHeadPage onlDragDatasetHead = onlDragDatasetHeadService.queryById(id);
        return Result.OK(onlDragDatasetHead);
    }

    /**
     * 获取拖拽测试报表数据
     *
     * @param pageSheet
     * @return
     */
    @PostMapping("/getChartData")
    @Deprecated
    public Result<?> getChartData(@RequestBody OnlDragDatasetHeadPage pageSheet, HttpServletRequest req) {
        // Only the id from the body is used. The SQL and data source are read again from the
        // stored dataset, and that stored SQL is checked once more before it runs.
        log.debug("============sql拖拽加载表数据getChartData==========");
        OnlDragDatasetHeadPage onlDragDatasetHead = onlDragDatasetHeadService.queryById(pageSheet.getId());

        String querySql = onlDragDatasetHead.getQuerySql();

        TableUtil.checkSql(querySql);

        // The data source id comes from the stored dataset's dbSource. If no source resolves, the
        // call ends with an error before any query.
        DynamicDataSourceVo source = onlDragDataSourceService.getDynamicDbSourceById(onlDragDatasetHead.getDbSource());
        if (source == null) {
            return Result.error("数据源不存在");
        }
        Map map;
        try {
            map = onlDragDatasetHeadService.getChartData(source.getId(), querySql);
        } catch (Exception e) {
            //记录连接错误日志
            DragLogDTO jimuReportLog = new DragLogDTO();
            // Each data source gets its own Redis key. The integer stored there, or 0 when absent,
            // is recorded as the log's cost time.
            String key = String.format("drag:error:dbconn:%s", source.getId());
            // The nested try keeps a failure in writing the log from hiding the query error. The
            // response still carries the first exception's message.
            try {
                jimuReportLog.setIp(DragChartDataUtil.getHostFromUrl(source.getDbUrl()));
                jimuReportLog.setRequestUrl(source.getDbUrl());
                jimuReportLog.setRequestParam(onlDragDatasetHead.getQuerySql());
                // The userid field carries the data source id and the username field carries the
                // dataset's creator, not the caller.
                jimuReportLog.setUserid(source.getId());
                jimuReportLog.setUsername(onlDragDatasetHead.getCreateBy());
                jimuReportLog.setRequestType("drag");
                jimuReportLog.setCostTime((long) EmptyCheckUtil.getInt(redisUtil.get(key), 0));
                jimuReportLog.setLogContent(e.getMessage());
                jimuReportLog.setLogType(2);
                jimuReportLog.setOperateType(2);
                jimuReportLog.setCreateTime(new Date());
                this.onlDragExternalService.addLog(jimuReportLog);
            } catch (Exception e2) {
                log.error("拖拽数据源连接错误日志新增" + e2.getMessage(), e2);
            }
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }
        return Result.OK(map);
    }

    /**
     * 解析sql返回字段列表
     *
     * @param params
     * @return
     */
    @PostMapping("/queryFieldBySql")
    @RequiresPermissions("drag:analysis:sql")
    public Result<?> queryFieldBySql(@RequestBody JSONObject params) {
        // Guarded by the drag:analysis:sql permission. The SQL is checked before any data source
        // is looked up, and a check failure keeps its exception code in the error result.
        log.debug("============拖拽解析sql==========");
        String sql = params.getString("sql");

        try {
            TableUtil.checkSql(sql);
        } catch (OnlDragException e) {
            return Result.error(e.getExceptionCode(), "SQL解析失败：" + e.getMessage());
        }

        String dbCode = params.getString("dbCode");
        Object sqlParam = params.get("paramArray");
        // dbCode picks the data source; paramArray is passed to the parser as-is, in whatever JSON
        // shape the client sent.
        DynamicDataSourceVo source = onlDragDataSourceService.getDynamicDbSourceById(dbCode);
        if (source == null) {
            return Result.error("数据源不存在");
        }
        try {
            // An OnlDragException from parsing keeps its own code and message. Any other exception
            // returns only its message.
            return Result.OK("解析成功", onlDragDatasetHeadService.parseSql(sql, source.getId(), sqlParam));
        } catch (Exception e) {
            if (e instanceof OnlDragException) {
                OnlDragException oje = (OnlDragException) e;
                return Result.error(oje.getExceptionCode(), oje.getMessage());
            }
            return Result.error(e.getMessage());
        }
    }

    /**
     * 解析Api返回字段列表
     *
     * @param params
     * @return
     */
    @PostMapping("/queryFieldByApi")
    public Result<?> queryFieldByApi(@RequestBody JSONObject params, HttpServletRequest request) {
        // Reads the field list of an external API. The token from the query parameter wins; the
        // X-Access-Token header is used only when that is empty, and the token is passed on with
        // the URL and method.
        String url = params.getString("api");
        String method = params.getString("method");
        Object apiParam = params.get("paramArray");
        String token = request.getParameter("token");
        if (EmptyCheckUtil.isEmpty(token)) {
            token = request.getHeader("X-Access-Token");
        }
        log.info("拖拽queryFieldByApi:: api= " + url + ", method= " + method);
        List list = onlDragDatasetHeadService.queryFieldByApi(url, method, apiParam, token);
        return Result.OK("API解析成功", list);
    }

    /**
     * @param params
     * @param req
     * @return
     */
    @SignatureValidation
    @PostMapping("/getAllChartData")
    public Result<?> getAllChartData(@RequestBody JSONObject params, HttpServletRequest req) {
        // Guarded by @SignatureValidation. The token is resolved the same way as in
        // queryFieldByApi, query parameter first.
        log.debug("============拖拽加载数据getAllChartData==========");
        String id = params.getString("id");
        Object sqlParam = params.get("params");
        String token = req.getParameter("token");
        if (EmptyCheckUtil.isEmpty(token)) {
            token = req.getHeader("X-Access-Token");
        }
        // 1、根据资源ID查询数据集
        OnlDragDatasetHeadPage datasetHeadPage = onlDragDatasetHeadService.queryById(id);
        // 2、加载数据
        Map data = new HashMap(5);
        // A dataType of "sql" runs the stored query and "api" calls the stored endpoint, both with
        // the request params and token. Any other value, null included, is served by getJsonData,
        // which receives neither params nor token.
        String dataType = datasetHeadPage.getDataType();
        if ("sql".equals(dataType)) {
            data = onlDragDatasetHeadService.getSqlData(datasetHeadPage, sqlParam, token);
        } else if ("api".equals(dataType)) {
            data = onlDragDatasetHeadService.getApiData(datasetHeadPage, sqlParam, token);
        } else {
            data = onlDragDatasetHeadService.getJsonData(datasetHeadPage);
        }
        return Result.OK(data);
    }


    /**
     * 查询一级分类
     *
     * @return
     */
    @GetMapping("/getAllGroup")
    public Result<?> getAllGroup(HttpServletRequest req) {

        // Returns the service's top-level group list; the request is not read.
        List<OnlDragDatasetHead> allGroup = onlDragDatasetHeadService.queryToplist();
        return Result.OK(allGroup);
    }

    @GetMapping("/getDictByCodes")
    public Result<?> getDictByCodes(@RequestParam(name = "codes", required = true) String codes) {
        // The codes are split on commas, so "sex,status" asks for two dictionaries. String.split
        // drops trailing empty entries, so "sex," asks for one.
        String[] codeList = codes.split(",");
        List<String> collect = Arrays.stream(codeList).collect(Collectors.toList());
        Object manyDictItems = onlDragExternalService.getManyDictItems(collect, null);
        return Result.OK(manyDictItems);
    }

    @GetMapping("/getMapDataByCode")
    public Result<?> getMapDataByCode(@RequestParam(name = "code", required = true) String geoCode) {

        // The geo code is passed to the service unchanged and its result is returned as-is.
        Object result = onlDragDatasetHeadService.getMapDataByCode(geoCode);
        return Result.OK(result);
    }

    @GetMapping("/getLoginUser")
    public Result<?> getLoginUser(HttpServletRequest req) {
        // Roles are fetched only once a non-blank user name is found. The result map then holds
        // exactly username and roles; without a user name an error result is returned.
        String username = onlDragTokenClient.getUsername(req);
        if (StringUtils.isNotBlank(username)) {
            String[] roles = onlDragTokenClient.getRoles(req);
            Map result = new HashMap(3);
            result.put("username", username);
            result.put("roles", roles);
            return Result.OK(result);
        }
        return Result.error("");
    }

    /**
     * @param params
     * @param req
     * @return
     */
    @SignatureValidation
    @PostMapping("/getTotalData")
    public Result<?> getTotalData(@RequestBody JSONObject params, HttpServletRequest req) {
        // Guarded by @SignatureValidation. condition and config are turned into JSONObject by
        // fastjson's toJSON. A body whose condition or config is a JSON array makes the cast throw
        // a ClassCastException.
        log.debug("============根据条件获取表数据getDataByCondition==========");
        String tableName = params.getString("tableName");
        String compName = params.getString("compName");
        JSONObject condition = (JSONObject) JSONObject.toJSON(params.get("condition"));
        JSONObject config = (JSONObject) JSONObject.toJSON(params.get("config"));
        Map result;
        // Only the compName "JPivotTable" goes to getTableTotalData; every other component name,
        // null included, uses getTotalData.
        if ("JPivotTable".equals(compName)) {
            result = onlDragDatasetHeadService.getTableTotalData(tableName, compName, condition, config);
        } else {
            result = onlDragDatasetHeadService.getTotalData(tableName, compName, condition, config);
        }
        return Result.OK(result);
    }

    @PostMapping("/getRawTableData")
    public Result<?> getRawTableData(@RequestBody JSONObject params, HttpServletRequest req) {
        log.debug("============TODO 根据条件获取表格数据getDataByCondition==========");
        // Here condition is read as a JSON array, unlike the object form in getTotalData, and
        // config is taken straight from the body as a JSONObject.
        String tableName = params.getString("tableName");
        JSONObject config = params.getJSONObject("config");
        JSONArray condition = (JSONArray) JSONArray.toJSON(params.get("condition"));

        Map result = onlDragDatasetHeadService.getRawTableData(tableName, config, condition);
        return Result.OK(result);
    }

    /**
     * Spring uses this constructor to inject all seven collaborators. The assignments are what set
     * the two final service fields.
     */
    public OnlDragDatasetHeadController(IOnlDragDatasetHeadService onlDragDatasetHeadService,
                                        IOnlDragDatasetItemService onlDragDatasetItemService,
                                        IOnlDragDataSourceService onlDragDataSourceService,
                                        IOnlDragExternalService onlDragExternalService,
                                        JmReportTokenClient onlDragTokenClient,
                                        DragRedisUtil redisUtil,
                                        JmReportBaseConfig jmBaseConfig) {
        this.onlDragDatasetHeadService = onlDragDatasetHeadService;
        this.onlDragDatasetItemService = onlDragDatasetItemService;
        this.onlDragDataSourceService = onlDragDataSourceService;
        this.onlDragExternalService = onlDragExternalService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.redisUtil = redisUtil;
        this.jmBaseConfig = jmBaseConfig;

    }
}
