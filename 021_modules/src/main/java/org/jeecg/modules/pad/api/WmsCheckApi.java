/*
 * Declares a feign-plus HTTP client for the warehouse system's stock-check endpoints under
 * /xh/checkBill/ex/; the library generates the implementation. GET methods carry filters as query
 * parameters via SpringQueryMap, or an id or order number as a path segment. POST methods send
 * their request object as a JSON body. Single results come wrapped in WmsRes, and lists in
 * WmsPageRes. The calls cover to-do check orders, container call-out and call-back, saving counted
 * items, finishing an order, and a separate create, pull-down, update, cancel and sync cycle.
 */
package org.jeecg.modules.pad.api;

import java.util.List;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CheckCallReq;
import org.jeecg.modules.pad.api.bean.req.CheckCreateReq;
import org.jeecg.modules.pad.api.bean.req.CheckSkuInfoReq;
import org.jeecg.modules.pad.api.bean.req.CheckToDoReq;
import org.jeecg.modules.pad.api.bean.req.CheckUpdateReq;
import org.jeecg.modules.pad.api.bean.req.CheckUpdateSkuReq;
import org.jeecg.modules.pad.api.bean.res.CheckInfo;
import org.jeecg.modules.pad.api.bean.res.CheckOrderInfo;
import org.jeecg.modules.pad.api.bean.res.CheckSkuInfo;
import org.jeecg.modules.pad.api.bean.res.StockGoods;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import top.crossoverjie.feign.plus.contract.SpringQueryMap;
import top.crossoverjie.feign.plus.register.FeignPlusClient;

/**
 * Uses the same feign.wms.url and feign.wms.port properties as WmsApi, so both clients reach one
 * server, while the separate name check keeps them registered as distinct clients. This interface
 * sits in org.jeecg.modules.pad.api, the package that FeignConfig's EnableFeignPlusClients scans,
 * and that scan is how it gets registered. The paths of the check methods are resolved relative to
 * the class-level RequestMapping prefix.
 */
@FeignPlusClient(name = "check", url = "${feign.wms.url}", port = "${feign.wms.port}")
@RequestMapping("/xh/checkBill/ex/")
public interface WmsCheckApi {

    /**
     * 待办任务列表
     */
    @GetMapping("/todoList")
    WmsPageRes<CheckOrderInfo> todoList(@SpringQueryMap CheckToDoReq req);

    /**
     * 返回盘点单信息
     */
    @GetMapping("/getInfo/{id}")
    WmsRes<CheckInfo> getInfo(@PathVariable("id") int id);

    /**
     * 返回物料信息
     */
    @PostMapping("/getSkuInfoBuContainerCode")
    WmsRes<List<CheckSkuInfo>> getSkuInfoBuContainerCode(@RequestBody CheckSkuInfoReq req);

    /**
     * 单个容器呼出
     */
    @PostMapping("/callOut")
    WmsRes<?> callOut(@RequestBody CheckCallReq req);

    /**
     * 多个容器呼出
     */
    @PostMapping("/callOutMulti")
    WmsRes<?> callOutMulti(@RequestBody List<CheckCallReq> req);

    /**
     * 保存多层入库物料
     */
    @PostMapping("/updateSku")
    WmsRes<?> updateSku(@RequestBody CheckUpdateSkuReq req);

    /**
     * 保存多层入库容器
     */
    @PostMapping("/callBack")
    WmsRes<?> callBack(@RequestBody CheckCallReq req);

    /**
     * 完成多层盘点
     */
    @GetMapping("/done/{orderNo}")
    WmsRes<?> done(@PathVariable("orderNo") String orderNo);

    /**
     * 中框理货盘点
     */
    @GetMapping("/list")
    WmsPageRes<StockGoods> list();

    /**
     * 中框理货盘点
     */
    @PostMapping("/create")
    WmsRes<?> create(@RequestBody CheckCreateReq req);

    /**
     * 中框理货盘点
     */
    @GetMapping("/pullDown/{orderNo}")
    WmsRes<?> pullDown(@PathVariable("orderNo") String orderNo);

    /**
     * 中框理货盘点
     */
    @PostMapping("/update")
    WmsRes<?> update(@RequestBody CheckUpdateReq req);

    /**
     * 中框理货盘点
     */
    @GetMapping("/cancel/{orderNo}")
    WmsRes<?> cancel(@PathVariable("orderNo") String orderNo);

    /**
     * 中框理货盘点同步数据
     */
    @GetMapping("/syncInventory/{orderNo}")
    WmsRes<?> syncInventory(@PathVariable("orderNo") String orderNo);

}
