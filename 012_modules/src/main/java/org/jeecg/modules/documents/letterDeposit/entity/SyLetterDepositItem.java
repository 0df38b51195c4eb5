/*
 * Maps one row of sy_letter_deposit_item through MyBatis-Plus. Its fields copy a pre-assembled
 * packing list line, point back to that list and line by id, and tie the row to its letter through
 * syLetterDepositId.
 */
package org.jeecg.modules.documents.letterDeposit.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * sy_letter_deposit_item: a line of a letter of deposit, copied from a pre-assembled packing list line;
 * the lines made from one submitted line share letterGroupid and keep its ids in preIds
 * (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_letter_deposit_item")
public class SyLetterDepositItem implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized rows readable across recompiles as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates an id on insert when the field is null, so callers
     * building new lines can leave it unset.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syLetterDepositId;
    private String letterGroupid;
    private String syPreAssembledPackingListId;
    private String syPreAssembledPackingListItemId;
    private String preIds;
    private String preAssembledPackingNo;
    @Excel(name = "订单号", width = 15)
    private String orderNumber;
    @Excel(name = "款号", width = 15)
    private String itemNumber;
    private String acSetNo;
    private String garmentFactory;
    private String hod;
    private String styleNo;
    private String poNo;
    @Excel(name = "小PO", width = 15)
    private String smallPo;
    private String itemCode;
    private String distributionPoint;
    private String prepackSku;
    private String size;
    private String startingBoxNumber;
    private String endCaseNumber;
    private String colour;
    private String piecesBox;
    /**
     * Counts, weights, dimensions and prices are BigDecimal, so compare them with compareTo.
     * equals also weighs scale, so 2.0 and 2.00 are not equal under it.
     */
    private BigDecimal boxNumber;
    private BigDecimal total;
    private BigDecimal netWeight;
    private BigDecimal totalNetWeight;
    private BigDecimal grossWeight;
    private BigDecimal outerBoxHeight;
    private BigDecimal outerBoxLength;
    private BigDecimal totalVolume;
    private BigDecimal netWeightToo;
    private BigDecimal unitPrice;
    private String pkOrg;
    private String groupid;
    private String containerCode;
    @Excel(name = "集装箱号", width = 15)
    private String containerNumber;
    private String delFlag;
}
