package org.jeecg.modules.system.service;

import java.util.List;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.system.entity.SysDepart;

public interface ISysDepartService extends IService<SysDepart> {

    /** The department of the org code, or null. */
    SysDepart queryDepartByOrgCode(String orgCode);

    /** The company (org category 1) the department of the org code belongs to, or the top one. */
    SysDepart queryCompByOrgCode(String orgCode);

    /** The departments of the user. */
    List<SysDepart> queryDepartsByUsername(String username);

    /** Saves a new department; true when it was stored. */
    Boolean saveDepart(SysDepart depart);
}
