/*
 * Checks on the jmReportTaskExecutor pool whether a data source can hand out a connection and,
 * when it cannot, adds one to that source's stored connect count and refreshes its cached entry.
 * Because of @Async the caller returns at once, so the count changes later and failures only show
 * in the log.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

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

@Service("jimuReportAsyncService")
@Slf4j
public class JimuReportAsyncServiceImpl implements IJimuReportAsyncService {

    @Autowired
    private JimuReportDataSourceDao dataSourceDao;

    @Override
    @Async(value = "jmReportTaskExecutor")
    public void testConnect(JdbcTemplate jdbcTemplate, String id) {
        //connection check
        Connection connection = null;
        boolean connect = false;

        // A null template skips everything, including the count update.
        if (jdbcTemplate != null) {
            DataSource dataSource = jdbcTemplate.getDataSource();
            if (dataSource != null) {
                try {
                    // If this throws, connection stays null and connect stays false; the finally
                    // block sets connect to true only when a connection exists, then closes it.
                    connection = DataSourceUtils.getConnection(dataSource);
                } catch (Exception e) {
                    log.warn("多数据源执行sql异常后，测试连接失败!");
                } finally {
                    if (connection != null) {
                        connect = true;
                        try {
                            connection.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Also reached when getDataSource returned null, so a template without a data source
            // counts as a failed connect.
            if (!connect) {
                JmReportDataSource jmReportDataSource = dataSourceDao.get(id);
                if(jmReportDataSource != null){
                    Integer connectTimes = jmReportDataSource.getConnectTimes();
                    Integer integer;
                    // A missing count starts at 1; otherwise, for example, 2 becomes 3.
                    if(connectTimes == null){
                        integer =1;
                    }else{
                        integer = connectTimes+1;
                    }
                    dataSourceDao.updateConnectTimes(id, integer);

                    //刷新缓存中的数据源信息
                    JmreportDataSourceCachePool.refreshCache(id);
                }
            }
        }

    }
}
