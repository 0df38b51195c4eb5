package org.jeecg.modules.report.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.FabricLoss;

/**
 * <p>
 * 面料损耗表 Mapper 接口
 * </p>
 *
 * @Description: 面料损耗表
 */
public interface FabricLossMapper extends BaseMapper<FabricLoss> {
    /**
     * 面料损耗数据
     * @param code
     * @return
     */
    @DS("multi-one")
    List<FabricLoss> getFabricLossData(@Param("code") String code);

    /**
     * 计划员
     * @param code
     * @return
     */
    @DS("multi-three")
    List<String> getPlanner(@Param("code") String code);

    /**
     * 制单人
     * @param code
     * @return
     */
    @DS("multi-three")
    List<String> getMakingPeople(@Param("code") String code);

    /**
     * 数量
     * @param code
     * @return
     */
    @DS("multi-three")
    String getNumber(@Param("code") String code);

    /**
     * 出库金额
     * @param code
     * @return
     */
    @DS("multi-three")
    String getPrice(@Param("code") String code);

    /**
     * 入库单号
     * @param code
     * @return
     */
    @DS("multi-two")
    String getOrderCode(@Param("code") String code);

    /**
     * 色纱出库金额
     * @param code
     * @return
     */
    @DS("multi-three")
    String getSaleOutSum(@Param("code") String code);

}
