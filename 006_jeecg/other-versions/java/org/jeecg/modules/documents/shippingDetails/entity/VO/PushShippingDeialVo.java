/*
 * Stores one detail record as 39 separate String fields and does nothing beyond storing,
 * comparing, hashing and printing them. A caller creates an instance with the no-argument
 * constructor and fills it through the setters. No value is validated, converted or derived, so
 * each field stays null until it is set. equals, hashCode and toString all read the same 39
 * getters in the same field order. Two instances are equal exactly when, for every pair of fields,
 * both are null or both hold the same text.
 */
package org.jeecg.modules.documents.shippingDetails.entity.VO;

/**
 * A plain mutable bean whose equality and hash cover every field. If an instance sits in a HashSet
 * or serves as a HashMap key and any setter is then called, its hash changes and the collection
 * will no longer find it until it is put back.
 */
public class PushShippingDeialVo {
    /**
     * Like every field here this is a String, so values that look like ids, counts, weights or
     * prices are compared and hashed by their exact characters, never by number.
     */
    private String tenantId;

    /**
     * The class keeps no link between this field and accessoriesHeaderId. A line id may be set
     * while the header id is null, and the object accepts that without complaint.
     */
    private String accessoriesLineId;

    private String accessoriesHeaderId;

    /**
     * Because it is a String, natural String ordering puts "10" before "9". Code that needs
     * numeric order must parse the value first.
     */
    private String packingLineNum;

    private String merchandiser;

    /**
     * poNo and poId are independent fields, both of which take part in equality. Two records with
     * the same poNo but different poId are unequal.
     */
    private String poNo;

    private String moDetailId;

    private String poId;

    private String styleNo;

    private String batchNo;

    private String color;

    /**
     * itemAttrId, itemCode and itemId are not checked against each other. Any combination,
     * including all null, is stored as given.
     */
    private String itemAttrId;

    private String itemCode;

    private String itemId;

    private String itemDesc;

    private String declarationName;

    private String composition;

    private String width;

    private String rolls;

    /**
     * planPackingQty and actualPackingQty are never compared here. The actual value may exceed the
     * planned one or be text that is not a number.
     */
    private String planPackingQty;

    private String actualPackingQty;

    /**
     * Weights are text, so "12.5" and "12.50" are different values to equals and hashCode.
     * Reformatting a number therefore makes two otherwise identical records unequal.
     */
    private String grossWeight;

    private String netWeight;

    private String length;

    private String clothWeight;

    private String cartons;

    /**
     * unitPrice and totalPrice are stored as given. totalPrice is not computed from unitPrice and
     * a quantity, and setting one never updates the other, so the two can disagree.
     */
    private String unitPrice;

    private String totalPrice;

    private String gramWeight;

    private String supplierNumber;

    private String supplierId;

    private String supplierTenantId;

    private String packingMethod;

    private String treatmentMethod;

    /**
     * This flag is a String rather than a boolean. "1", "true" and "Y" are three distinct values,
     * and this class interprets none of them.
     */
    private String manualYarnFlag;

    private String manualYarnUnitPrice;

    private String manualYarnProportion;

    private String remark;

    /**
     * The last field, and so the last one checked in equals, mixed into hashCode and printed by
     * toString.
     */
    private String cabinetNum;

    /**
     * Leaves all 39 fields null. Any two instances built this way and never set are equal and
     * share one hash code.
     */
    public PushShippingDeialVo() {
    }

    /**
     * Each getter returns the stored reference unchanged. equals, hashCode and toString read
     * fields through these getters rather than directly, so a subclass that overrides a getter
     * changes all three at once.
     */
    public String getTenantId() {
        return this.tenantId;
    }

    public String getAccessoriesLineId() {
        return this.accessoriesLineId;
    }

    public String getAccessoriesHeaderId() {
        return this.accessoriesHeaderId;
    }

    public String getPackingLineNum() {
        return this.packingLineNum;
    }

    public String getMerchandiser() {
        return this.merchandiser;
    }

    public String getPoNo() {
        return this.poNo;
    }

    public String getMoDetailId() {
        return this.moDetailId;
    }

    public String getPoId() {
        return this.poId;
    }

    public String getStyleNo() {
        return this.styleNo;
    }

