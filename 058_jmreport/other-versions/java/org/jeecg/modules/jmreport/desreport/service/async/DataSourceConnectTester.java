/*
 * Probes a report data source on a separate executor thread by borrowing a connection from the
 * JdbcTemplate's DataSource, then records the outcome on the stored data source record. A failed
 * probe increments its connect-times counter, and a successful one resets a positive counter to
 * zero. Whenever the counter is written, the cached entry for that id is evicted from
 * JmreportDataSourceCachePool.
 */
package org.jeecg.modules.jmreport.desreport.service.async;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAsyncService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service("jimuReportAsyncService")
public class DataSourceConnectTester implements IJimuReportAsyncService {
    @Autowired
    private JimuReportDataSourceDao dataSourceDao;

    @Override
    @Async("jmReportTaskExecutor")
    public void testConnect(JdbcTemplate jdbcTemplate, String id) {
        Connection con = null;
        boolean flag = false;
        // A null template skips everything and leaves the stored record untouched, while a null
        // DataSource still falls through to the failure branch because flag stays false.
        if (jdbcTemplate != null) {
            DataSource dataSource = jdbcTemplate.getDataSource();
            if (dataSource != null) {
                try {
                    con = DataSourceUtils.getConnection(dataSource);
                } catch (Exception e) {
                    log.warn("\u591a\u6570\u636e\u6e90\u6267\u884csql\u5f02\u5e38\u540e\uff0c\u6d4b\u8bd5\u8fde\u63a5\u5931\u8d25!");
                } finally {
                    // Success means only that a connection was handed out; no query is run on it
                    // before it is closed.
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
            // Count failed connection attempts; reset the counter once a connection succeeds again
            if (!flag) {
                JmReportDataSource db = dataSourceDao.get(id);
                if (db != null) {
                    Integer connectTimes = db.getConnectTimes();
                    if (connectTimes == null) {
                        // A null counter means no earlier failures were recorded, so null becomes
                        // 1 while a stored 3 becomes 4.
                        connectTimes = 1;
                    } else {
                        connectTimes = connectTimes + 1;
                    }
                    dataSourceDao.updateConnectTimes(id, connectTimes);
                    JmreportDataSourceCachePool.removeCache(id);
                }
            } else {
                JmReportDataSource db = dataSourceDao.get(id);
                // Skips the write and the cache eviction when the counter is already null or 0, so
                // repeated successful probes cost only one read each.
                if (db != null && db.getConnectTimes() != null && db.getConnectTimes() > 0) {
                    dataSourceDao.updateConnectTimes(id, 0);
                    JmreportDataSourceCachePool.removeCache(id);
                }
            }
        }
    }
}
