package org.jeecg.modules.pad.api;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyOutTaskReq;
import org.jeecg.modules.pad.api.bean.req.CreateEmptyPutTaskReq;
import org.jeecg.modules.pad.api.bean.req.CreateOutTaskReq;
import org.jeecg.modules.pad.api.bean.req.CreatePutTaskReq;
import org.jeecg.modules.pad.api.bean.req.GoodsDetailReq;
import org.jeecg.modules.pad.api.bean.req.InventoryReq;
import org.jeecg.modules.pad.api.bean.req.PalletBindReq;
import org.jeecg.modules.pad.api.bean.req.QrcodeReq;
import org.jeecg.modules.pad.api.bean.req.SkuReq;
import org.jeecg.modules.pad.api.bean.req.TaskReq;
import org.jeecg.modules.pad.api.bean.req.TaskUpdateReq;
import org.jeecg.modules.pad.api.bean.res.GoodsDetail;
import org.jeecg.modules.pad.api.bean.res.InternalInventory;
import org.jeecg.modules.pad.api.bean.res.Inventory;
import org.jeecg.modules.pad.api.bean.res.QrcodeInfo;
import org.jeecg.modules.pad.api.bean.res.TaskInfo;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import top.crossoverjie.feign.plus.contract.SpringQueryMap;
import top.crossoverjie.feign.plus.register.FeignPlusClient;

/**
 * @Title: WMS的api接口封装
 */
@FeignPlusClient(name = "wms", url = "${feign.wms.url}", port = "${feign.wms.port}")
@RequestMapping("/pda/api/")
public interface WmsApi {

    /**
     * 查询库存状态
     */
    @GetMapping("/inventory")
    WmsRes<Inventory> inventory(@SpringQueryMap InventoryReq param);

    /**
     * 查询是否有出库/入库任务
     */
    @GetMapping("/task")
    WmsPageRes<TaskInfo> task(@SpringQueryMap TaskReq param);

    /**
     * 查询物料详情
     */
    @GetMapping("/goodsDetails")
    WmsRes<GoodsDetail> goodsDetails(@SpringQueryMap GoodsDetailReq param);

    /**
     * 查询设备内物料
     */
    @GetMapping("/internalInventory")
    WmsRes<InternalInventory> internalInventory(@SpringQueryMap InventoryReq param);

    /**
     * 返回物料编码列表
     */
    @GetMapping("/skuList")
    WmsPageRes<String> skuList(@SpringQueryMap SkuReq param);

    /**
     * 创建入库任务
     */
    @PostMapping("/createPutTask")
    WmsRes<?> createPutTask(@RequestBody CreatePutTaskReq param);

    /**
     * 创建出库任务
     */
    @PostMapping("/createOutTask")
    WmsRes<?> createOutTask(@RequestBody CreateOutTaskReq param);

    /**
     * 创建空托盘上架任务
     */
    @PostMapping("/createEmptyPutTask")
    WmsRes<?> createEmptyPutTask(@RequestBody CreateEmptyPutTaskReq param);

    /**
     * 创建空托盘下架任务
     */
    @PostMapping("/createEmptyOutTask")
    WmsRes<?> createEmptyOutTask(@RequestBody CreateEmptyOutTaskReq param);

    /**
     * WCS任务状态推送
     */
    @PostMapping("/updateTaskStatus")
    WmsRes<?> updateTaskStatus(@RequestBody TaskUpdateReq param);

    /**
     * WCS任务重推
     */
    @PostMapping("/retryTaskToWcs")
    WmsRes<?> retryTaskToWcs(@RequestBody TaskUpdateReq param);

    /**
     * 二维码解析
     */
    @GetMapping("/parseQrCode")
    WmsRes<QrcodeInfo> parseQrCode(@SpringQueryMap QrcodeReq param);

    /**
     * 托盘绑定
     */
    @PostMapping("/bindPallet")
    WmsRes<?> bindPallet(@RequestBody PalletBindReq param);

}
