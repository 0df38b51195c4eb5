package org.jeecg.modules.app.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.app.entity.TabAppUpgrade;

/**
 * <p>
 * app升级信息表 Mapper 接口
 * </p>
 *
 */
public interface TabAppUpgradeMapper extends BaseMapper<TabAppUpgrade> {

}
