package org.jeecg.modules.jmreport.visual.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;

/**
 * 大屏数据源
 */
public interface IJmreportBigScreenDbService extends IService<JmreportBigScreenDb> {

    /**
     * Runs the SQL against the database the data source names.
     *
     * @param dataSource the data source
     * @param sql        the SQL (system variables #{...} are already replaced by BigScreenAspect)
     * @param queryCode  the request's type
     * @return the rows under "data"
     */
    Map<String, Object> getTableData(JmreportBigScreenDb dataSource, String sql, String queryCode);
}
