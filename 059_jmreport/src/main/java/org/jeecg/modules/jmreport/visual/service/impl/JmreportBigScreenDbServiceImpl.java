/*
 * Serves the big screen data sources. MyBatis-Plus ServiceImpl supplies the table's CRUD, and
 * getTableData runs a query through BigscreenDynamicDb, keyed by the data source's id.
 */
package org.jeecg.modules.jmreport.visual.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.visual.config.dynamicdb.BigscreenDynamicDb;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.jeecg.modules.jmreport.visual.mapper.JmreportBigScreenDbMapper;
import org.jeecg.modules.jmreport.visual.service.IJmreportBigScreenDbService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 大屏数据源
 */
@Service
public class JmreportBigScreenDbServiceImpl extends ServiceImpl<JmreportBigScreenDbMapper, JmreportBigScreenDb>
        implements IJmreportBigScreenDbService {

    @Autowired
    private BigscreenDynamicDb bigscreenDynamicDb;

    @Override
    public Map<String, Object> getTableData(JmreportBigScreenDb dataSource, String sql, String queryCode) {
        // Only the data source's id is passed on, and sql runs as given. queryCode plays no part
        // in the result, which is a map with the single key data.
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", bigscreenDynamicDb.queryForList(dataSource.getId(), sql));
        return result;
    }
}
