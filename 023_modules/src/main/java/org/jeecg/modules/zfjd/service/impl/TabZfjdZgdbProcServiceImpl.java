/*
 * Writes a main record and its child rows together, with each method running in one transaction
 * that rolls back on any exception. Child rows hold the main id in their procId field. Saving or
 * updating stamps that id onto each child before inserting it, and deleting removes the children
 * before the main row.
 */
package org.jeecg.modules.zfjd.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.zfjd.entity.TabZfjdZgdbProc;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbZrr;
import org.jeecg.modules.zfjd.mapper.TabZfjdZgdbProcMapper;
import org.jeecg.modules.zfjd.mapper.TabZfjdZgdbZrrMapper;
import org.jeecg.modules.zfjd.service.ITabZfjdZgdbProcService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 执法监督-整改督办
 */
@Service
public class TabZfjdZgdbProcServiceImpl extends ServiceImpl<TabZfjdZgdbProcMapper, TabZfjdZgdbProc> implements ITabZfjdZgdbProcService {

	@Autowired
	private TabZfjdZgdbProcMapper tabZfjdZgdbProcMapper;
	@Autowired
	private TabZfjdZgdbZrrMapper tabZfjdZgdbZrrMapper;
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void saveMain(TabZfjdZgdbProc tabZgdbProc, List<TabZfjdZgdbZrr> tabZfjdZgdbZrrList) {
		// The main row is inserted first because the children below read its id, which this insert
		// must have filled in.
		tabZfjdZgdbProcMapper.insert(tabZgdbProc);
		if(tabZfjdZgdbZrrList!=null && tabZfjdZgdbZrrList.size()>0) {
			for(TabZfjdZgdbZrr entity:tabZfjdZgdbZrrList) {
				//外键设置
				entity.setProcId(tabZgdbProc.getId());
				tabZfjdZgdbZrrMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateMain(TabZfjdZgdbProc tabZgdbProc,List<TabZfjdZgdbZrr> tabZfjdZgdbZrrList) {
		// An update replaces the children wholesale: every existing row for this id is deleted and
		// the given list is reinserted, so a null or empty list leaves the record with no
		// children.
		tabZfjdZgdbProcMapper.updateById(tabZgdbProc);
		
		//1.先删除子表数据
		tabZfjdZgdbZrrMapper.deleteByMainId(tabZgdbProc.getId());
		
		//2.子表数据重新插入
		if(tabZfjdZgdbZrrList!=null && tabZfjdZgdbZrrList.size()>0) {
			for(TabZfjdZgdbZrr entity:tabZfjdZgdbZrrList) {
				//外键设置
				entity.setProcId(tabZgdbProc.getId());
				tabZfjdZgdbZrrMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delMain(String id) {
		tabZfjdZgdbZrrMapper.deleteByMainId(id);
		tabZfjdZgdbProcMapper.deleteById(id);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delBatchMain(Collection<? extends Serializable> idList) {
		for(Serializable id:idList) {
			// Child deletion takes the id as a string, so each id is converted with toString; a
			// failure on any id rolls back the whole batch.
			tabZfjdZgdbZrrMapper.deleteByMainId(id.toString());
			tabZfjdZgdbProcMapper.deleteById(id);
		}
	}
	
}
