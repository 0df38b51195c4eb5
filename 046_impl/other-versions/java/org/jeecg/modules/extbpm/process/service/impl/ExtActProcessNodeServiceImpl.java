/*
 * Service for process node records that, beyond the inherited MyBatis-Plus CRUD, hands node lookup
 * to the mapper and turns a process's runtime variable rows into a name-to-value map.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 流程节点服务实现
 */
@Service("extActProcessNodeService")
public class ExtActProcessNodeServiceImpl extends ServiceImpl<ExtActProcessNodeMapper, ExtActProcessNode> implements IExtActProcessNodeService {

	@Autowired
	private ExtActProcessNodeMapper extActProcessNodeMapper;
	
	@Override
	public ExtActProcessNode queryByNodeCodeAndProcessKey(String processKey,String nodeCode) {
		return extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, nodeCode);
	}
	
	@Override
	public Map<String,Object> queryRunVariables(String processId) {
		// 结果集
		List<Map<String,Object>> resultList = extActProcessNodeMapper.queryRunVariables(processId);
	    // 参数集
		Map<String,Object> params=new HashMap<>();		
		// Each row's name column becomes the key and its val column the value. A repeated name
		// keeps the last row's value, no rows give an empty map, and a non-String name throws
		// ClassCastException.
		resultList.forEach(item->{
			params.put((String) item.get("name"),item.get("val"));
		});
		return params;
	}
	

}
