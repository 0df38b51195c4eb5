/*
 * Handles the REST endpoints for SyLetterDeposit header records and their SyLetterDepositItem
 * rows. It covers paged search, add, edit, single and batch delete, fetch by id, Excel export and
 * import, a paged SyPreAssembledPackingListVo search, and submit or cancel-submit. Each handler
 * checks its input and then calls ISyLetterDepositService, which does the actual persistence. The
 * only direct use of SyLetterDepositMapper is to load item rows. A theDocumentsState of "1" marks
 * a submitted record, and edit, delete and deleteBatch refuse to touch such a record. Most
 * handlers catch every exception and turn it into an error500 result carrying the exception
 * message.
 */
package org.jeecg.modules.documents.letterDeposit.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDeposit;
import org.jeecg.modules.documents.letterDeposit.entity.SyLetterDepositItem;
import org.jeecg.modules.documents.letterDeposit.entity.VO.SyPreAssembledPackingListVo;
import org.jeecg.modules.documents.letterDeposit.mapper.SyLetterDepositMapper;
import org.jeecg.modules.documents.letterDeposit.service.ISyLetterDepositItemService;
import org.jeecg.modules.documents.letterDeposit.service.ISyLetterDepositService;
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
 * @Description: 预托书主表
 */
@Api(tags = "预托书主表")
@RestController
@RequestMapping("/letterDeposit/syLetterDeposit")
public class SyLetterDepositController extends JeecgController<SyLetterDeposit, ISyLetterDepositService> {
    /**
     * The catch blocks use this logger to record failures before they build the error result.
     */
    private static final Logger log = LoggerFactory.getLogger(SyLetterDepositController.class);
    @Autowired
    private ISyLetterDepositService syLetterDepositService;
    @Autowired
    private ISyLetterDepositItemService syLetterDepositItemService;


    /**
     * Only queryById uses this mapper, to load the item rows of one header by its id.
     */
    @Autowired
    private SyLetterDepositMapper syLetterDepositMapper;

