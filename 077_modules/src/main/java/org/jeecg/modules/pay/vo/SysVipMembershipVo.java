/*
 * Carries one VIP membership record for transfer, pairing a tenant and user with a membership type
 * and a validity period. Next to each resource's usage count it holds a limit for that resource,
 * and it also holds purchase figures (price, bought SMS count, bought upload size, discount). Both
 * dates use the yyyy-MM-dd pattern in JSON (GMT+8) and in request binding, so any time of day is
 * dropped when they are written out.
 */
package org.jeecg.modules.pay.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

@Data
public class SysVipMembershipVo {
    /**id*/
    private java.lang.String id;
    /**租户id*/
    private java.lang.Integer tenantId;
    /**用户id*/
    private java.lang.String userId;
    /**会员类型*/
    private java.lang.String memberType;
    /**开通时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private Date startTime;
    /**过期时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private Date endTime;
    /**短信总条数*/
    private java.lang.Integer smsCountTotal;
    /**短信一年使用的条数*/
    private java.lang.Integer smsCountYearUsed;
    /**上传文件总大小*/
    private java.math.BigDecimal uploadSizeTotal;
    /**上传文件一年使用的大小*/
    private java.lang.Double uploadSizeYearUsed;
    /**已使用的应用数*/
    private java.lang.Long appCountUsed;
    /**已使用用户数*/
    private java.lang.Long tenantUserCount;
    /**已使用表单数*/
    private java.lang.Long appTableCountUsed;
    /**已使用流程数*/
    private java.lang.Long appFlowCountUsed;
    /**已使用的大屏数*/
    private java.lang.Long bigscreenCountUsed;
    /**已使用的租户数*/
    private java.lang.Long tenantCountUsed;

    /**短信总条数*/
    private int maxSmsCount;
    /**文件总大小*/
    private int maxUploadSize;
    /**最大应用数*/
    private int maxAppCount;
    /**最大表单数*/
    private int maxTableCount;
    /**最大流程数*/
    private int maxWorkFlowCount;
    /**最大大屏数*/
    private int maxBigScreenCount;
    /**最大租户数*/
    private int maxTenantCount;
    /**最大用户数*/
    private int maxTenantUserCount;
    /**最大管控单*/
    private int maxTableControlCount;

    /**支付金额*/
    private BigDecimal price;
    /**购买上传文件大小*/
    private Integer uploadSizeBuy;
    /**购买短信条数*/
    private Integer smsCountBuy;

    /**已使用的报表数*/
    private java.lang.Long jmReportCountUsed;
    /**最大报表数*/
    private Integer maxJmReportCount;

    /**已使用的报表数据源数*/
    private java.lang.Long jmReportSourceCountUsed;
    /**最大报表数据源数*/
    private Integer maxJmReportSourceCount;

    /**已使用的大屏数据源数*/
    private java.lang.Long bigScreenSourceCountUsed;
    /**最大大屏数据源数*/
    private Integer maxBigScreenSourceCount;

    /**移动拖拽页面个数*/
    private Integer maxDragPageCount;
    /**已经使用的移动拖拽页面个数*/
    private java.lang.Long maxDragPageCountUsed;

    /**折扣*/
    private Double discount;
}
