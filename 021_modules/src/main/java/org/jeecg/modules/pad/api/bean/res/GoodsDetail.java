/*
 * Groups per-goods rows with a QR code string and box and goods totals; Lombok @Data generates
 * accessors for both the outer and nested class.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class GoodsDetail {
    private List<GoodsDetailInfo> goodsDetails;
    private String qrCode;
    private long totalBoxCount;
    private long totalGoodsCount;

    @Data
    public static class GoodsDetailInfo {
        private String batchNo;
        private long boxCount;
        private String goodsName;
        private String goodsType;
        private long qty;
        private String sku;
    }
}
