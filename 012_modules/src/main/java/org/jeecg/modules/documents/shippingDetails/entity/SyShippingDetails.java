/*
 * Maps a shipping-details header row. Besides its columns it carries its lines, the ids picked for
 * submission and an action type, none of which MyBatis-Plus stores because each is marked exist =
 * false.
 */
package org.jeecg.modules.documents.shippingDetails.entity;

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
 * sy_shipping_details: 出运明细 (shipping details), the header (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("sy_shipping_details")
public class SyShippingDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String createBy;
    /**
     * JsonFormat renders createTime as yyyy-MM-dd HH:mm:ss in GMT+8, and DateTimeFormat parses
     * that same pattern from form parameters.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @TableField(exist = false)
    private List<SyShippingDetailsItem> syShippingDetailsItemList;
    /**
     * submitListId and type only travel with a request. They are never read from or written to the
     * table.
     */
    @TableField(exist = false)
    private List<String> submitListId;
    @TableField(exist = false)
    private String type;
    private String pushState;
    private String pushMessage;
    private String documentNo;
    private String state;
    private String account;
    private String delFlag;
}
