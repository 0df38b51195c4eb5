/*
 * Exposes GET endpoints under /report/FabricLoss that feed a fabric-loss report and its drill-down
 * links. Each handler binds query parameters by name and checks the ones it needs. It then passes
 * them unchanged to one of three services: fabricLossService for the summary, fabricPoOrderService
 * for the 采购订单 views and fabricOmOrderService for the 委外订单 views. The returned list or object is
 * wrapped in a Result. The handlers share no state beyond the injected services, so the summary
 * and the detail lookups are independent calls and can come in any order.
 */
package org.jeecg.modules.report.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.report.entity.FabricLoss;
import org.jeecg.modules.report.entity.FabricMoOrderCK;
import org.jeecg.modules.report.entity.FabricMoOrderRK;
import org.jeecg.modules.report.entity.FabricYarn;
import org.jeecg.modules.report.entity.PoOrderSum;
import org.jeecg.modules.report.service.IFabricLossService;
import org.jeecg.modules.report.service.IFabricOmOrderService;
import org.jeecg.modules.report.service.IFabricPoOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 面料损耗
 */
@RestController
@RequestMapping("/report/FabricLoss")
@Api(tags="面料损耗")
public class FabricLossController {
    private static final Logger log = LoggerFactory.getLogger(FabricLossController.class);
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    /**
     * Backs the four 采购订单 (purchase order) endpoints: the PoOrderSum quantity view and the three
     * FabricYarn lookups.
     */
    @Autowired
    private IFabricPoOrderService fabricPoOrderService;
    @Resource
    private BaseCommonService baseCommonService;
    /**
     * Used only by getFabricLossDatas for the whole-report summary.
     */
    @Autowired
    private IFabricLossService fabricLossService;
    /**
     * Backs the three 委外订单 (outsourced order) endpoints, all keyed on iOMoDID.
     */
    @Autowired
    private IFabricOmOrderService fabricOmOrderService;

    /**
     * 面料损耗-整体数据
     */
    @AutoLog(value = "面料损耗整体数据")
    @ApiOperation(value = "面料损耗整体数据")
    @ApiImplicitParams({
            // required = true only documents the parameter in Swagger. Spring binds csocode by
            // name from the query string and passes null when it is absent.
            @ApiImplicitParam(name = "csocode", value = "计划号", required = true)
    })
    @RequestMapping(value = "/getFabricLossDatas", method = RequestMethod.GET)
    public Result<FabricLoss> getFabricLossDatas(String csocode) {
        // Unlike the other handlers, this one does no emptiness check, so a missing csocode
        // reaches the service as null.
        FabricLoss fabricLoss = fabricLossService.getFabricLossData(csocode);
        Result<FabricLoss> result = new Result();
        // Success is set to true whatever the service returns, including null.
        result.setSuccess(true);
        result.setResult(fabricLoss);
        return result;
    }

