/*
 * Serves the REST endpoints for shipping detail documents, each a header with item lines, and for
 * the customs declaration elements tied to those lines. Most handlers follow one path: turn
 * request parameters into a MyBatis-Plus QueryWrapper whose columns carry table aliases, hand it
 * to the shipping service or straight to the mapper, and wrap the rows in a Result. Lines move
 * through a submit / cancel-submit state. The push endpoint refuses a document while any of its
 * lines is unsubmitted, so lines have to be submitted before the document can be pushed. The
 * handlers keep no state of their own beyond the injected services, and each request builds its
 * own wrapper and page.
 */
package org.jeecg.modules.documents.shippingDetails.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.documents.orderData.entity.SyOrderDataVO;
import org.jeecg.modules.documents.orderData.service.impl.SyGetOrderServiceImpl;
import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElements;
import org.jeecg.modules.documents.seclarationElements.entity.SyDeclarationElementsItem;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsItemService;
import org.jeecg.modules.documents.seclarationElements.service.ISyDeclarationElementsService;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetails;
import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.entity.VO.OrderDataVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingDeialVo;
import org.jeecg.modules.documents.shippingDetails.entity.VO.PushShippingVO;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsMapper;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsItemService;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsService;
import org.jeecg.modules.openApi.entity.DxpDataPlan;
import org.jeecg.modules.openApi.service.IDxpDataPlanService;
import org.jeecg.modules.system.util.InterfaceConnUtils;
import org.jeecg.modules.system.util.oConvertUtils;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * @Description: 发运明细主表
 */
