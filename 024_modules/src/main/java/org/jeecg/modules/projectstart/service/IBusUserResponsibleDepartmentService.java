/*
 * Extends the BusUserResponsibleDepartment CRUD service with org-code lookups and a paged filter.
 * It also maps a user id to org codes, which BusCompletionConfirmationServiceImpl uses to scope
 * its page query.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusUserResponsibleDepartment;

/**
 * @Description: 用户分管部门
 */
public interface IBusUserResponsibleDepartmentService extends IService<BusUserResponsibleDepartment> {
    String queryDepartIdByOrgCode(String orgCode);

    /**
     * This answers a yes or no question about an org code and a unit code taken together.
     */
    boolean queryUnitByOrgCode(String orgCode, String unitCode);

    Page<BusUserResponsibleDepartment> pageByParamsPage(Page<BusUserResponsibleDepartment> page, BusUserResponsibleDepartment busUserResponsibleDepartment);

    /**
     * 根据用户id查询所属经办部门
     * @param id
     * @return
     */
    List<String> queryOrgCodeByUserId(String id);
}
