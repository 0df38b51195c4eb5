/*
 * Holds one subcontracting order row as String fields: order and item codes, names, item number,
 * color, gram weight and width.
 */
package org.jeecg.modules.openApi.entity;

import lombok.Data;

@Data
public class SubcontractingOrder {
    private String moId;
    private String cvcName;
    /**
     * 主单号
     */
    private String cCode;
    /**
     * 商品编码
     */
    private String cInvCode;
    /**
     * 商品名称
     */
    private String cInvName;
    /**
     * 英文名称
     */
    private String cEnglishName;
    /**
     * 货号
     */
    private String itemNumber;
    /**
     * 颜色
     */
    private String color;
    /**
     * 色号
     */
    private String colorNumber;
    /**
     * 克重
     */
    private String gram;
    /**
     * 门幅
     */
    private String doorWidth;

}
