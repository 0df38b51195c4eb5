/*
 * Probes a reporting data source's connection in the background and records a failure against the
 * stored data source record. If no connection can be opened, the stored connect counter goes up by
 * one and the id is evicted from JmreportDataSourceCachePool. A successful probe only opens and
 * closes a connection and writes nothing.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAsyncService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 积木报表异步任务实现类处理类
 */
@Service("jimuReportAsyncService")
public class JimuReportAsyncServiceImpl implements IJimuReportAsyncService {

    private static final Logger log = LoggerFactory.getLogger(JimuReportAsyncServiceImpl.class);

    @Autowired
    private JimuReportDataSourceDao dataSourceDao;

    /**
     * Runs on the jmReportTaskExecutor pool, so the caller does not wait; its only effects are the
     * DAO write and cache eviction below.
     */
    @Async("jmReportTaskExecutor")
    @Override
    public void testConnect(JdbcTemplate jdbcTemplate, String id) {
        Connection con = null;
        // Becomes true only when a connection was actually obtained; every other outcome counts as
        // a failed probe.
        boolean flag = false;
        // A null template skips the whole method, so neither the counter nor the cache is touched.
        if (jdbcTemplate != null) {
            DataSource dataSource = jdbcTemplate.getDataSource();
            if (dataSource != null) {
                try {
                    con = DataSourceUtils.getConnection(dataSource);
                } catch (Exception e) {
                    // Any exception leaves con null and flag false, which routes to the failure
                    // branch below.
                    log.warn("多数据源执行sql异常后，测试连接失败!");
                } finally {
                    // The connection is only a probe, so it is closed as soon as success is
                    // recorded.
                    if (con != null) {
                        flag = true;
                        try {
                            con.close();
                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                        }
                    }
                }
            }
            //异常情况,执行sql之后检查数据源连接情况
            if (!flag) {
                // Also reached when the template has no DataSource, since flag was never set.
                JmReportDataSource reportDataSource = dataSourceDao.get(id);
                if (reportDataSource != null) {
                    // A null counter starts at 1; a stored value of 2 becomes 3.
                    Integer connectTimes = reportDataSource.getConnectTimes();
                    if (connectTimes == null) {
                        connectTimes = 1;
                    } else {
                        connectTimes = connectTimes + 1;
                    }
                    //更新链接次数
                    dataSourceDao.updateConnectTimes(id, connectTimes);
                    //删除当前数据源
                    JmreportDataSourceCachePool.removeDataSource(id);
                }
            }
        }
    }

}
