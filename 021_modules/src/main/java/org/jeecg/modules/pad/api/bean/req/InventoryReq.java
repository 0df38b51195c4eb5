package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/**
 * needCount is a string, not a number, and is not parsed here.
 */
@Data
public class InventoryReq {
    /**货品编码 查询库存不传*/
    private String sku;

    /**需求数量 查询库存不传*/
    private String needCount;

    /**仓库id*/
    private String wareCode;
}
