/*
 * Finds departments with MyBatis-Plus in three ways: by org code, by climbing parent links from an
 * org code up to the nearest company, and by the department ids the system API returns for a
 * username. The company lookup starts from the org-code lookup. The system API is injected lazily,
 * as a proxy that resolves the bean on first use.
 */
package org.jeecg.modules.system.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.mapper.SysDepartMapper;
import org.jeecg.modules.system.service.ISysDepartService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class SysDepartServiceImpl extends ServiceImpl<SysDepartMapper, SysDepart> implements ISysDepartService {

    /** The org category of a company. */
    private static final String COMPANY = "1";

    private final ISysBaseAPI sysBaseAPI;

    public SysDepartServiceImpl(@Lazy ISysBaseAPI sysBaseAPI) {
        this.sysBaseAPI = sysBaseAPI;
    }

    @Override
    public SysDepart queryDepartByOrgCode(String orgCode) {
        // Passing false to getOne means that when several departments share the org code, one of
        // them is returned instead of an exception being thrown.
        return getOne(Wrappers.lambdaQuery(SysDepart.class).eq(SysDepart::getOrgCode, orgCode), false);
    }

    @Override
    public SysDepart queryCompByOrgCode(String orgCode) {
        SysDepart depart = queryDepartByOrgCode(orgCode);
        // Climbs one parent per pass until it reaches a company, a department with no parent id,
        // or a parent id with no row. The last department reached is returned, so it is not always
        // a company. For example, a team under a department under a company takes two getById
        // calls.
        while (depart != null && !COMPANY.equals(depart.getOrgCategory()) && depart.getParentId() != null) {
            SysDepart parent = getById(depart.getParentId());
            if (parent == null) {
                break;
            }
            depart = parent;
        }
        return depart;
    }

    @Override
    public List<SysDepart> queryDepartsByUsername(String username) {
        List<String> ids = sysBaseAPI.getDepartIdsByUsername(username);
        // With no linked ids, an empty list is returned without querying by ids.
        return ids.isEmpty() ? new ArrayList<>() : listByIds(ids);
    }

    @Override
    public Boolean saveDepart(SysDepart depart) {
        return save(depart);
    }
}
