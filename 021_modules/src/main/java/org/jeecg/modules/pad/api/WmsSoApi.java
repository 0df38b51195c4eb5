/*
 * Declares a remote HTTP client for the outbound picking service, so callers invoke these
 * interface methods and the FeignPlusClient library turns each call into a GET or POST request.
 * Request objects are sent as JSON bodies, codes in braces are filled into the path, and page
 * numbers travel as query parameters. Each reply comes back wrapped in WmsRes, or in WmsPageRes
 * for the paged lists. The interface keeps no state between calls, so a multi-step flow such as
 * box, pallet, rest or second picking is linked only by the codes and order numbers the caller
 * carries from one step's reply into the next request.
 */
package org.jeecg.modules.pad.api;

import java.util.List;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.BoxInfoReq;
import org.jeecg.modules.pad.api.bean.req.DeliveryOrderItemReq;
import org.jeecg.modules.pad.api.bean.req.DeliveryOrderReq;
import org.jeecg.modules.pad.api.bean.req.SecondPickReq;
import org.jeecg.modules.pad.api.bean.req.SoExecuteFirstPickProReq;
import org.jeecg.modules.pad.api.bean.req.SoExecuteFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoExecuteSecondPickProReq;
import org.jeecg.modules.pad.api.bean.req.SoListFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoListGoodsReq;
import org.jeecg.modules.pad.api.bean.req.SoPullFirstPickReq;
import org.jeecg.modules.pad.api.bean.req.SoReturnRestPickReq;
import org.jeecg.modules.pad.api.bean.res.DeliveryOrderInfo;
import org.jeecg.modules.pad.api.bean.res.DeliveryOrderItemInfo;
import org.jeecg.modules.pad.api.bean.res.GoodsTypeInfo;
import org.jeecg.modules.pad.api.bean.res.ResponsibleUserInfo;
import org.jeecg.modules.pad.api.bean.res.SecondPickInfo;
import org.jeecg.modules.pad.api.bean.res.SecondPickProInfo;
import org.jeecg.modules.pad.api.bean.res.SoBoxInfo;
import org.jeecg.modules.pad.api.bean.res.SoFirstPickByCode;
import org.jeecg.modules.pad.api.bean.res.SoFirstPickInfo;
import org.jeecg.modules.pad.api.bean.res.SoListGoods;
import org.jeecg.modules.pad.api.bean.res.SoListRestPick;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import top.crossoverjie.feign.plus.register.FeignPlusClient;

/**
 * Client "so" takes its base URL and port from the feign.wms.url and feign.wms.port properties.
 * The class-level /xh/so prefix is joined to each method path, so listFirstPick calls
 * /xh/so/pick/listFirstPick, and listRestPick("P1") calls /xh/so/listRestPick/P1. listGoodsPro and
 * listSecondPickDeliveryItem send a body plus pageNum and pageSize query parameters, and their
 * results arrive as WmsPageRes rather than WmsRes. Methods returning WmsRes<?> give the caller a
 * wrapper with no typed payload to read.
 */
@FeignPlusClient(name = "so", url = "${feign.wms.url}", port = "${feign.wms.port}")
@RequestMapping("/xh/so")
public interface WmsSoApi {


    /**
     * 料箱下架的第一步，back
     */
    @PostMapping("/listGoods")
    WmsRes<SoListGoods> listGoods(@RequestBody SoListGoodsReq req);
    /**
     * 料箱下架的第一步，back
     */
    @PostMapping("/listGoodsPro")
    WmsPageRes<SoListGoods.GoodsInfo> listGoodsPro(@RequestBody SoListGoodsReq req,
                                                   @RequestParam(name = "pageNum", defaultValue = "1") Integer pageNum,
                                                   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize);

    /**
     * 料箱下架的第二步
     *
     * @param req SoListFirstPickReq
     * @return SoFirstPickInfo
     */
    @PostMapping("/pick/listFirstPick")
    WmsRes<SoFirstPickInfo> listFirstPick(@RequestBody SoListFirstPickReq req);

