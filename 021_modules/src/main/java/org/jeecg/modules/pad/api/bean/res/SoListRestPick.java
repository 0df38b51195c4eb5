/*
 * Response bean nesting each container's goods, with name, quantity and SKU. Lombok @Data supplies
 * the accessors.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

/**
 * hzRestPick响应实体类
 */

@Data
public class SoListRestPick {

    //所有容器信息
    private List<BoxInfoList> boxInfoList;

    @Data
    public static class BoxInfoList {
        //容器编号
        private String boxCode;
        //当容器的商品信息
        private List<GoodsList> goodsList;
    }

    /**
     * qty is a primitive long, defaulting to zero rather than null.
     */
    @Data
    public static class GoodsList {
        //商品名称
        private String goodsName;
        //商品数量
        private long qty;
        //sku
        private String sku;
    }
}
