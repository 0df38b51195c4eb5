package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.low.entity.LowAppGroup;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用分组表 Mapper 接口
 * </p>
 *
 */
public interface LowAppGroupMapper extends BaseMapper<LowAppGroup> {

}