@Api(tags="发运明细主表")
@RestController
@RequestMapping("/shippingDetails/syShippingDetails")
public class SyShippingDetailsController extends JeecgController<SyShippingDetails, ISyShippingDetailsService> {
   /**
    * Logger used by the catch blocks, which also put the exception message into the response.
    */
   private static final Logger log = LoggerFactory.getLogger(SyShippingDetailsController.class);
   @Autowired
   private ISyShippingDetailsService syShippingDetailsService;
   @Autowired
   private ISyShippingDetailsItemService syShippingDetailsItemService;
   @Autowired
   private IDxpDataPlanService iDxpDataPlanService;
   @Autowired
   private ISyDeclarationElementsService syDeclarationElementsService;
   @Autowired
   private ISyDeclarationElementsItemService syDeclarationElementsItemService;
   /**
    * The mapper is called directly, bypassing the service, for the Excel export, the garment order
    * search and the line display query.
    */
   @Resource
   private SyShippingDetailsMapper syShippingDetailsMapper;
    /**
     * Injected as the concrete implementation. It is used only by displayDetails to fetch supplier
     * and purchase-order data for one order line at a time.
     */
    @Autowired
    private SyGetOrderServiceImpl syGetOrderService;
	/**
	 * 分页列表查询
	 *
	 * @param syShippingDetails
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
    @AutoLog(value = "发运明细主表-分页列表查询")
	@ApiOperation(value="发运明细主表-分页列表查询", notes="发运明细主表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<SyShippingDetailsVo>> queryPageList(SyShippingDetailsVo syShippingDetails,
                                                        String startTime, String endTime,String flourOrGarment,String refer,String preDeliveryDateB,String preDeliveryDateE,
                                                       @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                       @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                                       HttpServletRequest req) {
        Result<IPage<SyShippingDetailsVo>> result = new Result<IPage<SyShippingDetailsVo>>();
        // Every column name here carries the alias t, so the names have to match the alias used in
        // the SQL behind queryShippingDetails and queryShippingDetailsGarment. QueryWrapper joins
        // all added conditions with AND.
        QueryWrapper<SyShippingDetailsVo> queryWrapper = new QueryWrapper<>();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        if (oConvertUtils.isNotEmpty(syShippingDetails.getDocumentNo())) {
            queryWrapper.eq("t.documentNo", syShippingDetails.getDocumentNo());
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getOrderNumber())) {
            queryWrapper.eq("t.orderNumber", syShippingDetails.getOrderNumber());
        }
        // The upper bound endTime is only added alongside startTime, so a request that sends only
        // endTime gets no document-date filter at all.
        if (oConvertUtils.isNotEmpty(startTime)){
            queryWrapper.ge("t.documentDate",startTime);
            queryWrapper.le("t.documentDate",endTime);
        }
        // Same pairing for the pre-delivery range: preDeliveryDateE is ignored unless
        // preDeliveryDateB is present.
        if (oConvertUtils.isNotEmpty(preDeliveryDateB)){
            queryWrapper.ge("t.preDeliveryDate",preDeliveryDateB);
            queryWrapper.le("t.preDeliveryDate",preDeliveryDateE);
        }
        // An exact pre-delivery date from the VO is ANDed with the range above when both are sent,
        // so it has to fall inside that range to match anything.
        if (oConvertUtils.isNotEmpty(syShippingDetails.getPreDeliveryDate())) {
            queryWrapper.eq("t.preDeliveryDate", syShippingDetails.getPreDeliveryDate());
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getSalesman())) {
            queryWrapper.eq("t.salesman", syShippingDetails.getSalesman());
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getItemNumber())) {
            queryWrapper.eq("t.itemNumber", syShippingDetails.getItemNumber());
        }
        // The refer parameter filters on the isReference column as the raw string the client sent.
        if (oConvertUtils.isNotEmpty(refer)) {
            queryWrapper.eq("t.isReference", refer);
        }
        // pageNo and pageSize default to 1 and 10, so an unparameterised call returns the first
        // ten rows.
        Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(pageNo, pageSize);
        // A value of "0" selects the garment query. Any other value, including an empty string,
        // goes to the general query. The parameter is dereferenced without a null check, so
        // clients must send it.
        if (flourOrGarment.equals("0")) {
            IPage<SyShippingDetailsVo> pageList = syShippingDetailsService.queryShippingDetailsGarment(page, queryWrapper);
            result.setSuccess(true);
            result.setResult(pageList);
            result.setMessage("查询成功");
        } else {
            IPage<SyShippingDetailsVo> pageList = syShippingDetailsService.queryShippingDetails(page, queryWrapper);
            result.setSuccess(true);
            result.setResult(pageList);
            result.setMessage("查询成功");
        }
        return result;
    }

	/**
	 * 添加
	 *
	 * @param syShippingDetails
	 * @return
	 */
    @AutoLog(value = "发运明细主表-添加")
	@ApiOperation(value="发运明细主表-添加", notes="发运明细主表-添加")
	@PostMapping(value = "/add")
	public Result<SyShippingDetails> add(@RequestBody SyShippingDetails syShippingDetails) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        try {
            // Returns without setting a success flag, so the client only sees the message.
            if (oConvertUtils.isEmpty(syShippingDetails)) {
                result.setMessage("请填写信息再保存！");
                return result;
            }
            // Reads the logged-in user from the Shiro subject. When there is no principal, the
            // record is attributed to the literal name admin instead of a real name.
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (oConvertUtils.isEmpty(sysUser)) {
                syShippingDetails.setCreateBy("admin");
            } else {
                syShippingDetails.setCreateBy(sysUser.getRealname());
            }
            // Formatting and then parsing with a seconds-only pattern drops the milliseconds. For
            // example, a clock value of 10:15:30.789 is stored as 10:15:30.000.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createTime =sf.format(new Date());
            syShippingDetails.setCreateTime(sf.parse(createTime));
            List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetails.getSyShippingDetailsItemList();
            // Empty bodies are rejected before any write, so a header can never be saved without
            // lines through this endpoint. A missing list throws and is reported by the catch
            // below as a save failure.
            if (syShippingDetailsItemList.size() == 0){
                result.setMessage("表体信息不能为空！");
                return result;
            }
            // The service receives the whole header including its item list, and the entity it
            // returns is echoed back to the client.
            SyShippingDetails syShippingDetailstEntity = syShippingDetailsService.syShippingDetailsAdd(syShippingDetails);
            result.setSuccess(true);
            result.setMessage("添加成功！");
            result.setResult(syShippingDetailstEntity);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }

