package org.jeecg.modules.report.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.SoSoDetails;

/**
 * @Description: 订单统计报表
 */
public interface SoSoDetailsMapper extends BaseMapper<SoSoDetails> {

    /**
     * 订单查询报表
     * @param map 查询条件
     * @return 结果
     */
    List<Map<String, Object>> getSO_SOMainReport(@Param("map") Map<String, Object> map);

}
