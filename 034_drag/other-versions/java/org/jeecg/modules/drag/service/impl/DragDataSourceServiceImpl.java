/*
 * Manages stored data source records and reports how many tables the application's own database
 * holds. save and updateById encrypt passwords with DbPasswordCipher before writing them. Only
 * getById decrypts them again; pageList, getAll, getDynamicDbSourceById and getByReportId return
 * whatever the DAO gives. getTableNum reads the database name from the injected default DataSource
 * once and caches it in a static field for later calls.
 */
package org.jeecg.modules.drag.service.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.service.IOnlDragDataSourceService;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.sql.DbMetaSql;
import org.jeecg.modules.drag.vo.DynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据源表
 *
 */
@Slf4j
@Service("onlDragDataSourceServiceImpl")
public class DragDataSourceServiceImpl implements IOnlDragDataSourceService {

    @Autowired
	OnlDragDataSourceDao onlDragDataSourceDao;

    @Autowired
    private DataSource dataSource;

    /**
     * This is the database name taken from the default data source's JDBC URL. It is filled on the
     * first getTableNum call that finds it empty and reused afterwards. Because it is static,
     * every instance shares it.
     */
    private static String dbUrl;

    @Override
	public DragPage<OnlDragDataSource> pageList(OnlDragDataSource onlDragDataSource,Integer pageNo, Integer pageSize) {
		 MiniDaoPage<OnlDragDataSource> pageList = onlDragDataSourceDao.getAll(onlDragDataSource,pageNo,pageSize);
		 DragPage<OnlDragDataSource> list = new org.jeecg.modules.drag.config.page.DragPage<>(pageList);
		 return list;
	}

	@Override
	public void save(OnlDragDataSource onlDragDataSource) {
		// A new record starts with zero connect times and type "drag". A non-blank password is
		// encrypted before insert, while a blank one is stored as given.
		onlDragDataSource.setConnectTimes(0);
        //数据源来自drag工程
        onlDragDataSource.setType("drag");
		if (StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            // 保存数据源时，对密码加密存储
            onlDragDataSource.setDbPassword(DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword()));
        }
        onlDragDataSourceDao.insert(onlDragDataSource);
	}

	@Override
	public void updateById(OnlDragDataSource onlDragDataSource) {
        if (StringUtils.isNotBlank(onlDragDataSource.getDbPassword())) {
            // 保存数据源时，对密码加密存储
            onlDragDataSource.setDbPassword(DbPasswordCipher.encrypt(onlDragDataSource.getDbPassword()));
        }else {
            // On update, a blank password means "keep the current one". The stored value, already
            // encrypted, is copied onto the incoming object so the update does not clear it. If no
            // row exists for the id, the password stays blank.
            OnlDragDataSource old = onlDragDataSourceDao.get(onlDragDataSource.getId());
            if (old != null){
                onlDragDataSource.setDbPassword(old.getDbPassword());
            }
        }
		onlDragDataSourceDao.update(onlDragDataSource);
	}

	@Override
	public void removeById(String id) {
		this.onlDragDataSourceDao.deleteById(id);
	}

	@Override
	public void removeByIds(List<String> ids) {
		for (int i = 0; i < ids.size(); i++) {
			this.onlDragDataSourceDao.deleteById(ids.get(i));
		}
	}

	@Override
	public OnlDragDataSource getById(String id) {
		OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(id);
		if (onlDragDataSource == null) {
			return null;
		}
		// This reverses the encryption done on save and update, so callers get the plain password.
		// A blank stored password is returned untouched, and a missing row gives null before any
		// decrypting.
		String dbPass = onlDragDataSource.getDbPassword();
		if (StringUtils.isNotBlank(dbPass)){
		    onlDragDataSource.setDbPassword(DbPasswordCipher.decrypt(dbPass));
        }
        return onlDragDataSource;
	}

	@Override
	public List<OnlDragDataSource> getAll(OnlDragDataSource onlDragDataSource) {
		// Rows come back exactly as stored, so the passwords in them are still encrypted.
		List<OnlDragDataSource> list = onlDragDataSourceDao.getAll(onlDragDataSource);
		return list;
	}

    @Override
    public DynamicDataSourceVo getDynamicDbSourceById(String id) {
        // There is no null check and no decrypt step here. The DAO row goes straight into the
        // DynamicDataSourceVo constructor.
        OnlDragDataSource onlDragDataSource = onlDragDataSourceDao.get(id);
        DynamicDataSourceVo dynamicDataSource = new DynamicDataSourceVo(onlDragDataSource);
        return dynamicDataSource;
    }

    @Override
    public Integer count(OnlDragDataSource onlDragDataSource) {
        return onlDragDataSourceDao.count(onlDragDataSource);
    }

    /**
     * 获取表数量
     */
    @Override
    public int getTableNum() {
        int tableNum = 0;
        try {
            if (ValueUtil.isEmpty(this.dbUrl)){
                // A connection is opened only while the cached name is empty. Try-with-resources
                // closes it as soon as the URL has been read.
                try (Connection connection = dataSource.getConnection()) {
                    DatabaseMetaData md = connection.getMetaData();
                    this.dbUrl = DbMetaSql.extractDbName(md.getURL());
                }
            }
            // The count is the size of the DAO's table list for the cached database name. A null
            // or empty list leaves it at 0, and any exception is logged and also returns 0.
            List tableList =  onlDragDataSourceDao.getAllTable(this.dbUrl);
            if (tableList != null && tableList.size() > 0){
                tableNum = tableList.size();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
        return tableNum;
    }

    @Override
    public OnlDragDataSource getByReportId(String reportId) {
        return onlDragDataSourceDao.getByReportId(reportId);
    }
}
