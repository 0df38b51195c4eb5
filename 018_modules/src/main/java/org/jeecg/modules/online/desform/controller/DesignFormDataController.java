/*
 * Serves the HTTP endpoints under /desform/data that read and change records of designer-built
 * forms: paged lists, card, calendar and gantt views, field statistics, add, edit, logical and
 * physical deletion with restore, copying, Excel import and export, uniqueness checks, linkage
 * values and attachment downloads. Query handlers take the caller's username from the JWT, turn
 * the superQuery text into query objects through DesformQueryUtils, and pass both to the injected
 * services. View handlers then translate the form's own fields before its link fields. Download
 * handlers build one list of file paths per request and delete their temporary folder later on a
 * background thread.
 */
package org.jeecg.modules.online.desform.controller;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoDict;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.BrowserUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.FileDownloadUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.SortOrder;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCalendarViewService;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformCardViewService;
import org.jeecg.modules.online.desform.datafactory.inter.service.IDesformGanttViewService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormExcelService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformImportExcelHandler;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignExportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelInfo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.ExcelExportUtil;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Spring registers this REST controller under the bean name "designFormDataController", and every
 * mapping below is relative to /desform/data. Instances hold only injected collaborators and
 * configuration, so handlers share no per-request state through fields.
 */
@Slf4j
@RestController("designFormDataController")
@RequestMapping("/desform/data")
public class DesignFormDataController {

    /**
     * Injected through the constructor, unlike the other collaborators. The only reader in this
     * class is convertDictTextToValue, which loads dictionary items by code through it.
     */
    private final ISysBaseAPI sysBaseApi;

    @Autowired
    public DesignFormDataController(ISysBaseAPI sysBaseApi) {
        this.sysBaseApi = sysBaseApi;
    }

    /**
     * Main data service: paged queries, single and batch CRUD, copying, link-field translation,
     * link options, uniqueness checks and linkage values all go through it.
     */
    @Autowired
    private IDesignFormDataService designFormDataService;
    /**
     * Resolves a form definition by its code. Most handlers fetch the definition first and return
     * an error, or an empty response for the exports, when it is null.
     */
    @Autowired
    private IDesignFormService designFormService;
    /**
     * Supplies field summary values for statisticalValue and the del_flag backfill behind
     * completeData.
     */
    @Autowired
    private IDesignFormListViewService designFormListViewService;
    @Autowired
    private IDesformCardViewService cardViewService;
    @Autowired
    private IDesformCalendarViewService calendarViewService;
    @Autowired
    private IDesformGanttViewService ganttViewService;


    /**
     * The download handlers take the upload root from this configuration object through
     * getPath().getUpload().
     */
    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;
    @Value("${jeecg.path.upload}")
    private String upLoadPath;
    @Value("${jeecg.uploadType}")
    private String uploadType;

    /**
     * Builds the low-code export workbook, stores uploaded Excel files and runs the low-code
     * import.
     */
    @Autowired
    private IDesignFormExcelService designFormExcelService;
    @Lazy
    @Autowired
    DesformTranslService translService;

