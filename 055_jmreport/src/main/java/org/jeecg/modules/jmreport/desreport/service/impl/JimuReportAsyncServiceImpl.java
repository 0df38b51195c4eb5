/*
 * Tests a data source on the jmReportTaskExecutor pool by opening a connection from the
 * JdbcTemplate's DataSource and closing it again. A failed test adds one to the stored failure
 * count for the given data source id. A success resets that count to 0 only when it was positive.
 * Either update also evicts the cached DataSource for that id.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import java.sql.Connection;
import java.sql.SQLException;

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

    @Async("jmReportTaskExecutor")
    @Override
    public void testConnect(JdbcTemplate jdbcTemplate, String id) {
        Connection con = null;
        // Set only when a connection was actually obtained.
        boolean flag = false;
        // A null template updates nothing, but a template with a null DataSource goes to the
        // failure branch.
        if(jdbcTemplate != null){
            if(jdbcTemplate.getDataSource()!=null){
                try {
                    con = DataSourceUtils.getConnection(jdbcTemplate.getDataSource());
                } catch (Exception e) {
                    log.warn("多数据源执行sql异常后，测试连接失败!");
                } finally {
                    if(con!=null){
                        flag = true;
                        try {
                            con.close();
                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                        }
                    }
                }
            }
            // Count failed connects; reset the counter once a connect succeeds again
            if(!flag){
                JmReportDataSource db = dataSourceDao.get(id);
                if(db!=null){
                    Integer connectTimes = db.getConnectTimes();
                    // A null count is treated as 0, so the first failure stores 1; a stored 2
                    // becomes 3.
                    if(connectTimes==null){
                        connectTimes=1;
                    }else{
                        connectTimes = connectTimes+1;
                    }
                    dataSourceDao.updateConnectTimes(id,connectTimes);
                    // Evicting the cached pool means the next use builds it again rather than
                    // reusing the failed one.
                    JmreportDataSourceCachePool.removeDataSource(id);
                }
            }else{
                JmReportDataSource db = dataSourceDao.get(id);
                if(db!=null){
                    // Writes only when the count is above 0, so repeated successes cause no
                    // database updates.
                    if(db.getConnectTimes()!=null&&db.getConnectTimes()>0){
                        dataSourceDao.updateConnectTimes(id,0);
                        JmreportDataSourceCachePool.removeDataSource(id);
                    }
                }

            }
        }
    }
}
