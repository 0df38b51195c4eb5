package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.low.entity.LowAppGroupRelation;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用与分组关系中间表 Mapper 接口
 * </p>
 *
 */
public interface LowAppGroupRelationMapper extends BaseMapper<LowAppGroupRelation> {

}
