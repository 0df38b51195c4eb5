package org.jeecg.modules.online.low.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.online.low.entity.LowAppAuthOperation;

/**
 * <p>
 * 应用平台-ZCL-零代码平台<br>应用/流程操作权限配置表 Mapper 接口
 * </p>
 *
 */
public interface LowAppAuthOperationMapper extends BaseMapper<LowAppAuthOperation> {

}
