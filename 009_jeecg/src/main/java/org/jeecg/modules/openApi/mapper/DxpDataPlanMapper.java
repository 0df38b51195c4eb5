package org.jeecg.modules.openApi.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Date;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.openApi.entity.DxpDataPlan;

/**
 * @Description: 数据服务-方案表
 */
public interface DxpDataPlanMapper extends BaseMapper<DxpDataPlan> {
    /**
     * 更新方案最新执行时间
     * @param time
     * @param code
     */
    void updateLastTime(@Param("time") Date time, @Param("code") String code);
}
