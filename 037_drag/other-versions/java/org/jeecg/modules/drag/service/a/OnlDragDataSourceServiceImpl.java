/*
 * Persists data source records through OnlDragDataSourceDao and keeps stored passwords behind a
 * fixed prefix. save and updateById run a non-blank password through c.c and put the prefix in
 * front. getById strips the prefix and runs the rest through c.d, so its callers never see the
 * stored form. getTableNum ignores stored records and works on the injected application
 * DataSource.
 */
package org.jeecg.modules.drag.service.a;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.util.c;
import org.jeecg.modules.drag.util.f;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragDataSourceServiceImpl")
public class OnlDragDataSourceServiceImpl implements IOnlDragDataSourceService {

    private static final Logger log = LoggerFactory.getLogger(OnlDragDataSourceServiceImpl.class);
    @Autowired
    OnlDragDataSourceDao onlDragDataSourceDao;

    @Autowired
    private DataSource dataSource;

    @Override
    public DragPage<OnlDragDataSource> pageList(OnlDragDataSource onlDragDataSourceCondition, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragDataSource> list = onlDragDataSourceDao.getAll(onlDragDataSourceCondition, pageNo, pageSize);
        return new DragPage<>(list);
    }

    @Override
    public void save(OnlDragDataSource onlDragDataSource) {
        //设置第一次连接
        onlDragDataSource.setConnectTimes(0);
        //设置为拖拽
        onlDragDataSource.setType("drag");
        //密码加密，并加上前缀标识
        if (StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            onlDragDataSource.setDbPassword("@JimuReport" + c.c(onlDragDataSource.getDbPassword()));
        }

        // Every new record reaches insert with connectTimes 0 and type drag, and a blank or null
        // password goes in as given, without the prefix.
        onlDragDataSourceDao.insert(onlDragDataSource);
    }

    @Override
    public void updateById(OnlDragDataSource onlDragDataSource) {
        //编辑时候，密码加密
        if (StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            // The prefix is what lets getById recognise processed values; a blank password skips
            // this branch and is handed to the DAO unchanged.
            onlDragDataSource.setDbPassword("@JimuReport" + c.c(onlDragDataSource.getDbPassword()));
        }
        onlDragDataSourceDao.update(onlDragDataSource);
    }

    @Override
    public void removeById(String id) {
        onlDragDataSourceDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        // Each id gets its own DAO call and no transaction is declared here, so a failure part way
        // leaves earlier ids deleted; an empty list does nothing.
        for (int i = 0; i < ids.size(); i++) {
            onlDragDataSourceDao.deleteById(ids.get(i));
        }
    }

    @Override
    public OnlDragDataSource getById(String id) {
        OnlDragDataSource dataSources = onlDragDataSourceDao.get(id);
        if (dataSources == null) {
            return null;
        }
        String dbPassword = dataSources.getDbPassword();
        // Only values that start with the prefix are reversed; any other password is returned as
        // stored.
        if (dbPassword != null && dbPassword.startsWith("@JimuReport")) {
            dbPassword = dbPassword.replace("@JimuReport", "");
            dataSources.setDbPassword(c.d(dbPassword));
        }
        return dataSources;
    }

    @Override
    public List<OnlDragDataSource> getAll(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.getAll(onlDragDataSource);
    }

    @Override
    public DynamicDataSourceVo getDynamicDbSourceById(String id) {
        // Reads the record directly rather than through getById, so the value object is built from
        // the stored, still-prefixed password.
        OnlDragDataSource dataSources = onlDragDataSourceDao.get(id);
        return new DynamicDataSourceVo(dataSources);
    }

    @Override
    public Integer count(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.count(onlDragDataSource);
    }

    /**
     * 获取该数据库的表的数量
     */
    @Override
    public int getTableNum() {
        int tableNum = 0;
        // The JDBC URL of this connection is passed through f.f, and the DAO lists tables for that
        // result; try-with-resources closes the connection even if the DAO call throws.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String jdbcUrl = metaData.getURL();
            String dbName = f.f(jdbcUrl);

            List<String> tables = onlDragDataSourceDao.getAllTable(dbName);
            // A null or empty list leaves the count at 0, and so does any exception, which is only
            // logged, so callers cannot tell a failure from no tables.
            if (tables != null && tables.size() > 0) {
                tableNum = tables.size();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return tableNum;
    }
}
