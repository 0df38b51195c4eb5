/*
 * Division-of-labour service. Three lookups pass straight to the mapper, and
 * updateProjectAccountMain writes back the labour rows carried by a project account form.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusDivisionLabour;
import org.jeecg.modules.projectstart.mapper.BusDivisionLabourMapper;
import org.jeecg.modules.projectstart.service.IBusDivisionLabourService;
import org.jeecg.modules.standingBook.entity.ProjectAccountMain;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class BusDivisionLabourServiceImpl extends
		ServiceImpl<BusDivisionLabourMapper, BusDivisionLabour> implements IBusDivisionLabourService {
	@Override
	public List<BusDivisionLabour> queryUserByOrgCode(String projectId) throws Exception {
		return baseMapper.queryUserByOrgCode(projectId);
	}
	
	@Override
	public List<BusDivisionLabour> queryByProjectId(String projectId) {
		return baseMapper.queryByProjectId(projectId);
	}

	@Override
	public List<BusDivisionLabour> queryGridByProjectId(String projectId) {
		return baseMapper.queryGridByProjectId(projectId);
	}
	
	@Override
    public void updateProjectAccountMain(ProjectAccountMain projectAccountMain) {
		// Trims each row's actual start and end times, then updates that row by its id. A null or
		// empty list updates nothing.
		List<BusDivisionLabour> list = projectAccountMain.getBusDivisionLabourList();
		if(list!=null&&list.size()>0){
			BusDivisionLabour busDivisionLabour = null;
			for(int i=0;i<list.size();i++){
				busDivisionLabour = list.get(i);
				busDivisionLabour.setActualStartTime(StringUtils.strTrim(busDivisionLabour.getActualStartTime()));
				busDivisionLabour.setActualEndTime(StringUtils.strTrim(busDivisionLabour.getActualEndTime()));
				baseMapper.updateById(busDivisionLabour);
			}
		}
	}
}
