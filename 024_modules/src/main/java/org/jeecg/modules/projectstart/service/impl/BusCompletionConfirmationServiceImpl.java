/*
 * Serves completion-confirmation records. It offers an offset-based page built from a
 * BusCompletionConfirmationList query object, lookups by project id, a check of which source holds
 * a given id, and a MyBatis-Plus page query. For that page query a SQL condition string is built
 * from the logged-in user. The user's position and the departments returned by
 * userResponsibleDepartmentService decide whether results are limited to the user's own rows or to
 * their departments.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmation;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmationList;
import org.jeecg.modules.projectstart.mapper.BusCompletionConfirmationMapper;
import org.jeecg.modules.projectstart.service.IBusCompletionConfirmationService;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 完工确认
 */
@Service
public class BusCompletionConfirmationServiceImpl extends ServiceImpl<BusCompletionConfirmationMapper, BusCompletionConfirmation> implements IBusCompletionConfirmationService {
    /**
     * This supplies the org codes a user is responsible for, which pageByParams turns into
     * department_code conditions.
     */
    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;
    @Override
    public BusCompletionConfirmationList getByPage(BusCompletionConfirmation busCompletionConfirmation, Integer pageNo, Integer pageSize) {
        BusCompletionConfirmationList busCompletionConfirmationList = new BusCompletionConfirmationList();
        busCompletionConfirmationList.setPageSize(pageSize);
        // The page number becomes a row offset: page 3 of size 10 starts at row 20. Page 0 would
        // give -10, so the next check clamps it to 0. Both arguments must be non-null for the
        // unboxing to work.
        Integer start = (pageNo - 1) * pageSize;
        if(start < 0){
            start = 0;
        }
        busCompletionConfirmationList.setStart(start);
        busCompletionConfirmationList.setProjectId(busCompletionConfirmation.getProjectId());
        busCompletionConfirmationList.setDepartmentCode(busCompletionConfirmation.getDepartmentCode());
        busCompletionConfirmationList.setUpdateUser(busCompletionConfirmation.getUpdateUser());
        // The row query and the count query share the same query object, so the total always
        // reflects the same filters as the list.
        List<BusCompletionConfirmation>  byPage = baseMapper.findByPage(busCompletionConfirmationList);
        Integer total =  baseMapper.findByPageTotal(busCompletionConfirmationList);
        busCompletionConfirmationList.setList(byPage);
        busCompletionConfirmationList.setTotal(total);
        return  busCompletionConfirmationList;
    }

    @Override
    public BusCompletionConfirmation getByProjectId(String projectId) {
        return baseMapper.getByProjectId(projectId);
    }

    @Override
    public String  queryIdByprojectId(String projectId){
        // Only the id of the first row is used. When nothing matches, the method returns an empty
        // string, never null.
        List<BusCompletionConfirmation> list= baseMapper.queryIdByprojectId(projectId);
        if (list!=null && list.size()>0){
            return list.get(0).getId();
        }
        return "";
    }

    /**
     * Three sources are probed in a fixed order and the search stops at the first hit. An id
     * present in several sources therefore reports planning_change before planning, and planning
     * before order. If none match, the method returns an empty string.
     */
    @Override
    public String querySourceByProjectId(String planningChangeId) {
        String returnStr="";
        List<Map> list=null;
        list= baseMapper.queryPlanningChange(planningChangeId);
        if (list!=null && list.size()>0){
            //随处停链接
            returnStr="planning_change";
        }else{
            list= baseMapper.queryPlanning(planningChangeId);
            if (list!=null && list.size()>0){
                //计划申报链接
                returnStr="planning";
            }else{
                list= baseMapper.queryOrder(planningChangeId);
                if (list!=null && list.size()>0){
                    returnStr="order";
                }
            }
        }
        return returnStr;
    }

    @Override
    public Page<BusCompletionConfirmation> pageByParams(Page<BusCompletionConfirmation> page,BusCompletionConfirmation busCompletionConfirmation) {
        LoginUser loginUser= LoginUtil.getLoginUser();
        String  whereSql="";
        // After trimming, a position value of "0" limits results to rows created by the current
        // user.
        if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
            whereSql=" "+" bpc.create_user='"+loginUser.getId()+"'";
        }else{
            List<String> list= userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if(list!=null && list.size()>0){
                // The condition opens with " (". Each non-blank code adds an equality test, and
                // every code after the first is joined with " or ". For example, codes A, blank
                // and B give " (  bpc.department_code='A' or   bpc.department_code='B' )".
                whereSql=" (";
                String departmentCode="";
                int size=list.size();

                for(int k=0;k<size;k++){
                    departmentCode=StringUtils.strTrim(list.get(k));
                    if(!"".equals(departmentCode)){
                        // Comparing against the bare opening detects the first entry, so no
                        // leading " or " is written.
                        if(!" (".equals(whereSql)){
                            whereSql=whereSql+" or ";
                        }
                        whereSql=whereSql+" "+" bpc.department_code='"+departmentCode+"'";
                    }

                }

                // If every code was blank, the string is still the bare opening. It then falls
                // back to the create_user '-123' condition, the same as when the list is empty;
                // otherwise the group is closed with " )".
                whereSql=" (".equals(whereSql)?" "+" bpc.create_user='-123'":whereSql+" )";


            }else{
                // A user with no responsible departments gets the same fallback condition as the
                // case where every code is blank.
                whereSql=" "+" bpc.create_user='-123'";
            }
        }

        return baseMapper.pageByParams(page,busCompletionConfirmation,whereSql);
    }


}
