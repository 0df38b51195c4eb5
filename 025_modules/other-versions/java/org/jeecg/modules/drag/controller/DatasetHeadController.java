/*
 * Serves the dataset definitions behind a drag-and-drop chart designer under
 * /drag/onlDragDatasetHead: listing, saving, editing, deleting and exporting dataset heads and
 * their groups, and loading the data or field lists they describe. Handlers read request
 * parameters or a JSON body and take the caller's username, roles or tenant id from the request
 * through the token client and DragTokenUtils. Any SQL passes SqlCheckUtil.checkSql before the
 * service sees it. The work then goes to IOnlDragDatasetHeadService, and the outcome is wrapped in
 * Result. SQL-level lookups first resolve a data source and return an error when it is absent, and
 * failed chart queries are recorded through IOnlDragExternalService.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.util.DragCipherUtil;
import org.jeecg.modules.drag.util.DragCommonUtil;
import org.jeecg.modules.drag.util.DragTokenUtils;
import org.jeecg.modules.drag.util.RedisUtil;
import org.jeecg.modules.drag.util.SqlCheckUtil;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.vo.DragLogDTO;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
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
 * 数据集
 *
 */

@RestController("onlDragDatasetHeadController")
@RequestMapping("/drag/onlDragDatasetHead")
public class DatasetHeadController {

    private static final Logger log = LoggerFactory.getLogger(DatasetHeadController.class);
    /**
     * Main collaborator: nearly every handler delegates its storage, parsing or data loading to
     * this service.
     */
    @Autowired
    private final IOnlDragDatasetHeadService onlDragDatasetHeadService;

    /**
     * Used only by the Excel export, to attach item rows to each exported head.
     */
    @Autowired
    private final IOnlDragDatasetItemService onlDragDatasetItemService;

    /**
     * Turns a stored data source id or a client-supplied dbCode into a DynamicDataSourceVo; a null
     * result is reported as a missing data source.
     */
    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;

    /**
     * Lazy proxy, resolved on first use; it writes failure log entries and fetches dictionary
     * items.
     */
    @Lazy
    @Autowired
    private IOnlDragExternalService onlDragExternalService;

    /**
     * Source of the caller's username, roles, token and user info; the handlers never parse the
     * request for these themselves.
     */
    @Lazy
    @Autowired
    private JmReportTokenClient onlDragTokenClient;

    /**
     * Read only on the chart failure path, to fetch a recorded cost time for the log entry.
     */
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * Supplies the SaaS mode that decides how listDatasetHeads scopes its query.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Stores all seven collaborators passed in by the container.
     */
    public DatasetHeadController(IOnlDragDatasetHeadService onlDragDatasetHeadService, IOnlDragDatasetItemService onlDragDatasetItemService, IOnlDragDataSourceService onlDragDataSourceService, IOnlDragExternalService onlDragExternalService, JmReportTokenClient onlDragTokenClient, RedisUtil redisUtil, JmReportBaseConfig jmBaseConfig) {
        this.onlDragDatasetHeadService = onlDragDatasetHeadService;
        this.onlDragDatasetItemService = onlDragDatasetItemService;
        this.onlDragDataSourceService = onlDragDataSourceService;
        this.onlDragExternalService = onlDragExternalService;
        this.onlDragTokenClient = onlDragTokenClient;
        this.redisUtil = redisUtil;
        this.jmBaseConfig = jmBaseConfig;
    }

