/*
 * Declares the database access used to write purchase inbound receipts and their follow-on
 * records, plus lookups for suppliers, operators, orders, inventory and stock. It extends
 * MyBatis-Plus BaseMapper, so generic CRUD for PurchaseWarehousing comes with it. MyBatis binds
 * each declared method to a mapped statement of the same name. The @Param names ("map", "list",
 * "rowmId", "tableName" and so on) are the prefixes those statements use to read arguments. Most
 * methods pass or return untyped Map<String, Object> rows, so the map keys must match the column
 * and property names the statements expect. When a method returns a single Map or String and no
 * row matches, MyBatis returns null, so callers must check for it.
 */
package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;

/**
 * @Description: 外购入库单
 */
public interface PurchaseWarehousingMapper extends BaseMapper<PurchaseWarehousing> {
    /**
     *  表主键(VARCHAR36)是用12位数字表示，取值按不同表名取，如果表名不在已有表范围之类，就取rdrecord1的最大值。
     * @param id
     * @param tableName
     * @return
     */
    String getMaxId(@Param("id") String id, @Param("tableName") String tableName);
    /**
     * 单据编号(VARCHAR30)是用单据日期年月数字(4+2+2)+3位数字表示。
     * 取不同单据类型的单据的最大9位数字值+1，比如今天单据日期是2016-08-03，如果采购入库类型当天最大单据号是160803002，那么这个单据号就是160803003。
     * @param codeS
     * @param tableName
     * @param dDate
     * @return
     */
    String getMaxCode(@Param("code") String codeS, @Param("tableName") String tableName, @Param("dDate") String dDate);
    /**
     * 采购入库单表头数据插入单
     * @param RdRecord01
     */
    void saveRdRecord01One(@Param("RdRecord01") Map<String, Object> RdRecord01);
    /**
     * 前端一次传入一或多条数据，批量或list插入到新的入库单实体表单（入库单表体表）
     * @param list
     */
    void saveRdrecords01One(@Param("list") List<Map<String, Object>> list);

    /**
     * 入库单表体数据数据插入单
     * @param sql
     */
    void saveRdrecords01(@Param("map") Map<String, Object> sql);

    /**
     * 取操作员姓名
     * @param id 系统管理登录
     */
    Map<String, Object> getPerson(@Param(("cPersonCode"))String id);

    /**
     * 根据from_delivery_id查询表OM_MODetails中iPPOMID的值
     * @param From_Delivery_Id
     */
    Map<String, Object> getOMMoDetails(@Param("moDetailsId")String From_Delivery_Id);

    /**
     * 从供应商档案通过supplier_code取cWhCode,cDCCode
     * @param supplier_code
     * @return
     */
    Map<String, Object> getWhCodeByVenCode(@Param("cVenCode")String supplier_code);

    /**
     * 从供应商档案通过supplier_code取cVenCode,cVenName
     * @param supplier_code
     */
    Map<String, Object> getVenCode(@Param("cVenCode") String supplier_code);

    /**
     * CW_TransBillVouch表
     */
    void saveTransVouch(@Param("map")Map<String, Object> wzwRdRecord01InsertSql);

    /**
     * CW_TransBillVouch表 的iAutoId改为识别列 IDENTITY
     */
    void saveTransVouchs(@Param("map")Map<String, Object> wzwRdRecord01InsertSql);

    /**
     * apRdRecord09表
     */
    void saveRdRecord09(@Param("map")Map<String, Object> wzwPurSettleVouchInsertSql);

    /**
     * apRdRecords09表
     */
    void saveRdRecords09(@Param("map")Map<String, Object> wzwPurSettleVouchInsertSql);

    /**
     * ap_RdRecord08表
     */
    void saveRdRecord08(@Param("map")Map<String, Object> wzwRdStyleInsertSql);

    /**
     * ap_RdRecords08表
     */
    void saveRdRecords08(@Param("map")Map<String, Object> wzwRdStyleInsertSql);

    /**
     *  采购订单子表WriteQuantity
     */
    BigDecimal getRdrecords01WriteQuantity(@Param("rowmId")String rowmId);

    /**
     * 采购入库子表资料
     */
    List<Map<String, Object>> getRdrecords01Entity(@Param("rowmId")String rowmId);

    /**
     * 采购订单子表INatUnitPrice
     */
    Map<String, Object> getPOPodetailsINatUnitPrice(@Param("rowmId")String rowmId);

    /**
     * 结算单表 PurSettleVouch
     */
    void savePurSettleVouch(@Param("map")Map<String, Object> wzwPurSettleVouchInsertSql);

    /**
     * 结算单表 PurSettleVouchs
     */
    void savePurSettleVouchs(@Param("map")Map<String, Object> wzwPurSettleVouchInsertSql2);

