/*
 * Serves paged reminder queries through the remind mapper. pageByParams and pageByWdkListParams
 * pass the reminder's orgCode and nowTime straight to the mapper without user scoping.
 * pageByYkFpList and pageByYdkList instead add a SQL fragment from getWhereSql with the "cm."
 * alias. That fragment limits rows to the current user's own records or to their responsible
 * departments.
 */
package org.jeecg.modules.projectStatistics.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectStatistics.entity.Remind;
import org.jeecg.modules.projectStatistics.mapper.RemindMapper;
import org.jeecg.modules.projectStatistics.service.RemindService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 提前提醒表 服务实现类
 * </p>
 *
 */
@Service
public class RemindServiceImpl extends ServiceImpl<RemindMapper, Remind> implements RemindService {

    /**
     * Supplies the responsible department codes used by getWhereSql for users whose position
     * selection is not "0".
     */
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    @Override
    public Page<Remind> pageByParams(Page<Remind> page, Remind remind) {
       return baseMapper.pageByParams(page,remind.getOrgCode(),remind.getNowTime());
    }

    @Override
    public Page<Remind> pageByWdkListParams(Page<Remind> page, Remind remind) {
        return baseMapper.pageByWdkListParams(page,remind.getOrgCode(),remind.getNowTime());
    }

    @Override
    public Page<Remind> pageByYkFpList(Page<Remind> page, Remind remind) {
        String whereSql = getWhereSql("cm.");
        return baseMapper.pageByYkFpList(page,remind,whereSql);
    }

    @Override
    public Page<Remind> pageByYdkList(Page<Remind> page, Remind remind) {
        String whereSql = getWhereSql("cm.");
        return baseMapper.pageByYdkList(page,remind,whereSql);
    }

    /**
     * Builds the same fragment as ProjectStatisticsServiceImpl.getWhereSql, so a change to the
     * scoping rule has to be made in both. A position-"0" user is matched on create_user; other
     * users get an or-joined list of department_code comparisons.
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String whereSql = "";
        if ("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))) {
            whereSql = "  " + prefix + "create_user='" + loginUser.getId() + "'";
        } else {
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if (list != null && list.size() > 0) {
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                for (int k = 0; k < size; k++) {
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if (!"".equals(departmentCode)) {
                        if (!" (".equals(whereSql)) {
                            whereSql += " or ";
                        }
                        whereSql += "  " + prefix + "department_code='" + departmentCode + "'";
                    }

                }
                // No non-empty code was added, so a fixed create_user comparison is used instead
                // of an empty parenthesis.
                if (" (".equals(whereSql)) {
                    whereSql = "  " + prefix + "create_user='-123'";
                } else {
                    whereSql += " )";
                }
            } else {
                whereSql = "  " + prefix + "create_user='-123'";
            }
        }
        return whereSql;
    }
}