    /**
     * online 表单 数据列表
     *
     * @param designFormData           designFormData
     * @param desformCode              desformCode
     * @param column                   column
     * @param order                    order
     * @param sortInfoString           sortInfoString
     * @param superQueryString         superQuery
     * @param listViewId               listViewId
     * @param excludeIds               excludeIds
     * @return DesformDataList
     */
    @AutoDict
    @GetMapping(value = "/list")
    public Result<?> list(DesignFormData designFormData, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          @RequestParam(name = "desformCode") String desformCode,
                          @RequestParam(name = "column", required = false, defaultValue = "create_time") String column,
                          @RequestParam(name = "order", required = false, defaultValue = "desc") String order,

                          @RequestParam(name = "sortInfoString", required = false) String sortInfoString,
                          @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
                          @RequestParam(name = "listViewId", required = false) String listViewId,
                          @RequestParam(name = "excludeIds", required = false) String excludeIds,
                          @RequestParam(name = "queryLinkField", required = false, defaultValue = "true") Boolean queryLinkField,
                          @RequestParam(name = "parentField", required = false, defaultValue = "") String parentField,
                          @RequestParam(name = "parentId", required = false, defaultValue = "") String parentId,
                          HttpServletRequest request) throws UnsupportedEncodingException {
        // Timestamps taken through this method only feed debug log lines; they do not change the
        // result.
        long startTime = System.currentTimeMillis();
        // The username is read from the token in the request and handed to the query so the
        // service can apply user-dependent rules.
        String username = JwtUtil.getUserNameByToken(request);
        //构造分页请求
        Page<DesignFormData> page = new Page<>(pageNo, pageSize);

        // orderItemList
        List<OrderItem> orderItemList = DesformQueryUtils.parseOrderItems(column, order, sortInfoString);
        // Order items are built from column and order (create_time, desc by default) together with
        // sortInfoString, then replace any orders on the page.
        page.setOrders(orderItemList);
        long endTime1 = System.currentTimeMillis();
        log.debug("getQueryConditionOrders 代码执行耗时：" + (endTime1 - startTime) + "毫秒");

        // 构建查询对象
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Bundles the view id, link-field flag, excluded ids, user and raw request parameters for
        // the grouped query path; parentField and parentId narrow the query to child records of
        // one parent.
        DesformExtentdParam desformExtentdParam = new DesformExtentdParam(listViewId, queryLinkField, excludeIds, username, parameterMap);
        desformExtentdParam.setParentField(parentField);
        desformExtentdParam.setParentId(parentId);
        // 之前的表单数据查询或子表单查询
        if (oConvertUtils.isNotEmpty(superQueryString) && !superQueryString.contains("%22superQueryGroup%22")) {
            // The legacy query object gets the list view, request parameters and parent filter set
            // on it directly, because this queryPage overload receives no extended parameter
            // object.
            DesformSuperQuery superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
            superQuery.setListViewId(desformExtentdParam.getListViewId());
            superQuery.setParameterMap(parameterMap);
            superQuery.setParentField(parentField);
            superQuery.setParentId(parentId);
            // Excluded ids become one NOT_IN rule on _id, with the comma text passed unsplit; for
            // example excludeIds "a,b" adds the rule _id NOT_IN "a,b".
            if (oConvertUtils.isNotEmpty(desformExtentdParam.getExcludeIds())) {
                SuperQueryItem item = new SuperQueryItem("string", "_id", desformExtentdParam.getExcludeIds(), QueryRuleEnum.NOT_IN);
                superQuery.add(item);
            }
            // A null flag counts as true, so link fields are looked up unless the caller sends
            // queryLinkField=false.
            superQuery.setQueryLinkField(desformExtentdParam.getQueryLinkField() == null || desformExtentdParam.getQueryLinkField());
            // The service builds the complete Result, including its page, so the handler returns
            // it unchanged after logging the elapsed time.
            Result result = designFormDataService.queryPage(desformCode, page, superQuery, username);
            log.debug("DesignFormData list 接口总耗时：{}ms", System.currentTimeMillis() - startTime);
            return result;
        }

        // 查询新版本
        DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString, parameterMap);
        Result result = designFormDataService.queryPage(desformCode, page, desformSuperQueryGroup, desformExtentdParam);
        log.debug("DesignFormData list 接口总耗时：{}ms", System.currentTimeMillis() - startTime);
        return result;
    }

    @GetMapping(value = "/listFieldById")
    public Result<?> listFieldById(@RequestParam(name = "desformCode") String desformCode,
                                   @RequestParam(name = "id") String id,
                                   @RequestParam(name = "fieldKeys", required = false) String fieldKeys,
                                   @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
                                   HttpServletRequest request) throws UnsupportedEncodingException {

        // An empty id is rejected before any query text is parsed.
        if (oConvertUtils.isEmpty(id)) {
            return Result.error("参数错误");
        }

        Map<String, String[]> parameterMap = request.getParameterMap();

        // Only the legacy parser is used here, whether or not the text contains a superQueryGroup
        // key.
        DesformSuperQuery superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
        superQuery.setParameterMap(parameterMap);
        // Link-field lookup is switched off for this query; fieldKeys, if given, is passed through
        // to the service as is.
        superQuery.setQueryLinkField(false);
        List result = designFormDataService.listFieldById(desformCode, id, fieldKeys, superQuery);
        return Result.ok(result);
    }


    /**
     * 单表 卡片列表
     * @param code  表单code
     * @param superQueryString  superQuery
     * @param listViewId        列表ID
     * @param groupTypes        分组类型
     * @param pageNo            当前页
     * @param pageSize          每页大小
     * @param excludeIds
     * @param request
     * @return Result
     * @throws UnsupportedEncodingException
     */
    @AutoDict
    @GetMapping(value = "/cardList")
    public Result<?> cardList(
            @RequestParam(name = "code") String  code,
            @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
            @RequestParam(name = "groupTypes", required = false) String groupTypes,
            @RequestParam(name = "pageNo", defaultValue = "0") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "0") Integer pageSize,
            @RequestParam(name = "listViewId", required = false) String listViewId,
            @RequestParam(name = "excludeIds", required = false) String excludeIds,
            @RequestParam(name = "queryLinkField", required = false, defaultValue = "true") Boolean queryLinkField,
            HttpServletRequest request) throws UnsupportedEncodingException {
        // Flow: load the form, build card parameters, query grouped cards, then translate every
        // record of every card in two passes.
        long startTime = System.currentTimeMillis();
        Map<String, String[]> parameterMap = request.getParameterMap();
        String username = JwtUtil.getUserNameByToken(request);
        // The form definition is needed later for translation; a missing form returns an error
        // before any data query runs.
        DesignForm designForm = designFormService.getByCode(code);
        long endTime1 = System.currentTimeMillis();
        log.info("1 查询设计表单 执行耗时：" + (endTime1 - startTime) + "毫秒");
        if (designForm == null) {
            return Result.error("表单不存在");
        }
        // DesformCardExtendParam carries the same base values as the list query plus the card-only
        // grouping and paging set below.
        DesformCardExtendParam extendParam = new DesformCardExtendParam(listViewId, queryLinkField, excludeIds, username, parameterMap);
        // groupTypes is comma-split, so "a,b" becomes ["a", "b"]; when the parameter is absent no
        // grouping types are set.
        if (groupTypes != null) {
            extendParam.setGroupTypes(Arrays.asList(groupTypes.split(",")));
        }
        // pageNo and pageSize default to 0, so paging is set only when both are positive; pageNo=1
        // with pageSize=0 leaves the parameter without a page and the service decides how much to
        // return.
        if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
            extendParam.setPage(new Page<>(pageNo, pageSize));
        }
        List<CardData> list = cardViewService.queryCardList(code, superQueryString, extendParam);
        long endTime2 = System.currentTimeMillis();
        log.info("2 查询mongodb数据 执行耗时：" + (endTime2 - endTime1) + "毫秒");
        // Records of all cards are gathered into one list so each translation pass runs once.
        // addAll copies references to the same record objects, so values written during
        // translation show up inside the returned CardData.
        if (list != null && list.size() > 0) {
            List<DesignFormData> dataList = new ArrayList<>();
            // Dictionary and department style fields are translated first, limited to
            // extendParam.getNeedFields(); link fields of other forms are translated next, and
            // that second pass runs whatever queryLinkField holds.
            for (CardData cd : list) {
                dataList.addAll(cd.getDataList());
            }
            // 先翻译字典字段和部门字段等
            translService.translateFormDataOnlyFields(designForm, dataList, extendParam.getNeedFields());
            // When the service returns null or no cards, both translation passes are skipped and
            // the list is returned as it came.
            long endTime3 = System.currentTimeMillis();
            log.info("3 翻译数据, 执行耗时：" + (endTime3 - endTime2) + "毫秒");

            // 再翻译他表字段
            designFormDataService.queryLinkFieldData(designForm, dataList, true);
            long endTime4 = System.currentTimeMillis();
            log.info("4 翻译他表字段，执行耗时：" + (endTime4 - endTime3) + "毫秒");
        }
        long endTime5 = System.currentTimeMillis();
        log.info("5 查询卡片列表数据，总执行耗时：" + (endTime5 - startTime) + "毫秒");
        return Result.OK(list);
    }

    /**
     * 单表 日历视图列表
     * @param code  表单code
     * @param superQueryString  superQuery
     * @param listViewId        列表ID
     * @param pageNo            当前页
     * @param pageSize          页大小
     * @param request
     * @return Result
     * @throws UnsupportedEncodingException
     */
    @AutoDict
    @GetMapping(value = "/calendarList")
    public Result<?> calendarList(
            @RequestParam(name = "code") String  code,
            @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
            @RequestParam(name = "pageNo", defaultValue = "0") Integer pageNo,
            @RequestParam(name = "pageSize", defaultValue = "0") Integer pageSize,
            @RequestParam(name = "listViewId", required = false) String listViewId,
            @RequestParam(name = "excludeIds", required = false) String excludeIds,
            @RequestParam(name = "queryLinkField", required = false, defaultValue = "true") Boolean queryLinkField,
            HttpServletRequest request) throws UnsupportedEncodingException {
        // Flow: load the form, query calendar records, translate own fields, then link fields when
        // requested.
        Map<String, String[]> parameterMap = request.getParameterMap();
        String username = JwtUtil.getUserNameByToken(request);
        long startTime = System.currentTimeMillis();
        DesignForm designForm = designFormService.getByCode(code);
        // A missing form returns an error before any timing or data query.
        if (designForm == null) {
            return Result.error("表单不存在");
        }
        long endTime1 = System.currentTimeMillis();
        log.info("1 查询设计表单 执行耗时：" + (endTime1 - startTime) + "毫秒");
        DesformExtentdParam extendParam = new DesformExtentdParam(listViewId, queryLinkField, excludeIds, username, parameterMap);
        // As with cards, paging is set only when both pageNo and pageSize are greater than zero;
        // the defaults of 0 leave it unset.
        if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
            extendParam.setPage(new Page<>(pageNo, pageSize));
        }

        // The calendar service receives the raw superQuery text and parses it itself, together
        // with extendParam.
        List<DesignFormData> list = calendarViewService.queryCalendarList(code, superQueryString, extendParam);
        long endTime2 = System.currentTimeMillis();
        log.info("2 查询数据, 执行耗时：" + (endTime2 - endTime1) + "毫秒");

        // 先翻译字典字段和部门字段等
        translService.translateFormDataOnlyFields(designForm, list, extendParam.getNeedFields());
        // The first translation pass is limited to the fields listed by
        // extendParam.getNeedFields().
        long endTime3 = System.currentTimeMillis();
        log.info("3 翻译数据, 执行耗时：" + (endTime3 - endTime2) + "毫秒");

        // 再翻译他表字段
        if (extendParam.getQueryLinkField()) {
            // Link-field translation runs only when the flag on extendParam is true; the request
            // default is true.
            designFormDataService.queryLinkFieldData(designForm, list, true);
            long endTime4 = System.currentTimeMillis();
            log.info("4 翻译他表字段, 执行耗时：" + (endTime4 - endTime3) + "毫秒");
        }
        long endTime5 = System.currentTimeMillis();
        log.info("5 查询日历视图数据，总执行耗时：" + (endTime5 - startTime) + "毫秒");
        return Result.OK(list);
    }

    /**
     * 获取某个字段的统计值
     * @param code  表单code
     * @param summaryType  统计类型
     * @param summaryField  统计字段
     * @param superQueryString  superQuery
     * @param listViewId        列表ID
     * @param request
     * @return Result
     * @throws UnsupportedEncodingException
     */
    @GetMapping(value = "/statisticalValue")
    public Result<?> statisticalValue(
            @RequestParam(name = "code") String code,
            @RequestParam(name = "summaryType") String summaryType,
            @RequestParam(name = "summaryField") String summaryField,
            @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
            @RequestParam(name = "listViewId", required = false) String listViewId,
            HttpServletRequest request) throws UnsupportedEncodingException {
        // Computes one summary value for a field over the records that the query and list view
        // select.
        Map<String, String[]> parameterMap = request.getParameterMap();
        String username = JwtUtil.getUserNameByToken(request);
        // The definition is passed straight to the summary service without a null check here.
        DesignForm designForm = designFormService.getByCode(code);

        DesformSuperQueryGroup superQueryGroup;
        // Same format test as list: the encoded key superQueryGroup selects the grouped parser,
        // anything else the legacy one.
        if (oConvertUtils.isNotEmpty(superQueryString) && !superQueryString.contains("%22superQueryGroup%22")) {
            DesformSuperQuery superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
            superQuery.setListViewId(listViewId);
            superQuery.setParameterMap(parameterMap);
            // The legacy query is wrapped into a group so that one summary method serves both
            // formats.
            superQueryGroup = DesformQueryUtils.wrapSuperQueryGroup(superQuery);
        } else {
            superQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString, parameterMap);
        }
        // A null parse result is replaced by an empty group, so the summary service never receives
        // a null group from this handler.
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }
        // Link fields are off and no ids are excluded; only list view, user and request parameters
        // shape the summary.
        DesformExtentdParam extendParams = new DesformExtentdParam(listViewId, false, null, username, parameterMap);
        // The summary comes back as a string and is returned as the result payload.
        String summaryVal = designFormListViewService.getFieldSummaryVal(designForm, summaryField, summaryType, superQueryGroup, extendParams);
        return Result.OK(summaryVal);
    }

    /**
     * 添加表单数据
     * @param designFormData 表单实体
     * @return Result
     */
    @PostMapping(value = "/add")
    public Result add(@RequestBody DesignFormData designFormData) {
        // The request body is handed over unchanged; the service builds the Result, including any
        // validation error.
        return designFormDataService.addOne(designFormData);
    }

    /**
     * 编辑
     *
     * @param designFormData 表单实体
     * @return Result
     */
    @PutMapping(value = "/edit")
    public Result edit(@RequestBody DesignFormData designFormData) {
        // As with add, the service decides success and builds the returned Result.
        return designFormDataService.editOne(designFormData);
    }

    /**
     * 通过id逻辑删除
     *
     * @param desformCode 表单code
     * @param id          ID
     * @return Result
     */
    @DeleteMapping("/{desformCode}/delete")
    public Result<?> delete(@PathVariable("desformCode") String desformCode, @RequestParam(name = "id") String id) {
        // The service reports a boolean, mapped here to a fixed success or error message.
        if (designFormDataService.removeLogicallyById(desformCode, id)) {
            return Result.ok("删除成功！");
        } else {
            return Result.error("删除失败！");
        }
    }

    /**
     * 通过id从数据库删除
     *
     * @param desformCode 表单code
     * @param id          ID
     * @return Result
     */
    @DeleteMapping("/{desformCode}/deleteFromDb")
    public Result<?> deleteFromDb(@PathVariable("desformCode") String desformCode, @RequestParam(name = "id") String id) {
        // Uses removeById instead of the logical variant; the response messages are the same as
        // for delete.
        if (designFormDataService.removeById(desformCode, id)) {
            return Result.ok("删除成功！");
        } else {
            return Result.error("删除失败！");
        }
    }

    /**
     * 恢复删除数据
     *
     * @param desformCode 表单code
     * @param ids         ID
     * @return Result
     */
    @GetMapping(value = "/{desformCode}/restoreData")
    public Result<?> restoreData(@PathVariable("desformCode") String desformCode, @RequestParam(name = "ids") String ids) {
        Result result = new Result();
        // Null or blank ids are rejected with a 500 result. Ids are comma-split without trimming,
        // so "a, b" yields "a" and " b".
        if (ids != null && !"".equals(ids.trim())) {
            designFormDataService.restoreData(desformCode, Arrays.asList(ids.split(",")));
            result.success("恢复成功!");
        } else {
            result.error500("参数不识别！");
        }
        return result;
    }

    /**
     * 清空回收站
     *
     * @param desformCode 表单code
     * @return Result
     */
    @DeleteMapping("/{desformCode}/clearRecycle")
    public Result<?> clearRecycle(@PathVariable("desformCode") String desformCode) {
        // Success is reported once the service call returns without throwing.
        designFormDataService.clearRecycle(desformCode);
        return Result.ok("已清空回收站!");
    }

    /**
     * 批量逻辑删除
     *
     * @param desformCode 表单code
     * @param ids         ID
     * @return Result
     */
    @DeleteMapping(value = "/{desformCode}/deleteBatch")
    public Result<DesignFormData> deleteBatch(@PathVariable("desformCode") String desformCode, @RequestParam(name = "ids") String ids) {
        Result result = new Result();
        if (ids != null && !"".equals(ids.trim())) {
            // Same id handling as restoreData: blank input gives a 500 result, and the comma-split
            // list goes to the logical batch delete.
            designFormDataService.removeBatchLogicallyByIds(desformCode, Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        } else {
            result.error500("参数不识别！");
        }
        return result;
    }

    /**
     * 批量删除
     *
     * @param desformCode 表单code
     * @param ids         ID
     * @return Result
     */
    @DeleteMapping(value = "/{desformCode}/deleteBatchFromDb")
    public Result<DesignFormData> deleteBatchFromDb(@PathVariable("desformCode") String desformCode, @RequestParam(name = "ids") String ids) {
        Result result = new Result();
        if (ids != null && !"".equals(ids.trim())) {
            // Same validation as deleteBatch, but the ids go to removeBatchByIds.
            designFormDataService.removeBatchByIds(desformCode, Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        } else {
            result.error500("参数不识别！");
        }
        return result;
    }

    /**
     * 复制
     * @param desformCode
     * @param id
     * @return
     */
    @PutMapping(value = "/{desformCode}/copyRecord")
    public Result<?> copyRecord(@PathVariable("desformCode") String desformCode, @RequestParam(name = "id") String id) {
        // The service returns the new record or null; only the new id is sent back, wrapped as
        // {"id": ...}.
        DesignFormData data = designFormDataService.copyDataById(desformCode, id);
        if (data != null) {
            // 返回新数据ID
            JSONObject res = new JSONObject();
            res.put("id", data.getId());
            return Result.OK("复制成功！", res);
        } else {
            return Result.error("复制失败！");
        }
    }

    /**
     * 批量复制
     * @param desformCode
     * @param body
     * @return
     */
    @PutMapping(value = "/{desformCode}/copyRecords")
    public Result<?> copyRecords(@PathVariable("desformCode") String desformCode, @RequestBody JSONObject body) {
        // The body must be a non-empty object holding a non-empty "ids" array, else a parameter
        // error is returned.
        if (body == null || body.isEmpty()) {
            return Result.error("参数错误");
        }
        JSONArray ids = body.getJSONArray("ids");
        if (ids == null || ids.isEmpty()) {
            return Result.error("参数错误");
        }
        // toJavaList converts each array element to a String. A null or empty list of new ids is
        // reported as a copy failure.
        List<String> newIds = designFormDataService.copyDataBatch(desformCode, ids.toJavaList(String.class));
        if (newIds != null && !newIds.isEmpty()) {
            JSONObject res = new JSONObject();
            res.put("ids", newIds);
            return Result.OK("复制成功！", res);
        } else {
            return Result.error("复制失败！");
        }
    }

    /**
     * 通过id查询
     *
     * @param id          ID
     * @param desformCode 表单Code
     * @return Result
     */
    @GetMapping(value = "/queryById")
    public Result<DesignFormData> queryById(@RequestParam(name = "id", required = true) String id,
                                            @RequestParam("desformCode") String desformCode) {
        Result result = new Result();
        // The variable named designForm holds a data record, not a form definition; a missing
        // record yields a 500 result.
        DesignFormData designForm = designFormDataService.getById(desformCode, id);
        if (designForm == null) {
            result.error500("未找到对应数据");
        } else {
            result.setResult(designForm);
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 同步表单数据版本
     * @param id          ID
     * @param desformCode 表单Code
     * @return Result
     */
    @PutMapping(value = "/syncCurrentVersion")
    public Result<DesignFormData> syncCurrentVersion(@RequestParam(name = "id") String id, @RequestParam(name = "desformCode") String desformCode) {
        // After a successful sync the record is read again, so the response carries its state
        // after the sync.
        if (designFormDataService.syncCurrentVersion(desformCode, id)) {
            DesignFormData formData = designFormDataService.getById(desformCode, id);
            return Result.OK(formData);
        } else {
            return Result.error("表单数据版本同步失败");
        }
    }


    /**
     * 获取子表单关联数据options
     *
     * @param desformCode 主表Code
     * @param fieldModel  子字段fieldModel
     * @param keyword     关键词搜索
     * @param pageNo      第几页
     * @param pageSize    页大小
     * @return Result
     */
    @GetMapping("/queryLinkDataOptions")
    public Result<List<DictModel>> queryLinkDataOptions(@RequestParam("desformCode") String desformCode,
                                                        @RequestParam("fieldModel") String fieldModel,
                                                        @RequestParam(name = "keyword", required = false) String keyword,
                                                        @RequestParam(name = "pageNo", required = false) Integer pageNo,
                                                        @RequestParam(name = "pageSize", required = false) Integer pageSize,
                                                        @RequestParam(name = "sourceCode", required = false) String sourceCode,
                                                        @RequestParam(name = "sourceField", required = false) String sourceField,
                                                        @RequestParam(name = "superQueryString", required = false) String superQueryString,
                                                        @RequestParam(name = "sortType", required = false) String sortType) {
        Result<List<DictModel>> result = new Result<>();
        // All optional parameters may be null and are passed straight through to the service,
        // which chooses defaults and paging.
        List<DictModel> options = designFormDataService.queryLinkDataOptions(desformCode, fieldModel, keyword, pageNo, pageSize, sourceCode, sourceField, superQueryString, sortType);
        result.setResult(options);
        return result;
    }

    /**
     * 获取子表单关联数据options
     *
     * @param desformCode 主表Code
     * @param fieldModels 子字段fieldModel
     * @param pageNo      第几页
     * @param pageSize    页大小
     * @return Result
     */
    @GetMapping("/queryLinkDataOptionsBatch")
    public Result<Map<String, List<DictModel>>> queryLinkDataOptionsBatch(@RequestParam("desformCode") String desformCode,
                                                                          @RequestParam("fieldModels") String fieldModels,
                                                                          @RequestParam(name = "pageNo", required = false) Integer pageNo,
                                                                          @RequestParam(name = "pageSize", required = false) Integer pageSize) {
        Result<Map<String, List<DictModel>>> result = new Result<>();
        // fieldModels is comma-split, for example "f1,f2" gives two lookups; the map from the
        // service is returned with success set.
        List<String> fieldModelList = Arrays.asList(fieldModels.split(","));
        Map<String, List<DictModel>> optionsMap = designFormDataService.queryLinkDataOptionsBatch(desformCode, fieldModelList, pageNo, pageSize);
        result.setResult(optionsMap);
        result.setSuccess(true);
        return result;
    }


    /**
     * 导出Excel
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     */
    @GetMapping(value = "/exportXls/{desformCode}")
    public void exportXls(DesignFormData designFormData, @PathVariable("desformCode") String desformCode,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "selections", required = false) String selections,
                          @RequestParam(name = "selectionIds", required = false) String selectionIds,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Export runs in stages: load the form and widgets, query all matching records, flatten
        // them into maps, merge sub-form data, build nested columns, then stream the workbook. A
        // missing form returns with an empty response.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return;
        }
        String desformName = designForm.getDesformName();

        // The widget list splits the design into main widgets, one-to-one groups (subOne),
        // one-to-many groups (sub) and display names per group key (subNames).
        DesformWidgetList widgetList = DesformWidgetUtil.parseWidgetList(designForm, false);
        // This assert is checked only when the JVM runs with assertions enabled.
        assert widgetList != null;

        // Unlike list, the export parses the legacy superQuery text without the request parameter
        // map.
        DesformSuperQuery superQuery = DesformQueryUtils.parseSuperQuery(superQueryString);
        // selections falls back to selectionIds; when either is set, only records whose _id is in
        // that comma list are exported.
        if (oConvertUtils.isEmpty(selections)) {
            selections = selectionIds;
        }
        if (oConvertUtils.isNotEmpty(selections)) {
            superQuery.add(new SuperQueryItem("string", "_id", selections, QueryRuleEnum.IN));
        }

        String username = JwtUtil.getUserNameByToken(request);
        // pageSize -521 即查询该表单所有数据
        pageSize = -521;
        // The requested pageSize is replaced before the page is built, so the pageSize parameter
        // has no effect on the export.
        Page<DesignFormData> page = new Page<>(pageNo, pageSize);
        Result designFormDataPageResult = designFormDataService.queryPage(desformCode, page, superQuery, username);

        List<DesignFormData> designFormDataParentList = new ArrayList<>();
        // The service result carries a Page; its records become the parent list, and a null result
        // leaves the list empty.
        if (designFormDataPageResult.getResult() != null) {
            designFormDataParentList = ((Page) designFormDataPageResult.getResult()).getRecords();
        }

        List<Map<String, Object>> designFormDataList = new ArrayList<>(designFormDataParentList.size());

        // Each record's JSON text is parsed into a map; records with blank JSON are skipped, so
        // the row count can be lower than the record count.
        for (DesignFormData dataItem : designFormDataParentList) {
            String dataJsonString = dataItem.getDesformDataJson();
            if (StringUtils.isNotBlank(dataJsonString)) {
                // getInnerMap returns the map backing the parsed JSONObject, so later edits act
                // directly on these row maps.
                designFormDataList.add(JSON.parseObject(dataJsonString).getInnerMap());
            }
        }

        // 主表单数据
        DesformDataConverter.convertRecords(1, designFormDataList, widgetList.main);
        // 主表单的导出列
        List<ExcelExportEntity> entityList = DesformWidgetUtil.toExportEntities(widgetList.main);

        // 一对一子表单
        for (String key : widgetList.subOne.keySet()) {
            // One-to-one sub-form values sit flat on the main record. They are converted once for
            // all rows, then copied into a one-element list under the group key so the exporter
            // nests them as a single sub-row; a model "age" in group "s1" gives row["s1"] =
            // [{"age": value}].
            List<DesformWidget> subWidgetList = widgetList.subOne.get(key);

            // 子表单数据翻译
            DesformDataConverter.convertRecords(1, designFormDataList, subWidgetList);
            // 将子表单的数据灌入到主表单的记录里
            for (Map<String, Object> mainData : designFormDataList) {
                // An initial capacity of 10 is a sizing hint only; groups with more widgets still
                // fit.
                Map<String, Object> subData = new HashMap<>(10);
                for (DesformWidget widget : subWidgetList) {
                    subData.put(widget.getModel(), mainData.get(widget.getModel()));
                }
                List<Map<String, Object>> subDataList = new ArrayList<>();
                subDataList.add(subData);
                mainData.put(key, subDataList);
            }
            List<ExcelExportEntity> subEntityList = DesformWidgetUtil.toExportEntities(subWidgetList);
            // The group becomes one parent column headed by its display name, keyed by the group
            // key, with its widget columns nested through setList.
            ExcelExportEntity subEntity = new ExcelExportEntity(widgetList.subNames.get(key), key);
            subEntity.setList(subEntityList);
            entityList.add(subEntity);
        }

        // 一对多子表单
        for (String key : widgetList.sub.keySet()) {
            // One-to-many rows are stored on the main record under the group key as URL-encoded
            // JSON array text.
            List<DesformWidget> subWidgetList = widgetList.sub.get(key);
            // 将子表单的数据灌入到主表单的记录里
            for (Map<String, Object> mainData : designFormDataList) {
                Object subDataObj = mainData.get(key);
                List<Map<String, Object>> subDataList = new ArrayList<>();
                // An empty value leaves subDataList empty, so the record still gets an empty list
                // under the key and keeps a row in the sheet.
                if (!oConvertUtils.isEmpty(subDataObj)) {
                    // For example "%5B%7B%22a%22%3A1%7D%5D" decodes to [{"a":1}] and yields one
                    // sub-row map. URLDecoder also turns each plus sign into a space.
                    String subDataJson = URLDecoder.decode(subDataObj.toString(), "UTF-8");
                    JSONArray subDataArray = JSON.parseArray(subDataJson);
                    for (int i = 0; i < subDataArray.size(); i++) {
                        subDataList.add(subDataArray.getJSONObject(i).getInnerMap());
                    }
                }
                // 子表单数据翻译
                DesformDataConverter.convertRecords(1, subDataList, subWidgetList);
                // Each record's sub-rows are converted separately, then the parsed list replaces
                // the encoded text under the same key.
                mainData.put(key, subDataList);
            }
            List<ExcelExportEntity> subEntityList = DesformWidgetUtil.toExportEntities(subWidgetList);
            ExcelExportEntity subEntity = new ExcelExportEntity(widgetList.subNames.get(key), key);
            subEntity.setList(subEntityList);
            entityList.add(subEntity);
        }

        // The export has no title and takes the form name as its second argument; columns are the
        // main columns followed by one nested column per sub-form group.
        org.jeecgframework.poi.excel.entity.ExportParams exportParams = new ExportParams(null, desformName);
        // The exporter's return value is cast to a POI Workbook so it can be written to the
        // response stream.
        Workbook workbook = (Workbook) ExcelExportUtil.exportExcel(exportParams, entityList, designFormDataList);

        OutputStream outPut = null;
        try {
            // 告知浏览器下载文件，而不是直接打开，浏览器默认为打开
            response.setContentType("application/x-msdownload;charset=utf-8");
            // checkBrowse names the browser, and the first four characters are compared with
            // "MSIE" to pick the filename encoding.
            String browse = BrowserUtils.checkBrowse(request);
            String MSIE = "MSIE";
            String filename = desformName + ".xls";
            if (MSIE.equalsIgnoreCase(browse.substring(0, 4))) {
                // IE-style browsers get a URL-encoded filename in content-disposition.
                response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
            } else {
                // Other browsers get the UTF-8 bytes of the name reinterpreted as ISO-8859-1
                // characters, so the header carries the raw UTF-8 bytes; each Chinese character
                // becomes three Latin-1 characters.
                String newtitle = new String(filename.getBytes(StandardCharsets.UTF_8), "ISO8859-1");
                response.setHeader("content-disposition", "attachment;filename=" + newtitle);
            }

            outPut = response.getOutputStream();
            // The workbook is written straight into the servlet stream; any failure during header
            // setup or writing is logged by the catch below and not reported to the client.
            workbook.write(outPut);

            response.flushBuffer();

        } catch (Exception e) {
            log.error("--通过流的方式获取文件异常--" + e.getMessage(), e);
        } finally {
            // The stream is closed in finally whether writing succeeded or failed; a close error
            // is only logged.
            if (outPut != null) {
                try {
                    outPut.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * 导入数据
     *
     * @param request HttpServletRequest
     */
    @PostMapping(value = "/importXls/{desformCode}")
    public Result importXls(@PathVariable("desformCode") String desformCode, HttpServletRequest request) {
        // Timing covers the whole import and is used only in the completion log line.
        long beginTime = System.currentTimeMillis();
        try {
            DesignForm designForm = designFormService.getByCode(desformCode);
            if (designForm == null) {
                return Result.error("无法导入不存在的表单");
            }
            String desformName = designForm.getDesformName();

            // The same design JSON feeds both the converters and the widget list, so both agree on
            // which widgets exist.
            JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);

            // 构建转换器
            Map converters = DesformWidgetUtil.buildConverters(dataList);

            // 构建控件列表
            DesformWidgetList widgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
            assert widgetList != null;

            // The cast needs a multipart request; any other request throws here, which the catch
            // below turns into an error result carrying the exception message.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();

            // Each uploaded file is read and saved on its own, so files handled before one that
            // throws stay saved.
            for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
                // 获取上传文件对象
                MultipartFile file = entity.getValue();
                ImportParams params = new ImportParams();
                // Default ImportParams are used and each sheet row comes back as a Map.
                List<Map> list = ExcelImportUtil.importExcel(file.getInputStream(), Map.class, params);
                log.info("[表单设计器导入] 原始数据：" + JSON.toJSONString(list));
                if (list != null) {
                    // The handler maps raw rows onto widget models and applies the converters,
                    // producing saveData, which is then saved in one batch for this file.
                    DesformImportExcelHandler handler = new DesformImportExcelHandler(widgetList, (List) list, converters);
                    log.info("[表单设计器导入] 实际数据：" + JSON.toJSONString(handler.saveData));
                    // 保存到数据库
                    designFormDataService.saveBatchByImport(designForm, handler.saveData, false);
                } else {
                    // A null row list is logged but does not stop the loop, and the handler still
                    // answers that the import succeeded.
                    log.error("识别模版数据错误");
                }
            }

            log.info("= = = = = 表单设计器（" + desformName + "）导入数据完成，耗时:" + (System.currentTimeMillis() - beginTime) + "ms = = = = =");
            return Result.ok("导入成功");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The exception message goes back to the client as the error text.
            return Result.error(e.getMessage());
        }
    }

    /**
     * 将字典文本转换为字典值
     *
     * @param mainData
     * @param dataList
     */
    private void convertDictTextToValue(JSONObject mainData, JSONArray dataList) {
        // Cache of dictionary items per dictCode, local to one call, so each dictionary is loaded
        // once however many widgets use it.
        Map<String, List<DictModel>> dictMap = new HashMap<>(10);
        // Every widget of the design is visited; layout widgets hold no data and are skipped.
        DesformWidgetUtil.forEachWidget(dataList, (type, item, parent) -> {
            if (!DesformWidgetUtil.isLayoutType(type)) {
                String model = item.getString("model");
                Object valueObj = mainData.get(model);
                String value;
                // The assignment inside the condition captures the value text; null or blank
                // values leave the field untouched.
                if (valueObj != null && (StringUtils.isNotBlank(value = valueObj.toString()))) {
                    JSONObject options = item.getJSONObject("options");
                    // Only widgets whose options name a dictCode are converted.
                    String dictCode = options.getString("dictCode");
                    if (StringUtils.isNotBlank(dictCode)) {
                        List<DictModel> dicDataList = dictMap.get(dictCode);
                        if (dicDataList == null) {
                            dicDataList = sysBaseApi.queryDictItemsByCode(dictCode);
                            dictMap.put(dictCode, dicDataList);
                        }

                        // Every item is compared with no break, so if two items share the same
                        // text the last one's value wins; text "Yes" with items (1, "Yes") and (2,
                        // "Yes") ends as 2.
                        for (DictModel dictItem : dicDataList) {
                            if (value.equals(dictItem.getText())) {
                                // The dictionary text is replaced in place by the item's value,
                                // changing the caller's mainData.
                                mainData.put(model, dictItem.getValue());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 批量编辑 根据条件更新数据
     *
     * @param batchUpdateModel BatchUpdateModel
     * @return Result
     */
    @PutMapping(value = "/batchUpdate")
    public Result<?> batchUpdate(@RequestBody BatchUpdateModel batchUpdateModel) {
        // The service applies the field and value in the model to the records the model selects
        // and builds the Result.
        return designFormDataService.batchUpdate(batchUpdateModel);
    }

    /**
     * 批量删除 修改del_flag字段
     *
     * @param batchUpdateModel BatchUpdateModel
     * @return Result
     */
    @PutMapping(value = "/batchDelete")
    public Result<?> batchDelete(@RequestBody BatchUpdateModel batchUpdateModel) {
        // Field and value are overwritten here, so whatever the caller sent for them is ignored
        // and the batch update sets del_flag to DesformConstants.ALT_MODE.
        batchUpdateModel.setField("del_flag");
        batchUpdateModel.setVal(DesformConstants.ALT_MODE);
        return designFormDataService.batchUpdate(batchUpdateModel);
    }

    /**
     * 补全历史数据的 del_flag 字段
     */
    @GetMapping(value = "/completeData")
    public Result<?> completeData() {
        // Backfills the del_flag field on existing records through the list-view service and
        // reports plain success.
        designFormListViewService.completeDataForDelFlag();
        return Result.ok();
    }

    /**
     * 清空OA审批意见
     *
     * @param desformCode 表单code
     * @param dataId      数据ID
     * @return Result
     */
    @PostMapping(value = "/{desformCode}/{dataId}/clearOaApprovalComments")
    public Result<?> clearOaApprovalComments(@PathVariable("desformCode") String desformCode, @PathVariable("dataId") String dataId) {
        // Success is returned once the service call completes without throwing.
        designFormDataService.clearOaApprovalComments(desformCode, dataId);
        return Result.ok("操作成功");
    }

    /**
     * 无代码导出
     *
     * @param request                  HttpServletRequest
     * @param response                 HttpServletResponse
     */
    @GetMapping(value = "/lowAppExport/{desformCode}")
    public void lowAppExport(DesignExportModel designExportModel, @PathVariable("desformCode") String desformCode, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike exportXls, the workbook is built entirely by the Excel service from the export
        // model; this handler only adds request data and streams the result.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return;
        }
        String desformName = designForm.getDesformName();
        String username = JwtUtil.getUserNameByToken(request);
        Map<String, String[]> parameterMap = request.getParameterMap();
        // The raw request parameters are attached to the export model so the service can read
        // filter values from them.
        designExportModel.setParameterMap(parameterMap);
        // 10000 is handed to the service as the sheet size when it builds the workbook.
        int sheetSize = 10000;
        Workbook workbook = designFormExcelService.getDataSheetWorkbook(sheetSize, designForm, designExportModel, username);
        OutputStream outPut = null;
        try {
            // 告知浏览器下载文件，而不是直接打开，浏览器默认为打开
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            String browse = BrowserUtils.checkBrowse(request);
            String MSIE = "MSIE";
            // The file is named after the form with an .xlsx extension, matching the spreadsheetml
            // content type set above.
            String filename = desformName + ".xlsx";
            // Same filename encoding choice as exportXls: URL encoding for IE-style browsers,
            // UTF-8 bytes as ISO-8859-1 for the rest.
            if (MSIE.equalsIgnoreCase(browse.substring(0, 4))) {
                response.setHeader("content-disposition", "attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
            } else {
                String newtitle = new String(filename.getBytes(StandardCharsets.UTF_8), "ISO8859-1");
                response.setHeader("content-disposition", "attachment;filename=" + newtitle);
            }
            outPut = response.getOutputStream();
            workbook.write(outPut);
            response.flushBuffer();

        } catch (Exception e) {
            log.error("--通过流的方式获取文件异常--" + e.getMessage(), e);
        } finally {
            // Closed in finally as in exportXls; errors while writing or closing are only logged.
            if (outPut != null) {
                try {
                    outPut.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }

        }

    }

    /**
     * 上传 excel 文件
     *
     * @return Result
     */
    @PostMapping(value = "/uploadExcel/{desformCode}")
    public Result<?> uploadExcel(@PathVariable("desformCode") String desformCode, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The request must be multipart and carry the upload in a part named "file".
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile multipartFile = multipartRequest.getFile("file");
        // The file type is checked before the service sees the file; an exception from the check
        // leaves the method, which declares throws Exception.
        SsrfFileTypeFilter.checkUploadFileType(multipartFile);
        // The service stores the file for the given form and returns an info object that is sent
        // back as the result.
        DesignUploadExcelInfo info = designFormExcelService.uploadExcel(multipartFile, desformCode);
        return Result.ok(info);
    }

    /**
     * 通过excel导入数据实现
     *
     * @param designImportModel
     */
    @PostMapping(value = "/lowAppImportXls/{desformCode}")
    public Result lowAppImportXls(@PathVariable("desformCode") String desformCode, @RequestBody DesignImportModel designImportModel) {
        // The form code from the path overrides any code in the body before the import runs.
        designImportModel.setDesignFormCode(desformCode);
        try {
            // The service builds the Result; any exception is logged and replaced by a generic
            // failure message.
            return designFormExcelService.doImportData(designImportModel);
        } catch (Exception exception) {
            log.error("导入失败", exception);
            return Result.error("导入失败");
        }
    }



    /**
     * 判断某个字段的字段值是否唯一
     *
     * @param desformCode
     * @param fieldName   字段名称
     * @param fieldValue  字段值
     * @param dataId      数据id
     * @return
     */
    @GetMapping(value = "/checkUniqueForField/{desformCode}")
    public Result<Boolean> checkUniqueForField(@PathVariable("desformCode") String desformCode, @RequestParam("fieldName") String fieldName,
                                               @RequestParam(name = "fieldValue", required = false) String fieldValue,
                                               @RequestParam(name = "dataId", required = false) String dataId) {
        // A missing form returns an error before any uniqueness query.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单不存在");
        }
        // For forms whose type equals HIDDEN_STATUS the check runs against the parent form's code
        // instead of the requested one.
        if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) {
            desformCode = designForm.getParentCode();
        }
        // fieldValue and dataId are optional and passed through; dataId lets the service leave the
        // record being edited out of the comparison.
        boolean unique = designFormDataService.checkUniqueForField(desformCode, fieldName, fieldValue, dataId);

        return Result.OK(unique);
    }


    /**
     * 翻译已有的表单数据
     *
     * @param desformCode
     * @return
     */
    @PostMapping(value = "/translateData/{desformCode}")
    public Result<?> translateData(@PathVariable("desformCode") String desformCode, @RequestBody List<DesignFormData> dataList) {
        try {
            DesignForm designForm = designFormService.getByCode(desformCode);
            if (designForm == null) {
                // A missing form is thrown into the catch below, so the client sees the generic
                // failure text, not the form code.
                throw new JeecgBootException(desformCode + " 不存在");
            }
            // The posted records are translated in place and the same list is returned.
            translService.translateFormDataList(designForm, dataList);
            return Result.OK(dataList);
        } catch (Exception exception) {
            log.error("操作失败", exception);
            return Result.error("操作失败");
        }
    }

    /**
     * 获取联动的字段值
     * @param vo
     * @param request
     * @return
     */
    @PostMapping(value = "/aDefVal/linkaget")
    public Result<?> getLinkageValue(@RequestBody ADefValLinkageVo vo, HttpServletRequest request) {
        try {
            // A null body is rejected before the token is read.
            if (vo == null) {
                return Result.error("参数为空");
            }
            String username = JwtUtil.getUserNameByToken(request);
            // The linkage query uses no list view, no link fields, no excluded ids and no request
            // parameters; only the username is set.
            DesformExtentdParam desformExtentdParam = new DesformExtentdParam(null, false, null, username, null);
            Object data = designFormDataService.queryADefValLinkageData(vo, desformExtentdParam);
            // A null result is sent as an empty string payload with the message "ok".
            if (data == null) {
                return Result.OK("ok", "");
            }
            return Result.OK("ok", data);
        } catch (Exception exception) {
            log.error("操作失败", exception);
            return Result.error("操作失败");
        }
    }


    /**
     * 获取表单关联（历史版本）
     *
     * @param desformCode
     * @param field
     * @return
     */
    @Deprecated
    @GetMapping("/linkForm/{desformCode}/getOptions")
    public Result<?> getLinkFormOptions(@PathVariable("desformCode") String desformCode, @RequestParam(name = "field") String field) {
        // Deprecated handler; an empty field name is rejected before the service call.
        if (oConvertUtils.isEmpty(field)) {
            return Result.error("缺少必要的参数");
        }
        List<DictModel> options = designFormDataService.linkFormGetOptions(desformCode, field);
        return Result.OK("查询成功", options);
    }

    /**
     * 获取表单关联
     *
     * @param desformCode
     * @param field
     * @param superQueryString
     * @param sortType
     * @param pageNo
     * @param pageSize
     * @return
     */
    @GetMapping("/linkData/{desformCode}/getOptions")
    public Result<?> getLinkDataOptions(@PathVariable("desformCode") String desformCode,
                                        @RequestParam(name = "field") String field,
                                        @RequestParam(name = "superQueryString") String superQueryString,
                                        @RequestParam(name = "sortType", required = false) String sortType,
                                        @RequestParam(name = "pageNo", required = false) Integer pageNo,
                                        @RequestParam(name = "pageSize", required = false) Integer pageSize) throws UnsupportedEncodingException {
        // Both field and superQueryString must be non-empty.
        if (oConvertUtils.isEmpty(field) || oConvertUtils.isEmpty(superQueryString)) {
            return Result.error("缺少必要的参数");
        }

        // parseOrNull returns null for a missing or unrecognised sort type, and the null is passed
        // on to the service.
        SortOrder sortTypeEnum = SortOrder.parseOrNull(sortType);
        List<DictModel> options = designFormDataService.linkDataGetOptions(desformCode, field, superQueryString, sortTypeEnum, pageNo, pageSize);
        return Result.OK("查询成功", options);
    }


    /**
     * Zips every file of one attachment field of one record into the response. Remote URLs are
     * first downloaded into a temporary folder, local paths are resolved under the upload root,
     * and the temporary folder is deleted about ten seconds later. Any failure is logged, and the
     * client gets no file.
     */
    @GetMapping("/download/{desformCode}/{dataId}/{field}")
    public void downloadField(@PathVariable("desformCode") String desformCode,
                              @PathVariable("dataId") String dataId,
                              @PathVariable("field") String field,
                              HttpServletResponse response) {

        try {
            // dataId is checked by SqlInjectionUtil.filterContent before it is used; an exception
            // lands in the catch like every other failure.
            SqlInjectionUtil.filterContent(dataId, "'");
            // 查询表单
            DesignForm designForm = designFormService.getByCode(desformCode);
            if (designForm == null) {
                throw new JeecgBootBizTipException("表单不存在");
            }

            // 获取附件字段
            AtomicReference<JSONObject> widget = new AtomicReference<>();
            // Walks the design JSON and keeps the first widget whose model equals field; once one
            // is stored, later visits return at once.
            DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
                if (widget.get() != null) {
                    return;
                }
                // Calling equals on field keeps widgets with a null model from throwing.
                if (field.equals(item.getString("model"))) {
                    widget.set(item);
                }
            });
            if (widget.get() == null) {
                throw new JeecgBootBizTipException("字段不存在");
            }

            // 查询表单数据
            DesignFormData designFormData = designFormDataService.getById(desformCode, dataId);
            if (designFormData == null) {
                throw new JeecgBootBizTipException("数据不存在");
            }

            // 校验文件字段
            JSONArray fieldsPath = designFormData.getDesformData().getJSONArray(field);
            // A missing or empty array is reported as a missing file.
            if (CollectionUtils.isEmpty(fieldsPath)) {
                throw new JeecgBootBizTipException("文件不存在");
            }
            List<String> fieldPathArr = new ArrayList<>();
            for (int i = 0; i < fieldsPath.size(); i++) {
                JSONObject item = fieldsPath.getJSONObject(i);
                fieldPathArr.add(item.getString("url"));

            }

            String uploadPath = jeecgBaseConfig.getPath().getUpload();
            // Each request gets its own folder, upload/tmp/<uuid>/, so files fetched by concurrent
            // downloads do not collide.
            String tempFilePath = uploadPath + File.separator + "tmp" + File.separator + UUIDGenerator.generate() + File.separator;

            // 网络文件下载到临时目录，本地文件拼接上传目录
            fieldPathArr = fieldPathArr.stream().map(path -> {
                Pattern pattern = Pattern.compile("^(http|https)://.*");
                Matcher matcher = pattern.matcher(path);
                if (matcher.matches()) {
                    String fileName = path;
                    // 去除参数
                    if (fileName.contains("?")) {
                        // For a URL whose path ends in /a/b.png with the query ?x=1, cutting at
                        // "?" and taking the name gives b.png, saved as tempFilePath + "b.png".
                        fileName = fileName.substring(0, fileName.indexOf("?"));
                    }
                    fileName = FilenameUtils.getName(fileName);
                    // The URL is checked before download; an exception here aborts the whole
                    // request, not only this file.
                    SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                    return FileDownloadUtils.download2DiskFromNet(path, tempFilePath + fileName);
                } else {
                    // 禁止跳出上传目录
                    if (path != null && path.contains("..")) {
                        throw new JeecgBootBizTipException("文件路径不合法");
                    }
                    // A non-URL path is taken as relative to the upload root and prefixed with it
                    // and a separator.
                    return uploadPath + File.separator + path;
                }
            }).collect(Collectors.toList());

            // The archive is named after the widget's display name and the record id, joined with
            // an underscore.
            String zipName = widget.get().getString("name") + "_" + dataId;

            // The collected files are streamed to the response under zipName before any cleanup
            // starts.
            FileDownloadUtils.downloadFileMulti(response, fieldPathArr, zipName);

            // 后台异步删除清理缓存目录
            new Thread(() -> {
                try {
                    // The ten-second wait runs on a separate thread after the response is written;
                    // FileUtil.del then removes the temporary folder and its contents. If the
                    // thread is interrupted the folder is left in place and the interruption is
                    // logged.
                    Thread.sleep(10000);
                    FileUtil.del(tempFilePath);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }
            }).start();


        } catch (Exception e) {
            log.error("online表单批量单字段下载文件：" + e.getMessage(), e);
        }
    }

    /**
     * Zips an arbitrary comma list of files into one download, resolving each entry like
     * downloadField but with no form, record or field lookup; failures are only logged.
     */
    @GetMapping("/downloadByFiles")
    public void downloadByFiles(@RequestParam(name = "urls") String urls, HttpServletResponse response) {
        try {
            if (oConvertUtils.isEmpty(urls)) {
                throw new JeecgBootBizTipException("文件列表不能为空");
            }
            // The list is URL-decoded once more with UTF-8 before splitting.
            urls = URLDecoder.decode(urls, StandardCharsets.UTF_8);
            // Empty entries are dropped, so "a.png,,b.png" gives two files; toList() returns an
            // unmodifiable list.
            List<String> urlList = Arrays.stream(urls.split(",")).filter(oConvertUtils::isNotEmpty).toList();

            // A list made only of commas, such as ",", ends up empty and is rejected here.
            if (urlList.isEmpty()){
                throw new JeecgBootBizTipException("文件列表不能为空");
            }

            String uploadPath = jeecgBaseConfig.getPath().getUpload();
            String tempFilePath = uploadPath + File.separator + "tmp" + File.separator + UUIDGenerator.generate() + File.separator;
            // Entries are non-empty after the filter above, so the ".." check below needs no null
            // test.
            urlList = urlList.stream().map(path -> {
                Pattern pattern = Pattern.compile("^(http|https)://.*");
                Matcher matcher = pattern.matcher(path);
                if (matcher.matches()) {
                    String fileName = path;
                    // 去除参数
                    if (fileName.contains("?")) {
                        fileName = fileName.substring(0, fileName.indexOf("?"));
                    }
                    fileName = FilenameUtils.getName(fileName);
                    SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                    return FileDownloadUtils.download2DiskFromNet(path, tempFilePath + fileName);
                } else {
                    // 禁止跳出上传目录
                    if (path.contains("..")) {
                        throw new JeecgBootBizTipException("文件路径不合法");
                    }
                    return uploadPath + File.separator + path;
                }
            }).toList();

            // The archive name is fixed text plus the current time formatted by
            // DateUtils.yyyymmddhhmmss.
            String zipName = "批量下载_" + DateUtils.yyyymmddhhmmss.get().format(new Date());

            FileDownloadUtils.downloadFileMulti(response, urlList, zipName);

            // 后台异步删除清理缓存目录
            new Thread(() -> {
                try {
                    // Cleanup waits thirty seconds here, longer than in downloadField, before
                    // deleting the per-request folder.
                    Thread.sleep(30000);
                    FileUtil.del(tempFilePath);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }
            }).start();

        } catch (Exception e) {
            log.error("online表单批量单字段下载文件：" + e.getMessage(), e);
        }
    }


    /**
     * 查询甘特图
     * @param desformCode
     * @param pageSize
     * @param superQueryString
     * @param listViewId
     * @param excludeIds
     * @param queryLinkField
     * @param request
     * @return Result
     * @throws UnsupportedEncodingException
     */
    @AutoDict
    @GetMapping(value = "/ganttList")
    public Result<?> ganttList(@RequestParam(name = "desformCode") String desformCode,
                               @RequestParam(name = "pageNo", required = false) Integer pageNo,
                               @RequestParam(name = "pageSize", required = false) Integer pageSize,
                               @RequestParam(name = "superQuery", required = false, defaultValue = "{}") String superQueryString,
                               @RequestParam(name = "listViewId", required = false) String listViewId,
                               @RequestParam(name = "excludeIds", required = false) String excludeIds,
                               @RequestParam(name = "queryLinkField", required = false, defaultValue = "true") Boolean queryLinkField,
                               HttpServletRequest request) throws UnsupportedEncodingException {
        // Gantt view flow: load the form, query gantt records with optional paging, translate own
        // fields, then link fields when asked.
        String username = JwtUtil.getUserNameByToken(request);
        Map<String, String[]> parameterMap = request.getParameterMap();
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单不存在");
        }
        DesformExtentdParam extendParams = new DesformExtentdParam(listViewId, queryLinkField, excludeIds, username, parameterMap);
        // Paging is set whenever both values are present, with no check that they are positive,
        // unlike the card and calendar handlers.
        if (pageNo != null && pageSize != null) {
            extendParams.setPage(new Page<>(pageNo, pageSize));
        }
        // The gantt service receives the loaded form object rather than its code, along with the
        // raw superQuery text.
        List<DesignFormData> list = ganttViewService.queryGanttDataList(designForm, superQueryString, extendParams);

        // 先翻译字典字段和部门字段等
        translService.translateFormDataOnlyFields(designForm, list, extendParams.getNeedFields());
        // Link-field translation follows the queryLinkField flag, which defaults to true.
        if (extendParams.getQueryLinkField()) {
            designFormDataService.queryLinkFieldData(designForm, list, true);
        }
        return Result.OK(list);
    }

    /**
     * 甘特图修改数据日期
     *
     * @param updateEntity
     * @param desformCode
     * @param dataId
     * @return
     */
    @AutoDict
    @PutMapping(value = "/ganttUpdateDate")
    public Result<?> ganttUpdateDate(@RequestBody JSONObject updateEntity,
                                     @RequestParam(name = "desformCode") String desformCode,
                                     @RequestParam(name = "dataId") String dataId) {
        // An empty desformCode is rejected before any lookup.
        if (oConvertUtils.isEmpty(desformCode)) {
            return Result.error("desformCode 不能为空");
        }
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单不存在");
        }
        // 检测数据是否存在
        DesignFormData designFormData = designFormDataService.getById(desformCode, dataId);
        // The record must exist; its stored data is then merged with the request body.
        if (designFormData == null) {
            return Result.error("数据不存在");
        }
        JSONObject desformData = designFormData.getDesformData();
        // putAll replaces matching keys and adds new ones while keeping every other field; a body
        // of {"start": X} changes start only.
        desformData.putAll(updateEntity);
        // The merged object is set back on the record so that updateById writes the merged data.
        designFormData.setDesformData(desformData);
        // After a successful update the record is wrapped in a list and translated for the updated
        // keys only, and the merged data object is returned.
        if (designFormDataService.updateById(designFormData)) {
            List<DesignFormData> list = new ArrayList<>();
            list.add(designFormData);
            // 先翻译字典字段和部门字段等
            translService.translateFormDataOnlyFields(designForm, list, updateEntity.keySet());
            return Result.OK("更新成功", desformData);
        } else {
            return Result.error("更新失败，原因未知");
        }
    }
}
