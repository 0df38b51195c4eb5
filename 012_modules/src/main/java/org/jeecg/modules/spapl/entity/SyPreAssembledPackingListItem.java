package org.jeecg.modules.spapl.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * sy_pre_assembled_packing_list_item: one size of a 预装箱单 line; the sizes of a line share its
 * groupId (the fields its callers read and write)
 */
@Data
@TableName("sy_pre_assembled_packing_list_item")
public class SyPreAssembledPackingListItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syPreAssembledPackingListId;
    /** the shipping detail the line is packed from, and the line of it */
    private String syDeclarationElementsId;
    private String syDeclarationElementsItemId;
    private String groupId;
    private String size;
    private Integer sort;
    private String itemNumber;
    private String colour;
    private String smallPo;
    private String distributionPoint;
    private String hod;
    private BigDecimal boxNumber;
    private BigDecimal piecesBox;
    private BigDecimal total;
    private BigDecimal actualPackingQty;
    private BigDecimal remainingQuantity;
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
    private String orderNumber;
    private String spurOrSubOrder;
    private String ompoIdItem;
    private String syOrderDataItemId;
    private String salesman;
    private String salesDepartment;
    private String delFlag;
    // read by the letters of deposit made from the list
    private String acSetNo;
    private String garmentFactory;
    private String styleNo;
    private String poNo;
    private String itemCode;
    private String prepackSku;
    private String startingBoxNumber;
    private String endCaseNumber;
    private BigDecimal netWeightToo;
    private String pkOrg;

    /** above 0: a line added in the edit form, inserted instead of updated */
    @TableField(exist = false)
    private Integer isAdd;
    /** the sizes as text, e.g. S:10+M:20 */
    @TableField(exist = false)
    private String planSize;
    @TableField(exist = false)
    private List<SizeTable> sizeTables;
}
