/*
 * Brings a role's rows in role_rescatalog in line with a new set of catalog ids by its difference
 * from the set the caller says was there before, in one transaction so that grants and removals
 * land together or not at all.
 */
package org.jeecg.modules.resManager.roleRescatalog.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jeecg.modules.resManager.roleRescatalog.entity.RoleRescatalog;
import org.jeecg.modules.resManager.roleRescatalog.mapper.RoleRescatalogMapper;
import org.jeecg.modules.resManager.roleRescatalog.service.IRoleRescatalogService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 角色资源表 */
@Service
public class RoleRescatalogServiceImpl extends ServiceImpl<RoleRescatalogMapper, RoleRescatalog> implements IRoleRescatalogService {

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveRolePermission(String roleId, String resCatalogIds, String lastRescatalogIds) {
        Set<String> now = ids(resCatalogIds);
        Set<String> last = ids(lastRescatalogIds);
        for (String id : now) {
            if (!last.contains(id)) {
                RoleRescatalog grant = new RoleRescatalog();
                grant.setRoleId(roleId);
                grant.setRescatalogId(id);
                save(grant);
            }
        }
        // What remains of last is what was taken back; e.g. now "a,b" and last "b,c" insert a
        // above and delete c here, leaving b untouched.
        last.removeAll(now);
        if (!last.isEmpty()) {
            remove(new LambdaQueryWrapper<RoleRescatalog>().eq(RoleRescatalog::getRoleId, roleId).in(RoleRescatalog::getRescatalogId, last));
        }
    }

    private static Set<String> ids(String list) {
        Set<String> ids = new LinkedHashSet<>();
        if (list != null) {
            // Splits on commas, trims and drops empty parts; null gives an empty set and
            // duplicates collapse, so " a,,a " yields just a.
            Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(ids::add);
        }
        return ids;
    }
}
