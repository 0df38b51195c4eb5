/*
 * Declares fabric-loss queries that each take one string bound under the name code, next to the
 * generic CRUD methods inherited from BaseMapper.
 */
package org.jeecg.modules.report.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.FabricLoss;

/**
 * @Description: 面料损耗表
 */
public interface FabricLossMapper extends BaseMapper<FabricLoss> {

    /**
     * Only this query switches to the datasource named multi-one; the other four run on the
     * default one.
     */
    @DS("multi-one")
    FabricLoss getFabricLossData(@Param("code") String code);

    List<String> getPlanner(@Param("code") String code);

    List<String> getMakingPeople(@Param("code") String code);

    String getNumber(@Param("code") String code);

    String getPrice(@Param("code") String code);
}
