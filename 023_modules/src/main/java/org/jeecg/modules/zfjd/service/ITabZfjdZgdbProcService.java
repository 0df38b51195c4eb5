package org.jeecg.modules.zfjd.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.zfjd.entity.TabZfjdZgdbProc;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbZrr;

/**
 * @Description: 执法监督-整改督办
 */
public interface ITabZfjdZgdbProcService extends IService<TabZfjdZgdbProc> {

	/**
	 * 添加一对多
	 * 
	 * @param tabZgdbProc
	 * @param tabZfjdZgdbZrrList
	 */
	public void saveMain(TabZfjdZgdbProc tabZgdbProc,List<TabZfjdZgdbZrr> tabZfjdZgdbZrrList) ;
	
	/**
	 * 修改一对多
	 * 
	 * @param tabZgdbProc
	 * @param tabZfjdZgdbZrrList
	 */
	public void updateMain(TabZfjdZgdbProc tabZgdbProc,List<TabZfjdZgdbZrr> tabZfjdZgdbZrrList);
	
	/**
	 * 删除一对多
	 * 
	 * @param id
	 */
	public void delMain (String id);
	
	/**
	 * 批量删除一对多
	 * 
	 * @param idList
	 */
	public void delBatchMain (Collection<? extends Serializable> idList);
	
}
