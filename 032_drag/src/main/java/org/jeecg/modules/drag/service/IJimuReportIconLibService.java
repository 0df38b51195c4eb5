package org.jeecg.modules.drag.service;

import java.util.List;

import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.entity.JimuReportIconLib;

/**
 * Icon library storage keyed by String ids, with single and bulk removal.
 */
public interface IJimuReportIconLibService  {

	public void updateById(JimuReportIconLib jimuReportIconLib);

	public void removeById(String id);

	/**
	 * This is the bulk form of removeById; each list element is one icon id.
	 */
	public void removeByIds(List<String> asList);

	/**
	 * 通过id获取Icon
	 * @param id
	 * @return
     */
	public JimuReportIconLib getById(String id);

	/**
	 * 新增
	 * @param jimuReportIconLib
	 */
	public void save(JimuReportIconLib jimuReportIconLib);

	/**
	 * 分页查询Icon列表
	 * @param jimuReportIconLib
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	DragPage<JimuReportIconLib> pageList(JimuReportIconLib jimuReportIconLib, Integer pageNo, Integer pageSize);
}
