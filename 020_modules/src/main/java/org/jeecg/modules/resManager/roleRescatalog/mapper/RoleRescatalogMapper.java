package org.jeecg.modules.resManager.roleRescatalog.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.resManager.roleRescatalog.entity.RoleRescatalog;

/** 角色资源表 */
public interface RoleRescatalogMapper extends BaseMapper<RoleRescatalog> {
}
