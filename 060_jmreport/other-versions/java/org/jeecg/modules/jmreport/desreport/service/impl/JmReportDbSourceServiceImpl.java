/*
 * Looks up report data-source records; each public method hands its argument to one mapper query
 * and returns that result, with getByDbKey alone converting the entity into a DbSourceInfo.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.mapper.JmReportDbSourceMapper;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.model.DbSourceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the explicit bean name jmReportDbSourceServiceImpl, so it can be injected by
 * that name.
 */
@Service("jmReportDbSourceServiceImpl")
public class JmReportDbSourceServiceImpl  extends ServiceImpl<JmReportDbSourceMapper, JmReportDataSource>  implements IJmReportDbSourceService {

	private static final Logger log = LoggerFactory.getLogger(JmReportDbSourceServiceImpl.class);
	@Autowired
	private JmReportDbSourceMapper jmReportDbSourceMapper;

	@Override
	public JmReportDataSource selectById(String id) {
		return jmReportDbSourceMapper.selectById(id);
	}
	
	@Override
	public Integer excelQueryCode(String dbKey) {
		// The Integer from the mapper's excelQueryId is returned as is, with no default applied
		// here.
		return jmReportDbSourceMapper.excelQueryId(dbKey);
	}

	@Override
	public List<JmReportDataSource> querySourceList( String createBy) {
		// createBy is passed to selectListBySql unchanged, with no null check before the call.
		return jmReportDbSourceMapper.selectListBySql(createBy);
	}

	@Override
	public DbSourceInfo getByDbKey(String dbKey) {
		JmReportDataSource dbSourceById = jmReportDbSourceMapper.getDbSourceById(dbKey);
		// Returns null when no row matches dbKey; otherwise a new DbSourceInfo is built.
		if (dbSourceById == null) {
			return null;
		}
		return new DbSourceInfo(dbSourceById);
	}
}
