/*
 * Response bean for one box in a second pick: the box code and start time, plus its goods lines as
 * nested items. Lombok generates the accessors.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class SecondPickInfo {
    private String boxCode;
    private String pickStartTime;
    private List<SecondPickItem> goodsList;

    @Data
    public static class SecondPickItem {
        private String goodsCode;
        private String goodsName;
        private String batchNo;
        private String createDate;
        private Integer qty;
    }
}
