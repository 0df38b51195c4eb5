package org.jeecg.modules.pad.service;

import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.res.Inventory;

/**
 * One lookup: the actual stock on a container, keyed by its barcode.
 */
public interface IPdaInventorySearch {
    /**
     * 根据容器条码获取实际库存信息
     *
     * @param code 容器条码
     * @return {@code WmsRes}
     */
    WmsRes<Inventory> getMaterialInfoByCode(String code);
}
