/*
 * Response bean for a second pick with no single box. Each goods line carries its own box code and
 * location, with one shared start time.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class SecondPickProInfo {
    private String pickStartTime;
    private List<GoodsInfo> goodsList;

    @Data
    public static class GoodsInfo {
        private String batchNo;  // 批号
        private String boxCode; // 箱子
        private String createDate;//生产日期
        private String goodsCode; // 产品编码
        private String goodsName;// 产品名称
        private String locCode;// 货位
        /**
         * Boxed Integer, so it can be null when not set.
         */
        private Integer qty; // 待下架量
    }
}
