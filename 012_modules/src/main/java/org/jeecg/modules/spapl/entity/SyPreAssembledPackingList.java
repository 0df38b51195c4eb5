/*
 * Maps a pre-assembled packing list header. Stored columns hold the order, style, customer,
 * container and workflow flags, while the exist = false fields carry an English product name, the
 * size row and the lines along with the header in requests.
 */
package org.jeecg.modules.spapl.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * sy_pre_assembled_packing_list: 预装箱单 header (the fields its callers read and write)
 */
@Data
@TableName("sy_pre_assembled_packing_list")
public class SyPreAssembledPackingList implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "单据编号", width = 20)
    private String documentNo;
    @Excel(name = "订单号", width = 20)
    private String orderNumber;
    @Excel(name = "采购/委外订单号", width = 20)
    private String spurOrSubOrder;
    @Excel(name = "款号", width = 15)
    private String itemNumber;
    @Excel(name = "品名", width = 15)
    private String productName;
    /**
     * englishProductName is neither saved nor loaded by MyBatis-Plus and lives only in the object
     * in memory.
     */
    @TableField(exist = false)
    private String englishProductName;
    @Excel(name = "尺码范围", width = 15)
    private String sizeRange;
    @Excel(name = "客户简称", width = 15)
    private String customerAbbreviation;
    /**
     * elementsId and ompoId hold ids of other documents, not loaded objects, so reaching those
     * documents takes their own queries.
     */
    private String elementsId;
    private String ompoId;
    @Excel(name = "总箱数", width = 15)
    private BigDecimal totalBoxes;
    private String containerCode;
    private String containerNumber;
    private String depositaryReceiptNo;
    /** 1 open to the next documents, 2 taken by a tailoring packing list */
    private Integer isReference;
    /** 0 not pushed, 1 pushed, 2 push refused */
    private String pushStatus;
    /** 0 open, 1 submitted */
    private String status;
    private String delFlag;
    private String createBy;
    /**
     * createTime has JsonFormat but no DateTimeFormat, so the pattern shapes JSON output but is
     * not used to bind form parameters.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * Saving the header writes neither sizeTables nor the line list, so the lines must be saved to
     * their own table separately.
     */
    @TableField(exist = false)
    private List<SizeTable> sizeTables;
    @TableField(exist = false)
    private List<SyPreAssembledPackingListItem> syPreAssembledPackingListItemList;
}
