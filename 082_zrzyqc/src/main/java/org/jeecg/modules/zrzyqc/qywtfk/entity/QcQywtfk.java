/*
 * A company's feedback row in qc_qywtfk: its creator and creation time, department code, and the
 * issue's type, text, status and review result. The four @Excel fields are the columns of a
 * spreadsheet export.
 */
package org.jeecg.modules.zrzyqc.qywtfk.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 企业问题反馈
 */
@Data
@TableName("qc_qywtfk")
public class QcQywtfk implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String createBy;
    /**
     * JSON reads and writes this time as yyyy-MM-dd HH:mm:ss in GMT+8, and form binding parses the
     * same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /**所属部门*/
    private String sysOrgCode;
    /**问题类型（企业注册 / 其他）*/
    @Excel(name = "问题类型", width = 15)
    private String wtlx;
    /**问题内容*/
    @Excel(name = "问题内容", width = 40)
    private String wtnr;
    /**问题状态：0 未提交 1 已提交 2 审核中 3 通过 4 不通过*/
    @Excel(name = "问题状态", width = 10)
    private Integer wtzt;
    /**是否通过审核：通过 / 不通过*/
    @Excel(name = "是否通过审核", width = 10)
    private String sftgsh;
}
