/*
 * Looks up child rows by their main record's id, while the inherited service methods cover
 * ordinary single-table reads and writes.
 */
package org.jeecg.modules.zfjd.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.zfjd.entity.TabZfjdZgdbZrr;
import org.jeecg.modules.zfjd.mapper.TabZfjdZgdbZrrMapper;
import org.jeecg.modules.zfjd.service.ITabZfjdZgdbZrrService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 执法监督-整改督办
 */
@Service
public class TabZfjdZgdbZrrServiceImpl extends ServiceImpl<TabZfjdZgdbZrrMapper, TabZfjdZgdbZrr> implements ITabZfjdZgdbZrrService {

	@Autowired
	private TabZfjdZgdbZrrMapper tabZfjdZgdbZrrMapper;
	
	@Override
	public List<TabZfjdZgdbZrr> selectByMainId(String mainId) {
		// Hands the id straight to the mapper's query and returns whatever list it produces.
		return tabZfjdZgdbZrrMapper.selectByMainId(mainId);
	}
}