    /**
     * 料箱下架的第三步
     *
     * @param req SoPullFirstPickReq
     */
    @PostMapping("/pullFirstPick")
    WmsRes<?> pullFirstPick(@RequestBody SoPullFirstPickReq req);

    /**
     * 托盘下架的第一步
     *
     * @param palletCode btCode
     * @return SoFirstPickByCode
     */
    @GetMapping("/pick/pallet/listFirstPick/{palletCode}")
    WmsRes<SoFirstPickByCode> listFirstPickByCode(@PathVariable("palletCode") String palletCode);

    /**
     * 托盘下架的第二步
     *
     * @param req SoExecuteFirstPickReq
     */
    @PostMapping("/pick/pallet/executeFirstPick")
    WmsRes<?> executeFirstPick(@RequestBody SoExecuteFirstPickReq req);

    /**
     * 剩余下架的第一步
     *
     * @param palletCode lbCode or btCode
     * @return SoListRestPick
     */
    @GetMapping("/listRestPick/{palletCode}")
    WmsRes<SoListRestPick> listRestPick(@PathVariable("palletCode") String palletCode);

    /**
     * 剩余下架的第二步
     *
     * @param req SoReturnRestPickReq
     */
    @PostMapping("/returnRestPick")
    WmsRes<?> returnRestPick(@RequestBody SoReturnRestPickReq req);

    /**
     * 产品类型-create
     *
     * @return GoodsTypeList
     */
    @GetMapping("/getGoodsTypeList")
    WmsRes<GoodsTypeInfo> getGoodsTypeList();

    /**
     * 责任人-create
     *
     * @return ResponsibleUserList
     */
    @GetMapping("/getResponsibleUserList")
    WmsRes<ResponsibleUserInfo> getResponsibleUserList();

    /**
     * 一次下架-create
     *
     * @param req 单号
     * @return 一次下架不要的料箱
     */
    @PostMapping("/pick/pallet/executeFirstPickPro")
    WmsRes<SoBoxInfo> executeFirstPickPro(@RequestBody SoExecuteFirstPickProReq req);

    /**
     * 一次下架完毕-create
     *
     * @param req 单号
     * @return 到二次下架
     */
    @PostMapping("/pick/pallet/finishFirstPick")
    WmsRes<SoBoxInfo> finishFirstPick(@RequestBody SoExecuteFirstPickProReq req);

    /**
     * 料箱二次下架 第一步 -> 查询列表
     *
     * @param req boxCode
     * @return SecondPickInfo
     */
    @PostMapping("/listSecondPick")
    WmsRes<SecondPickInfo> listSecondPick(@RequestBody BoxInfoReq req);

    /**
     * 料箱二次下架 第二步 -> 执行
     *
     * @param req body
     */
    @PostMapping("/executeSecondPick")
    WmsRes<?> executeSecondPick(@RequestBody SecondPickReq req);

    /**
     * 料箱产品二次下架的第一步
     *
     * @return 出货单列表
     */
    @GetMapping("/listSecondPickDelivery")
    WmsRes<List<DeliveryOrderInfo>> listSecondPickDelivery();

    /**
     * 料箱产品二次下架的第二步
     *
     * @param req for orderNo
     * @return 出货单明细分页列表
     */
    @PostMapping("/listSecondPickDeliveryItem")
    WmsPageRes<DeliveryOrderItemInfo> listSecondPickDeliveryItem(@RequestBody DeliveryOrderReq req,
                                                                 @RequestParam(name = "pageNum", defaultValue = "1") Integer pageNum,
                                                                 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize);

    /**
     * 料箱产品二次下架的第三步
     *
     * @param req 查询出货任务明细列表
     * @return SecondPickProInfo
     */
    @PostMapping("/listSecondPickPro")
    WmsRes<SecondPickProInfo> listSecondPickPro(@RequestBody DeliveryOrderItemReq req);
    /**
     * 料箱产品二次下架的第四步
     *
     * @param req 货品出库信息
     */
    @PostMapping("/executeSecondPickPro")
    WmsRes<?> executeSecondPickPro(@RequestBody SoExecuteSecondPickProReq req);
}
