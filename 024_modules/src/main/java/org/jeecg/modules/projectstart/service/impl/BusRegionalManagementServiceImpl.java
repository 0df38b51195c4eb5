/*
 * Regional-management service for x/y positions. queryWz reports whether a position already has a
 * row, and queryBjd returns every row as a map. queryCodeByWz turns an "x,y" string into text
 * lines for people at that position through three chained mapper calls: position to code, code to
 * person rows, and a per-row project count that decides which rows are listed.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.projectstart.entity.BusRegionalManagement;
import org.jeecg.modules.projectstart.mapper.BusRegionalManagementMapper;
import org.jeecg.modules.projectstart.service.IBusRegionalManagementService;
import org.jeecg.modules.system.util.StringUtils;
import org.springframework.stereotype.Service;

/**
 * @Description: bus_regional_management
 */
@Service
public class BusRegionalManagementServiceImpl extends ServiceImpl<BusRegionalManagementMapper, BusRegionalManagement> implements IBusRegionalManagementService {

	//判断是否重复
	@Override
	public boolean queryWz(BusRegionalManagement busRegionalManagement) throws Exception{
		String xzVal = busRegionalManagement.getXzVal();
		String yzVal = busRegionalManagement.getYzVal();
		String id = busRegionalManagement.getId();
		List<Map> maps = baseMapper.queryWz(xzVal, yzVal, id);
		// True when the mapper returns any row for the given xzVal, yzVal and id; false for a null
		// or empty result.
		if(maps!=null&&maps.size()>0){
			return true;
		}else{
			return  false;
		}
	}

	//所有地区数据返回
	@Override
	public List<Map> queryBjd() throws Exception {
		return baseMapper.queryBjd();
	}

	//根据X,Y坐标查询所在位置编号，并拼接该位置下的人员信息
	@Override
	public  String queryCodeByWz(String echartsWz) throws Exception{
		String name = "";
		if(!"".equals(StringUtils.strTrim(echartsWz))){
			// The input is read as "x,y", and only the first two comma parts are used; for
			// example, "120,45" queries x 120 and y 45.
			String[] split = echartsWz.split(",");
			String xVal = split[0];
			String yVal = split[1];
			List<Map> maps = baseMapper.queryCode(xVal, yVal);
			if(maps!=null&&maps.size()>0){
				// When several positions match, only the first row's code is used.
				String code = StringUtils.strTrim(maps.get(0).get("code"));
				List<Map> list = baseMapper.queryNamesByCode(code);
				if(list!=null&&list.size()>0){
					for(int i=0;i<list.size();i++){
						int num = baseMapper.queryByProjectId(list.get(i).get("projectId").toString());
						// A person is listed only when the count for their projectId is zero; each
						// line is the id, two spaces, the realname, two spaces and a newline.
						if(num==0){
							if(list.get(i)!=null){
								name = name+list.get(i).get("id")+"  "+ list.get(i).get("realname") +"  \n";
							}
						}

					}
				}
			}
		}
		return  name;
	}
}
