package org.jeecg.modules.documents.shippingDetails.entity.VO;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString. Every field is a String, so
 * quantities, unit price and proportion travel as text with no parsing or range check here.
 */
@Data
public class PushShippingDeialVo {
    // 唯一标识
    private String packingLineNum;
    // 明细唯一标识
    private String moDetailId;
    // 款号
    private String styleNo;
    // 色号
    private String color;
    // 品目号
    private String itemCode;
    // 面料名称
    private String itemDesc;
    // 品名规格
    private String declarationName;
    // 成分
    private String composition;
    // 幅宽
    private String width;
    // 匹数
    private String rolls;
    // 计划装箱量
    private String planPackingQty;
    // 包装方式
    private String packingMethod;
    // 处理方式
    private String treatmentMethod;
    // 是否手工大货纱
    private String manualYarnFlag;
    // 手工大货纱单价
    private String manualYarnUnitPrice;
    // 手工大货纱占比
    private String manualYarnProportion;
    // 备注
    private String remark;
    // 提交状态
    private String submitStatus;
}
