/*
 * Declares the MyBatis mapper for purchase receipts. Besides the generic CRUD inherited for
 * PurchaseWarehousing, each method maps to a mapper statement of the same name, and all values
 * travel as untyped Maps, Lists of Maps, Strings or a BigDecimal rather than entities. The methods
 * fall into four groups: next-id and document-code lookups, header and detail inserts, single-row
 * reads of related records, and updates to received quantities, stock and batch properties. The
 * mapper enforces no order between a read and a later insert or update; any sequence is up to the
 * caller.
 */
package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;

public interface PurchaseWarehousingMapper extends BaseMapper<PurchaseWarehousing> {

    //生成ID
    String getMaxId(@Param("id") String id,@Param("tableName") String tableName);

    //生成cCode
    String getMaxCode(@Param("code") String code,@Param("tableName") String tableName,@Param("dDate") String dDate);

    //保存到rdRecord11表中
    void saveRdRecord01One(@Param("RdRecord01") Map<String, Object> rdRecord01);

    //保存到rdRecords11表中
    void saveRdrecords01One(@Param("list") List<Map<String, Object>> list);

    //保存到rdrecords01表中
    void saveRdrecords01(@Param("map") Map<String, Object> map);

    //根据cPersonCode获取Person表中的cPersonName
    Map<String, Object> getPerson(@Param("cPersonCode") String cPersonCode);

    //根据moDetailsId获取OM_MODetails表中的coMCode、iResourceType、cBatch、cInvCode
    Map<String, Object> getOMMoDetails(@Param("moDetailsId") String moDetailsId);

    //根据cVenCode获取Vendor表中的cWhCode
    Map<String, Object> getWhCodeByVenCode(@Param("cVenCode") String cVenCode);

    //根据cVenCode获取供应商信息
    Map<String, Object> getVenCode(@Param("cVenCode") String cVenCode);

    //保存到TransVouch表中
    void saveTransVouch(@Param("map") Map<String, Object> map);

    //保存到TransVouchs表中
    void saveTransVouchs(@Param("map") Map<String, Object> map);

    //保存到RdRecord09表中
    void saveRdRecord09(@Param("map") Map<String, Object> map);

    //保存到RdRecords09表中
    void saveRdRecords09(@Param("map") Map<String, Object> map);

    //保存到RdRecord08表中
    void saveRdRecord08(@Param("map") Map<String, Object> map);

    //保存到RdRecords08表中
    void saveRdRecords08(@Param("map") Map<String, Object> map);

    /**
     * 获取RdRecords01中的iquantity的和
     */
    BigDecimal getRdrecords01WriteQuantity(@Param("rowmId")String rowmId);

    /**
     * 获取RdRecords01中id、irowno、iquantity、cinvcode
     */
    List<Map<String, Object>> getRdrecords01Entity(@Param("rowmId") String rowmId);

    /**
     * 获取PO_Podetails中的iNatUnitPrice
     */
    Map<String, Object> getPOPodetailsINatUnitPrice(@Param("rowmId") String rowmId);

    //保存到PurSettleVouch表中
    void savePurSettleVouch(@Param("map") Map<String, Object> map);

    //保存到PurSettleVouchs表中
    void savePurSettleVouchs(@Param("map") Map<String, Object> map);

    //获取PO_Podetails表中的param114为userId, param113为mCreateTypeOne
    Map<String, Object> getPOPodetails(@Param("rowmId") String rowmId);

    //获取OM_MODetails表中的param114为userId, param113为mCreateTypeOne
    Map<String, Object> getOMMODetails(@Param("rowmId") String rowmId);

    //修改PO_Podetails的freceivedqty.freceivedqty = freceivedqty + 此次入库量
    void updatePodetailsfreceivedqty(@Param("map") Map<String, Object> map);

    //修改OM_MODetails的freceivedqty.freceivedqty = freceivedqty + 此次入库量
    void updateOMMODetailsfreceivedqty(@Param("map") Map<String, Object> map);

    //更新VoucherHistory的cNumber
    void updateVoucherHistoryCNumber(@Param("cNumber") String cNumber, @Param("cardNumber") String cardNumber);

    //修改对应仓库currentstock, 首先查看是否存在数据
    Map<String, Object> getCurrentStockCount(@Param("map") Map<String, Object> map);

    //修改对应仓库currentstock,根据其他信息更新存量
    void updateCurrentStock(@Param("map") Map<String, Object> map);

    //修改对应仓库currentstock,根据其他信息扣减存量
    void updateCurrentStockSubtract(@Param("map") Map<String, Object> map);

    //根据cPOID获取PO_Pomain
    Map<String, Object> getPO_PomainBycPOID(@Param("cPOID") String cPOID);

    //根据cCode获取OM_MOmain
    Map<String, Object> getOM_MOmainBycCode(@Param("cCode") String cCode);

    //查询AA_BatchProperty的数据
    List<Map<String, Object>> getAA_BatchPropertyCount(@Param("map") Map<String, Object> map);

    //修改AA_BatchProperty表的dVDate为当前日期, cModifyDate, cModifyTime, cModifyID
    void updateAA_BatchPropertyByID(@Param("map") Map<String, Object> map);

    //新增AA_BatchProperty的数据
    void saveAA_BatchProperty(@Param("map") Map<String, Object> map);

    //获取Inventory中的cInvName,cInvStd,cInvM_Unit,cGroupCode,cInvCcode,bInvBatch
    Map<String, Object> getInventoryBycInvCode(@Param("cInvCode") String cInvCode);

    //获取CurrentStock中的iquantity,fsum
    Map<String, Object> getCurrentStock(@Param("map") Map<String, Object> map);

    //插入CurrentStock
    void insertCurrentStock(@Param("map") Map<String, Object> map);

    //获取SCM_ITEM
    Map<String, Object> getSCM_ITEM(@Param("map") Map<String, Object> map);

    //保存SCM_ITEM
    void saveSCM_ITEM(@Param("map") Map<String, Object> map);

    //获取OM_MOMaterials中的ID, irowno, iquantity, cinvname, cinvcode, cbatch, cinvm_unit, iscrapRate,iWIPQty, AnotherQuantity, FormulaPoundage, cmocode, cinvname, cPosition
    List<Map<String, Object>> getOM_MOMaterials(@Param("map") Map<String, Object> map);

    //根据moid和cinvcode获取OM_MOMaterials中的irowno, iquantity, cinvname, cinvcode, cbatch, cinvm_unit, iscrapRate,iWIPQty, AnotherQuantity, FormulaPoundage, cmocode, cinvname, cPosition, iMPoIds,fTransQty
    List<Map<String, Object>> getOM_MOMaterialsByMoIdAndCinvcode(@Param("map") Map<String, Object> map);

    //更新OM_MOMaterials的fTransQty
    void updateOM_MOMaterialsfTransQty(@Param("map") Map<String, Object> map);
}
