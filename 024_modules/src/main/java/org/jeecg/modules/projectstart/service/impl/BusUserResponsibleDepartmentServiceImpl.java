/*
 * Answers which departments a user is responsible for, through mapper queries.
 * queryOrgCodeByUserId supplies the codes that BusStartOrderServiceImpl turns into department_code
 * conditions for positions other than "0". The other methods check a user-org pairing, page the
 * configuration rows and look up a depart id by org code.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusUserResponsibleDepartment;
import org.jeecg.modules.projectstart.mapper.BusUserResponsibleDepartmentMapper;
import org.jeecg.modules.projectstart.service.IBusUserResponsibleDepartmentService;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户负责单位配置表
 */
@Service
public class BusUserResponsibleDepartmentServiceImpl extends ServiceImpl<BusUserResponsibleDepartmentMapper, BusUserResponsibleDepartment> implements IBusUserResponsibleDepartmentService {

	/**
	 * The mapper's result passes through StringUtils.strTrim before it is returned.
	 */
	@Override
    public String queryDepartIdByOrgCode(String orgCode){
		return StringUtils.strTrim(baseMapper.queryDepartIdByOrgCode(orgCode));
	}

    /**
     * True when the mapper returns at least one row for this user and org code, and false for a
     * null or empty list. How many rows match beyond the first makes no difference.
     */
    @Override
    public boolean queryUnitByOrgCode(String userId,String orgCode){
		boolean returnBoolean=false;
		List<Map> list = baseMapper.queryUnitByOrgCode(userId ,orgCode);
		if(list!=null && list.size()>0) {
			returnBoolean=true;
		}
		return returnBoolean;
	}

    @Override
    public Page<BusUserResponsibleDepartment> pageByParamsPage(Page<BusUserResponsibleDepartment> pageList,BusUserResponsibleDepartment busUserResponsibleDepartment) {
		return baseMapper.pageByParamsPage(pageList,busUserResponsibleDepartment);
    }

    /**
     * The list is returned as is; BusStartOrderServiceImpl treats null and empty alike and skips
     * entries that are blank after strTrim.
     */
    @Override
    public List<String> queryOrgCodeByUserId(String userId) {
        return baseMapper.queryOrgCodeByUserId(userId);
    }
}