    /**
     * 分页列表查询
     *
     * @param onlDragDatasetHead
     * @param pageNo
     * @param pageSize
     * @return
     */
    @RequestMapping(value = "/list", method = RequestMethod.GET)
    public Result<?> listDatasetHeads(OnlDragDatasetHead onlDragDatasetHead,
                                      @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                      @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                      HttpServletRequest req) {
        Result<Object> result = new Result<>();
        // Resolved before the mode check because "created" mode filters the page by creator; in
        // "tenant" mode the tenant id from the request is used instead, and any other mode adds no
        // scoping.
        String username = onlDragTokenClient.getUsername(req);
        // SaaS模式
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            // SaaS隔离模式（通过用户）
            onlDragDatasetHead.setCreateBy(username);
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            // SaaS隔离模式（通过租户）
            onlDragDatasetHead.setTenantId(DragCommonUtil.toInt(DragTokenUtils.getTenantId(req)));
        }
        // A non-empty name filter is rewritten by convertQueryValue before querying; a null or
        // empty name is left as is and passed to the service unchanged.
        if (DragCommonUtil.isNotEmpty((Object) onlDragDatasetHead.getName())) {
            onlDragDatasetHead.setName(DragCipherUtil.convertQueryValue(onlDragDatasetHead.getName()));
        }
        // With no paging parameters the defaults apply, so the first ten rows are requested.
        Object pageList = onlDragDatasetHeadService.pageList(onlDragDatasetHead, pageNo, pageSize);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param onlDragDatasetHeadPage
     * @return
     */
    @PostMapping("/add")
    public Result<?> addDatasetHead(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest req) {
        String username = onlDragTokenClient.getUsername(req);
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        // Counts against a fresh, empty entity, before any properties are copied in, so the
        // incoming fields do not narrow the count.
        Integer count = onlDragDatasetHeadService.count(onlDragDatasetHead);
        int thousand = 1000;
        // The cap is inclusive: with 999 stored datasets the save goes ahead, with 1000 it is
        // refused.
        if (count >= thousand) {
            // The Base64 bytes become a MessageFormat pattern, and the cap value is passed to it
            // as the first argument.
            byte[] byte1 = Base64.getDecoder().decode("5L+d5a2Y5aSx6LSl77yM5YWN6LS554mI5pyA5aSa5Yib5bu6ezB95p2h5pWw5o2u6ZuGIQ==");
            return Result.error(MessageFormat.format(new String(byte1), thousand));
        }
        // Copies the head's own fields; the item and parameter lists stay on the page object and
        // are passed to the save separately.
        BeanUtils.copyProperties(onlDragDatasetHeadPage, onlDragDatasetHead);
        // The tenant id is applied only when the request carries a non-blank one; a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        String tenantId = DragTokenUtils.getTenantId(req);
        if (StringUtils.isNotBlank(tenantId)) {
            onlDragDatasetHead.setTenantId(Integer.parseInt(tenantId));
        }
        // The creator is set only when a username was resolved, so an anonymous save keeps
        // whatever createBy the body carried.
        if (StringUtils.isNotBlank(username)) {
            onlDragDatasetHead.setCreateBy(username);
        }
        String sql = onlDragDatasetHeadPage.getQuerySql();
        // Runs before the save, so if the check throws, nothing reaches saveDragDatasetHead.
        SqlCheckUtil.checkSql(sql);
        return onlDragDatasetHeadService.saveDragDatasetHead(onlDragDatasetHead, onlDragDatasetHeadPage.getDatasetItemList(), onlDragDatasetHeadPage.getDatasetParamList());
    }

