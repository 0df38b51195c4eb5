package org.jeecg.modules.report.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.FabricMoOrderCK;
import org.jeecg.modules.report.entity.FabricMoOrderRK;
import org.jeecg.modules.report.entity.FabricOMOrder;

/**
 * @Description: 生产加工单
 */
public interface FabricOmOrderMapper extends BaseMapper<FabricOMOrder> {
    /**
     * 加工单数据
     * @return
     */
    @DS("multi-three")
    List<FabricOMOrder> getFabricOMOrderData(@Param("csocode") String csocode);

    /**
     * 存货合计
     * @return
     */
    @DS("multi-three")
    List<FabricMoOrderCK> getFabricOMOrderDataCK(@Param("iOMoDID") String iOMoDID, @Param("cInvCode") String cInvCode,
                                                 @Param("cInvName") String cInvName, @Param("cbatch") String cbatch, @Param("cVenAbbName") String cVenAbbName);

    /**
     * 存货合计 从调拨单
     * @return
     */
    @DS("multi-three")
    List<FabricMoOrderRK> getFabricOMOrderDataRK(@Param("iOMoDID") String iOMoDID,@Param("cordercode") String cordercode);

    /**
     * 存货合计 从形态转换/组装单
     * @return
     */
    @DS("multi-three")
    List<FabricMoOrderRK> getFabricOMOrderDataRK2(@Param("iOMoDID") String iOMoDID,@Param("comcode") String comcode);

    /**
     * 根据款号查询出编号,销售订单号
     * @param cCode
     * @return
     */
    @DS("multi-three")
    List<FabricOMOrder> getCodeList(@Param("cCode") String cCode);

    /**
     * 根据款号查询出编号,销售订单号
     * @param cCode
     * @return
     */
    @DS("multi-three")
    List<FabricOMOrder> getHeadListByCode(@Param("cCode") String cCode);

}
