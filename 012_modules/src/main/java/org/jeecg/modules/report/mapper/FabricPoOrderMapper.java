package org.jeecg.modules.report.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.entity.FabricYarn;
import org.jeecg.modules.report.entity.PoOrderSum;

/**
 * @Description: 采购订单
 */
public interface FabricPoOrderMapper extends BaseMapper<FabricPoOrder> {

    /**
     * 获取采购订单数据
     * @param code
     * @return
     */
    @DS("multi-three")
    List<FabricPoOrder> getFabricPoOrderData(@Param("code") String code);

    /**
     * 合计数量
     * @param code
     * @return
     */
    @DS("multi-three")
    List<PoOrderSum> getFabricPoOrderSum(@Param("code") String code, @Param("iorderdid") String iorderdid, @Param("cinvcode") String cinvcode,
                                         @Param("cBatch") String cBatch, @Param("ioritaxcost") String ioritaxcost, @Param("cfree1") String cfree1,
                                         @Param("cfree2") String cfree2, @Param("cfree3") String cfree3);

    /**
     * 成本合计和产地
     * @return
     */
    @DS("multi-three")
    List<FabricYarn> getFabricPoOrderYS(@Param("csocode") String csocode, @Param("csoordercode") String csoordercode, @Param("cinvcode") String cinvcode,
                                        @Param("cBatch") String cBatch, @Param("comcode") String comcode,  @Param("cfree1") String cfree1,
                                        @Param("cfree2") String cfree2, @Param("cfree3") String cfree3);

    /**
     * 查询采购订单
     * @return
     */
    @DS("multi-three")
    List<FabricPoOrder> getFabricGetPoOrderYs(@Param("csocode") String csocode, @Param("cBatch") String cBatch);

    /**
     * 查询采购订单总合计
     * @return
     */
    @DS("multi-three")
    List<FabricPoOrder> getFabricGetPoOrderQT(@Param("csocode") String csocode, @Param("cBatch") String cBatch);

    /**
     * 查询采购订单原料,存货编码
     * @return
     */
    @DS("multi-three")
    List<FabricYarn> getFabricGetPoOrderQTData(@Param("csocode") String csocode, @Param("cBatch") String cBatch, @Param("comcode") String comcode);

    /**
     * 获取采购订单原料
     * @return
     */
    @DS("multi-three")
    List<FabricYarn> getFabricGetPoOrderYsData(@Param("csocode") String csocode, @Param("cBatch") String cBatch, @Param("cBatchs") String cBatchs, @Param("price") String price);
}
