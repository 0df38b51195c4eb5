/*
 * Stores and reads form designer settings through DesformSettingService. Batch saving tries an
 * update first and falls back to an insert. The generic Object-based methods cast to
 * DesformSetting and delegate to the typed ones.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.view;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import org.jeecg.common.util.UUIDGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormMongoTable;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.facade.DesformSettingService;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformSettingDao;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 *   设计器全局配置表数据库操作
 */
@Component("desformSettingDaoSqlImpl")
@Conditional(SqlDataFactoryCondition.class)
public class SettingSqlDao implements IDesformSettingDao {
    @Autowired
    DesformSettingService settingService;

    /**
     * 批量保存配置，先尝试更新，更新失败则新增
     *
     * @param dataListModels
     * @return 全部保存成功时返回true
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveAll(List<DesformSetting> dataListModels) {
        // A null or empty list counts as fully saved, and nothing is written.
        if (CollectionUtils.isEmpty(dataListModels)){
            return true;
        }
        int count = 0;
        for (DesformSetting model : dataListModels) {
            // If the update reports false, the model is inserted instead. The method returns true
            // only when every model succeeded by one route or the other. A false result does not
            // roll back the transaction; only a thrown exception does.
            boolean success = settingService.updateEntity(model);
            if (!success) {
                success = settingService.saveEntity(model);
            }
            if (success) {
                count++;
            }
        }
        return count == dataListModels.size();
    }

    /**
     * 按ID逐条删除传入的配置
     *
     * @param dataListModels
     * @return
     */
    @Override
    public boolean deleteAll(List<DesformSetting> dataListModels) {
        if (CollectionUtils.isEmpty(dataListModels)){
            return true;
        }
        // The removeById results are ignored, so this method returns true even when some records
        // were not removed.
        for (DesformSetting model : dataListModels) {
            removeById(model.get_id());
        }
        return true;
    }

    public DesformSetting loadSetting(String id) {
        return settingService.getEntityById(id);
    }

    public String saveSetting(DesformSetting setting) {
        // An id is generated only when the setting has none. The save result is ignored, and the
        // id is returned either way.
        if(oConvertUtils.isEmpty(setting.get_id())) {
            setting.set_id(UUIDGenerator.generate());
        }
        settingService.saveEntity(setting);
        return setting.get_id();
    }

    public boolean updateSetting(DesformSetting setting) {
        return  settingService.updateEntity(setting);
    }

    public boolean updateSettingIncremental(String id, DesformSetting setting) {
        return settingService.updateEntityIncremental(id,setting);
    }

    @Override
    public boolean removeById(String id) {
        return settingService.removeEntityById(id);
    }


    /**
     * 根据设计器编码获取配置，用户参数不参与查询
     *
     * @param desformCode
     * @param createBy
     * @return
     */
    @Override
    public List<DesformSetting> selectList(String desformCode, String createBy) {
        // createBy is ignored; settings are shared by all users of the form.
        return this.selectList(desformCode);
    }
    @Override
    public List<DesformSetting> selectList(String desformCode) {
        LambdaQueryWrapper<DesignFormMongoTable> wrapper = new LambdaQueryWrapper<>();
        // Filters on the form code only, with no ordering.
        wrapper.eq(DesignFormMongoTable::getDesformCode,desformCode);
        return settingService.listByWrapper(wrapper);
    }

    @Override
    public boolean updateIncremental(String id, Object setting) {
        // Throws ClassCastException if the argument is not a DesformSetting; the same applies to
        // update and save.
        return updateSettingIncremental(id,(DesformSetting)setting);
    }

    @Override
    public boolean update(Object setting) {
        return updateSetting((DesformSetting) setting);
    }

    @Override
    public String save(Object setting) {
        return saveSetting((DesformSetting) setting);
    }

    @Override
    public Object findById(String saveId) {
        return loadSetting(saveId);
    }


}
