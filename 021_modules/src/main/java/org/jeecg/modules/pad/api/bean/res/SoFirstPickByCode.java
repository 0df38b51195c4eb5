/*
 * Response bean for picking by container: a pallet code, an all-picked flag, and the boxes, each
 * with its own pick lines. Lombok @Data names the boolean isAllOut's accessors isAllOut() and
 * setAllOut().
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

/*
 * 按容器拣选响应实体内部类
 */
@Data
public class SoFirstPickByCode {

    /*
     * 拣选单编号
     */
    private String palletCode;

    /**
     *  订单是否拣拣完成
     */
    private boolean isAllOut;

    /**
     * 内部类列表
     */
    private List<SoBoxInfo> soBoxList;

    /**
     * Inside this class this nested type shadows the top-level SoBoxInfo of the same package, so
     * soBoxList holds these nested objects.
     */
    @Data
    public static class SoBoxInfo {
        // 容器编号
        private String boxCode;
        // 订单编号
        private long orderId;
        // 拣选任务
        private List<PickInfo> pickList;
        // 拣选台号
        private String stationCode;
        // 容器状态
        private String status;
    }

    /**
     * pickedQty and qty are primitive longs, so unset values read as zero, not null.
     */
    @Data
    public static class PickInfo {
        // 批号
        private String batchNo;
        // 商品名称
        private String goodsName;
        // 已拣数
        private long pickedQty;
        // 待拣数
        private long qty;
        // sku
        private String sku;
        // 状态
        private String status;
    }
}