    /**
     * 面料损耗-采购订单-采购数量
     */
    @AutoLog(value = "面料损耗-采购订单-采购数量")
    @ApiOperation(value = "面料损耗-采购订单-采购数量")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "code", value = "计划号", required = true),
            @ApiImplicitParam(name = "cinvcode", value = "存货编码", required = true),
            @ApiImplicitParam(name = "cBatch", value = "批号", required = true),
            @ApiImplicitParam(name = "ioritaxcost", value = "单价"),
            @ApiImplicitParam(name = "cfree1", value = "存货自定义项1"),
            @ApiImplicitParam(name = "cfree2", value = "存货自定义项2"),
            @ApiImplicitParam(name = "cfree3", value = "存货自定义项3")
    })
    @RequestMapping(value = "/getFabricPoOrderSum", method = RequestMethod.GET)
    public Result<Collection<PoOrderSum>> getFabricPoOrderSum(String code, String cinvcode, String cBatch,
                                                              String ioritaxcost, String cfree1, String cfree2, String cfree3) {
        Result<Collection<PoOrderSum>> result = new Result();
        // All three mandatory keys must pass isNotEmpty. Otherwise the service is skipped and the
        // Result is returned without setSuccess or setResult being called, so its result stays
        // null. Callers should not read that response as a successful empty list.
        if (oConvertUtils.isNotEmpty(code) && oConvertUtils.isNotEmpty(cinvcode) && oConvertUtils.isNotEmpty(cBatch)) {
            // The second argument is passed as null because this endpoint has no parameter for it.
            // The optional filters ioritaxcost and cfree1 to cfree3 follow in the service's
            // declared order.
            List<PoOrderSum> fabricPoOrderSum = fabricPoOrderService.getFabricPoOrderSum(code, null, cinvcode,
                    cBatch, ioritaxcost, cfree1, cfree2, cfree3);
            result.setSuccess(true);
            result.setResult(fabricPoOrderSum);
        }
        return result;
    }

    /**
     * 面料损耗-采购订单-余纱数据（有批号）
     */
    @AutoLog(value = "面料损耗-采购订单-余纱数据（有批号）")
    @ApiOperation(value = "面料损耗-采购订单-余纱数据（有批号）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "csoordercode", value = "源计划号", required = true),
            @ApiImplicitParam(name = "cinvcode", value = "存货编码", required = true),
            @ApiImplicitParam(name = "cBatch", value = "批号", required = true),
            @ApiImplicitParam(name = "csocode", value = "计划号"),
            @ApiImplicitParam(name = "comcode", value = "委外订单号"),
            @ApiImplicitParam(name = "cfree1", value = "存货自定义项1"),
            @ApiImplicitParam(name = "cfree2", value = "存货自定义项2"),
            @ApiImplicitParam(name = "cfree3", value = "存货自定义项3")
    })
    @RequestMapping(value = "/getFabricPoOrderYS", method = RequestMethod.GET)
    public Result<Collection<FabricYarn>> getFabricPoOrderYS(String csocode, String csoordercode, String cinvcode, String cBatch,
                                                             String comcode, String cfree1, String cfree2, String cfree3) {
        Result<Collection<FabricYarn>> result = new Result();
        // Here the source plan number csoordercode, not csocode, is the mandatory key. csocode and
        // comcode are optional and are forwarded as received, possibly as null.
        if (oConvertUtils.isNotEmpty(csoordercode) && oConvertUtils.isNotEmpty(cinvcode) && oConvertUtils.isNotEmpty(cBatch)) {
            // The service takes csocode before csoordercode, which is the reverse of this method's
            // own order for the first two arguments. Swapping them would silently query the wrong
            // plan.
            List<FabricYarn> fabricPoOrderYS = fabricPoOrderService.getFabricPoOrderYS(csocode, csoordercode, cinvcode,
                    cBatch, comcode, cfree1, cfree2, cfree3);
            result.setSuccess(true);
            result.setResult(fabricPoOrderYS);
        }
        return result;
    }

    /**
     * 面料损耗-采购订单-其他入库纱-超链接
     */
    @AutoLog(value = "面料损耗-采购订单-其他入库纱-超链接")
    @ApiOperation(value = "面料损耗-采购订单-其他入库纱-超链接")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "cBatch", value = "批号", required = true),
            @ApiImplicitParam(name = "csocode", value = "计划号", required = true),
            @ApiImplicitParam(name = "comcode", value = "委外订单号")
    })
    @RequestMapping(value = "/getFabricGetPoOrderQTData", method = RequestMethod.GET)
    public Result<Collection<FabricYarn>> getFabricGetPoOrderQTData(String csocode, String cBatch, String comcode) {
        Result<Collection<FabricYarn>> result = new Result();
        // Only csocode and cBatch gate the call; comcode may be null.
        if (oConvertUtils.isNotEmpty(csocode) && oConvertUtils.isNotEmpty(cBatch)) {
            List<FabricYarn> fabricGetPoOrderQTData = fabricPoOrderService.getFabricGetPoOrderQTData(csocode,
                    cBatch, comcode);
            result.setSuccess(true);
            result.setResult(fabricGetPoOrderQTData);
        }
        return result;
    }


    /**
     * 面料损耗-采购订单-来源余纱-超链接
     */
    @AutoLog(value = "面料损耗-采购订单-来源余纱-超链接")
    @ApiOperation(value = "面料损耗-采购订单-来源余纱-超链接")
    @ApiImplicitParams({
            // cBatch is the mandatory source batch (源批号), while cBatchs is an optional batch
            // filter. price is forwarded as text without parsing.
            @ApiImplicitParam(name = "cBatch", value = "源批号", required = true),
            @ApiImplicitParam(name = "csocode", value = "计划号", required = true),
            @ApiImplicitParam(name = "cBatchs", value = "批号"),
            @ApiImplicitParam(name = "price", value = "价格")
    })
    @RequestMapping(value = "/getFabricGetPoOrderYsData", method = RequestMethod.GET)
    public Result<Collection<FabricYarn>> getFabricGetPoOrderYsData(String csocode, String cBatch, String cBatchs, String price) {
        Result<Collection<FabricYarn>> result = new Result();
        if (oConvertUtils.isNotEmpty(csocode) && oConvertUtils.isNotEmpty(cBatch)) {
            List<FabricYarn> fabricGetPoOrderYsData = fabricPoOrderService.getFabricGetPoOrderYsData(csocode, cBatch,
                    cBatchs, price);
            result.setSuccess(true);
            result.setResult(fabricGetPoOrderYsData);
        }
        return result;
    }

    /**
     * 面料损耗-委外订单-出库数量-超链接
     */
    @AutoLog(value = "面料损耗-委外订单-出库数量-超链接")
    @ApiOperation(value = "面料损耗-委外订单-出库数量-超链接")
    @ApiImplicitParams({
            // iOMoDID is the only mandatory parameter. cInvName is also bound from the query
            // string and forwarded, although it is not listed here.
            @ApiImplicitParam(name = "iOMoDID", value = "委外子表id", required = true),
            @ApiImplicitParam(name = "cInvCode", value = "物料编码"),
            @ApiImplicitParam(name = "cbatch", value = "批号"),
            @ApiImplicitParam(name = "cVenAbbName", value = "供应商")
    })
    @RequestMapping(value = "/getFabricOMOrderDataCK", method = RequestMethod.GET)
    public Result<Collection<FabricMoOrderCK>> getFabricOMOrderDataCK(String iOMoDID, String cInvCode, String cInvName,
                                                                      String cbatch, String cVenAbbName) {
        Result<Collection<FabricMoOrderCK>> result = new Result();
        // When iOMoDID is empty the response carries no result. The filters are optional and reach
        // the service as null when omitted.
        if (oConvertUtils.isNotEmpty(iOMoDID)) {
            List<FabricMoOrderCK> fabricOMOrderDataCK = fabricOmOrderService.getFabricOMOrderDataCK(iOMoDID, cInvCode,
                    cInvName, cbatch, cVenAbbName);
            result.setSuccess(true);
            result.setResult(fabricOMOrderDataCK);
        }
        return result;
    }

    /**
     * 面料损耗-委外订单-入库数量-入库明细
     */
    @AutoLog(value = "面料损耗-委外订单-入库数量-入库明细")
    @ApiOperation(value = "面料损耗-委外订单-入库数量-入库明细")
    @ApiImplicitParams({
            // The 入库明细 endpoint here and the 使用明细 endpoint below both key on iOMoDID and return
            // FabricMoOrderRK rows. They differ only in the service method they call and in the
            // second argument: cordercode here, and the downstream order number comcode there.
            @ApiImplicitParam(name = "iOMoDID", value = "委外子表id", required = true),
            @ApiImplicitParam(name = "cordercode", value = "委外订单号")
    })
    @RequestMapping(value = "/getFabricOMOrderDataRK", method = RequestMethod.GET)
    public Result<Collection<FabricMoOrderRK>> getFabricOMOrderDataRK(String iOMoDID, String cordercode) {
        Result<Collection<FabricMoOrderRK>> result = new Result();
        if (oConvertUtils.isNotEmpty(iOMoDID)) {
            List<FabricMoOrderRK> fabricOMOrderDataRK = fabricOmOrderService.getFabricOMOrderDataRK(iOMoDID, cordercode);
            result.setSuccess(true);
            result.setResult(fabricOMOrderDataRK);
        }
        return result;
    }

    /**
     * 面料损耗-委外订单-入库数量-使用明细
     */
    @AutoLog(value = "面料损耗-委外订单-入库数量-使用明细")
    @ApiOperation(value = "面料损耗-委外订单-入库数量-使用明细")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "iOMoDID", value = "委外子表id", required = true),
            @ApiImplicitParam(name = "comcode", value = "下游委外订单号")
    })
    @RequestMapping(value = "/getFabricOMOrderDataRK2", method = RequestMethod.GET)
    public Result<Collection<FabricMoOrderRK>> getFabricOMOrderDataRK2(String iOMoDID, String comcode) {
        Result<Collection<FabricMoOrderRK>> result = new Result();
        // Follows the same empty-id rule as the other two iOMoDID endpoints; comcode may be null.
        if (oConvertUtils.isNotEmpty(iOMoDID)) {
            List<FabricMoOrderRK> fabricOMOrderDataRK2 = fabricOmOrderService.getFabricOMOrderDataRK2(iOMoDID, comcode);
            result.setSuccess(true);
            result.setResult(fabricOMOrderDataRK2);
        }
        return result;
    }

}
