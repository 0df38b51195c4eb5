/*
 * Serves REST endpoints under /drag/onlDragDatasetHead that manage dataset definitions (dataset
 * heads with their item and parameter lists, plus dataset groups) and feed data to drag-built
 * charts. Most handlers unpack the request and pass the work to IOnlDragDatasetHeadService, then
 * return its value either directly or wrapped in Result. The field-parsing and chart-data handlers
 * first resolve a dynamic data source or a token. The token comes from the "token" query parameter
 * and falls back to the X-Access-Token header. When loading chart data fails, the error is written
 * as a log record through BaseCommonService before the message goes back to the client.
 */
package org.jeecg.modules.drag.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.drag.config.sign.SignatureValidation;
import org.jeecg.modules.drag.config.token.DragTokenClient;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragDatasetItemService;
import org.jeecg.modules.drag.util.DragConvertUtils;
import org.jeecg.modules.drag.util.DragUtils;
import org.jeecg.modules.drag.vo.DragFieldVo;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
 * @Description: 数据集主表
 */
@RestController("onlDragDatasetHeadController")
@RequestMapping("/drag/onlDragDatasetHead")
public class DatasetHeadController {

    private static final Logger log = LoggerFactory.getLogger(DatasetHeadController.class);

    /**
     * Spring supplies these collaborators through the constructor below, which assigns every
     * field.
     */
    @Autowired
    private final IOnlDragDatasetHeadService onlDragDatasetHeadService;
    @Autowired
    private final IOnlDragDatasetItemService onlDragDatasetItemService;
    @Autowired
    private IOnlDragDataSourceService onlDragDataSourceService;
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    private DragTokenClient onlDragTokenClient;

    @Autowired
    private BaseCommonService baseCommonService;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Receives all eight collaborators and stores each one in its field; the handlers read only
     * these fields.
     */
    public DatasetHeadController(IOnlDragDatasetHeadService onlDragDatasetHeadService,
                                 IOnlDragDatasetItemService onlDragDatasetItemService,
                                 IOnlDragDataSourceService onlDragDataSourceService,
                                 ISysBaseAPI sysBaseApi,
                                 DragTokenClient onlDragTokenClient,
                                 BaseCommonService baseCommonService,
                                 RedisUtil redisUtil, JmReportBaseConfig jmBaseConfig) {
        this.onlDragDatasetHeadService = onlDragDatasetHeadService;
        this.onlDragDatasetItemService = onlDragDatasetItemService;
        this.onlDragDataSourceService = onlDragDataSourceService;
        this.sysBaseApi = sysBaseApi;
        this.onlDragTokenClient = onlDragTokenClient;
        this.baseCommonService = baseCommonService;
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
    public Result<?> list(OnlDragDatasetHead onlDragDatasetHead,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          HttpServletRequest req) {
        Result<Object> result = new Result<>();

        // DragTokenClient resolves the current username from the request's token.
        String username = onlDragTokenClient.getUsernameFromRequest(req);
        // In SaaS mode the createBy filter is overwritten with the caller's username, so the page
        // holds only heads created by that user, whatever createBy the client sent.
        if (jmBaseConfig.getSaas()) {
            onlDragDatasetHead.setCreateBy(username);
        }
        // Only a non-empty name is reformatted by formatQueryName; the reformatted value becomes
        // the name filter that pageList receives.
        if (DragConvertUtils.isNotEmpty(onlDragDatasetHead.getName())) {
            onlDragDatasetHead.setName(DragUtils.formatQueryName(onlDragDatasetHead.getName()));
        }
        result.setResult(onlDragDatasetHeadService.pageList(onlDragDatasetHead, pageNo, pageSize));
        return result;
    }

    /**
     * 添加
     *
     * @param page
     * @return
     */
    @AutoLog(value = "数据集主表-添加")
    @ApiOperation(value = "数据集主表-添加", notes = "数据集主表-添加")
    @PostMapping(value = "/add")
    public Result<?> add(@RequestBody OnlDragDatasetHeadPage page, HttpServletRequest request) {
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        // Only properties with matching names are copied; the item and parameter lists are passed
        // to saveDragDatasetHead separately, and its Result is returned unchanged.
        BeanUtils.copyProperties(page, onlDragDatasetHead);
        return onlDragDatasetHeadService.saveDragDatasetHead(onlDragDatasetHead, page.getDatasetItemList(), page.getDatasetParamList());
    }

    /**
     * 添加数据集分组
     *
     * @param onlDragDatasetHead
     * @return
     */
    @AutoLog(value = "数据集分组-添加")
    @ApiOperation(value = "数据集分组-添加", notes = "数据集分组-添加")
    @PostMapping(value = "/addGroup")
    public Result<?> addGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead) {
        // A group is saved through the same head entity type as a dataset.
        return onlDragDatasetHeadService.saveDataSetGroup(onlDragDatasetHead);
    }

