package org.jeecg.modules.wms.vo;

import lombok.Data;

/** 库存统计: one row a goods code. */
@Data
public class ViewStockStatisticsVo {
    private String sku;
    private String goodsName;
    private Long qty;
}
