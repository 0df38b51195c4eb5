package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CreateOutTaskReq;
import org.jeecg.modules.pad.api.bean.req.InventoryReq;
import org.jeecg.modules.pad.api.bean.res.InternalInventory;

/**
 * Unlike the inbound lookup, this takes an InventoryReq rather than a bare barcode string, and it
 * returns InternalInventory rather than GoodsDetail.
 */
public interface IPdaManualStorageOut {
    /**
     * 根据容器条码获取实际库存
     *
     * @param inventoryReq 实际库存req
     * @return {@code WmsRes<InternalInventory>}
     */
    WmsRes<InternalInventory> getMaterialInfoByCode(InventoryReq inventoryReq);

    /**
     * 发起手动出库 OUT
     *
     * @param req 手动出库req
     * @return {@code WmsRes<?>}
     */
    WmsRes<?> manualStorageOut(CreateOutTaskReq req);


}