    /**
     * 更新数据集分组
     *
     * @param onlDragDatasetHead
     * @return
     */
    @AutoLog(value = "数据集分组-添加")
    @ApiOperation(value = "数据集分组-更新", notes = "数据集分组-更新")
    @PostMapping(value = "/updateGroup")
    public Result<?> updateGroup(@RequestBody OnlDragDatasetHead onlDragDatasetHead) {
        return onlDragDatasetHeadService.updateDataSetGroup(onlDragDatasetHead);
    }

    /**
     * 编辑
     *
     * @param page
     * @return
     */
    @AutoLog(value = "数据集-编辑")
    @ApiOperation(value = "数据集-编辑", notes = "数据集-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<?> edit(@RequestBody OnlDragDatasetHeadPage page) {
        OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
        // Mirrors add: head fields are copied from the page VO, and the item and parameter lists
        // go to updateDragDatasetHead alongside them.
        BeanUtils.copyProperties(page, onlDragDatasetHead);
        return onlDragDatasetHeadService.updateDragDatasetHead(onlDragDatasetHead, page.getDatasetItemList(), page.getDatasetParamList());
    }


    /**
     * 通过id删除数据集分组
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集分组-通过id删除")
    @ApiOperation(value = "数据集分组-通过id删除", notes = "数据集分组-通过id删除")
    @DeleteMapping(value = "/delDragDataSetHeadGroup")
    public Result<?> deleteGroup(@RequestParam(name = "id", required = true) String id) {
        // The service builds the response Result itself.
        return onlDragDatasetHeadService.delDragDataSetHeadGroup(id);
    }


    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集主表-通过id删除")
    @ApiOperation(value = "数据集主表-通过id删除", notes = "数据集主表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
        return onlDragDatasetHeadService.delDragDataSetHead(id);
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "数据集主表-通过id查询")
    @ApiOperation(value = "数据集主表-通过id查询", notes = "数据集主表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
        // getById returns the head row alone; /queryAllById returns the page VO with its attached
        // lists.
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
        // The Shiro principal is cast to LoginUser, and its realname is used in the export's
        // secondary title.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<OnlDragDatasetHeadPage> pageList = new ArrayList<OnlDragDatasetHeadPage>();
        List<OnlDragDatasetHead> onlDragDatasetHeadList = onlDragDatasetHeadService.getlist(onlDragDatasetHead);
        // Each head gets its items loaded by head id and attached to a copy in page-VO form, which
        // costs one item query per exported head.
        for (OnlDragDatasetHead head : onlDragDatasetHeadList) {
            OnlDragDatasetHeadPage vo = new OnlDragDatasetHeadPage();
            BeanUtils.copyProperties(head, vo);
            List<OnlDragDatasetItem> onlDragDatasetItemList = onlDragDatasetItemService.selectByMainId(head.getId());
            vo.setDatasetItemList(onlDragDatasetItemList);
            pageList.add(vo);
        }

        // Step.2 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // JeecgEntityExcelView renders from the model keys fileName, entity, params and data,
        // which are set here.
        mv.addObject("fileName", "数据集主表");
        mv.addObject("entity", OnlDragDatasetHeadPage.class);
        // ExportParams takes the title, the secondary title and the sheet name, in that order.
        mv.addObject("params", new ExportParams("数据集主表数据", "导出人:" + sysUser.getRealname(), "数据集主表"));
        mv.addObject("data", pageList);
        return mv;
    }

    @GetMapping(value = "/queryAllById")
    public Result<?> queryAllById(@RequestParam(name = "id", required = true) String id) {
        // The service's queryById returns the page VO, which bundles the head with its lists.
        OnlDragDatasetHeadPage onlDragDatasetHeadPage = onlDragDatasetHeadService.queryById(id);
        return Result.OK(onlDragDatasetHeadPage);
    }


    @Deprecated
    @PostMapping("/getChartData")
    public Result<?> getChartData(@RequestBody OnlDragDatasetHeadPage onlDragDatasetHeadPage, HttpServletRequest request) {
        log.debug("============sql拖拽加载表数据getChartData==========");
        // 根据datasetid查询datafield
        OnlDragDatasetHeadPage head = onlDragDatasetHeadService.queryById(onlDragDatasetHeadPage.getId());
        String sql = head.getQuerySql();
        // 防止sql注入
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);

        // 获取数据源
        DynamicDataSourceVo dynamicDataSourceVo = onlDragDataSourceService.getDynamicDbSourceById(head.getDbSource());
        if (Objects.isNull(dynamicDataSourceVo)) {
            return Result.error("数据源不存在");
        }
        Map<String, Object> result = null;
        try {
            // The query runs against the resolved data source id.
            result = onlDragDatasetHeadService.getChartData(dynamicDataSourceVo.getId(), sql);
        } catch (Exception e) {
            LogDTO dto = new LogDTO();
            // Data source id "ds1", for example, gives the key "drag:error:dbconn:ds1", which is
            // read to fill costTime.
            String redisKey = String.format("drag:error:dbconn:%s", dynamicDataSourceVo.getId());
            try {
                // The log record reuses generic LogDTO fields for this failure: the IP parsed from
                // the database URL, the URL itself, the stored SQL as the request parameter, the
                // data source id as userid and the head's creator as username.
                dto.setIp(DragUtils.getIpFromUrl(dynamicDataSourceVo.getDbUrl()));
                dto.setRequestUrl(dynamicDataSourceVo.getDbUrl());
                dto.setRequestParam(head.getQuerySql());
                dto.setUserid(dynamicDataSourceVo.getId());
                dto.setUsername(head.getCreateBy());
                dto.setRequestType("drag");
                // The Redis value is converted with a default of 0, so a missing or unconvertible
                // counter logs 0.
                dto.setCostTime((long) oConvertUtils.getInt(redisUtil.get(redisKey), 0));
                // 设置日志对象错误报错
                dto.setLogContent(e.getMessage());
                dto.setLogType(2);
                dto.setOperateType(2);
                dto.setCreateTime(new Date());
                baseCommonService.addLog(dto);

            } catch (Exception e1) {
                log.error("拖拽数据源连接错误日志新增" + e1.getMessage(), e1);
            }
            log.error(e.getMessage(), e);
            return Result.error(e.getMessage());
        }

        return Result.OK(result);

    }

    /**
     * 根据SQL获取字段
     *
     * @param jsonObject
     * @return
     */
    @PostMapping("/queryFieldBySql")
    public Result<?> queryFieldBySql(@RequestBody JSONObject jsonObject) {
        log.debug("============拖拽解析sql==========");
        // The client-supplied SQL is checked first. A rejection becomes an error Result that keeps
        // the exception's code and puts "SQL解析失败：" before its message.
        String sql = jsonObject.getString("sql");
        try {
            SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        } catch (OnlDragException onlDragException) {
            return Result.error(onlDragException.getExceptionCode(), "SQL解析失败：" + onlDragException.getMessage());
        }
        String dbSource = jsonObject.getString("dbCode");
        // paramArray is passed to parseSql in whatever JSON form the client sent.
        Object paramArray = jsonObject.get("paramArray");

        // 获取数据源
        DynamicDataSourceVo dynamicDataSourceVo = onlDragDataSourceService.getDynamicDbSourceById(dbSource);
        if (Objects.isNull(dynamicDataSourceVo)) {
            return Result.error("数据源不存在");
        }
        try {
            // The SQL is parsed against the resolved data source, and the fields it finds are
            // returned with the message "解析成功".
            List<DragFieldVo> dragFieldVoList = onlDragDatasetHeadService.parseSql(sql, dynamicDataSourceVo.getId(), paramArray);
            return Result.OK("解析成功", dragFieldVoList);
        } catch (Exception e) {

            // An OnlDragException keeps its exception code in the error Result; any other
            // exception contributes only its message.
            if (e instanceof OnlDragException) {
                // 规范了报错信息
                OnlDragException dragException = (OnlDragException) e;
                return Result.error(dragException.getExceptionCode(), dragException.getMessage());
            } else {
                return Result.error(e.getMessage());
            }

        }
    }

