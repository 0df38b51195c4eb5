package org.jeecg.modules.splt.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import org.jeecg.modules.spapl.entity.SizeTable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * sy_packing_list_tailoring_item: one size of a 装箱单成衣 line; the sizes of a line share its
 * groupId (the fields its callers read and write)
 */
@Data
@TableName("sy_packing_list_tailoring_item")
public class SyPackingListTailoringItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syPackingListTailoringId;
    private String syPreAssembledPackingListId;
    private String syPreAssembledPackingListItemId;
    private String elementsId;
    private String groupId;
    private String size;
    private Integer sort;
    /** the size range and box proportion, e.g. S-XL 1221 */
    private String withCode;
    private String styleNo;
    private String colour;
    private String smallPo;
    private String distributionPoint;
    private String hod;
    private String orderNumber;
    private String spurOrSubOrder;
    private String salesman;
    private String salesDepartment;
    private BigDecimal boxNumber;
    private BigDecimal piecesBox;
    private BigDecimal total;
    private BigDecimal actualPackingQty;
    private BigDecimal planQuantity;
    private BigDecimal unitPrice;
    private BigDecimal totalPrice;
    private BigDecimal netWeight;
    private BigDecimal grossWeight;
    private BigDecimal totalNetWeight;
    private BigDecimal totalGrossWeight;
    private BigDecimal outerBoxLength;
    private BigDecimal outerBoxWidth;
    private BigDecimal outerBoxHeight;
    private BigDecimal totalVolume;
    private String delFlag;

    /** above 0: a line added in the edit form, inserted instead of updated */
    @TableField(exist = false)
    private Integer isAdd;
    /** the sizes as text, e.g. S:10+M:20 */
    @TableField(exist = false)
    private String planSize;
    @TableField(exist = false)
    private List<SizeTable> sizeTables;
}