	/**
	 * 编辑
	 *
	 * @param syShippingDetails
	 * @return
	 */
    @AutoLog(value = "发运明细主表-编辑")
	@ApiOperation(value="发运明细主表-编辑", notes="发运明细主表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<SyShippingDetails> edit(@RequestBody SyShippingDetails syShippingDetails) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        try {
            // The id is what identifies the existing record, so an edit without it stops here
            // before any line checks.
            String id = syShippingDetails.getId();
            if (oConvertUtils.isEmpty(id)) {
                result.setMessage("对象ID不能为空！");
                return result;
            }
            List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetails.getSyShippingDetailsItemList();
            // Edits follow the same rule as add: at least one item line must be sent.
            if (syShippingDetailsItemList.size() == 0){
                result.setMessage("表体信息不能为空！");
                return result;
            }

            // Unlike add, no creator or timestamp is set here, so any audit fields are left to the
            // service.
            SyShippingDetails shippingDetails = syShippingDetailsService.syShippingDetailsEdit(syShippingDetails);
            result.setMessage("修改成功");
            result.setSuccess(true);
            result.setResult(shippingDetails);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
    @AutoLog(value = "发运明细主表-通过id删除")
	@ApiOperation(value="发运明细主表-通过id删除", notes="发运明细主表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<Integer> delete(@RequestParam(name="id",required=true) String id,String itemIds) {
        Result<Integer> result = new Result<Integer>();
        // Collects the line ids to delete from the comma-separated itemIds parameter.
        List<String> strList = new ArrayList<String>();
        if (oConvertUtils.isEmpty(id)) {
            result.setMessage("ID不能为空！");
            result.setSuccess(false);
            return result;
        }
        SyShippingDetails shippingDetails = syShippingDetailsService.getById(id);
        // The header must exist before any lines are touched; an unknown id returns a not-found
        // message.
        if (oConvertUtils.isEmpty(shippingDetails)) {
            result.setMessage("未找到该数据！");
            result.setSuccess(false);
            return result;
        }
        if (oConvertUtils.isNotEmpty(itemIds)) {
            // Splitting on commas turns "a,b,c" into three ids. Blank segments between commas are
            // kept as they are.
            String[] idsSplit = itemIds.split(",");
            for (String str : idsSplit) {
                strList.add(str);
            }
        }
        // The service is only called when at least one line id was sent. With no itemIds, size
        // stays 0 and the response carries no success flag and no message, so nothing is deleted.
        int size = strList.isEmpty() ? 0 : syShippingDetailsService.syShippingDetailsDelete(id, strList);
        // A zero count from the service also leaves success unset, which the client has to treat
        // as not deleted.
        if (size > 0) {
            result.setSuccess(true);
            result.setMessage("删除成功");
            result.setResult(size);
        }
        return result;
    }

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
    @AutoLog(value = "发运明细主表-通过id查询")
	@ApiOperation(value="发运明细主表-通过id查询", notes="发运明细主表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SyShippingDetails> queryById(@RequestParam(name="id",required=true) String id) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        if (oConvertUtils.isEmpty(id)) {
            // Empty ids are rejected with an exception rather than a Result, so the error reaches
            // the client through the framework's exception handling.
            throw new JeecgBootException("未拿到ID");
        }
        SyShippingDetails syShippingDetails = syShippingDetailsService.getById(id);

        QueryWrapper<SyShippingDetailsItem> syShippingDetailsItemQueryWrapper = new QueryWrapper<>();
        // Only lines linked to this header and not flagged deleted (del_flag 0) are attached.
        syShippingDetailsItemQueryWrapper.eq("shipping_details_id", syShippingDetails.getId()).eq("del_flag", 0);
        List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetailsItemService.list(syShippingDetailsItemQueryWrapper);
        // When no lines match, the item list is left as getById produced it instead of being set
        // to an empty list.
        if (syShippingDetailsItemList.size() != 0) {
            syShippingDetails.setSyShippingDetailsItemList(syShippingDetailsItemList);
        }
        result.setSuccess(true);
        result.setResult(syShippingDetails);
        result.setMessage("查询成功！");
        return result;
    }

