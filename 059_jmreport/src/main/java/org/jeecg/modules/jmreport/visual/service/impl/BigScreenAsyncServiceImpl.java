/*
 * Handles a big screen query failure off the caller's thread. It checks whether the data source
 * still hands out a connection. When it does not, it bumps a per-source failure counter in Redis
 * and the row's connectTimes column, then passes dbId to DynamicDataSourceHolder.remove.
 */
package org.jeecg.modules.jmreport.visual.service.impl;

import java.sql.Connection;

import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.jmreport.visual.config.dynamicdb.DynamicDataSourceHolder;
import org.jeecg.modules.jmreport.visual.constant.BigscreenConstants;
import org.jeecg.modules.jmreport.visual.entity.JmreportBigScreenDb;
import org.jeecg.modules.jmreport.visual.mapper.JmreportBigScreenDbMapper;
import org.jeecg.modules.jmreport.visual.service.IBigScreenAsyncService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 大屏异步任务
 */
@Service
public class BigScreenAsyncServiceImpl implements IBigScreenAsyncService {

    private static final Logger log = LoggerFactory.getLogger(BigScreenAsyncServiceImpl.class);

    @Autowired
    private JmreportBigScreenDbMapper jmreportBigScreenDbMapper;
    @Autowired
    private RedisUtil redisUtil;

    @Override
    @Async
    public void testConnect(JdbcTemplate jdbcTemplate, String dbId) {
        // Without a template or a DataSource there is nothing to test, so nothing is counted.
        if (jdbcTemplate == null || jdbcTemplate.getDataSource() == null) {
            return;
        }
        try {
            // Getting a connection and releasing it at once is the whole test. Success returns
            // before any counting happens.
            Connection connection = DataSourceUtils.getConnection(jdbcTemplate.getDataSource());
            DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
            return;
        } catch (Exception e) {
            log.warn("大屏数据源执行sql异常后，测试连接失败, dbId: {}", dbId);
        }
        String key = String.format(BigscreenConstants.DB_ERROR_KEY_FORMAT, dbId);
        // A missing key starts at 1, and an existing key grows by one.
        if (redisUtil.hasKey(key)) {
            redisUtil.incr(key, 1L);
        } else {
            redisUtil.set(key, 1);
        }
        JmreportBigScreenDb db = jmreportBigScreenDbMapper.selectById(dbId);
        if (db != null) {
            // A null connectTimes counts as 0, so the first failure stores 1 and a stored 5
            // becomes 6.
            db.setConnectTimes(db.getConnectTimes() == null ? 1 : db.getConnectTimes() + 1);
            jmreportBigScreenDbMapper.updateById(db);
        }
        // This runs even when no row matches dbId, so the dynamic source is dropped in both cases.
        DynamicDataSourceHolder.remove(dbId);
    }
}
