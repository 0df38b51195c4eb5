/*
 * A company (land-using unit) row of qc_qyxx with creation and update stamps, department, names,
 * codes, report status and review result. @Excel marks the exported spreadsheet columns. @Dict
 * pairs sysOrgCode with the depart_name of the sys_depart row of that org_code, sfsb with the
 * xxsbzt dictionary. orgType is not a column and stays null after a load.
 */
package org.jeecg.modules.zrzyqc.qyxx.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.jeecg.common.aspect.annotation.Dict;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 企业信息表（用地单位信息）
 */
@Data
@TableName("qc_qyxx")
public class QcQyxx implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**创建人*/
    private String createBy;
    /**
     * Each Date field of this row uses the same pattern: yyyy-MM-dd HH:mm:ss in GMT+8 for JSON,
     * and the same pattern for form binding.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    /**
     * updateTime carries the same date pattern as createTime.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /**所属部门*/
    @Dict(dictTable = "sys_depart", dicText = "depart_name", dicCode = "org_code")
    private String sysOrgCode;
    /**企业名称*/
    @Excel(name = "企业名称", width = 30)
    private String qymc;
    /**企业编码*/
    @Excel(name = "企业编码", width = 15)
    private String qybm;
    /**机构编码*/
    private String orgCode;
    /**机构类型（部门的 orgType）*/
    @TableField(exist = false)
    private String orgType;
    /**统一社会信用编码*/
    @Excel(name = "统一社会信用编码", width = 25)
    private String tyshxybm;
    /**上级单位*/
    @Excel(name = "上级单位", width = 30)
    private String sjdw;
    /**上级单位代码*/
    private String sjdwdm;
    /**机构类型*/
    @Excel(name = "机构类型", width = 15)
    private String jglx;
    /**是否上报：0 未上报 1 已上报 2 审核中 3 通过 4 不通过*/
    @Dict(dicCode = "xxsbzt")
    private Integer sfsb;
    /**审核状态：通过 / 不通过*/
    private String shzt;
    /**审核人*/
    private String shren;
    /**
     * shrq and shsj are both review-side timestamps with the shared date pattern, each stored in
     * its own column.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date shrq;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date shsj;
}
