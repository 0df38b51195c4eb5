/*
 * Maps one row of the sy_packing_list_tailoring table through MyBatis-Plus and is the header row
 * that the Excel export writes through its @Excel columns. Fields without @Excel are stored but
 * left out of the sheet. Fields marked exist = false live only in memory and carry the size table
 * and the lines with the header.
 */
package org.jeecg.modules.splt.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecg.modules.spapl.entity.SizeTable;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * sy_packing_list_tailoring: 装箱单成衣 header, packed from a 预装箱单 (the fields its callers read
 * and write)
 */
@Data
@TableName("sy_packing_list_tailoring")
public class SyPackingListTailoring implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus fill a generated id on insert when this is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "单据编号", width = 20)
    private String documentNo;
    @Excel(name = "订单号", width = 20)
    private String orderNumber;
    @Excel(name = "款号", width = 15)
    private String itemNumber;
    @Excel(name = "品名", width = 15)
    private String productName;
    /**
     * Not a column, so whatever is set here is never saved or read back from the table.
     */
    @TableField(exist = false)
    private String englishProductName;
    private String sizeRange;
    @Excel(name = "客户", width = 15)
    private String customer;
    private String customerAbbreviation;
    @Excel(name = "总箱数", width = 15)
    private BigDecimal totalBoxes;
    private String containerCode;
    private String containerNumber;
    private String memo;
    private String garmentFactory;
    private String exportInvoiceNo;
    private String shippingOrderNumber;
    private String depositaryReceiptNo;
    private String purchase;
    private String orderType;
    private BigDecimal theFactoryPrice;
    private String syPreAssembledPackingListId;
    private String elementsId;
    /** 0 not pushed */
    private String pushState;
    /** 0 open, 1 submitted */
    private String status;
    private String cause;
    /** y: received from the cloud factory */
    private String whetherCloudFactoryPush;
    private String accessory;
    private String delFlag;
    private String createBy;
    /**
     * In JSON this is written as date and time in GMT+8, whatever the server's own time zone.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @TableField(exist = false)
    private List<SizeTable> sizeTables;
    /**
     * The lines are stored in sy_packing_list_tailoring_item, where each row names its header
     * through syPackingListTailoringId. This list only carries them in memory.
     */
    @TableField(exist = false)
    private List<SyPackingListTailoringItem> syPackingListTailoringItemList;
}
