/*
 * Maps one row of table sy_declaration_elements through MyBatis-Plus, with Lombok accessors whose
 * setters return the object so calls can be chained. The two fields marked as not existing carry
 * data in memory or JSON only and are never read from or written to the table.
 */
package org.jeecg.modules.documents.seclarationElements.entity;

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
 * sy_declaration_elements: 申报要素 (declaration elements), the header (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("sy_declaration_elements")
public class SyDeclarationElements implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus fills this id itself on insert when it is still null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @TableField(exist = false)
    private List<SyDeclarationElementsItem> syDeclarationElementsItemList;
    @TableField(exist = false)
    private String syShippingids;
    private String acSetNo;
    private String itemNumber;
    private String inventoryName;
    private String inventoryCode;
    private String delFlag;
    private Date createTime;
}