    /**
     * 根据API获取字段
     *
     * @param jsonObject
     * @return
     */
    @PostMapping("/queryFieldByApi")
    public Result<?> queryFieldByApi(@RequestBody JSONObject jsonObject, HttpServletRequest req) {
        String api = jsonObject.getString("api");
        String method = jsonObject.getString("method");
        Object paramArray = jsonObject.get("paramArray");
        // The query-parameter token takes precedence, and the header is used only when it is
        // empty.
        String token = req.getParameter("token");
        if (oConvertUtils.isEmpty(token)) {
            token = req.getHeader("X-Access-Token");
        }
        log.info("拖拽queryFieldByApi:: api= " + api + ", method= " + method);
        // Exceptions from queryFieldByApi are not caught here.
        List<DragFieldVo> dragFieldVoList = onlDragDatasetHeadService.queryFieldByApi(api, method, paramArray, token);
        return Result.OK("API解析成功", dragFieldVoList);
    }


    /**
     * 根据dataSetId 获取所有详情去渲染视图
     *
     * @param jsonObject
     * @param request
     * @return
     */
    @SignatureValidation
    @PostMapping("/getAllChartData")
    public Result<?> getAllChartData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        log.debug("============拖拽加载数据getAllChartData==========");
        String id = jsonObject.getString("id");
        Object params = jsonObject.get("params");
        // The token is resolved as in queryFieldByApi and passed to the sql and api loaders.
        String token = request.getParameter("token");
        if (oConvertUtils.isEmpty(token)) {
            token = request.getHeader("X-Access-Token");
        }
        OnlDragDatasetHeadPage onlDragDatasetHeadPage = onlDragDatasetHeadService.queryById(id);
        Map<String, Object> result = new HashMap<>(5);

