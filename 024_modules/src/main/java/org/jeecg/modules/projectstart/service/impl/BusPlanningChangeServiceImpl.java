/*
 * Service for planning-change records that mostly hands queries to the mapper and adds paging and
 * visibility rules on top. getByPage fills one BusPlanningChangeList with the offset, page size
 * and filters, passes it to both the list query and the count query, and then stores the results
 * back in that same object. pageByParams reads the current login user and builds a raw SQL WHERE
 * fragment that limits rows either to the user's own records or to the departments the user is
 * responsible for.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusPlanningChange;
import org.jeecg.modules.projectstart.entity.BusPlanningChangeList;
import org.jeecg.modules.projectstart.mapper.BusPlanningChangeMapper;
import org.jeecg.modules.projectstart.service.IBusPlanningChangeService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目规划立项流程_规划变更流程主表
 */
@Service
public class BusPlanningChangeServiceImpl extends ServiceImpl<BusPlanningChangeMapper, BusPlanningChange> implements IBusPlanningChangeService {


    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    @Override
    public BusPlanningChangeList getByPage(BusPlanningChange busPlanningChange, Integer pageNumber, Integer pageSize) {
        BusPlanningChangeList busPlanningChangeList = new BusPlanningChangeList();
        busPlanningChangeList.setPageSize(pageSize);
        // The offset is derived from a 1-based page number, e.g. page 3 with size 10 gives 20;
        // page 0 would give -10, which is clamped to 0.
        Integer start = (pageNumber - 1) * pageSize;
        if (start < 0) start = 0;
        busPlanningChangeList.setStart(start);
        busPlanningChangeList.setProjectId(busPlanningChange.getProjectId());
        busPlanningChangeList.setDepartmentCode(busPlanningChange.getDepartmentCode());
        List<BusPlanningChange> list = baseMapper.findByPage(busPlanningChangeList);
        Integer byPageTotal = baseMapper.findByPageTotal(busPlanningChangeList);
        busPlanningChangeList.setList(list);
        busPlanningChangeList.setTotal(byPageTotal);

        return busPlanningChangeList;
    }

    @Override
    public List<Map> queryPlanningChangeAll(String loginUserOrgCode) {
        return baseMapper.queryPlanningChangeAll(loginUserOrgCode);
    }

    @Override
    public List<Map> queryPlanningChange(String loginUserOrgCode) {
        return baseMapper.queryPlanningChange(loginUserOrgCode);
    }

    @Override
    public String queryPlanningChangeByProjectId(String projectId) {
        //判断当前项目是否已有申请
        List<BusPlanningChange> list = baseMapper.queryPlanningChangeByProjectId(projectId);
        // Only the first match's id is returned; when nothing matches, the caller gets an empty
        // string rather than null.
        if (list != null && list.size() > 0) {
            return list.get(0).getId();
        }
        return "";
    }

    @Override
    public BusPlanningChange getByProJectId(String projectId) {
        return baseMapper.getByProJectId(projectId);
    }

    /**
     * 根据参数分页查询数据
     *
     * @param page                规划变更实体分页对象
     * @param busPlanningChange   查询条件
     * @return 分页结果
     */
    @Override
    public Page<BusPlanningChange> pageByParams(Page<BusPlanningChange> page, BusPlanningChange busPlanningChange) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        // A position value of "0" restricts results to rows this user created; any other value
        // filters by responsible departments.
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            whereSql = "  bpc.create_user='" + escapeSql(loginUser.getId()) + "'";
        } else {
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                // Blank codes are skipped, so two codes A and B yield " (  bpc.department_code='A'
                // or   bpc.department_code='B' )".
                for (int k = 0; k < size; k++) {
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if (!"".equals(departmentCode)) {
                        if (k == size - 1) {
                            whereSql = whereSql + "  bpc.department_code='" + escapeSql(departmentCode) + "'";
                        } else {
                            whereSql = whereSql + "  bpc.department_code='" + escapeSql(departmentCode) + "' or ";
                        }
                    }

                }
                // 末尾组织编码为空时去掉多余的 or
                if (whereSql.endsWith(" or ")) {
                    // Trailing " or " appears when the last code is blank, e.g. codes "A" and ""
                    // leave "... 'A' or ", which is cut back by its 4 characters.
                    whereSql = whereSql.substring(0, whereSql.length() - 4);
                }
                // If every code was blank, only " (" remains, and the fixed create_user condition
                // replaces it so the fragment is still valid SQL.
                whereSql = " (".equals(whereSql) ? "  bpc.create_user='-123'" : whereSql + " )";
            } else {
                whereSql = "  bpc.create_user='-123'";
            }
        }

        return baseMapper.pageByParams(page, busPlanningChange, whereSql);
    }

    // 拼接到 SQL 字符串字面量前转义单引号
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null"; doubling quotes turns O'Neil into
        // O''Neil so the value cannot end the literal.
        return String.valueOf(value).replace("'", "''");
    }


}
