/*
 * Stores and reads drag data source records through OnlDragDataSourceDao. Passwords are encrypted
 * on the way in and decrypted on the way out. save and updateById encrypt a non-blank password
 * with DbPasswordCipher and put a fixed prefix in front of it. getById strips that prefix and
 * decrypts, while getDynamicDbSourceById builds its value object from the record as stored.
 * getTableNum counts the tables of the application's main DataSource, using listing SQL chosen
 * from its JDBC URL.
 */
package org.jeecg.modules.drag.service.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.jeecg.modules.drag.util.DbPasswordCipher;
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
        MiniDaoPage miniDaoPage = onlDragDataSourceDao.getAll(onlDragDataSource, pageNo, pageSize);
        return new DragPage<>(miniDaoPage);
    }

    @Override
    public void save(OnlDragDataSource onlDragDataSource) {
        // New records always start with a connect count of 0 and type "drag", whatever the caller
        // set.
        onlDragDataSource.setConnectTimes(0);
        onlDragDataSource.setType("drag");
        // A blank password is stored as given. Otherwise the cipher text gets the fixed prefix,
        // which getById looks for before decrypting.
        if(StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            String pwd = DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword());
            onlDragDataSource.setDbPassword("@JimuReport" + pwd);
        }
        onlDragDataSourceDao.insert(onlDragDataSource);
    }

    @Override
    public void updateById(OnlDragDataSource onlDragDataSource) {
        // Encryption works the same way as in save. The connect count and type are not reset on
        // update.
        if(StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            String pwd = DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword());
            onlDragDataSource.setDbPassword("@JimuReport" + pwd);
        }
        onlDragDataSourceDao.update(onlDragDataSource);
    }

    @Override
    public void removeById(String id) {
        onlDragDataSourceDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        // Each id is deleted with its own DAO call, and an empty list does nothing.
        for (int i = 0; i < ids.size(); ++i) {
            //循环删除
            onlDragDataSourceDao.deleteById(ids.get(i));
        }
    }

    @Override
    public OnlDragDataSource getById(String id) {
        OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(id);
        if (onlDragDataSource == null) {
            return null;
        }
        //对数据源密码解密
        String getPwd = onlDragDataSource.getDbPassword();
        // Only values that start with the prefix are decrypted, and any other value is returned
        // unchanged. replace removes every occurrence of the prefix, not just the leading one,
        // before decrypt runs.
        if(getPwd != null && getPwd.startsWith("@JimuReport")){
            //因为有前缀进行解码时要把前缀去掉再进行解码
            String pwd = DbPasswordCipher.decrypt(getPwd.replace("@JimuReport", ""));
            onlDragDataSource.setDbPassword(pwd);
        }
        return onlDragDataSource;
    }

    @Override
    public List<OnlDragDataSource> getAll(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.getAll(onlDragDataSource);
    }

    @Override
    public DynamicDataSourceVo getDynamicDbSourceById(String id) {
        //查询数据源
        OnlDragDataSource dataSource = onlDragDataSourceDao.get(id);
        // Unlike getById, no decryption happens here, so the value object receives the password
        // exactly as it is stored.
        return new DynamicDataSourceVo(dataSource);
    }

    @Override
    public Integer count(OnlDragDataSource onlDragDataSource) {
        return this.onlDragDataSourceDao.count(onlDragDataSource);
    }

    /**
     * 查询主数据源表的所有表数量
     * @return
     */
    @Override
    public int getTableNum() {
        int tableNum = 0;
        // try-with-resources closes the connection when the block ends. The URL read from it picks
        // the table-listing SQL for that database.
        try (Connection connection = dataSource.getConnection()) {
            String url = connection.getMetaData().getURL();
            String tablesSql = DbSqlUtil.getTableListSql(url);
            //查询所有表
            List<Map<String, Object>> mapList = onlDragDataSourceDao.getAllTable(tablesSql);
            // The table count is the number of rows the listing returns. A null or empty list
            // leaves it at 0.
            if (mapList != null && mapList.size() > 0) {
                //记录全部表数量
                tableNum = mapList.size();
            }
        } catch (SQLException e) {
            // Any failure is logged and 0 is returned, so a result of 0 can mean either no tables
            // or an error.
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return tableNum;
    }
}
