/*
 * Saves, fetches and deletes report link records through one DAO, choosing insert or update by
 * whether the incoming link already carries an id.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportLinkService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuReportLinkServiceImpl")
public class JimuReportLinkServiceImpl implements IJimuReportLinkService {

	@Autowired
	private JimuReportLinkDao linkDao;

	/**
	 * 保存或者编辑
	 */
	@Override
	public String saveAndEdit(JimuReportLink jimuReportLink) {
		// An empty id takes the insert path, where a new snowflake id is assigned and returned
		// unless the DAO lookup finds a row, in which case the link is returned untouched. A
		// non-empty id is always an update.
		if (StringUtils.isEmpty(jimuReportLink.getId())) {
			String id = jimuReportLink.getId();
			if (null == this.linkDao.get(id)) {
				jimuReportLink.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				this.linkDao.insert(jimuReportLink);
				return jimuReportLink.getId();
			} else {
				return jimuReportLink.getId();
			}
		} else {
			this.linkDao.update(jimuReportLink);
			return jimuReportLink.getId();
		}
	}


	/**
	 * 根据id查询
	 */
	@Override
	public List<JimuReportLink> queryByIds(String ids) {
		// The ids string is split on commas, so a,b becomes the list [a, b].
		return this.linkDao.queryByIds(Arrays.asList(ids.split(",")));
	}

	@Override
	public void removeById(String id) {
		this.linkDao.deleteById(id);
	}
}