    /**
     * 采购订单子表数据资料
     */
    Map<String, Object> getPOPodetails(@Param("rowmId")String rowmId);

    /**
     * 采购表订单执行状态 POPodetails.iReceivedQTY
     */
    void updatePodetailsfreceivedqty(@Param("map")Map<String, Object> wzwPoPodetailsfreceivedqty);

    /**
     * 委外订单子表资料 OM_MODetails.fReceivedQTY
     */
    void updateOMMODetailsfreceivedqty(@Param("map")Map<String, Object> wzwOmMoDetailsfReceivedQty);

    /**
     * VoucherHistory表更新cNumber字段
     */
    void updateVoucherHistoryCNumber(@Param("cNumber")String codeS, @Param("cardNumber")String cardNumber);
    /**
     * 取当前车间（部门）的现存量,有数据后根据仓库分类（车间现存量和总仓现存量）更新
     */

    Map<String, Object> getCurrentStockCount(@Param("map")Map<String, Object> map);
    /**
     * InventorySetter的iImportCost值插入到表CurrentStock不存在inventory_code&&cWhCode(入库单表头数量 iquantity)的那条数据中
     */
    void updateCurrentStock(@Param("map")Map<String, Object> map);

    /**
     * 根据仓库分类更新 ，总仓现存量：现存量减去iquantity
     */
    void updateCurrentStockSubtract(@Param("map")Map<String, Object> map);

    /**
     * 采购GetPO_PomainBycPOID
     */
    Map<String, Object> getPO_PomainBycPOID(@Param("cPOID")String cPOID);
    /**
     * 委外表om_momain根据cCode(from_delivery_id)取数据
     */
    Map<String, Object> getOM_MOmainBycCode(@Param("cCode")String from_delivery_id);

    /**
     * 先根据cInvCode(inventory_code),cBatch(入库单表体数据 batch),缓存查询有无吗,计算cInvCode相似条数3
     * ,SELECT COUNT(*) FROM AA_BatchProperty
     * where cInvCode = '${inventory_code}' and cBatch = '${batch}'
     */
    List<Map<String, Object>> getAA_BatchPropertyCount(@Param("map")Map<String, Object> map);

    /**
     * 更新AA_BatchProperty表
     */
    void updateAA_BatchPropertyByID(@Param("map")Map<String, Object> map);

    /**
     * 向 AA_BatchProperty表插入数据
     */
    void saveAA_BatchProperty(@Param("map")Map<String, Object> insertAA_BatchProperty);

    /**
     * 根据inventory_code查询批次管理分批方式(Inventory.cInvDefine14), 两个值 22 和 2
     */
    Map<String, Object> getInventoryBycInvCode(@Param("cInvCode")String cInvCode);

    /**
     * 非批次管理物料用CurrentStock（现存量）表
     */
    Map<String, Object> getCurrentStock(@Param("map")Map<String, Object> map);

    /**
     * CurrentStock插入一条新记录
     */
    void insertCurrentStock(@Param("map")Map<String, Object> map);

    /**
     * Looks up one row using the keys in the given map and returns it as a column-to-value map.
     * MyBatis returns null when nothing matches and throws if the statement yields more than one
     * row, so the keys should identify at most one record. The same map object is the argument to
     * saveSCM_ITEM, so a caller can look first and insert only when the lookup returns null.
     */
    Map<String, Object> getSCM_ITEM(@Param("map")Map<String, Object> wzwItemAndParagraphInfo);

    /**
     * Inserts using the values in the given map under the "map" parameter name, so the keys must
     * match the properties the mapped insert statement reads. It returns nothing, and a failing
     * insert surfaces as an exception from MyBatis.
     */
    void saveSCM_ITEM(@Param("map")Map<String, Object> wzwItemAndParagraphInfo);

    /**
     * 放到委外订单物料清单查询出来的资料(*iDQuantity=iDShouldQuantity)
     */
    List<Map<String, Object>> getOM_MOMaterials(@Param("map")Map<String, Object> wzwFindMaterialDetailsMap);

    /**
     * iMoDetailsId, cinvcode 联合主键
     */
    List<Map<String, Object>> getOM_MOMaterialsByMoIdAndCinvcode(@Param("map")Map<String, Object> idMoDetailsMap);

    /**
     * 委外订单物料清单om_momaterials，更新 fTransQty 欲出数量
     */
    void updateOM_MOMaterialsfTransQty(@Param("map")Map<String, Object> idMoDetailsMap);

    /**
     * 查询供应商编号
     */
    String querySupplierCode(@Param("supplierCode") String supplierCode);

    /**
     *  根据rowmId查询采购订单明细
     */
    Map<String, Object> getPODetails(@Param("poDetailsId")String rowmId);
}
