package org.jeecg.modules.documents.shippingDetails.entity.VO;

import java.util.List;

import lombok.Data;

/**
 * Dates are plain strings here, so loadingDate and preparationTime keep whatever format the query
 * returns.
 */
@Data
public class PushShippingVO {

    /**
     * This is the receiving tenant, kept apart from supplierTenantId.
     */
    private String tenantId; // 接收方租户Id

    // 这几个是依赖表头的数据
    private String accessoriesHeaderId; // 租户业务Id
    private String packingHeaderNum; // 单据编号
    private String packingType; // 单据类型
    private String packingStatus; // 单据状态

    // 这几个是业务数据
    private String poNo; // PO单号
    private String containerNum; // 柜号
    private String loadingDate; // 装柜日期
    private String supplierNumber; // 供应商工号
    private String supplierId; // 供应商Id
    private String supplierTenantId; // 供应商所在租户Id
    private String invoiceNum; // 发票单号
    private String preparer; // 制单人
    private String preparationTime; // 制单时间

    // 这是行数据
    private List<PushShippingDeialVo> lines;

}
