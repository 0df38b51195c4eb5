/*
 * Holds four string filter values, each null until set; Lombok's @Data generates the getters,
 * setters and equality methods.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class SoListGoodsReq {
    /**入参合计/時間*/
    private String planTimeStart;
    /**入参合计/時間*/
    private String planTimeEnd;
    /**入参合计/商品大类*/
    private String goodsType;
    /**入参合计/担当者*/
    private String responsibleUser;
}
