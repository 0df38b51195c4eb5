package org.jeecg.modules.openApi.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * dxp_data_plan: the plans of the data exchange with the ERP (last run time per document type) (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("dxp_data_plan")
public class DxpDataPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String code;
    private String itemIp;
    private String itemUrl;
    private String pkOrg;
    /** 0: the scheduled sync runs this plan */
    private Integer isauto;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastTime;
}
