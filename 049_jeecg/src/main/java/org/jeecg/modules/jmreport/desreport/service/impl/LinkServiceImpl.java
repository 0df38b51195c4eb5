/*
 * Stores report linkage records through JimuReportLinkDao: saving inserts or updates depending on
 * the id, and records are looked up by an id list or by link type and report.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportLinkService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表联动
 */
@Service("jimuReportLinkServiceImpl")
public class LinkServiceImpl implements IJimuReportLinkService {


    @Autowired
    private JimuReportLinkDao linkDao;

    @Override
    public String saveAndEdit(JimuReportLink jimuReportLink) {

        // An empty id means a new record, which gets a Snowflake id and is inserted; any other id
        // updates that row. Either way the id is returned, so a caller learns the new id.
        if(OkConvertUtils.isEmpty(jimuReportLink.getId())){//新增
            jimuReportLink.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            linkDao.insert(jimuReportLink);
        }else{//编辑
            linkDao.update(jimuReportLink);
        }
        return jimuReportLink.getId();
    }

    @Override
    public List<JimuReportLink> queryByIds(String ids) {
        // ids is split on commas without trimming, so "1,2" queries ["1","2"].
        return linkDao.queryByIds(Arrays.asList(ids.split(",")));
    }

    @Override
    public void removeById(String id) {
        linkDao.deleteById(id);
    }

    @Override
    public List<JimuReportLink> getLinkData(String linkType, String reportId) {
        return linkDao.getLinkData(linkType,reportId);
    }
}
