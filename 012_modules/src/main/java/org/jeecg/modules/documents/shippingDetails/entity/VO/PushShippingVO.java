/*
 * Holds a pushed shipping header as a Lombok-generated data carrier, with every field kept as a
 * String and the lines field holding a single detail object rather than a collection.
 */
package org.jeecg.modules.documents.shippingDetails.entity.VO;

import lombok.Data;

/**
 * 推送出运管理信息
 */
@Data
public class PushShippingVO {
    // 唯一标识
    private String packingHeaderNum;

    private String attributeString1;

    // 类型
    private String packingType;

    // 出运管理状态
    private String packingStatus;
    private String poNo;

    private String attributeBigint1;

    // 供应商编号
    private String supplierNumber;

    // 工厂编号
    private String factory;

    // 制单人
    private String preparer;

    // 制单日期
    private String preparationTime;

    // 出运明细
    private PushShippingDeialVo lines;

}