    public String getBatchNo() {
        return this.batchNo;
    }

    public String getColor() {
        return this.color;
    }

    public String getItemAttrId() {
        return this.itemAttrId;
    }

    public String getItemCode() {
        return this.itemCode;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getItemDesc() {
        return this.itemDesc;
    }

    public String getDeclarationName() {
        return this.declarationName;
    }

    public String getComposition() {
        return this.composition;
    }

    public String getWidth() {
        return this.width;
    }

    public String getRolls() {
        return this.rolls;
    }

    public String getPlanPackingQty() {
        return this.planPackingQty;
    }

    public String getActualPackingQty() {
        return this.actualPackingQty;
    }

    public String getGrossWeight() {
        return this.grossWeight;
    }

    public String getNetWeight() {
        return this.netWeight;
    }

    public String getLength() {
        return this.length;
    }

    public String getClothWeight() {
        return this.clothWeight;
    }

    public String getCartons() {
        return this.cartons;
    }

    public String getUnitPrice() {
        return this.unitPrice;
    }

    public String getTotalPrice() {
        return this.totalPrice;
    }

    public String getGramWeight() {
        return this.gramWeight;
    }

    public String getSupplierNumber() {
        return this.supplierNumber;
    }

    public String getSupplierId() {
        return this.supplierId;
    }

    public String getSupplierTenantId() {
        return this.supplierTenantId;
    }

    public String getPackingMethod() {
        return this.packingMethod;
    }

    public String getTreatmentMethod() {
        return this.treatmentMethod;
    }

    public String getManualYarnFlag() {
        return this.manualYarnFlag;
    }

    public String getManualYarnUnitPrice() {
        return this.manualYarnUnitPrice;
    }

    public String getManualYarnProportion() {
        return this.manualYarnProportion;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getCabinetNum() {
        return this.cabinetNum;
    }

    /**
     * Setters store the argument with no trimming and no null check. An empty string and null stay
     * distinct: equals treats them as unequal, and hashCode mixes in 43 for null but 0 for "" (the
     * String hash of the empty string).
     */
    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccessoriesLineId(final String accessoriesLineId) {
        this.accessoriesLineId = accessoriesLineId;
    }

    public void setAccessoriesHeaderId(final String accessoriesHeaderId) {
        this.accessoriesHeaderId = accessoriesHeaderId;
    }

    public void setPackingLineNum(final String packingLineNum) {
        this.packingLineNum = packingLineNum;
    }

    public void setMerchandiser(final String merchandiser) {
        this.merchandiser = merchandiser;
    }

    public void setPoNo(final String poNo) {
        this.poNo = poNo;
    }

    public void setMoDetailId(final String moDetailId) {
        this.moDetailId = moDetailId;
    }

    public void setPoId(final String poId) {
        this.poId = poId;
    }

    public void setStyleNo(final String styleNo) {
        this.styleNo = styleNo;
    }

    public void setBatchNo(final String batchNo) {
        this.batchNo = batchNo;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public void setItemAttrId(final String itemAttrId) {
        this.itemAttrId = itemAttrId;
    }

    public void setItemCode(final String itemCode) {
        this.itemCode = itemCode;
    }

    public void setItemId(final String itemId) {
        this.itemId = itemId;
    }

    public void setItemDesc(final String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public void setDeclarationName(final String declarationName) {
        this.declarationName = declarationName;
    }

    public void setComposition(final String composition) {
        this.composition = composition;
    }

    public void setWidth(final String width) {
        this.width = width;
    }

    public void setRolls(final String rolls) {
        this.rolls = rolls;
    }

    public void setPlanPackingQty(final String planPackingQty) {
        this.planPackingQty = planPackingQty;
    }

    public void setActualPackingQty(final String actualPackingQty) {
        this.actualPackingQty = actualPackingQty;
    }

    public void setGrossWeight(final String grossWeight) {
        this.grossWeight = grossWeight;
    }

    public void setNetWeight(final String netWeight) {
        this.netWeight = netWeight;
    }

    public void setLength(final String length) {
        this.length = length;
    }

    public void setClothWeight(final String clothWeight) {
        this.clothWeight = clothWeight;
    }

    public void setCartons(final String cartons) {
        this.cartons = cartons;
    }

    public void setUnitPrice(final String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTotalPrice(final String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setGramWeight(final String gramWeight) {
        this.gramWeight = gramWeight;
    }

    public void setSupplierNumber(final String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    public void setSupplierId(final String supplierId) {
        this.supplierId = supplierId;
    }

    public void setSupplierTenantId(final String supplierTenantId) {
        this.supplierTenantId = supplierTenantId;
    }

    public void setPackingMethod(final String packingMethod) {
        this.packingMethod = packingMethod;
    }

    public void setTreatmentMethod(final String treatmentMethod) {
        this.treatmentMethod = treatmentMethod;
    }

    public void setManualYarnFlag(final String manualYarnFlag) {
        this.manualYarnFlag = manualYarnFlag;
    }

    public void setManualYarnUnitPrice(final String manualYarnUnitPrice) {
        this.manualYarnUnitPrice = manualYarnUnitPrice;
    }

    public void setManualYarnProportion(final String manualYarnProportion) {
        this.manualYarnProportion = manualYarnProportion;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setCabinetNum(final String cabinetNum) {
        this.cabinetNum = cabinetNum;
    }

    /**
     * Compares field by field in declaration order and returns false at the first mismatch, so
     * later fields are never read once an earlier one differs.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut: an object is always equal to itself without reading any field.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here before any getter is
        // called. Objects of unrelated types are rejected the same way.
        if (!(o instanceof PushShippingDeialVo)) {
            return false;
        }
        final PushShippingDeialVo other = (PushShippingDeialVo) o;
        // Asks the other object whether it accepts this class. A subclass that overrides canEqual
        // to accept only its own type makes both a.equals(b) and b.equals(a) false, which keeps
        // equality symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Each field uses the same null-safe test. Both null counts as a match; exactly one null
        // is a mismatch; otherwise String.equals decides, and it is case-sensitive, so "Red" and
        // "red" differ.
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) {
            return false;
        }
        // The same three-way null test repeats for every remaining field. Each check reads both
        // getters once and stops at the first difference.
        final Object this$accessoriesLineId = this.getAccessoriesLineId();
        final Object other$accessoriesLineId = other.getAccessoriesLineId();
        if (this$accessoriesLineId == null ? other$accessoriesLineId != null
                : !this$accessoriesLineId.equals(other$accessoriesLineId)) {
            return false;
        }
        final Object this$accessoriesHeaderId = this.getAccessoriesHeaderId();
        final Object other$accessoriesHeaderId = other.getAccessoriesHeaderId();
        if (this$accessoriesHeaderId == null ? other$accessoriesHeaderId != null
                : !this$accessoriesHeaderId.equals(other$accessoriesHeaderId)) {
            return false;
        }
        final Object this$packingLineNum = this.getPackingLineNum();
        final Object other$packingLineNum = other.getPackingLineNum();
        if (this$packingLineNum == null ? other$packingLineNum != null
                : !this$packingLineNum.equals(other$packingLineNum)) {
            return false;
        }
        final Object this$merchandiser = this.getMerchandiser();
        final Object other$merchandiser = other.getMerchandiser();
        if (this$merchandiser == null ? other$merchandiser != null : !this$merchandiser.equals(other$merchandiser)) {
            return false;
        }
        final Object this$poNo = this.getPoNo();
        final Object other$poNo = other.getPoNo();
        if (this$poNo == null ? other$poNo != null : !this$poNo.equals(other$poNo)) {
            return false;
        }
        final Object this$moDetailId = this.getMoDetailId();
        final Object other$moDetailId = other.getMoDetailId();
        if (this$moDetailId == null ? other$moDetailId != null : !this$moDetailId.equals(other$moDetailId)) {
            return false;
        }
        final Object this$poId = this.getPoId();
        final Object other$poId = other.getPoId();
        if (this$poId == null ? other$poId != null : !this$poId.equals(other$poId)) {
            return false;
        }
        final Object this$styleNo = this.getStyleNo();
        final Object other$styleNo = other.getStyleNo();
        if (this$styleNo == null ? other$styleNo != null : !this$styleNo.equals(other$styleNo)) {
            return false;
        }
        final Object this$batchNo = this.getBatchNo();
        final Object other$batchNo = other.getBatchNo();
        if (this$batchNo == null ? other$batchNo != null : !this$batchNo.equals(other$batchNo)) {
            return false;
        }
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        if (this$color == null ? other$color != null : !this$color.equals(other$color)) {
            return false;
        }
        final Object this$itemAttrId = this.getItemAttrId();
        final Object other$itemAttrId = other.getItemAttrId();
        if (this$itemAttrId == null ? other$itemAttrId != null : !this$itemAttrId.equals(other$itemAttrId)) {
            return false;
        }
        final Object this$itemCode = this.getItemCode();
        final Object other$itemCode = other.getItemCode();
        if (this$itemCode == null ? other$itemCode != null : !this$itemCode.equals(other$itemCode)) {
            return false;
        }
        final Object this$itemId = this.getItemId();
        final Object other$itemId = other.getItemId();
        if (this$itemId == null ? other$itemId != null : !this$itemId.equals(other$itemId)) {
            return false;
        }
        final Object this$itemDesc = this.getItemDesc();
        final Object other$itemDesc = other.getItemDesc();
        if (this$itemDesc == null ? other$itemDesc != null : !this$itemDesc.equals(other$itemDesc)) {
            return false;
        }
        final Object this$declarationName = this.getDeclarationName();
        final Object other$declarationName = other.getDeclarationName();
        if (this$declarationName == null ? other$declarationName != null
                : !this$declarationName.equals(other$declarationName)) {
            return false;
        }
        final Object this$composition = this.getComposition();
        final Object other$composition = other.getComposition();
        if (this$composition == null ? other$composition != null : !this$composition.equals(other$composition)) {
            return false;
        }
        // Width and the fields after it also look numeric but are compared as text, so "150" and
        // "150.0" end equality here.
        final Object this$width = this.getWidth();
        final Object other$width = other.getWidth();
        if (this$width == null ? other$width != null : !this$width.equals(other$width)) {
            return false;
        }
        final Object this$rolls = this.getRolls();
        final Object other$rolls = other.getRolls();
        if (this$rolls == null ? other$rolls != null : !this$rolls.equals(other$rolls)) {
            return false;
        }
        final Object this$planPackingQty = this.getPlanPackingQty();
        final Object other$planPackingQty = other.getPlanPackingQty();
        if (this$planPackingQty == null ? other$planPackingQty != null
                : !this$planPackingQty.equals(other$planPackingQty)) {
            return false;
        }
        final Object this$actualPackingQty = this.getActualPackingQty();
        final Object other$actualPackingQty = other.getActualPackingQty();
        if (this$actualPackingQty == null ? other$actualPackingQty != null
                : !this$actualPackingQty.equals(other$actualPackingQty)) {
            return false;
        }
        // Gross and net weight are compared separately, with no check that net is at most gross.
        // Equal totals written differently, such as "5" and "5.0", return false.
        final Object this$grossWeight = this.getGrossWeight();
        final Object other$grossWeight = other.getGrossWeight();
        if (this$grossWeight == null ? other$grossWeight != null : !this$grossWeight.equals(other$grossWeight)) {
            return false;
        }
        final Object this$netWeight = this.getNetWeight();
        final Object other$netWeight = other.getNetWeight();
        if (this$netWeight == null ? other$netWeight != null : !this$netWeight.equals(other$netWeight)) {
            return false;
        }
        final Object this$length = this.getLength();
        final Object other$length = other.getLength();
        if (this$length == null ? other$length != null : !this$length.equals(other$length)) {
            return false;
        }
        final Object this$clothWeight = this.getClothWeight();
        final Object other$clothWeight = other.getClothWeight();
        if (this$clothWeight == null ? other$clothWeight != null : !this$clothWeight.equals(other$clothWeight)) {
            return false;
        }
        final Object this$cartons = this.getCartons();
        final Object other$cartons = other.getCartons();
        if (this$cartons == null ? other$cartons != null : !this$cartons.equals(other$cartons)) {
            return false;
        }
        // Prices follow the same textual rule: "3.20" and "3.2" are unequal even though they
        // denote the same amount.
        final Object this$unitPrice = this.getUnitPrice();
        final Object other$unitPrice = other.getUnitPrice();
        if (this$unitPrice == null ? other$unitPrice != null : !this$unitPrice.equals(other$unitPrice)) {
            return false;
        }
        final Object this$totalPrice = this.getTotalPrice();
        final Object other$totalPrice = other.getTotalPrice();
        if (this$totalPrice == null ? other$totalPrice != null : !this$totalPrice.equals(other$totalPrice)) {
            return false;
        }
        final Object this$gramWeight = this.getGramWeight();
        final Object other$gramWeight = other.getGramWeight();
        if (this$gramWeight == null ? other$gramWeight != null : !this$gramWeight.equals(other$gramWeight)) {
            return false;
        }
        final Object this$supplierNumber = this.getSupplierNumber();
        final Object other$supplierNumber = other.getSupplierNumber();
        if (this$supplierNumber == null ? other$supplierNumber != null
                : !this$supplierNumber.equals(other$supplierNumber)) {
            return false;
        }
        final Object this$supplierId = this.getSupplierId();
        final Object other$supplierId = other.getSupplierId();
        if (this$supplierId == null ? other$supplierId != null : !this$supplierId.equals(other$supplierId)) {
            return false;
        }
        final Object this$supplierTenantId = this.getSupplierTenantId();
        final Object other$supplierTenantId = other.getSupplierTenantId();
        if (this$supplierTenantId == null ? other$supplierTenantId != null
                : !this$supplierTenantId.equals(other$supplierTenantId)) {
            return false;
        }
        final Object this$packingMethod = this.getPackingMethod();
        final Object other$packingMethod = other.getPackingMethod();
        if (this$packingMethod == null ? other$packingMethod != null
                : !this$packingMethod.equals(other$packingMethod)) {
            return false;
        }
        final Object this$treatmentMethod = this.getTreatmentMethod();
        final Object other$treatmentMethod = other.getTreatmentMethod();
        if (this$treatmentMethod == null ? other$treatmentMethod != null
                : !this$treatmentMethod.equals(other$treatmentMethod)) {
            return false;
        }
        // The three manual yarn fields are compared as plain text, with no special meaning given
        // to any flag value.
        final Object this$manualYarnFlag = this.getManualYarnFlag();
        final Object other$manualYarnFlag = other.getManualYarnFlag();
        if (this$manualYarnFlag == null ? other$manualYarnFlag != null
                : !this$manualYarnFlag.equals(other$manualYarnFlag)) {
            return false;
        }
        final Object this$manualYarnUnitPrice = this.getManualYarnUnitPrice();
        final Object other$manualYarnUnitPrice = other.getManualYarnUnitPrice();
        if (this$manualYarnUnitPrice == null ? other$manualYarnUnitPrice != null
                : !this$manualYarnUnitPrice.equals(other$manualYarnUnitPrice)) {
            return false;
        }
        final Object this$manualYarnProportion = this.getManualYarnProportion();
        final Object other$manualYarnProportion = other.getManualYarnProportion();
        if (this$manualYarnProportion == null ? other$manualYarnProportion != null
                : !this$manualYarnProportion.equals(other$manualYarnProportion)) {
            return false;
        }
        final Object this$remark = this.getRemark();
        final Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) {
            return false;
        }
        // The final check. Reaching the return below means all 39 field pairs matched.
        final Object this$cabinetNum = this.getCabinetNum();
        final Object other$cabinetNum = other.getCabinetNum();
        if (this$cabinetNum == null ? other$cabinetNum != null : !this$cabinetNum.equals(other$cabinetNum)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for any instance of this class or a subclass. Subclasses that add fields can
     * override it so they do not compare equal to a plain instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PushShippingDeialVo;
    }

    /**
     * Computes a hash consistent with equals. It starts from 1 and, for each of the 39 fields in
     * order, multiplies the running value by 59 and adds that field's hash, or 43 when the field
     * is null.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Worked example with all fields null: after tenantId the result is 1*59+43 = 102, and
        // after accessoriesLineId it is 102*59+43 = 6061. The pattern continues through every
        // field.
        int result = 1;
        final Object $tenantId = this.getTenantId();
        // With tenantId set to "" instead of null, the first step gives 1*59+0 = 59 rather than
        // 102. This is why an empty string and null hash differently.
        result = result * 59 + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $accessoriesLineId = this.getAccessoriesLineId();
        // The int arithmetic wraps silently past Integer.MAX_VALUE once enough fields are mixed
        // in, so negative results are normal and no exception is thrown.
        result = result * 59 + ($accessoriesLineId == null ? 43 : $accessoriesLineId.hashCode());
        final Object $accessoriesHeaderId = this.getAccessoriesHeaderId();
        result = result * 59 + ($accessoriesHeaderId == null ? 43 : $accessoriesHeaderId.hashCode());
        final Object $packingLineNum = this.getPackingLineNum();
        result = result * 59 + ($packingLineNum == null ? 43 : $packingLineNum.hashCode());
        final Object $merchandiser = this.getMerchandiser();
        result = result * 59 + ($merchandiser == null ? 43 : $merchandiser.hashCode());
        final Object $poNo = this.getPoNo();
        result = result * 59 + ($poNo == null ? 43 : $poNo.hashCode());
        final Object $moDetailId = this.getMoDetailId();
        result = result * 59 + ($moDetailId == null ? 43 : $moDetailId.hashCode());
        final Object $poId = this.getPoId();
        result = result * 59 + ($poId == null ? 43 : $poId.hashCode());
        final Object $styleNo = this.getStyleNo();
        // Because each step multiplies by 59 before adding, field order matters: the same two
        // strings swapped between styleNo and batchNo usually produce a different hash.
        result = result * 59 + ($styleNo == null ? 43 : $styleNo.hashCode());
        final Object $batchNo = this.getBatchNo();
        result = result * 59 + ($batchNo == null ? 43 : $batchNo.hashCode());
        final Object $color = this.getColor();
        result = result * 59 + ($color == null ? 43 : $color.hashCode());
        final Object $itemAttrId = this.getItemAttrId();
        result = result * 59 + ($itemAttrId == null ? 43 : $itemAttrId.hashCode());
        final Object $itemCode = this.getItemCode();
        result = result * 59 + ($itemCode == null ? 43 : $itemCode.hashCode());
        final Object $itemId = this.getItemId();
        result = result * 59 + ($itemId == null ? 43 : $itemId.hashCode());
        final Object $itemDesc = this.getItemDesc();
        result = result * 59 + ($itemDesc == null ? 43 : $itemDesc.hashCode());
        final Object $declarationName = this.getDeclarationName();
        result = result * 59 + ($declarationName == null ? 43 : $declarationName.hashCode());
        final Object $composition = this.getComposition();
        result = result * 59 + ($composition == null ? 43 : $composition.hashCode());
        final Object $width = this.getWidth();
        result = result * 59 + ($width == null ? 43 : $width.hashCode());
        final Object $rolls = this.getRolls();
        result = result * 59 + ($rolls == null ? 43 : $rolls.hashCode());
        final Object $planPackingQty = this.getPlanPackingQty();
        result = result * 59 + ($planPackingQty == null ? 43 : $planPackingQty.hashCode());
        final Object $actualPackingQty = this.getActualPackingQty();
        result = result * 59 + ($actualPackingQty == null ? 43 : $actualPackingQty.hashCode());
        final Object $grossWeight = this.getGrossWeight();
        result = result * 59 + ($grossWeight == null ? 43 : $grossWeight.hashCode());
        final Object $netWeight = this.getNetWeight();
        result = result * 59 + ($netWeight == null ? 43 : $netWeight.hashCode());
        final Object $length = this.getLength();
        result = result * 59 + ($length == null ? 43 : $length.hashCode());
        final Object $clothWeight = this.getClothWeight();
        result = result * 59 + ($clothWeight == null ? 43 : $clothWeight.hashCode());
        final Object $cartons = this.getCartons();
        result = result * 59 + ($cartons == null ? 43 : $cartons.hashCode());
        final Object $unitPrice = this.getUnitPrice();
        result = result * 59 + ($unitPrice == null ? 43 : $unitPrice.hashCode());
        final Object $totalPrice = this.getTotalPrice();
        result = result * 59 + ($totalPrice == null ? 43 : $totalPrice.hashCode());
        final Object $gramWeight = this.getGramWeight();
        result = result * 59 + ($gramWeight == null ? 43 : $gramWeight.hashCode());
        final Object $supplierNumber = this.getSupplierNumber();
        result = result * 59 + ($supplierNumber == null ? 43 : $supplierNumber.hashCode());
        final Object $supplierId = this.getSupplierId();
        result = result * 59 + ($supplierId == null ? 43 : $supplierId.hashCode());
        final Object $supplierTenantId = this.getSupplierTenantId();
        result = result * 59 + ($supplierTenantId == null ? 43 : $supplierTenantId.hashCode());
        final Object $packingMethod = this.getPackingMethod();
        result = result * 59 + ($packingMethod == null ? 43 : $packingMethod.hashCode());
        final Object $treatmentMethod = this.getTreatmentMethod();
        result = result * 59 + ($treatmentMethod == null ? 43 : $treatmentMethod.hashCode());
        final Object $manualYarnFlag = this.getManualYarnFlag();
        result = result * 59 + ($manualYarnFlag == null ? 43 : $manualYarnFlag.hashCode());
        final Object $manualYarnUnitPrice = this.getManualYarnUnitPrice();
        result = result * 59 + ($manualYarnUnitPrice == null ? 43 : $manualYarnUnitPrice.hashCode());
        final Object $manualYarnProportion = this.getManualYarnProportion();
        result = result * 59 + ($manualYarnProportion == null ? 43 : $manualYarnProportion.hashCode());
        final Object $remark = this.getRemark();
        result = result * 59 + ($remark == null ? 43 : $remark.hashCode());
        final Object $cabinetNum = this.getCabinetNum();
        // The last field is mixed in after all the others; equal objects still always get equal
        // hashes, because each input here is also checked in equals.
        result = result * 59 + ($cabinetNum == null ? 43 : $cabinetNum.hashCode());
        // Two unequal records may still collide on this value. Hash-based collections fall back to
        // equals to tell them apart.
        return result;
    }

    /**
     * Builds a one-line description listing all 39 fields in declaration order, each as
     * name=value.
     */
    @Override
    public String toString() {
        // String concatenation renders a null field as the text "null". A field that is null and
        // one that holds the four characters "null" therefore print identically, even though
        // equals treats them as different.
        return "PushShippingDeialVo(tenantId=" + this.getTenantId() + ", accessoriesLineId="
                + this.getAccessoriesLineId() + ", accessoriesHeaderId=" + this.getAccessoriesHeaderId()
                + ", packingLineNum=" + this.getPackingLineNum() + ", merchandiser=" + this.getMerchandiser()
                + ", poNo=" + this.getPoNo() + ", moDetailId=" + this.getMoDetailId() + ", poId=" + this.getPoId()
                + ", styleNo=" + this.getStyleNo() + ", batchNo=" + this.getBatchNo() + ", color=" + this.getColor()
                + ", itemAttrId=" + this.getItemAttrId() + ", itemCode=" + this.getItemCode() + ", itemId="
                + this.getItemId() + ", itemDesc=" + this.getItemDesc() + ", declarationName="
                + this.getDeclarationName() + ", composition=" + this.getComposition() + ", width=" + this.getWidth()
                + ", rolls=" + this.getRolls() + ", planPackingQty=" + this.getPlanPackingQty()
                + ", actualPackingQty=" + this.getActualPackingQty() + ", grossWeight=" + this.getGrossWeight()
                + ", netWeight=" + this.getNetWeight() + ", length=" + this.getLength() + ", clothWeight="
                + this.getClothWeight() + ", cartons=" + this.getCartons() + ", unitPrice=" + this.getUnitPrice()
                + ", totalPrice=" + this.getTotalPrice() + ", gramWeight=" + this.getGramWeight()
                + ", supplierNumber=" + this.getSupplierNumber() + ", supplierId=" + this.getSupplierId()
                + ", supplierTenantId=" + this.getSupplierTenantId() + ", packingMethod=" + this.getPackingMethod()
                + ", treatmentMethod=" + this.getTreatmentMethod() + ", manualYarnFlag=" + this.getManualYarnFlag()
                + ", manualYarnUnitPrice=" + this.getManualYarnUnitPrice() + ", manualYarnProportion="
                + this.getManualYarnProportion() + ", remark=" + this.getRemark() + ", cabinetNum="
                + this.getCabinetNum() + ")";
    }
}
