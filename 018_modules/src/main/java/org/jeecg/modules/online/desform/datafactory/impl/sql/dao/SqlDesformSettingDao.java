/*
 * Stores design-form setting records for the SQL backend by forwarding to DesformSettingService.
 * Interface methods delegate to public helpers that each make one service call; saveAll and
 * deleteAll loop over a batch, and saveAll first tries an update, then falls back to a save.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.dao;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 配置数据表存储 Dao操作实现类
 */
@Conditional(SqlDataFactory.class)
@Component("desformSettingDaoSqlImpl")
public class SqlDesformSettingDao implements IDesformSettingDao {

    @Autowired
    DesformSettingService settingService;

    /**
     * Any exception rolls back the whole batch. A false result without an exception still commits
     * the writes that succeeded.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveAll(List<DesformSetting> entities) {
        if(CollectionUtils.isEmpty(entities)) return true;
        // 设置组件数据存储：先更新，更新失败则新增
        int count = 0;
        for (DesformSetting entity : entities) {
            // An update that reports false is followed by a save, so existing rows are updated and
            // new ones inserted.
            boolean flag = settingService.updateEntity(entity);
            if (!flag) {
                flag = settingService.saveEntity(entity);
            }
            if (flag) count++;
        }
        // True only when every entity was either updated or saved.
        return count == entities.size();
    }

    @Override
    public boolean deleteAll(List<DesformSetting> entities) {
        // A null or empty list counts as success.
        if(CollectionUtils.isEmpty(entities)) return true;
        for(DesformSetting entity: entities) {
            // The per-id removal result is not checked, so the method reports true once the loop
            // ends.
            this.removeById(entity.get_id());
        }
        return true;
    }

    public DesformSetting loadSettingById(String id) {
        return settingService.getEntityById(id);
    }

    public String saveSetting(DesformSetting entity) {
        // An id is generated only when missing; the returned id is either the supplied one or the
        // new one.
        if (oConvertUtils.isEmpty(entity.get_id())) {
            entity.set_id(UUIDGenerator.generate());
        }
        settingService.saveEntity(entity);
        return entity.get_id();
    }

    public boolean updateSetting(DesformSetting entity) {
        return settingService.updateEntity(entity);
    }

    public boolean updateSettingIncremental(String id, DesformSetting updateEntity) {
        return settingService.updateEntityIncremental(id, updateEntity);
    }

    @Override
    public boolean removeById(String id) {
        return settingService.removeEntityById(id);
    }

    @Override
    public List<DesformSetting> selectList(String desformCode, String username) {
        // The username is ignored; the result equals the form-code-only lookup.
        return selectList(desformCode);
    }

    @Override
    public List<DesformSetting> selectList(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> queryWrapper = new LambdaQueryWrapper<>();
        // Matches setting rows by form code through the DesignFormMongoTable entity.
        queryWrapper.eq(DesignFormMongoTable::getDesformCode, desformCode);
        return settingService.listByWrapper(queryWrapper);
    }

    @Override
    public boolean updateIncremental(String id, DesformSetting updateEntity) {
        return updateSettingIncremental(id, updateEntity);
    }

    @Override
    public boolean update(DesformSetting entity) {
        return updateSetting(entity);
    }

    @Override
    public String save(DesformSetting entity) {
        return saveSetting(entity);
    }

    @Override
    public DesformSetting findById(String id) {
        return loadSettingById(id);
    }

}
