/*
 * Data source service that keeps database passwords encrypted at rest. save and updateById encrypt
 * a non-blank password with DbPasswordCipher and prefix the result with a fixed marker. getById
 * decrypts the password only when that marker is present. getTableNum counts the tables of the
 * database named in the master datasource URL.
 */
package org.jeecg.modules.drag.service.impl;

import java.util.List;

import org.apache.commons.lang.StringUtil;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.drag.util.DbUrlParser;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 描述： OnlDragDataSourceServiceImpl
 */
@Service("onlDragDataSourceServiceImpl")
public class OnlDragDataSourceServiceImpl implements IOnlDragDataSourceService {
    @Autowired
    OnlDragDataSourceDao onlDragDataSourceDao;
    /**
     * The master datasource JDBC URL, read from configuration. It falls back to an empty value
     * when the property is not set. getTableNum takes the database name from it.
     */
    @Value("${spring.datasource.dynamic.datasource.master.url:}")
    private String url;

    @Override
    public DragPage<OnlDragDataSource> pageList(OnlDragDataSource dataSource, Integer pageNo, Integer pageSize) {
        MiniDaoPage<OnlDragDataSource> page = onlDragDataSourceDao.getAll(dataSource, pageNo, pageSize);
        return new DragPage<>(page);
    }

    @Override
    public void save(OnlDragDataSource onlDragDataSource) {
        // New sources always start with a connect count of 0 and the type "drag", whatever the
        // caller set.
        onlDragDataSource.setConnectTimes(0);
        onlDragDataSource.setType("drag");
        // 密码加密存储
        if(StringUtil.isNotBlank(onlDragDataSource.getDbPassword())){
            String dbPasswordTmp = DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword());
            dbPasswordTmp = "@JimuReport" + dbPasswordTmp;
            onlDragDataSource.setDbPassword(dbPasswordTmp);
        }
        onlDragDataSourceDao.insert(onlDragDataSource);
    }

    @Override
    public void updateById(OnlDragDataSource onlDragDataSource) {
        // Same encryption and prefix as save, so a record's password reads back the same way after
        // an update. A blank password goes to the DAO unchanged.
        if(StringUtil.isNotBlank(onlDragDataSource.getDbPassword())){
            String dbPasswordTmp = DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword());
            dbPasswordTmp = "@JimuReport" + dbPasswordTmp;
            onlDragDataSource.setDbPassword(dbPasswordTmp);
        }
        onlDragDataSourceDao.update(onlDragDataSource);
    }

    @Override
    public void removeById(String id) {
        onlDragDataSourceDao.deleteById(id);
    }

    @Override
    public void removeByIds(List<String> ids) {
        for (int i= 0;i<ids.size();i++){
            onlDragDataSourceDao.deleteById(ids.get(i));
        }
    }
    
    @Override
    public OnlDragDataSource getById(String id) {
        OnlDragDataSource source= onlDragDataSourceDao.get(id);
        if(source == null){
            return null;
        }
        String dbPassword=source.getDbPassword();
        // Only values that carry the marker are decrypted. A password stored without it is
        // returned as read, and a null password stays null.
        if(dbPassword != null && dbPassword.startsWith("@JimuReport")){
            source.setDbPassword(DbPasswordCipher.decrypt(dbPassword.replace("@JimuReport", "")));
        }
        return source;
    }

    @Override
    public List<OnlDragDataSource> getAll(OnlDragDataSource dragDataSource) {
        return onlDragDataSourceDao.getAll(dragDataSource);
    }

    @Override
    public DynamicDataSourceVo getDynamicDbSourceById(String id) {
        // Reads the raw record, with no decryption step, and passes it straight to
        // DynamicDataSourceVo. A missing id reaches the constructor as null.
        OnlDragDataSource dataSource = onlDragDataSourceDao.get(id);
        return new DynamicDataSourceVo(dataSource);
    }

    @Override
    public Integer count(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.count(onlDragDataSource);
    }

    @Override
    public int getTableNum() {
        int tableNum = 0;
        // The database name comes from the configured master URL, not from any saved data source.
        String dbName = DbUrlParser.getDbName(url);
        List<?> list = onlDragDataSourceDao.getAllTable(dbName);
        // A null or empty table list gives 0.
        if(list!=null&&list.size()>0){
            tableNum = list.size();
        }
        return tableNum;
    }
}
