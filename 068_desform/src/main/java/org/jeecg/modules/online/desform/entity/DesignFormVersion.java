package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * A saved snapshot of a form's design (table design_form_version): version numbers count up from
 * 1 per form code.
 */
@Data
@TableName("design_form_version")
public class DesignFormVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String desformId;
    private String desformCode;
    private Integer version;
    /** the form's design JSON at the time of the snapshot */
    private String desformDesignJson;
    private String remarks;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /** The snapshot of the form's current design under the given version number. */
    public static DesignFormVersion create(int version, DesignForm designForm) {
        DesignFormVersion formVersion = new DesignFormVersion();
        formVersion.setDesformId(designForm.getId());
        formVersion.setDesformCode(designForm.getDesformCode());
        formVersion.setVersion(version);
        formVersion.setDesformDesignJson(designForm.getDesformDesignJson());
        formVersion.setCreateTime(new Date());
        return formVersion;
    }
}