    /**
     * 分页列表查询
     *
     * @param syLetterDeposit
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @AutoLog(value = "预托书主表-分页列表查询")
    @ApiOperation(value = "预托书主表-分页列表查询", notes = "预托书主表-分页列表查询")
    @GetMapping(value = "/list")
    public Result<IPage<SyLetterDeposit>> queryPageList(SyLetterDeposit syLetterDeposit,
                                                        @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                        @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                        HttpServletRequest req) {
        // Every path returns this single Result; the catch block turns any exception into a 500
        // result with the message attached.
        Result<IPage<SyLetterDeposit>> result = new Result<IPage<SyLetterDeposit>>();
        try {
            QueryWrapper<SyLetterDeposit> queryWrapper = new QueryWrapper<SyLetterDeposit>();
            Page<SyLetterDeposit> page = new Page<SyLetterDeposit>(pageNo, pageSize);
            // A filter is added only when the value is non-null and non-blank once trimmed. The
            // untrimmed value is what gets compared, so " ABC " passes the check and is then
            // matched with its spaces kept.
            if (syLetterDeposit.getClientAbbreviation() != null && oConvertUtils.isNotEmpty(syLetterDeposit.getClientAbbreviation().trim())) {
                // The "a." and "b." prefixes have to match the table aliases used in the SQL that
                // querySyLetterDeposit runs. These filters go on alias b, and the date,
                // delete-flag, grouping and sort columns go on alias a.
                queryWrapper.eq("b.client_abbreviation", syLetterDeposit.getClientAbbreviation());
            }
            if (syLetterDeposit.getContainerNumber() != null && oConvertUtils.isNotEmpty(syLetterDeposit.getContainerNumber().trim())) {
                queryWrapper.eq("b.container_number", syLetterDeposit.getContainerNumber());
            }
            if (syLetterDeposit.getSmallPo() != null && oConvertUtils.isNotEmpty(syLetterDeposit.getSmallPo().trim())) {
                queryWrapper.eq("b.small_po", syLetterDeposit.getSmallPo());
            }
            if (syLetterDeposit.getDepositaryReceiptNo() != null && oConvertUtils.isNotEmpty(syLetterDeposit.getDepositaryReceiptNo().trim())) {
                queryWrapper.eq("b.depositary_receipt_no", syLetterDeposit.getDepositaryReceiptNo());
            }
            // This field gets no null-and-trim check, only isNotEmpty, so any non-empty value is
            // matched exactly against a.shipping_order_date.
            if (oConvertUtils.isNotEmpty(syLetterDeposit.getShippingOrderDate())) {
                queryWrapper.eq("a.shipping_order_date", syLetterDeposit.getShippingOrderDate());
            }
            queryWrapper.eq("a.del_flag", 0);
            // Grouping by a.id gives one row per header even when several joined b rows match. For
            // example, a header with three matching items appears once, and the newest headers
            // come first.
            queryWrapper.groupBy("a.id").orderByDesc("a.create_time");
            IPage<SyLetterDeposit> pageList = syLetterDepositService.querySyLetterDeposit(page, queryWrapper);
            result.setSuccess(true);
            result.setMessage("查询成功！");
            result.setResult(pageList);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("查询失败：" + ex.getMessage());
            result.error500("查询失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * 添加
     *
     * @return
     */
    @AutoLog(value = "预托书主表-添加")
    @ApiOperation(value = "预托书主表-添加", notes = "预托书主表-添加")
    @PostMapping(value = "/add")
    public Result<SyLetterDeposit> add(@RequestBody SyLetterDeposit syLetterDeposit) throws ParseException {
        Result<SyLetterDeposit> result = new Result<SyLetterDeposit>();
        try {
            // Rejects an empty request body before any field is read.
            if (oConvertUtils.isEmpty(syLetterDeposit)) {
                result.setSuccess(false);
                result.setMessage("保存失败，对象对空！");
                return result;
            }
            // The creator is always stored as the fixed string "admin", whatever the caller is.
            syLetterDeposit.setCreateBy("admin");

            // Formatting the current time to seconds and parsing it back drops the milliseconds.
            // For example, 12:30:45.678 is stored as 12:30:45.000, and this parse is why the
            // method declares ParseException.
            SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createTime = sf.format(new Date());
            syLetterDeposit.setCreateTime(sf.parse(createTime));

            //判断子表数据
            List<SyLetterDepositItem> syLetterDepositItemList = syLetterDeposit.getSyLetterDepositItemList();
            // A header must carry at least one item row; an empty list is refused before anything
            // is written.
            if (syLetterDepositItemList.size() == 0) {
                result.setSuccess(false);
                result.setMessage("保存失败，表体数据不能为空！");
                return result;
            }

            //判断预托书号是否重复
            String depositaryReceiptNo = syLetterDeposit.getDepositaryReceiptNo();
            QueryWrapper<SyLetterDeposit> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("depositary_receipt_no", depositaryReceiptNo).eq("del_flag", 0);
            List<SyLetterDeposit> list = syLetterDepositService.list(queryWrapper);
            if (list.size() > 0) {
                result.setSuccess(false);
                result.setMessage("预托书号已存在，请重新维护！");
                return result;
            }

            // The service performs the insert, and whatever entity it returns is sent back to the
            // caller.
            SyLetterDeposit entity = syLetterDepositService.syLetterDepositAdd(syLetterDeposit);
            result.setSuccess(true);
            result.setMessage("保存成功！");
            result.setResult(entity);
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
     * @param syLetterDeposit
     * @return
     */
    @AutoLog(value = "预托书主表-编辑")
    @ApiOperation(value = "预托书主表-编辑", notes = "预托书主表-编辑")
    @RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
    public Result<SyLetterDeposit> edit(@RequestBody SyLetterDeposit syLetterDeposit) {
        Result<SyLetterDeposit> result = new Result<SyLetterDeposit>();
        try {
            //判断子表数据是否为空
            if ( syLetterDeposit.getSyLetterDepositItemList().size() == 0) {
                result.setSuccess(false);
                result.setMessage("编辑失败，子表数据不能为空！");
                return result;
            }
            //判断单据状态，用于控制在提交状态下不让修改
            SyLetterDeposit stored = syLetterDepositService.getById(syLetterDeposit.getId());
            String stuta = stored != null ? stored.getTheDocumentsState() : syLetterDeposit.getTheDocumentsState();
            if ("1".equals(stuta)) {
                result.setSuccess(false);
                result.setMessage("编辑失败，该单据已提交，不能修改！");
                return result;
            }
            // Only records that pass both checks reach the service update.
            SyLetterDeposit entity = syLetterDepositService.syLetterDepositEdit(syLetterDeposit);
            result.setMessage("编辑成功！");
            result.setSuccess(true);
            result.setResult(entity);

        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }

        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @AutoLog(value = "预托书主表-通过id删除")
    @ApiOperation(value = "预托书主表-通过id删除", notes = "预托书主表-通过id删除")
    @DeleteMapping(value = "/delete")
    public Result<Integer> delete(@RequestParam(name = "id", required = true) String id) {
        Result<Integer> result = new Result<Integer>();
        try {
            // The id parameter is required, so a request without it never gets here; this check
            // covers an empty value such as id= with nothing after it.
            if (oConvertUtils.isEmpty(id)) {
                result.setSuccess(false);
                result.setMessage("ID为空，删除失败！");
                return result;
            }

            SyLetterDeposit entity = syLetterDepositService.getById(id);

            // A record in state "1" (submitted) cannot be deleted; any other state moves on to
            // deletion.
            if(entity.getTheDocumentsState().equals("1")){
                result.setSuccess(false);
                result.setMessage("该单据已提交，删除失败！");
                return result;
            }

            // The service returns a count. When that count is 0, this method sets no success flag
            // or message, so the caller gets Result's default fields.
            int i = syLetterDepositService.syLetterDepositDelete(id);
            if (i > 0) {
                result.setSuccess(true);
                result.setMessage("删除成功");
                result.setResult(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("删除失败：" + ex.getMessage());
            result.error500("删除失败:" + ex.getMessage());
        }
        return result;
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @AutoLog(value = "预托书主表-批量删除")
    @ApiOperation(value = "预托书主表-批量删除", notes = "预托书主表-批量删除")
    @DeleteMapping(value = "/deleteBatch")
    public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        // The ids arrive as one comma-separated string, so "a,b" becomes two ids. Ids that match
        // no row simply do not appear in the list.
        List<SyLetterDeposit> list = syLetterDepositService.listByIds(Arrays.asList(ids.split(",")));
        // All records are checked before any is deleted. With ids a (state "0") and b (state "1"),
        // the error is returned and a is left in place.
        for (SyLetterDeposit entity : list) {
            if ("1".equals(entity.getTheDocumentsState())) {
                return Result.error("该单据已提交，删除失败！");
            }
        }
        // Each record is removed through the same service method the single delete uses. This
        // method has no try/catch, so an exception from the service propagates out of the method.
        for (SyLetterDeposit entity : list) {
            this.syLetterDepositService.syLetterDepositDelete(entity.getId());
        }
        return Result.OK("批量删除成功！");
    }


    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @AutoLog(value = "预托书主表-通过id查询")
    @ApiOperation(value = "预托书主表-通过id查询", notes = "预托书主表-通过id查询")
    @GetMapping(value = "/queryById")
    public Result<SyLetterDeposit> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<SyLetterDeposit> result = new Result<SyLetterDeposit>();
        try {
            if (oConvertUtils.isEmpty(id)) {
                result.setMessage("查询失败，未获取到ID！");
                result.setSuccess(false);
                return result;
            }

            // The header comes from the service, and its item rows come from the mapper using the
            // same id.
            SyLetterDeposit syLetterDeposit = syLetterDepositService.getById(id);
            //查询表体数据
            List<SyLetterDepositItem> itemList = syLetterDepositMapper.queryItem(id);
            // The mapper's items replace the header's item list only when at least one was found;
            // otherwise the header goes back with whatever list getById left on it.
            if (itemList.size() != 0) {
                syLetterDeposit.setSyLetterDepositItemList(itemList);
            }
            result.setSuccess(true);
            result.setMessage("查询成功！");
            result.setResult(syLetterDeposit);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("保存失败：" + ex.getMessage());
            result.error500("保存失败:" + ex.getMessage());
        }
        return result;
    }


    /**
     * 导出excel
     *
     * @param request
     * @param syLetterDeposit
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyLetterDeposit syLetterDeposit) {
        // The base controller does the export, using the request and the bound SyLetterDeposit
        // fields, with the given sheet title.
        return super.exportXls(request, syLetterDeposit, SyLetterDeposit.class, "预托书主表");
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // Import is handled entirely by the base controller for the SyLetterDeposit type.
        return super.importExcel(request, response, SyLetterDeposit.class);
    }

    /**
     * 预装箱单的查询
     *
     * @return
     */
    @AutoLog(value = "预托书主表-查询预装箱单")
    @ApiOperation(value = "预托书主表-查询预装箱单", notes = "预托书主表-查询预装箱单")
    @GetMapping(value = "/querySyPreAssembledPackingList")
    public Result<IPage<SyPreAssembledPackingListVo>> querySyPreAssembledPackingList(SyPreAssembledPackingListVo syPreAssembledPackingListVo,
                                                                                  @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                                                  @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                                                  HttpServletRequest req) {
        Result<IPage<SyPreAssembledPackingListVo>> result = new Result<IPage<SyPreAssembledPackingListVo>>();
        // Unlike /list, this handler has no try/catch, so query errors propagate out of the
        // method.
        QueryWrapper<SyPreAssembledPackingListVo> queryWrapper = new QueryWrapper<SyPreAssembledPackingListVo>();
        // These filters use isNotEmpty without trimming, so a blank string such as " " still
        // becomes an equality condition.
        if (oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getCustomerAbbreviation())) {
            queryWrapper.eq("a.customer_abbreviation", syPreAssembledPackingListVo.getCustomerAbbreviation());
        }
        if (oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getPreDeliveryDate())) {
            // The VO field preDeliveryDate is matched against the column b.hod.
            queryWrapper.eq("b.hod", syPreAssembledPackingListVo.getPreDeliveryDate());
        }
        if (oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getSmallPo())) {
            queryWrapper.eq("b.small_po", syPreAssembledPackingListVo.getSmallPo());
        }
        if (oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getDistributionPoint())) {
            queryWrapper.eq("b.distribution_point", syPreAssembledPackingListVo.getDistributionPoint());
        }
        if (oConvertUtils.isNotEmpty(syPreAssembledPackingListVo.getItemNumber())) {
            queryWrapper.eq("a.item_number", syPreAssembledPackingListVo.getItemNumber());
        }
        // Fixed conditions: rows in both a and b must have del_flag 0, and rows in a must also
        // have is_reference 0 and status 1.
        queryWrapper.eq("a.del_flag", 0);
        queryWrapper.eq("b.del_flag", 0);
        queryWrapper.eq("a.is_reference", 0);
        queryWrapper.eq("a.status", 1);
        // Grouping on a.document_No returns one row per document number; the newest comes first.
        queryWrapper.groupBy("a.document_No");
        queryWrapper.orderByDesc("a.create_time");
        Page<SyPreAssembledPackingListVo> page = new Page<SyPreAssembledPackingListVo>(pageNo, pageSize);
        IPage<SyPreAssembledPackingListVo> pageList = syLetterDepositService.querySyPreAssembledPackingList(page,queryWrapper);
        result.setSuccess(true);
        result.setMessage("查询成功！");
        result.setResult(pageList);

        return result;
    }

