package org.jeecg.modules.resManager.roleRescatalog.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.resManager.roleRescatalog.entity.RoleRescatalog;

/** 角色资源表 */
public interface IRoleRescatalogService extends IService<RoleRescatalog> {

    /**
     * Grants the role the catalogs of resCatalogIds that lastRescatalogIds lacked, and takes back
     * those of lastRescatalogIds that resCatalogIds no longer holds (both comma-separated).
     */
    void saveRolePermission(String roleId, String resCatalogIds, String lastRescatalogIds);
}
