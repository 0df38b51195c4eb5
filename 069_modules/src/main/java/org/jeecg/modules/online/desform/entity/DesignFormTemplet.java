package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * A form template of the designer (table design_form_templet): its name, code and the design
 * JSON a new form starts from.
 */
@Data
@TableName("design_form_templet")
public class DesignFormTemplet implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "模板名称", width = 15)
    private String templetName;
    @Excel(name = "模板编码", width = 15)
    private String templetCode;
    @Excel(name = "模板JSON", width = 30)
    private String templetJson;
}
