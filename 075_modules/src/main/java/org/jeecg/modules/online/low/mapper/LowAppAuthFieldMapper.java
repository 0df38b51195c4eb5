package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.low.entity.LowAppAuthField;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用/流程表单字段权限配置表 Mapper 接口
 * </p>
 *
 */
public interface LowAppAuthFieldMapper extends BaseMapper<LowAppAuthField> {

}
