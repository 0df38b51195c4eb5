/*
 * Manages saved data source records through OnlDragDataSourceDao and counts the tables listed for
 * the schema taken from the injected DataSource's JDBC URL. A non-blank password is stored as the
 * "@JimuReport" marker followed by the output of e.c. getById reverses this by passing the value,
 * with the marker removed, to e.d. Records without the marker are returned as stored.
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
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("onlDragDataSourceServiceImpl")
public class OnlDragDataSourceServiceImpl implements IOnlDragDataSourceService {

    private static final Logger logger = LoggerFactory.getLogger(OnlDragDataSourceServiceImpl.class);
    @Autowired
    OnlDragDataSourceDao onlDragDataSourceDao;
    @Autowired
    private DataSource dataSource;
    @Override
    public DragPage<OnlDragDataSource> pageList(OnlDragDataSource onlDragDataSource, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragDataSource> onlDragDataSources = onlDragDataSourceDao.getAll(onlDragDataSource,pageNo,pageSize);
        return new DragPage<>(onlDragDataSources);
    }

    @Override
    public void save(OnlDragDataSource onlDragDataSource) {
        // New records start with a connection count of zero and type "drag"; a blank password is
        // stored as given.
        onlDragDataSource.setConnectTimes(0);
        onlDragDataSource.setType("drag");
        if(StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            onlDragDataSource.setDbPassword("@JimuReport" + org.jeecg.modules.drag.e.e.c(onlDragDataSource.getDbPassword()));
        }
        onlDragDataSourceDao.insert(onlDragDataSource);
    }

    @Override
    public void updateById(OnlDragDataSource onlDragDataSource) {
        if(StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            // Any non-blank password in the update goes through the same marker-and-e.c step as in
            // save; a blank one reaches the DAO unchanged.
            onlDragDataSource.setDbPassword("@JimuReport" + org.jeecg.modules.drag.e.e.c(onlDragDataSource.getDbPassword()));
        }
        onlDragDataSourceDao.update(onlDragDataSource);
    }

    @Override
    public void removeById(String id) {
        onlDragDataSourceDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        for(int i=0;i<ids.size();i++){
            onlDragDataSourceDao.deleteById(ids.get(i));
        }
    }

    @Override
    public OnlDragDataSource getById(String id) {
        OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(id);
        if(onlDragDataSource == null){
            return null;
        }
        String dbPassword = onlDragDataSource.getDbPassword();
        // String.replace removes every occurrence of the marker, not only the prefix; for
        // "@JimuReportXYZ" the value handed to e.d is "XYZ".
        if(dbPassword != null && dbPassword.startsWith("@JimuReport")){
            onlDragDataSource.setDbPassword(org.jeecg.modules.drag.e.e.d(dbPassword.replace("@JimuReport", "")));
        }
        return onlDragDataSource;
    }

    @Override
    public List<OnlDragDataSource> getAll(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.getAll(onlDragDataSource);
    }

    @Override
    public DynamicDataSourceVo getDynamicDbSourceById(String id) {
        // The VO is built from the row as stored, without the password step that getById performs.
        OnlDragDataSource dragDataSource = onlDragDataSourceDao.get(id);
        DynamicDataSourceVo dynamicDataSource = new DynamicDataSourceVo(dragDataSource);
        return dynamicDataSource;
    }

    @Override
    public Integer count(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.count(onlDragDataSource);
    }

    @Override
    public int getTableNum() {
        int count = 0;
        // try-with-resources closes the borrowed connection once the URL has been read and the
        // table list fetched.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData data = connection.getMetaData();
            String url = data.getURL();
            String schema = org.jeecg.modules.drag.e.h.f(url);
            List<?> tableList = onlDragDataSourceDao.getAllTable(schema);
            // A null or empty table list leaves count at 0.
            if(tableList!= null && tableList.size()>0){
                count = tableList.size();
            }
        } catch (SQLException e1) {
            // Any SQL or other failure is only logged, so the method returns 0 instead of
            // throwing.
            logger.error(e1.getMessage(),e1);
        } catch (Exception e1) {
            logger.error(e1.getMessage(),e1);
        }
        return count;
    }
}
