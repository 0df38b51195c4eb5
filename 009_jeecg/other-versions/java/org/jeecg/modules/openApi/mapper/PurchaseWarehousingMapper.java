package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.openApi.entity.PurchaseWarehousing;

public interface PurchaseWarehousingMapper extends BaseMapper<PurchaseWarehousing> {

    /**
     * 获取最大主键ID
     * @param stuNo
     * @param accId
     * @return
     */
    public String getMaxId(@Param("id")String stuNo, @Param("tableName")String accId);

    /**
     * 获取最大单号
     * @param stuNo
     * @param accId
     * @return
     */
    public String getMaxCode(@Param("code")String stuNo, @Param("tableName")String accId);

    /**
     *保存SendToSYOne中的RdRecord01表
     * @param rdRecord01
     */
    void saveRdRecord01One(@Param("RdRecord01")Map<String, Object> rdRecord01);

    /**
     *保存SendToSYOne中的Rdrecords01表
     * @param list
     */
    void saveRdrecords01One(@Param("list")List<Map<String, Object>> list);

    /**
     * 保存Rdrecords01
     */
    void saveRdrecords01(@Param("map") Map<String, Object> map);

    /**
     * 根据人员基础资料表ID(cPersonCode)获取人员基础资料表的信息
     * @param cPersonCode 人员基础资料表ID
     * @return
     */
    Map<String, Object> getPerson(@Param("cPersonCode")String cPersonCode);

    /**
     * 根据生产捡料单子表ID(MoDetailsID)获取生产捡料单子表的信息
     * @param moDetailsId 生产捡料单子表ID
     * @return
     */
    Map<String, Object> getOMMoDetails(@Param("moDetailsId")String moDetailsId);

    /**
     * 根据供应商基础资料表ID(供应商编码：cVenCode)获取供应商基础资料表的信息
     * @param cVenCode 供应商编码
     * @return
     */
    Map<String, Object> getWhCodeByVenCode(@Param("cVenCode")String cVenCode);

    /**
     * 保存TransVouch
     */
    void saveTransVouch(@Param("map") Map<String, Object> tVbillParam);

    /**
     * 保存TransVouchs
     */
    void saveTransVouchs(@Param("map") Map<String, Object> tvbSubParam);

    /**
     * 保存RdRecord09
     */
    void saveRdRecord09(@Param("map") Map<String, Object> rd11Param);

    /**
     * 保存Rdrecords09
     */
    void saveRdRecords09(@Param("map") Map<String, Object> rd11SubParam);

    /**
     * 保存RdRecord08
     */
    void saveRdRecord08(@Param("map") Map<String, Object> rd01Param);

    /**
     * 保存Rdrecords08
     */
    void saveRdRecords08(@Param("map") Map<String, Object> rd01SubParam);

    /**
     * 根据采购订单子表ID(POID)获取采购入库单子表的WriteQuantity
     * @param rowmId POID
     * @return
     */
    BigDecimal getRdrecords01WriteQuantity(@Param("rowmId")String rowmId);

    /**
     * 根据采购订单子表ID(POID)获取采购订单子表的natUnitPrice
     * @param rowmId POID
     * @return
     */
    Map<String, Object> getPOPodetailsINatUnitPrice(@Param("rowmId")String rowmId);

    /**
     * 保存PurSettleVouch
     */
    void savePurSettleVouch(@Param("map") Map<String, Object> settleParam);

    /**
     * 保存PurSettleVouchs
     */
    void savePurSettleVouchs(@Param("map") Map<String, Object> settleSubParam);

    /**
     *根据采购订单子表ID(POID)获取采购订单子表的信息
     * @param rowmId POID
     * @return
     */
    Map<String, Object> getPOPodetails(@Param("rowmId")String rowmId);

    /**
     *根据生产订单子表ID(POID)获取生产订单子表的信息
     * @param rowmId POID
     * @return
     */
    Map<String, Object> getOMMODetails(@Param("rowmId")String rowmId);

    /**
     * 修改采购订单子表
     */
    void updatePodetailsfreceivedqty(@Param("map") Map<String, Object> updatePoDetailMap);

    /**
     * 修改生产订单子表
     */
    void updateOMMODetailsfreceivedqty(@Param("map") Map<String, Object> updateMoDetailMap);

    /**
     * 更新旧版历史单据流水号
     */
    void updateVoucherHistoryCNumber(@Param("cNumber") String max8, @Param("cardNumber") String CardNumber);

    /**
     * 获取当前库存量
     * @param param
     * @return
     */
    Integer getCurrentStockCount(@Param("map") Map<String, Object> param);

    /**
     * 保存或更新CurrentStock
     */
    void updateCurrentStock(@Param("map") Map<String, Object> currentStockParam);

    /**
     * 根据SCM订单详情主表ID(POID)获取采购订单主表的值
     * @param cPOID SCM订单详情主表ID(POID)
     * @return
     */
    Map<String, Object> getPO_PomainBycPOID(@Param("cPOID")String cPOID);

    /**
     * 根据SCM订单详情主表code(MoCode)获取生产订单主表的值
     * @param cCode SCM订单详情主表code(MoCode)
     * @return
     */
    Map<String, Object> getOM_MOmainBycCode(@Param("cCode")String cCode);

    /**
     * 根据AA_BatchProperty参数获取其总数
     * @param AA_BatchPropertyParam
     * @return
     */
    List<Map<String,Object>> getAA_BatchPropertyCount(@Param("map") Map<String, Object> AA_BatchPropertyParam);

    /**
     * 修改AA_BatchProperty
     */
    void updateAA_BatchPropertyByID(@Param("map") Map<String, Object> updateBatchPropertyMap);

    /**
     * 保存AA_BatchProperty
     */
    void saveAA_BatchProperty(@Param("map") Map<String, Object> batchPropertyMap);

    /**
     * 获取商品的值
     * @return
     */
    Map<String, Object> getInventoryBycInvCode();
}
