/*
 * Reads and writes form setting records through DesformSettingService, for the SQL storage mode.
 * saveAll does an upsert: it tries an update and inserts when the update reports false. The
 * interface methods that take Object cast to DesformSetting and delegate to the typed load,
 * insert, update and patch methods, so any other type throws ClassCastException. Listing filters
 * by form code only.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.query;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.util.List;

import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.impl.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 基于SQL存储的表单设置读写
 */
@Conditional(SqlDataFactoryCondition.class)
@Component("desformSettingDaoSqlImpl")
public class DesformSettingSqlDao implements IDesformSettingDao {
    @Autowired
    DesformSettingService settingService;

    /**
     * An empty or null list counts as success. The result is true only when each entity was either
     * updated or inserted. The transaction rolls back on any thrown exception, but a false result
     * from the service does not roll anything back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveAll(List<DesformSetting> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return true;
        }
        int count = 0;
        for (DesformSetting entity: entities) {
            boolean flag = settingService.updateEntity(entity);
            if (!flag) flag = settingService.saveEntity(entity);
            if (flag) count++;
        }
        return count == entities.size();
    }

    /**
     * Each entity is removed by its _id. The removeById results are ignored, so the method returns
     * true even when nothing was deleted.
     */
    @Override
    public boolean deleteAll(List<DesformSetting> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return true;
        }
        for (DesformSetting entity: entities) {
            this.removeById(entity.get_id());
        }
        return true;
    }

    public DesformSetting loadSetting(String id) {
        return settingService.getEntityById(id);
    }

    /**
     * When the entity has no id, a generated UUID is set on it, so the caller's object carries the
     * new id afterwards. The result of saveEntity is not checked.
     */
    public String insertSetting(DesformSetting entity) {
        if (oConvertUtils.isEmpty(entity.get_id())) {
            entity.set_id(UUIDGenerator.generate());
        }
        settingService.saveEntity(entity);
        return entity.get_id();
    }

    public boolean updateSetting(DesformSetting entity) {
        return settingService.updateEntity(entity);
    }

    public boolean patchSetting(String id, DesformSetting updateEntity) {
        return settingService.updateEntityIncremental(id, updateEntity);
    }

    @Override
    public boolean removeById(String id) {
        return settingService.removeEntityById(id);
    }

    /**
     * The username is ignored; every setting of the form is returned.
     */
    @Override
    public List<DesformSetting> selectList(String desformCode, String username) {
        return this.selectList(desformCode);
    }

    @Override
    public List<DesformSetting> selectList(String desformCode) {
        // A raw wrapper and an SFunction cast let the DesignFormMongoTable getter filter on the
        // form code column.
        LambdaQueryWrapper queryWrapper = new LambdaQueryWrapper();
        queryWrapper.eq((SFunction) DesignFormMongoTable::getDesformCode, desformCode);
        return settingService.listByWrapper(queryWrapper);
    }

    @Override
    public boolean updateIncremental(String id, Object updateEntity) {
        return this.patchSetting(id, (DesformSetting) updateEntity);
    }

    @Override
    public boolean update(Object entity) {
        return this.updateSetting((DesformSetting) entity);
    }

    @Override
    public String save(Object entity) {
        return this.insertSetting((DesformSetting) entity);
    }

    @Override
    public Object findById(String id) {
        return this.loadSetting(id);
    }
}