    /**
     * 预托书的提交、取消提交
     *
     * @param syLetterDeposit
     * @return
     */
    @AutoLog(value = "预托书提交、取消提交,(提交：type=1,取消提交：type = 2)")
    @ApiOperation(value = "预托书提交、取消提交,(提交：type=1,取消提交：type = 2)", notes = "预托书提交、取消提交,(提交：type=1,取消提交：type = 2)")
    @PostMapping("/syShippingDetailsSubmit")
    public Result<Integer> syLetterDepositSubmit(@RequestBody SyLetterDeposit syLetterDeposit) {
        Result<Integer> result = new Result<Integer>();
        try {
            // These checks call the oConvertUtils in org.jeecg.modules.system.util, not the
            // org.jeecg.common.util class imported above.
            if (org.jeecg.modules.system.util.oConvertUtils.isEmpty(syLetterDeposit.getId())) {
                result.setMessage("未拿到ID");
                result.setSuccess(false);
                return result;
            }
            // Type "1" means submit. Any other non-empty value is passed to the service as it is
            // and reported as cancel-submit.
            if (org.jeecg.modules.system.util.oConvertUtils.isEmpty(syLetterDeposit.getType())) {
                result.setMessage("未拿到type");
                result.setSuccess(false);
                return result;
            }
            // The existence check runs first, so an unknown id gets a "not found" message and the
            // service is never called.
            SyLetterDeposit shippingDetails = syLetterDepositService.getById(syLetterDeposit.getId());
            if (org.jeecg.modules.system.util.oConvertUtils.isEmpty(shippingDetails)) {
                result.setMessage("未找到该数据！");
                result.setSuccess(false);
                return result;
            }

            // Success is reported only when the service returns a positive count; a count of 0
            // leaves the result without a success flag or message.
            int i = syLetterDepositService.syLetterDepositSubmit(syLetterDeposit.getId(), syLetterDeposit.getType());
            if (i > 0) {
                // The type decides only the message. For example, type "2" (or "3") with a
                // positive count both return "取消提交成功".
                if (syLetterDeposit.getType().equals("1")) {
                    result.setSuccess(true);
                    result.setMessage("提交成功");
                    result.setResult(i);
                } else {
                    result.setSuccess(true);
                    result.setMessage("取消提交成功");
                    result.setResult(i);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("提交失败：" + ex.getMessage());
            result.error500("提交失败:" + ex.getMessage());
        }
        return result;
    }
}
