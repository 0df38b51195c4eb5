package org.jeecg.modules.spapl.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A 预装箱单 header in a list, with what its lines have in common (small PO, distribution point,
 * HOD) and what is left of them to pack.
 */
@Data
public class SyPreAssembledPackingListVo {
    private String id;
    private String documentNo;
    private String orderNumber;
    private String itemNumber;
    private String productName;
    private String sizeRange;
    private String customerAbbreviation;
    private BigDecimal totalBoxes;
    private Integer isReference;
    private String pushStatus;
    private String status;
    private String smallPo;
    private String distributionPoint;
    private String hod;
    private BigDecimal remainingQuantity;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}
