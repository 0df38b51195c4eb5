/*
 * Pages BusContractPartya records and limits each page to rows the logged-in user may see.
 * pageByParams builds a SQL condition string with getWhereSql, using the 'bcp.' column prefix, and
 * passes it to the mapper with the page and the filter entity.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.standingBook.entity.BusContractPartya;
import org.jeecg.modules.standingBook.mapper.BusContractPartyaMapper;
import org.jeecg.modules.standingBook.service.IBusContractPartyaService;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusContractPartyaServiceImpl extends ServiceImpl<BusContractPartyaMapper, BusContractPartya> implements IBusContractPartyaService {

    @Autowired
    private IBusUserResponsibleDepartmentService userResponsibleDepartmentService;

    @Override
    public Page<BusContractPartya> pageByParams(Page<BusContractPartya> pageList, BusContractPartya busContractPartya) {
        String whereSql = getWhereSql("bcp.");
        return baseMapper.pageByParams(pageList, busContractPartya, whereSql);
    }

    /**
     * Gives the creator's own rows when the trimmed position flag is "0". Otherwise it ORs
     * department_code matches for the user's non-blank department codes, and falls back to a
     * create_user='-123' condition when there are none.
     */
    private String getWhereSql(String prefix) {
        LoginUser loginUser = LoginUtil.getLoginUser();
        String  whereSql = "";
        if("0".equals(StringUtils.strTrim(loginUser.getPositionSelect()))){
            whereSql =   "  "+prefix+"create_user='"+loginUser.getId()+"'";
        }else{
            List<String> list = userResponsibleDepartmentService.queryOrgCodeByUserId(loginUser.getId());
            if(list!=null && list.size()>0){
                whereSql = " (";
                String departmentCode = "";
                int size = list.size();
                for(int k=0;k<size;k++){
                    departmentCode = StringUtils.strTrim(list.get(k));
                    if(!"".equals(departmentCode)){
                        // No flag is kept here. A first term is detected by the condition still
                        // being exactly " (", so " or " is added only from the second non-blank
                        // code on.
                        if(!" (".equals(whereSql)){
                            whereSql = whereSql+ " or ";
                        }
                        whereSql = whereSql+ "  "+prefix+"department_code='"+departmentCode+"'";
                    }
                }
                // A result still equal to " (" means every code was blank. For example, codes
                // ["X"] give " (  bcp.department_code='X' )".
                whereSql = " (".equals(whereSql) ? "  "+prefix+"create_user='-123'" : whereSql+" )";
            }else{
                whereSql = "  "+prefix+"create_user='-123'";
            }
        }
        return whereSql;
    }
}
