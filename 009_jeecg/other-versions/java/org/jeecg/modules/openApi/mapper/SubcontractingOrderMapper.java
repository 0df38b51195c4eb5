package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.openApi.entity.SubcontractingOrder;

/**
 * The numbered comments give the call order: the inventory lookup, then the RdRecord01 header,
 * then each Rdrecords01 line. selectRdRecord01ByCode and selectRdChildById take one plain String,
 * which the XML may refer to by any name. Because toExamine returns an int, it reports how many
 * rows it changed, so 0 means no voucher matched the code.
 */
public interface SubcontractingOrderMapper extends BaseMapper<SubcontractingOrder> {

    /**
     * 通过商品编码获取商品计量单位和商品名称
     * @param moCode
     * @return
     */
    public Map<String, String> selectUnitByCode(@Param("code") String moCode);
    /**
     * 通过商品编码获取商品名称和部门编码
     * @param moCode
     * @return
     */
    public Map<String, String> selectInfoByCode(@Param("code") String moCode);

    /**
     * 通过供应商编码获取供应商名称和部门名称
     * @param moCode
     * @return
     */
    public Map<String, String> selectVendorByCode(@Param("code") String moCode);

    /**
     *调用存储过程获取表ID
     * @param stuNo
     * @return
     */
    public int callGetMaxCode(@Param("StuNo")String stuNo);

    /**
     *调用存储过程获取表ID
     * @param stuNo
     * @param accId
     * @return
     */
    public Map<String, Integer> callGetUAMaxPK(@Param("StuNo")String stuNo,@Param("accId")String accId);

    /**
     *第一步 查询物料主表 Inventory
     * @param cInvCode
     * @return
     */
    List<SubcontractingOrder> selectOrderByCode(@Param("code") String cInvCode,@Param("MoDetailsID") String MoDetailsID);

    /**
     * 第二步 RdRecord01
     */
    void saveRdRecord01One(@Param("rdRecord01") Map<String, Object> rdRecord01);

    /**
     * 第三步 Rdrecords01
     */
    void saveRdrecords01One(@Param("item") Map<String, Object> item);

    //***********************************以下是回写入库单的SQL*******************************************
    /**
     * 根据回写入库单的单据ID查询单据号
     * @param id
     * @return
     */
    public Map<String, Object> selectRdRecord01ByCode(String id);

    /**
     * 根据回写入库单的单据ID查询子表
     * @param id
     * @return
     */
    public List<Map<String, Object>> selectRdChildById(String id);

    /**
     * 更新单据审核人
     * @param code
     * @param cHandler
     * @return
     */
    int toExamine(@Param("code") String code,@Param("cHandler") String cHandler);

}