        // dataType picks the loader: "sql" goes to getSqlData, "api" goes to getApiData, and any
        // other value, including null, goes to getJsonData, which receives neither params nor
        // token.
        String dataType = onlDragDatasetHeadPage.getDataType();

        // 判断是本地数据还是数据库
        if ("sql".equals(dataType)) {
            result = onlDragDatasetHeadService.getSqlData(onlDragDatasetHeadPage, params, token);
        } else if ("api".equals(dataType)) {
            result = onlDragDatasetHeadService.getApiData(onlDragDatasetHeadPage, params, token);
        } else {
            result = onlDragDatasetHeadService.getJsonData(onlDragDatasetHeadPage);
        }


        return Result.OK(result);

    }

    /**
     * 查询所有分组
     *
     * @return
     */
    @GetMapping("/getAllGroup")
    public Result<?> getAllGroup(HttpServletRequest request) {


        // queryToplist supplies the group list.
        return Result.OK(onlDragDatasetHeadService.queryToplist());
    }


    @GetMapping("/getDictByCodes")
    public Result<?> getDictByCodes(@RequestParam(name = "codes", required = true) String codes) {
        // Codes are split on commas without trimming. For example, "sex,status" gives
        // ["sex","status"], but "sex, status" gives ["sex"," status"], and trailing empty pieces
        // are dropped by split.
        List<String> codeList = Arrays.stream(codes.split(",")).collect(Collectors.toList());
        return Result.OK(sysBaseApi.getManyDictItems(codeList));
    }


    @GetMapping("/getMapDataByCode")
    public Result<?> getMapDataByCode(@RequestParam(name = "code", required = true) String code) {
        return Result.OK(onlDragDatasetHeadService.getMapDataByCode(code));
    }

    @GetMapping("/getLoginUser")
    public Result<?> getLoginUser(HttpServletRequest req) {
        // token校验
        String username = onlDragTokenClient.getUsernameFromRequest(req);
        // A non-blank username yields a map with the username, its roles and its department ids;
        // otherwise an error Result with an empty message is returned.
        if (StringUtil.isNotBlank(username)) {
            List<String> roles = sysBaseApi.getRolesByUsername(username);
            List<String> departIds = sysBaseApi.getDepartIdsByUsername(username);
            Map<String, Object> map = new HashMap<>(3);
            map.put("username", username);
            map.put("roles", roles);
            map.put("departIds", departIds);
            return Result.OK(map);
        } else {
            return Result.error("");
        }
    }


    /**
     * 根据条件查询所有数据
     *
     * @param jsonObject
     * @param request
     * @return
     */
    @SignatureValidation
    @PostMapping("/getTotalData")
    public Result<?> getTotalData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        log.debug("============根据条件获取表数据getDataByCondition==========");
        String tableName = jsonObject.getString("tableName");
        String compName = jsonObject.getString("compName");
        // condition and config are converted with toJSON and cast, so each is expected to be a
        // JSON object or absent.
        JSONObject condition = (JSONObject) JSONObject.toJSON(jsonObject.get("condition"));
        JSONObject config = (JSONObject) JSONObject.toJSON(jsonObject.get("config"));

        Map<String, Object> result;
        // Only the component name "JPivotTable" goes to getTableTotalData; every other name,
        // including null, goes to getTotalData.
        if ("JPivotTable".equals(compName)) {
            result = onlDragDatasetHeadService.getTableTotalData(tableName, compName, condition, config);
        } else {
            result = onlDragDatasetHeadService.getTotalData(tableName, compName, condition, config);
        }

        return Result.OK(result);
    }

    /**
     * 根据条件查询所有数据
     *
     * @param jsonObject
     * @param request
     * @return
     */

    @PostMapping("/getRawTableData")
    public Result<?> getRawTableData(@RequestBody JSONObject jsonObject, HttpServletRequest request) {
        log.debug("============TODO 根据条件获取表格数据getDataByCondition==========");
        String tableName = jsonObject.getString("tableName");
        JSONObject config = jsonObject.getJSONObject("config");
        // Here condition is cast to a JSONArray and config is read as a JSONObject, the reverse of
        // how getTotalData treats condition.
        JSONArray condition = (JSONArray) JSONArray.toJSON(jsonObject.get("condition"));

        // The table name, config and condition go to getRawTableData unchanged, and its map is
        // returned inside Result.OK.
        Map<String, Object> result = onlDragDatasetHeadService.getRawTableData(tableName, config, condition);

        return Result.OK(result);
    }


}