    /**
     * Like queryById, but it attaches only the lines whose ids are listed in itemIds, so a client
     * can show a subset of the document's lines.
     */
    @AutoLog(value = "发运明细主表-通过id查询详情")
    @ApiOperation(value="发运明细主表-通过id查询详情", notes="发运明细主表-通过id查询详情")
    @GetMapping(value = "/queryByDetails")
    public Result<SyShippingDetails> queryByDetails(@RequestParam(name="id",required=true) String id,String itemIds) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        List<String> strList = new ArrayList<String>();
        if (oConvertUtils.isEmpty(id)) {
            throw new JeecgBootException("未拿到ID");
        }
        SyShippingDetails syShippingDetails = syShippingDetailsService.getById(id);
        // itemIds is split the same way as in delete: "a,b" yields the two ids a and b.
        String[] idsSplit = itemIds.split(",");
        for (String str : idsSplit) {
            strList.add(str);
        }
        QueryWrapper<SyShippingDetailsItem> syShippingDetailsItemQueryWrapper = new QueryWrapper<>();
        // Lines are selected by id alone, so this relies on the caller passing ids that belong to
        // the requested header. Deleted lines are still excluded.
        syShippingDetailsItemQueryWrapper.in("id", strList).eq("del_flag", 0);
        List<SyShippingDetailsItem> syShippingDetailsItemList = syShippingDetailsItemService.list(syShippingDetailsItemQueryWrapper);
        if (syShippingDetailsItemList.size() != 0) {
            syShippingDetails.setSyShippingDetailsItemList(syShippingDetailsItemList);
        }
        result.setSuccess(true);
        result.setResult(syShippingDetails);
        result.setMessage("查询成功！");
        return result;
    }

    /**
    * 导出excel
    *
    * @param request
    * @param syShippingDetails
    */
    @AutoLog(value = "发运明细主表-导出")
    @ApiOperation(value="发运明细主表-导出", notes="发运明细主表-导出")
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyShippingDetailsVo syShippingDetails, String startTime, String endTime) {
        // Applies only part of the list filters: refer, the pre-delivery range and flourOrGarment
        // are not applied here, so the export can contain rows the list screen hides.
        QueryWrapper<SyShippingDetailsVo> queryWrapper = new QueryWrapper<>();
        if (oConvertUtils.isNotEmpty(syShippingDetails.getDocumentNo())) {
            queryWrapper.eq("t.documentNo", syShippingDetails.getDocumentNo());
        }
        if (oConvertUtils.isNotEmpty(startTime)){
                queryWrapper.ge("t.documentDate",startTime);
                queryWrapper.le("t.documentDate",endTime);
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getPreDeliveryDate())) {
            queryWrapper.eq("t.preDeliveryDate", syShippingDetails.getPreDeliveryDate());
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getSalesman())) {
            queryWrapper.eq("t.salesman", syShippingDetails.getSalesman());
        }
        if (oConvertUtils.isNotEmpty(syShippingDetails.getItemNumber())) {
            queryWrapper.eq("t.itemNumber", syShippingDetails.getItemNumber());
        }
        // In MyBatis-Plus a negative page size turns pagination off, so every matching row is
        // exported in one query.
        Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(1, -1);
        IPage<SyShippingDetailsVo> pageList = syShippingDetailsMapper.exCelQuery(page, queryWrapper);
        // Rewrites the TC flag for display: "0" becomes 否 (no) and any other non-empty value
        // becomes 是 (yes). An empty flag is left blank.
        for (SyShippingDetailsVo li : pageList.getRecords()) {
            if (oConvertUtils.isNotEmpty(li.getIsTc())){
                if (li.getIsTc().equals("0")) {
                    li.setIsTc("否");
                }else {
                    li.setIsTc("是");
                }
            }
        }
        // AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName","发运明细");
        mv.addObject("entity",SyShippingDetailsVo.class);
        // The arguments are the title, the second title and the sheet name; the exporting user is
        // the fixed text admin, not the logged-in user.
        mv.addObject("params",new ExportParams("发运明细列表", "导出人:admin", "发运明细列表"));
        mv.addObject("data",pageList.getRecords());
        return mv;
    }

    /**
      * 导入
    *
      * @param request
      * @param response
      * @return
      */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Delegates to the base controller, which maps the uploaded sheet onto SyShippingDetails
        // headers only, so no item lines are imported.
        return super.importExcel(request, response, SyShippingDetails.class);
    }

    /**
     * Type "1" submits the given lines and any other value cancels their submission. Lines are
     * addressed by id, not by header.
     */
    @AutoLog(value = "发运明细提交,(提交：type=1,取消提交：type = 2)")
    @ApiOperation(value="发运明细提交,(提交：type=1,取消提交：type = 2)", notes="发运明细提交,(提交：type=1,取消提交：type = 2)")
    @PostMapping(value = "/syShippingDetailsSubmit")
    public Result<SyShippingDetails> syShippingDetailsSubmit(@RequestBody SyShippingDetails syShippingDetails) {
        Result<SyShippingDetails> result = new Result<SyShippingDetails>();
        try {
            // submitListId has to be present and non-empty. A null list throws and is reported by
            // the catch below as a submit failure.
            if (syShippingDetails.getSubmitListId().size() == 0){
                result.setMessage("未拿到ID");
                result.setSuccess(false);
                return result;
            }
            List<String> idsList = new ArrayList<String>();
            List<String> submitListId = syShippingDetails.getSubmitListId();
            // Each entry may itself be a comma-joined group, so they are flattened. For example,
            // ["a,b","c"] becomes [a, b, c].
            for (String str : submitListId) {
                String[] idsArray = str.split(",");
                for (String arr : idsArray){
                    idsList.add(arr);
                }
            }
            QueryWrapper<SyShippingDetailsItem> itemQueryWrapper = new QueryWrapper<>();
            itemQueryWrapper.in("id",idsList);
            List<SyShippingDetailsItem>list = syShippingDetailsItemService.list(itemQueryWrapper);
            boolean ps = false;
            // If none of the ids match a stored line, the state checks are skipped and
            // batchSubmission still runs with the ids as given.
            if (list.size()!=0){
                // The batch is all-or-nothing. Submitting fails when any line already has status
                // 1, and cancelling fails when any line already has status 0, so a mix of states
                // rejects the whole request.
                if (syShippingDetails.getType().equals("1")){
                    for (SyShippingDetailsItem li : list){
                        if (li.getSubmitStatus()==1){
                            ps = true;
                            break;
                        }
                    }
                    if (ps==true) {
                        result.setSuccess(false);
                        result.setMessage("部分单据已提交，请勿重复提交！");
                        return result;
                    }
                }else {
                    for (SyShippingDetailsItem li : list){
                        if (li.getSubmitStatus()==0){
                            ps = true;
                            break;
                        }
                    }
                    if (ps==true) {
                        result.setSuccess(false);
                        result.setMessage("部分单据已取消提交，请勿重复取消提交！");
                        return result;
                    }
                }
            }
            // The service returns the number of lines it changed. Zero leaves success unset and
            // produces no message.
            int i = syShippingDetailsService.batchSubmission(idsList,syShippingDetails.getType());
            if (i>0) {
                // The request body is echoed back as the result; only the message depends on the
                // type.
                if (syShippingDetails.getType().equals("1")) {
                    result.setSuccess(true);
                    result.setMessage("提交成功");
                    result.setResult(syShippingDetails);
                } else {
                    result.setSuccess(true);
                    result.setMessage("取消提交成功");
                    result.setResult(syShippingDetails);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("提交失败：" + ex.getMessage());
            result.error500("提交失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * Searches order headers (alias a) joined with their lines (alias b) for lines that can still
     * be shipped. Each row is an order line carrying its header fields.
     */
    @AutoLog(value = "发运明细查询订单")
    @ApiOperation(value="发运明细查询订单", notes="发运明细查询订单")
    @GetMapping(value = "/queryOrderData")
    public Result<IPage<OrderDataVo>> queryOrderData(String orderNumber, String account, String startDeliveryDate, String endDeliveryDate, String smallPo, String salesman, String customerName,String flourOrGarment,
                                                                  String preDeliveryDateS,String preDeliveryDateE,
                                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                                  HttpServletRequest request, HttpServletResponse response) {
        Result<IPage<OrderDataVo>> result = new Result<IPage<OrderDataVo>>();
        IPage<OrderDataVo> pageList = null;
        QueryWrapper<OrderDataVo> queryWrapper = new QueryWrapper<>();
        Page<OrderDataVo> page = new Page<OrderDataVo>(pageNo, pageSize);
        if (oConvertUtils.isNotEmpty(orderNumber)) {
            queryWrapper.eq("a.order_number", orderNumber);
        }
        if (oConvertUtils.isNotEmpty(account)) {
            queryWrapper.eq("a.account", account);
        }
        // As in the list endpoint, the end of the order-date range is applied only together with
        // its start.
        if (oConvertUtils.isNotEmpty(startDeliveryDate)) {
            queryWrapper.ge("a.order_date", startDeliveryDate);
            queryWrapper.le("a.order_date", endDeliveryDate);
        }
        if (oConvertUtils.isNotEmpty(salesman)) {
            queryWrapper.eq("a.salesman", salesman);
        }
        // MyBatis-Plus like wraps the value in % on both sides, so the customer name and smallPo
        // filters match substrings.
        if (oConvertUtils.isNotEmpty(customerName)) {
            queryWrapper.like("a.customer_name", customerName);
        }
        if (oConvertUtils.isNotEmpty(preDeliveryDateS)) {
            queryWrapper.ge("b.pre_delivery_date",preDeliveryDateS);
            queryWrapper.le("b.pre_delivery_date",preDeliveryDateE);
        }
        if (oConvertUtils.isNotEmpty(smallPo)) {
            queryWrapper.like("b.small_po",smallPo);
        }
        // These three filters are always applied: neither the header nor the line may be
        // soft-deleted, and a line must have surplus_num above 0. In effect only lines with
        // quantity left to ship are offered.
        queryWrapper.eq("a.del_flag",0);
        queryWrapper.eq("b.del_flag",0);
        queryWrapper.gt("b.surplus_num",0);
        // "0" routes to the garment query on the mapper. Every other value uses the service query,
        // and a null value throws.
        if (flourOrGarment.equals("0")){
            pageList = syShippingDetailsMapper.queryOrderDataGarment(page, queryWrapper);
        }else {
            pageList = syShippingDetailsService.queryOrderData(page, queryWrapper);
        }
        result.setSuccess(true);
        result.setResult(pageList);
        result.setMessage("查询成功！");
        return result;
    }

    /**
     * Returns a raw JSONObject instead of a Result. On success the response holds the payload that
     * was sent and no success key; success "false" appears only on refusal or error.
     */
    @AutoLog(value = "发运明细推送接口")
    @ApiOperation(value = "发运明细推送接口", notes = "发运明细推送接口")
    @GetMapping(value = "/pushSyShipping")
    public JSONObject pushSyShipping(String id) {
        JSONObject result = new JSONObject();
        List<PushShippingVO> list = new ArrayList<>();
        try {
            if (oConvertUtils.isEmpty(id)) {
                System.out.println("ID为空!");
            }
            // 查询地址
            QueryWrapper<DxpDataPlan> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("code", "senYu_syShipping");
            Page<DxpDataPlan> page = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> pageList = iDxpDataPlanService.page(page, queryWrapper);
            List<DxpDataPlan> resultList = pageList.getRecords();
            //查询token
            QueryWrapper<DxpDataPlan> queryWrappertoken = new QueryWrapper<>();
            queryWrappertoken.eq("code", "senYu_SH_token");
            Page<DxpDataPlan> pagetoken = new Page<DxpDataPlan>(1, 100);
            IPage<DxpDataPlan> tokenpage = iDxpDataPlanService.page(pagetoken, queryWrappertoken);
            List<DxpDataPlan> tokenList = tokenpage.getRecords();
            // A URL is itemIp and itemUrl joined with no separator, so the stored values have to
            // supply any slash between them.
            String tokenUrl = tokenList.get(0).getItemIp() + tokenList.get(0).getItemUrl();
            //查询子表明细信息
            List<PushShippingDeialVo> pushShippingDeialVoList = syShippingDetailsService.pushSyShippingDeial(id);
            // One unsubmitted line (status "0") aborts the whole push before anything is sent, and
            // the document's push state stays as it was.
            for (PushShippingDeialVo li : pushShippingDeialVoList) {
                if (li.getSubmitStatus().equals("0")) {
                    result.put("success", "false");
                    result.put("message", "该单据部分未提交，请全部提交再推送！");
                    return result;
                } else {
                    // A fresh header VO is built for every line and given just that line. A
                    // document with three lines therefore sends a list of three header objects,
                    // each carrying one line.
                    PushShippingVO pushShippingVO = syShippingDetailsService.pushSyShipping(id);
                    pushShippingVO.setLines(li);
                    list.add(pushShippingVO);
                }
            }
            //推送
            Gson userGson = new GsonBuilder().create();
            // The fastjson tree is re-serialised by Gson into a JSON string, so the receiver gets
            // payload as a string field rather than a nested object.
            result.put("payload", userGson.toJson(JSONObject.toJSON(list)));
            log.info("JSON数据：" + result);
            String url = resultList.get(0).getItemIp() + resultList.get(0).getItemUrl();
            new InterfaceConnUtils();
            // The same result object goes out as the request body and, once the call completes, is
            // returned to the client, so the client sees exactly what was sent. The last argument
            // is a label for the utility's logging.
            JSONObject informationJson = InterfaceConnUtils.doPostToBearer(result, url, tokenUrl, "发运明细接口-");
            // The reply is read from its payload object. A reply without one throws, and the catch
            // records it as a push failure.
            JSONObject replyPayload = informationJson.getJSONObject("payload");
            String code = replyPayload.getString("code");
            String message = replyPayload.getString("message");
            SyShippingDetails shippingDetails = syShippingDetailsService.getById(id);
            // Code "S" marks the document as pushed ("1"). Every other code marks it failed ("2").
            // The receiver's message is stored in both cases.
            if (code.equals("S")) {
                shippingDetails.setPushState("1");
                shippingDetails.setPushMessage(message);
            } else {
                shippingDetails.setPushState("2");
                shippingDetails.setPushMessage(message);
            }
            // The push state is only saved when a reply was parsed. Exceptions raised earlier
            // leave the stored state untouched.
            syShippingDetailsService.updateById(shippingDetails);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("推送失败：" + ex.getMessage());
            result.put("success", "false");
            result.put("message", "推送失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * Looks up declaration elements by their own id. When none exist, it returns an unsaved
     * template built from the first selected shipping line, so the client can fill in a new
     * record.
     */
    @AutoLog(value = "查询报关要素")
    @ApiOperation(value="查询报关要素", notes="查询报关要素")
    @GetMapping(value = "/queryDeclarationElements")
    public Result<SyDeclarationElements> queryDeclarationElements(String id,String syShippingids,
                                                                  HttpServletRequest request, HttpServletResponse response) {
        Result<SyDeclarationElements> result = new Result<SyDeclarationElements>();
        QueryWrapper<SyDeclarationElements> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("id", id);
        List<SyDeclarationElements> syDeclarationElements = syDeclarationElementsService.list(queryWrapper);
        // For example, with syShippingids "x,y" only line x is read. Its account goes into
        // acSetNo, and its item number and inventory name are copied. The item list is empty, not
        // null.
        if (syDeclarationElements.size()==0){
            String[] str = syShippingids.split(",");
            QueryWrapper<SyShippingDetailsItem> shiItemQuery = new QueryWrapper<>();
            shiItemQuery.eq("id",str[0]);
            List<SyShippingDetailsItem> shList = syShippingDetailsItemService.list(shiItemQuery);
            SyShippingDetailsItem zero = shList.get(0);
            SyDeclarationElements syDeclarationElementsEntityNull = new SyDeclarationElements();
            syDeclarationElementsEntityNull.setAcSetNo(zero.getAccount());
            syDeclarationElementsEntityNull.setItemNumber(zero.getItemNumber());
            syDeclarationElementsEntityNull.setInventoryName(zero.getInventoryName());
            List<SyDeclarationElementsItem> entityList = new ArrayList<>();
            syDeclarationElementsEntityNull.setSyDeclarationElementsItemList(entityList);
            result.setMessage("查询成功！");
            result.setSuccess(true);
            result.setResult(syDeclarationElementsEntityNull);
        }else {
            // When rows match the id, the first one is used, with its non-deleted item rows
            // attached.
            SyDeclarationElements syDeclarationElementsEntity = syDeclarationElements.get(0);
            QueryWrapper<SyDeclarationElementsItem> queryWrapperItem = new QueryWrapper<>();
            queryWrapperItem.eq("sy_declaration_elements_id", syDeclarationElementsEntity.getId()).eq("del_flag", 0);
            List<SyDeclarationElementsItem> syDeclarationElementsItemsList = syDeclarationElementsItemService.list(queryWrapperItem);
            syDeclarationElementsEntity.setSyDeclarationElementsItemList(syDeclarationElementsItemsList);
            result.setMessage("查询成功！");
            result.setSuccess(true);
            result.setResult(syDeclarationElementsEntity);
        }
        return result;
    }

    @AutoLog(value = "新增报关要素")
    @ApiOperation(value="新增报关要素", notes="新增报关要素")
    @PostMapping(value = "/syDeclarationElementsAdd")
    public Result<SyDeclarationElements> syDeclarationElementsAdd(@RequestBody SyDeclarationElements syDeclarationElements) {
        Result<SyDeclarationElements> result = new Result<SyDeclarationElements>();
        try {
            // A declaration without item rows is rejected before the service runs.
            if (oConvertUtils.isEmpty(syDeclarationElements)) {
                result.setMessage("实体对象不能为空！");
                result.setSuccess(false);
                return result;
            }
            List<SyDeclarationElementsItem> items = syDeclarationElements.getSyDeclarationElementsItemList();
            if (items.size() == 0) {
                result.setMessage("实体对象子表信息不能为空！");
                result.setSuccess(false);
                return result;
            }
            // The service performs the save and returns the stored entity, which is echoed to the
            // client.
            SyDeclarationElements syDeclarationElementsAdd = syDeclarationElementsService.syDeclarationElementsAdd(syDeclarationElements);
            result.setResult(syDeclarationElementsAdd);
            result.setMessage("新增成功！");
            result.setSuccess(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * Sets item number, material composition and the TC flag together on the shipping lines listed
     * in itemIds. All three values are required, but itemIds is passed on unchecked.
     */
    @ApiOperation(value="额外维护款号、物料成分、是否做TC证书", notes="额外维护款号、物料成分、是否做TC证书")
    @PostMapping(value = "/updateByTcNumberMaterial")
    public Result<Integer> updateByTcNumberMaterial(@RequestBody SyShippingDetailsVo syShippingDetails){
        Result<Integer> result = new Result<Integer>();
        try {
            if (oConvertUtils.isEmpty(syShippingDetails.getItemNumber())) {
                result.setSuccess(false);
                result.setMessage("款号,未获取到");
                return result;
            }
            if (oConvertUtils.isEmpty(syShippingDetails.getMaterialComposition())) {
                result.setSuccess(false);
                result.setMessage("物料成分,未获取到");
                return result;
            }
            if (oConvertUtils.isEmpty(syShippingDetails.getIsTc())) {
                result.setSuccess(false);
                result.setMessage("是否TC,未获取到");
                return result;
            }
            int size = syShippingDetailsService.updateByTcNumberMaterial(syShippingDetails.getItemIds(),syShippingDetails.getItemNumber(),syShippingDetails.getMaterialComposition(),syShippingDetails.getIsTc());
            // A zero count leaves success unset. In the catch, errors are only logged, so a
            // failure also returns a result with no success flag and no message.
            if (size > 0 ){
                result.setSuccess(true);
                result.setMessage("维护成功！");
                result.setResult(size);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            log.error("维护失败：" + ex.getMessage());
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Each string in the request body is one group of comma-joined order-line ids. The method
     * returns those lines enriched with purchase data and tagged with a generated id for their
     * group.
     */
    @ApiOperation(value="订单数据明细展示", notes="订单数据明细展示")
    @PostMapping(value = "/displayDetails")
    public Result<List<OrderDataVo>> displayDetails(@RequestBody List<String> itemId){
        Result<List<OrderDataVo>> result = new Result<>();
        int m = 0;
        List<String> lineIds = new ArrayList<>();
        List<String> groupIdList = new ArrayList<>();
        QueryWrapper<OrderDataVo> queryWrapper = new QueryWrapper<>();
        Page<OrderDataVo> page = new Page<OrderDataVo>(1, -1);
        // groupIdList gets one fresh id per input string, so index m in the loop below always
        // matches the same string in itemId.
        for (String ids : itemId){
            groupIdList.add(oConvertUtils.getId());
            String[] itemIdSplit = ids.split(",");
            for (String li : itemIdSplit){
                lineIds.add(li);
            }
        }
        // All lines from every group are fetched in one unpaged query (page size -1), restricted
        // to headers that are not soft-deleted.
        queryWrapper.in("b.id",lineIds).eq("a.del_flag",0);
        IPage<OrderDataVo> pageList = syShippingDetailsMapper.displayDetails(page, queryWrapper);
        for (String ids : itemId) {
                for (OrderDataVo li : pageList.getRecords()) {
                    // Group membership is tested with String.contains on the joined group text.
                    // For example, with groups "1,2" and "3", record 2 gets the first group id and
                    // record 3 the second.
                    if (ids.contains(li.getSyOrderDataItemId())) {
                        li.setGroupId(groupIdList.get(m));
                    }
                    // This lookup runs for every group-record pair, not once per record. With 2
                    // groups and 5 records it is called 10 times, and each record is re-filled
                    // with the same values.
                    SyOrderDataVO entity = syGetOrderService.queryOrder(li.getSyOrderDataItemId());
                    if (oConvertUtils.isNotEmpty(entity)){
                        li.setSupplierCode(entity.getSupplierCode());
                        li.setSupplier(entity.getSupplier());
                        li.setOmpoId(entity.getOmpoId());
                        li.setOmpoIdItem(entity.getOmpoIdItem());
                        li.setOmpoAccount(entity.getOmpoAccount());
                        li.setPurOrSubOrder(entity.getOmpoCode());
                        li.setYmoney(entity.getYmoney());
                        String mengfu = li.getGuangpeiGateWidth();
                        // The width is replaced from the order entity only when the current value
                        // is exactly one character and that character is "/". A value such as
                        // "150/155" is kept.
                        if (oConvertUtils.isNotEmpty(mengfu) && mengfu.length() ==1) {
                            if (mengfu.indexOf("/") != -1) {
                                li.setGuangpeiGateWidth(entity.getGuangpeiGateWidth().toString());
                            }
                        }
                    }
                }
                // Advances the group index once per input string so the next string's records
                // receive its own generated id.
                m++;
        }
        result.setSuccess(true);
        result.setMessage("查询成功！");
        result.setResult(pageList.getRecords());
        return result;
    }
}
