/*
 * Stores report extension data records through their DAO, filling in audit fields from the current
 * user taken from the token client. save either updates or inserts depending on whether an id is
 * present. Writes run in transactions that roll back on any Exception, including checked ones.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.Date;

import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExtDataDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportExtDataService;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 数据扩展表 服务实现类
 * </p>
 */
@Service("jimuReportExtDataServiceImpl")
public class JimuReportExtDataServiceImpl implements IJimuReportExtDataService {

	private static final Logger log = LoggerFactory.getLogger(JimuReportExtDataServiceImpl.class);

	@Autowired
	private JimuReportExtDataDao jimuReportExtDataDao;

	@Autowired
	private JmReportTokenClient jimuTokenClient;

	@Override
	public JimuReportExtData getById(String id) {
		return jimuReportExtDataDao.get(id);
	}

	/**
	 * An object with a non-empty id is updated and stamped with updater and time. Otherwise it
	 * gets a new snowflake id, creator, creation time and status 1, and is inserted. An
	 * empty-string id counts as new.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void save(JimuReportExtData jimuReportExtData) {
		String username = jimuTokenClient.getUsername();
		jimuTokenClient.getTenantId();
		if (jimuReportExtData.getId() != null && !jimuReportExtData.getId().isEmpty()) {
			jimuReportExtData.setUpdateBy(username);
			jimuReportExtData.setUpdateTime(new Date());
			jimuReportExtDataDao.update(jimuReportExtData);
		} else {
			jimuReportExtData.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			jimuReportExtData.setCreateBy(username);
			jimuReportExtData.setCreateTime(new Date());
			jimuReportExtData.setStatus(1);
			jimuReportExtDataDao.insert(jimuReportExtData);
		}
	}

	/**
	 * Always updates and stamps updater and time, whether or not the record exists.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateById(JimuReportExtData jimuReportExtData) {
		String username = jimuTokenClient.getUsername();
		jimuReportExtData.setUpdateBy(username);
		jimuReportExtData.setUpdateTime(new Date());
		jimuReportExtDataDao.update(jimuReportExtData);
	}

	/**
	 * Converts the DAO's page into the report module's page type.
	 */
	@Override
	public JmPage<JimuReportExtData> pageList(JimuReportExtData jimuReportExtData, Integer pageNo, Integer pageSize){
		MiniDaoPage<JimuReportExtData> pageList = jimuReportExtDataDao.pageList(jimuReportExtData, pageNo, pageSize);
		return PageConvertUtil.toJmPage(pageList);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteById(String id){
		jimuReportExtDataDao.deleteById(id);
	}
}