    /**
     * Groups get only the tenant id from the request: no SQL check, no creator and no count cap.
     */
    @PostMapping("/addGroup")
    public Result<?> addDatasetGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead, HttpServletRequest request) {
        String tenantId = DragTokenUtils.getTenantId(request);
        if (StringUtils.isNotBlank(tenantId)) {
            onlDragDatasetHead.setTenantId(Integer.parseInt(tenantId));
        }
        return onlDragDatasetHeadService.saveDataSetGroup(onlDragDatasetHead);
    }

    /**
     * The body goes to the service as sent; unlike addGroup, no tenant id is applied.
     */
    @PostMapping("/updateGroup")
    public Result<?> updateDatasetGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead) {
        return onlDragDatasetHeadService.updateDataSetGroup(onlDragDatasetHead);
    }

    /**
     * 编辑
     *
     * @param onlDragDatasetHeadPage
     * @return
     */
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> editDatasetHead(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest req) {
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        BeanUtils.copyProperties(onlDragDatasetHeadPage, onlDragDatasetHead);
        // The SQL is read from the copied entity, so it is checked after copying and before the
        // tenant id is set or anything is updated.
        String sql = onlDragDatasetHead.getQuerySql();
        SqlCheckUtil.checkSql(sql);
        // The tenant id from the request replaces any tenant id sent in the body when present.
        String tenantId = DragTokenUtils.getTenantId(req);
        if (StringUtils.isNotBlank(tenantId)) {
            onlDragDatasetHead.setTenantId(Integer.parseInt(tenantId));
        }
        return onlDragDatasetHeadService.updateDragDatasetHead(onlDragDatasetHead, onlDragDatasetHeadPage.getDatasetItemList(), onlDragDatasetHeadPage.getDatasetParamList());
    }

    @DeleteMapping("/delDragDataSetHeadGroup")
    public Result<?> deleteDatasetGroup(@RequestParam(name = "id", required = true) String id) {
        // Group deletion has its own service call, separate from deleting a single dataset.
        return onlDragDatasetHeadService.delDragDataSetHeadGroup(id);
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @DeleteMapping("/delete")
    public Result<?> deleteDatasetHead(@RequestParam(name = "id", required = true) String id) {
        return onlDragDatasetHeadService.delDragDataSetHead(id);
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping("/queryById")
    public Result<?> queryDatasetHeadById(@RequestParam(name = "id", required = true) String id) {
        // Returns only the head entity; queryDatasetHeadDetailById returns the page object that
        // queryById builds.
        OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadService.getById(id);
        return Result.OK(onlDragDatasetHead);
    }

    /**
     * 导出excel
     *
     * @param request
     * @param onlDragDatasetHead
     */
    @RequestMapping("/exportXls")
    public ModelAndView exportDatasetHeadXls(HttpServletRequest request, OnlDragDatasetHead onlDragDatasetHead) {
        List<OnlDragDatasetHeadPage> pageList = new ArrayList<>();
        // The request's bound fields act as the filter for which heads are exported.
        List<OnlDragDatasetHead> onlDragDatasetHeadList = onlDragDatasetHeadService.getlist(onlDragDatasetHead);

        for (OnlDragDatasetHead datasetHead : onlDragDatasetHeadList) {
            OnlDragDatasetHeadPage vo = new OnlDragDatasetHeadPage();
            BeanUtils.copyProperties(datasetHead, vo);
            // Items are loaded with one service call per head, so the export costs one call for
            // the list plus one per head.
            vo.setDatasetItemList(onlDragDatasetItemService.selectByMainId(datasetHead.getId()));
            pageList.add(vo);
        }

        // AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // JeecgEntityExcelView reads these four model keys: the file name, the row class that
        // defines the columns, the sheet parameters and the row list.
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
    public Result<?> queryDatasetHeadDetailById(@RequestParam(name = "id", required = true) String id) {
        return Result.OK(onlDragDatasetHeadService.queryById(id));
    }


    /**
     * 拖拽设计器——报表设计页面 通过后台返回的数据接口地址 加载数据
     *
     * @param page
     * @param req
     * @return
     */
    @Deprecated()
    @PostMapping("/getChartData")
    public Result<?> getDatasetChartData(@RequestBody OnlDragDatasetHeadPage page, HttpServletRequest req) {
        log.debug("============sql拖拽加载表数据getChartData==========");

        // Only the id from the body is used; the SQL and data source come from the stored
        // definition, not from the client.
        OnlDragDatasetHeadPage onlDragDatasetHeadPage = onlDragDatasetHeadService.queryById(page.getId());

        String sql = onlDragDatasetHeadPage.getQuerySql();
        // The stored SQL is checked again at read time before it is run.
        SqlCheckUtil.checkSql(sql);
        DynamicDataSourceVo onlDragDataSource = onlDragDataSourceService.getDynamicDbSourceById(onlDragDatasetHeadPage.getDbSource());
        if (onlDragDataSource == null) return Result.error("数据源不存在");
        Map<String, Object> chartData = null;
        try {
            // Queries through the resolved data source's id with the stored SQL; any exception
            // falls into the logging branch below.
            chartData = onlDragDatasetHeadService.getChartData(onlDragDataSource.getId(), onlDragDatasetHeadPage.getQuerySql());
        } catch (Exception e) {
            DragLogDTO sysLog = new DragLogDTO();
            // 获取redis中的sql耗时时间
            String key = String.format("drag:error:dbconn:%s", onlDragDataSource.getId());
            // Logging runs in its own try, so a failure while writing the log is only logged and
            // the caller still receives the original query error.
            try {
                sysLog.setIp(DragCipherUtil.getIpFromUrl(onlDragDataSource.getDbUrl()));
                sysLog.setRequestUrl(onlDragDataSource.getDbUrl());
                sysLog.setRequestParam(onlDragDatasetHeadPage.getQuerySql());
                sysLog.setUserid(onlDragDataSource.getId());
                sysLog.setUsername(onlDragDatasetHeadPage.getCreateBy());
                sysLog.setRequestType("drag");
                // A missing or non-numeric Redis value becomes 0 through toInt's default.
                int time = DragCommonUtil.toInt(redisUtil.get(key), 0);
                sysLog.setCostTime((long) time);
                sysLog.setLogContent(e.getMessage());
                sysLog.setLogType(2);
                sysLog.setOperateType(2);
                sysLog.setCreateTime(new Date());
                //保存系统日志
                onlDragExternalService.addLog(sysLog);
            } catch (Exception ex) {
                log.error("拖拽数据源连接错误日志新增" + ex.getMessage(), ex);
            }
            log.error(e.getMessage(), e);
            // The client gets the original exception message, not the logging outcome.
            return Result.error(e.getMessage());
        }
        return Result.OK(chartData);
    }

    /**
     * 拖拽设计器——数据集页面，根据sql解析对应的字段信息，并展示
     *
     * @param jsonObject
     * @return
     */
    @SignatureValidation
    @PostMapping("/queryFieldBySql")
    public Result<?> queryFieldBySql(@RequestBody JSONObject jsonObject) {
        log.debug("============拖拽解析sql==========");
        String sql = jsonObject.getString("sql");
        // A failed check is returned as an error Result carrying the exception code and a prefixed
        // message, not thrown to the caller.
        try {
            SqlCheckUtil.checkSql(sql);
        } catch (OnlDragException e) {
            return Result.error(e.getExceptionCode(), "SQL解析失败：" + e.getMessage());
        }
        String dbCode = jsonObject.getString("dbCode");
        Object paramJson = jsonObject.get("paramArray");
        // dbCode from the body is looked up as a data source id.
        DynamicDataSourceVo onlDragDataSource = onlDragDataSourceService.getDynamicDbSourceById(dbCode);
        if (onlDragDataSource == null) return Result.error("数据源不存在");
        try {
            return Result.OK("解析成功", onlDragDatasetHeadService.parseSql(sql, onlDragDataSource.getId(), paramJson));
        } catch (Exception e) {
            // Service errors keep their code when they are OnlDragException; any other exception
            // returns only its message.
            if (e instanceof OnlDragException) {
                OnlDragException onlDragException = (OnlDragException) e;
                return Result.error(onlDragException.getExceptionCode(), onlDragException.getMessage());
            } else {
                return Result.error(e.getMessage());
            }
        }
    }

    /**
     * 拖拽设计——API数据集，解析后台的数据接口
     *
     * @param jsonObject
     * @param request
     * @return
     */
    @PostMapping("/queryFieldByApi")
    public Result<?> queryFieldByApi(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        String api = jsonObject.getString("api");
        String method = jsonObject.getString("method");
        Object paramJson = jsonObject.get("paramArray");
        // The token is taken from the "token" query parameter first and falls back to the
        // X-Access-Token header, then is handed to the service with the API address.
        String token = request.getParameter("token");
        if (DragCommonUtil.isEmptyObject((Object) token)) {
            token = request.getHeader("X-Access-Token");
        }
        log.info("拖拽queryFieldByApi:: api= " + api + ", method= " + method);
        return Result.OK("API解析成功", onlDragDatasetHeadService.queryFieldByApi(api, method, paramJson, token));
    }

    /**
     * 拖拽设计器——报表设计页面 通过后台返回的数据接口地址 加载数据
     *
     * @param jsonObject
     * @param req
     * @return
     */
    @PostMapping("/getAllChartData")
    public Result<?> getAllChartData(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        log.debug("============拖拽加载数据getAllChartData==========");
        String id = jsonObject.getString("id");
        // The "params" value is passed through without conversion to whichever loader is chosen
        // below.
        Object paramJson = jsonObject.get("params");
        String token = req.getParameter("token");
        if (DragCommonUtil.isEmptyObject((Object) token)) {
            token = req.getHeader("X-Access-Token");
        }
        OnlDragDatasetHeadPage onlDragDatasetHeadPage = onlDragDatasetHeadService.queryById(id);
        Map<String, Object> map = new HashMap<>(5);
        // Branching is on the stored dataType: "sql" and "api" get their own loaders, and any
        // other value, null included, falls to getJsonData, which receives no parameters or token.
        if ("sql".equals(onlDragDatasetHeadPage.getDataType())) {
            map = onlDragDatasetHeadService.getSqlData(onlDragDatasetHeadPage, paramJson, token);
        } else if ("api".equals(onlDragDatasetHeadPage.getDataType())) {
            map = onlDragDatasetHeadService.getApiData(onlDragDatasetHeadPage, paramJson, token);
        } else {
            map = onlDragDatasetHeadService.getJsonData(onlDragDatasetHeadPage);
        }
        return Result.OK(map);
    }

    /**
     * 拖拽--获取所有节点
     *
     * @return
     */
    @GetMapping("/getAllGroup")
    public Result<?> getAllGroup(HttpServletRequest request) {
        return Result.OK(onlDragDatasetHeadService.queryToplist());
    }

    /**
     * 拖拽--根据字典Code获取字典数组
     *
     * @return
     */
    @GetMapping("/getDictByCodes")
    public Result<?> getDictByCodes(@RequestParam(name = "codes", required = true) String codes) {
        // Each comma-separated piece is used as is, with no trimming; for example "sex,status"
        // yields two codes.
        List<String> dictCodeList = Arrays.stream(codes.split(",")).collect(Collectors.toList());
        // key = dict_code, value=dict item list
        Map<String, List> dictCodeListmap = onlDragExternalService.getManyDictItems(dictCodeList, null);
        return Result.OK(dictCodeListmap);
    }

    @GetMapping("/getMapDataByCode")
    public Result<?> getMapDataByCode(@RequestParam(name = "code", required = true) String code) {
        return Result.OK(onlDragDatasetHeadService.getMapDataByCode(code));
    }

    @GetMapping("/getLoginUser")
    public Result<?> getLoginUser(HttpServletRequest request) {
        String username = onlDragTokenClient.getUsername(request);
        // A blank username ends in an error Result with an empty message; otherwise the body holds
        // the username and its role ids.
        if (StringUtils.isNotBlank(username)) {
            String[] roleIds = onlDragTokenClient.getRoles(request);
            Map<String, Object> data = new HashMap<>(3);
            data.put("username", username);
            data.put("roles", roleIds);
            return Result.OK(data);
        }
        return Result.error("");
    }

    @PostMapping("/getTotalData")
    public Result<?> getTotalData(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        log.debug("============根据条件获取表数据getDataByCondition==========");
        String tableName = jsonObject.getString("tableName");
        String compName = jsonObject.getString("compName");
        // condition and config may arrive as any JSON value; toJSON converts them, and the cast
        // assumes each is an object.
        JSONObject condition = (JSONObject) JSONObject.toJSON(jsonObject.get("condition"));
        JSONObject configJson = (JSONObject) JSONObject.toJSON(jsonObject.get("config"));
        // The token comes from the token client itself rather than from this request's parameters
        // or headers, and the user info it yields is wrapped as the login user for the service.
        String token = onlDragTokenClient.getToken();
        Map<String, Object> userInfoMap = onlDragTokenClient.getUserInfo(token);
        OnlDragLoginUserVo sysUser = new OnlDragLoginUserVo(userInfoMap);
        Map<String, Object> map = null;
        // 透视表单独汇总
        if ("JPivotTable".equals(compName)) {
            map = onlDragDatasetHeadService.getTableTotalData(tableName, compName, condition, configJson, sysUser);
        } else {
            map = onlDragDatasetHeadService.getTotalData(tableName, compName, condition, configJson, sysUser);
        }
        return Result.OK(map);
    }

    @PostMapping("/getRawTableData")
    public Result<?> getRawTableData(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        log.debug("============TODO 根据条件获取表格数据getDataByCondition==========");
        String tableName = jsonObject.getString("tableName");
        JSONObject config = jsonObject.getJSONObject("config");
        // Here the condition is expected to convert to a JSON array, unlike getTotalData, where it
        // is cast to an object.
        JSONArray condition = (JSONArray) JSONArray.toJSON(jsonObject.get("condition"));
        return Result.OK(onlDragDatasetHeadService.getRawTableData(tableName, config, condition));
    }
}
