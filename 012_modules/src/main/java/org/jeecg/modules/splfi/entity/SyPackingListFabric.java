/*
 * Maps a fabric packing list header for MyBatis-Plus and for Excel export. Its lines travel in an
 * unstored list, and status marks the list open or submitted.
 */
package org.jeecg.modules.splfi.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * sy_packing_list_fabric: 装箱单面料 (fabric packing list header; the fields its callers read and write)
 */
@Data
@TableName("sy_packing_list_fabric")
public class SyPackingListFabric implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "单据编号", width = 20)
    private String documentNo;
    @Excel(name = "订单号", width = 20)
    private String orderNumber;
    @Excel(name = "柜号", width = 15)
    private String containerNumber;
    @Excel(name = "出口发票号", width = 15)
    private String exportInvoiceNo;
    /**
     * quantity and remainingQuantity are both stored, exported columns. remainingQuantity changes
     * only when code writes it and is not derived from the lines here.
     */
    @Excel(name = "数量", width = 15)
    private BigDecimal quantity;
    @Excel(name = "剩余数量", width = 15)
    private BigDecimal remainingQuantity;
    @Excel(name = "制单人", width = 15)
    private String preparedBy;
    /**
     * preparedDate is date only (yyyy-MM-dd, GMT+8) in JSON and forms, while createTime keeps the
     * time of day in JSON.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date preparedDate;
    /** 0 open, 1 submitted */
    private String status;
    private String delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * With exist = false, the line list is never persisted with the header, so saving a list
     * requires writing its lines separately.
     */
    @TableField(exist = false)
    private List<SyPackingListFabricItem> syPackingListFabricItem;
}
