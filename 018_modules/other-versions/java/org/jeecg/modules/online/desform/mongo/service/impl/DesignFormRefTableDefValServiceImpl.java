/*
 * Stores per-widget default-value sync settings of a form design in their own repository, keyed by
 * form code plus widget key. getDefaultValDbSync takes the "defaultValDbSync" block out of the
 * design JSON and writes the JSON back without it. updateByDesignForm then applies that block,
 * deleting entries named in removeKeys and upserting entries in changes. Spring registers the
 * service only when DefValSyncCondition holds.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.online.desform.datafactory.condition.DefValSyncCondition;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormRefTableDefValDao;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.stereotype.Service;

/**
 * @Description: DesignFormRefTableDefValService
 */
@Conditional(DefValSyncCondition.class)
@Service("designFormRefTableDefValServiceImpl")
public class DesignFormRefTableDefValServiceImpl implements IDesignFormRefTableDefValService {

    /**
     * Holds the settings and is queried by example on form code and widget key.
     */
    @Autowired
    private DesignFormRefTableDefValDao defaultValDao;

    @Override
    public JSONObject getDefaultValDbSync(DesignForm designForm) {
        try {
            String designJson = designForm.getDesformDesignJson();
            JSONObject json = JSONObject.parseObject(designJson);
            JSONObject defaultValDbSync = json.getJSONObject("defaultValDbSync");
            if (defaultValDbSync == null) {
                return null;
            }
            designForm.getDesformCode();
            json.remove("defaultValDbSync");
            designForm.setDesformDesignJson(json.toJSONString());
            return defaultValDbSync;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void updateByDesignForm(String desformCode, JSONObject defaultValDbSync) {
        // A null block does nothing. Removals run before changes, so a widget key present in both
        // lists is deleted and then saved again.
        try {
            // 获取被删除的字段
            if (defaultValDbSync == null) {
                return;
            }
            JSONArray removeKeys = defaultValDbSync.getJSONArray("removeKeys");
            if (removeKeys != null && removeKeys.size() > 0) {
                for (int i = 0; i < removeKeys.size(); i++) {
                    String widgetKey = removeKeys.getString(i);
                    DesignFormRefTableDefVal defaultVal = this.getOne(desformCode, widgetKey);
                    if (defaultVal != null) {
                        defaultValDao.delete(defaultVal);
                    }
                }
            }

            // 保存或更新同步的配置
            JSONObject changes = defaultValDbSync.getJSONObject("changes");
            if (changes != null) {
                List<DesignFormRefTableDefVal> saveList = new ArrayList<>();
                for (String key : changes.keySet()) {
                    // Each changes entry is bound to the entity and forced to this form code
                    // before the lookup.
                    DesignFormRefTableDefVal defaultVal = changes.getObject(key, DesignFormRefTableDefVal.class);
                    defaultVal.setDesformCode(desformCode);
                    // 如果存在需要保持ID
                    DesignFormRefTableDefVal oldVal = this.getOne(defaultVal.getDesformCode(), defaultVal.getWidgetKey());
                    // Reusing the stored id makes the save overwrite the existing entry instead of
                    // adding a second one for the same widget; new entries get a fresh id.
                    if (oldVal != null) {
                        defaultVal.setId(oldVal.getId());
                    } else {
                        defaultVal.setId(IdWorker.getIdStr());
                    }
                    saveList.add(defaultVal);
                }
                if (saveList.size() > 0) {
                    defaultValDao.saveAll(saveList);
                }
            }
        } catch (Exception e) {
            // Failures are rethrown unchecked, unlike getDefaultValDbSync, which turns them into
            // null.
            throw new RuntimeException(e);
        }
    }


    @Override
    public DesignFormRefTableDefVal getOne(String desformCode, String widgetKey) {
        DesignFormRefTableDefVal queryEntity = new DesignFormRefTableDefVal();
        queryEntity.setDesformCode(desformCode);
        queryEntity.setWidgetKey(widgetKey);
        ExampleMatcher matcher = ExampleMatcher.matching();
        Example<DesignFormRefTableDefVal> example = Example.of(queryEntity, matcher);
        return defaultValDao.findOne(example).orElse(null);
    }

    @Override
    public List<DesignFormRefTableDefVal> listByDesformCode(String desformCode) {
        DesignFormRefTableDefVal queryEntity = new DesignFormRefTableDefVal();
        queryEntity.setDesformCode(desformCode);
        ExampleMatcher matcher = ExampleMatcher.matching();
        Example example = Example.of(queryEntity, matcher);
        return defaultValDao.findAll(example);
    }

    private void clearIrrelevantConfig(DesignFormRefTableDefVal defaultVal) {
        // Keeps only the config that matches the type: "query" drops the fixed data, and any other
        // type, including null, drops the query config.
        if ("query".equals(defaultVal.getType())) {
            defaultVal.setFixedData(null);
        } else {
            defaultVal.setQueryConfig(null);
        }
    }


    @Override
    public DesignFormRefTableDefVal saveOrUpdate(DesignFormRefTableDefVal saveEntity) {
        this.clearIrrelevantConfig(saveEntity);
        return defaultValDao.save(saveEntity);
    }

    @Override
    public List<DesignFormRefTableDefVal> saveOrUpdateBatch(List<DesignFormRefTableDefVal> entityList) {
        entityList.forEach(this::clearIrrelevantConfig);
        return defaultValDao.saveAll(entityList);
    }
}
