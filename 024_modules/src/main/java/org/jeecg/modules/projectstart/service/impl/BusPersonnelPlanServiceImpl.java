/*
 * Personnel demand plan service that pages plans under a row-access condition and lists plans by
 * project. pageByParams builds the condition inline from the logged-in user, using the p. column
 * prefix. A user whose position selection is "0" gets rows they created, and other users get rows
 * of their responsible departments. A user with no usable department code gets a create_user match
 * on the fixed value '-123'.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusPersonnelPlan;
import org.jeecg.modules.projectstart.mapper.BusPersonnelPlanMapper;
import org.jeecg.modules.projectstart.service.IBusPersonnelPlanService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 人员需求计划
 *
 */
@Service
public class BusPersonnelPlanServiceImpl extends ServiceImpl<BusPersonnelPlanMapper, BusPersonnelPlan> implements IBusPersonnelPlanService {
	@Autowired
	private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
	@Override
	public Page<BusPersonnelPlan> pageByParams(Page<BusPersonnelPlan> page, BusPersonnelPlan busPersonnelPlan) {
		LoginUser loginUser = LoginUtil.getLoginUser();
		String whereSql = "";
		if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {// 项目负责人
			whereSql = "  p.create_user='" + loginUser.getId() + "'";
		} else {
			List<String> list = userResponsibleDepartmentService
					.queryOrgCodeByUserId(loginUser.getId());
			if (list != null && list.size() > 0) {
				whereSql = " (";
				String departmentCode = "";
				int size = list.size();
				for (int k = 0; k < size; k++) {
					departmentCode = StringUtils.strTrim(list.get(k));
					if (!"".equals(departmentCode)) {
						// The separator is chosen by list position, so a blank last code leaves a
						// trailing " or ". Codes A, B and blank give "  p.department_code='A' or
						// p.department_code='B' or ", which the check below trims.
						if (k == (size - 1)) {
							whereSql += "  p.department_code='" + departmentCode + "'";
						} else {
							whereSql += "  p.department_code='" + departmentCode + "' or ";
						}

					}
				}
				if (whereSql.endsWith(" or ")) {
					whereSql = whereSql.substring(0, whereSql.length() - 4);
				}
				// A bare " (" means no code was added, so the condition falls back to the fixed
				// create_user value; otherwise the group is closed.
				whereSql = " (".equals(whereSql) ? "  p.create_user='-123'" : whereSql + " )";
			} else {
				whereSql = "  p.create_user='-123'";
			}
		}


		return baseMapper.pageByParams(page, busPersonnelPlan, whereSql);
	}

	@Override
	public List<BusPersonnelPlan> getByProjectId(String projectId) {
		return baseMapper.getByProjectId(projectId);
	}
}
