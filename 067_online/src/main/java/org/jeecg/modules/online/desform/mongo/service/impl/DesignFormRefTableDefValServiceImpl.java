/*
 * Stores default values for a design form's linked-table widgets as MongoDB documents keyed by
 * form code and widget key; the bean exists only when the MongoDataFactory condition matches.
 * getDefaultValDbSync pulls the pending "defaultValDbSync" block out of a form's design JSON, and
 * updateByDesignForm applies such a block. It first deletes the rows named in removeKeys, then
 * inserts or updates the rows in changes. getOne and listByDesformCode look rows up by example,
 * and the saveOrUpdate methods clear the unused half of each value by type before saving.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormRefTableDefValDao;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * 表单设计器关联表默认值服务实现类
 *
 */
@Conditional(MongoDataFactory.class)
@Service("designFormRefTableDefValServiceImpl")
public class DesignFormRefTableDefValServiceImpl implements IDesignFormRefTableDefValService {

    /**
     * Spring Data repository for DesignFormRefTableDefVal documents.
     */
    @Autowired
    private DesignFormRefTableDefValDao defaultValDao;

    /**
     * Returns the block and strips it from the design JSON held by the passed DesignForm; the form
     * is changed only in memory here. A missing block, a null or unparsable design JSON, or any
     * other exception gives null, and the stack trace is printed.
     */
    @Override
    public JSONObject getDefaultValDbSync(DesignForm designForm) {
        // 从DesignForm中解析关联默认值
        try {
            String designJson = designForm.getDesformDesignJson();
            JSONObject json = JSONObject.parseObject(designJson);
            JSONObject defaultValDbSync = json.getJSONObject("defaultValDbSync");
            if (defaultValDbSync == null) {
                return null;
            }
            designForm.getDesformCode();
            // 删除defaultValDbSync属性，更新DesignForm
            json.remove("defaultValDbSync");
            designForm.setDesformDesignJson(json.toJSONString());
            return defaultValDbSync;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The keys of changes are not used: the widget key comes from each value. Each value reuses
     * the stored id when its form code and widget key already exist, and otherwise gets a new
     * IdWorker id, so save replaces a row rather than adding a duplicate. Rows saved from changes
     * do not pass through checkDefaultVal.
     */
    @Override
    public void updateByDesignForm(String desformCode, JSONObject defaultValDbSync) {
        // 如果defaultValDbSync为空，忽略
        try {
            if (defaultValDbSync == null) {
                return;
            }
            // 物理删除removeKeys里面的值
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
            // 处理更新逻辑
            JSONObject changes = defaultValDbSync.getJSONObject("changes");
            if (changes != null) {
                List<DesignFormRefTableDefVal> saveList = new ArrayList<>();

                for (String key : changes.keySet()) {
                    DesignFormRefTableDefVal defaultVal = changes.getObject(key, DesignFormRefTableDefVal.class);
                    defaultVal.setDesformCode(desformCode);
                    // 根据desformCode，widgetKey查询是新增还是更新
                    DesignFormRefTableDefVal oldVal = this.getOne(defaultVal.getDesformCode(), defaultVal.getWidgetKey());
                    if(oldVal != null) {
                        defaultVal.setId(oldVal.getId());
                    } else {
                        defaultVal.setId(IdWorker.getIdStr());
                    }
                    saveList.add(defaultVal);
                }
                if(saveList.size() > 0) {
                    defaultValDao.saveAll(saveList);
                }
            }
        } catch (Exception e) {
            // Any failure is passed on to the caller; rows saved or deleted before it stay.
            throw new RuntimeException(e);
        }
    }

    /**
     * The example matcher ignores null probe properties, so a null widgetKey leaves only
     * desformCode in the match.
     */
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
        Example<DesignFormRefTableDefVal> example = Example.of(queryEntity, matcher);

        return defaultValDao.findAll(example);
    }

    /**
     * 按类型清理默认值：查询类型清空固定值，否则清空查询配置
     */
    private void checkDefaultVal(DesignFormRefTableDefVal defaultVal) {
        // Any type other than "query", including null, keeps fixedData and drops queryConfig.
        if ("query".equals(defaultVal.getType())) {
            defaultVal.setFixedData(null);
        } else {
            defaultVal.setQueryConfig(null);
        }
    }

    /**
     * Clears the unused half of the entity by type, then saves it. save inserts or replaces by id.
     */
    @Override
    public DesignFormRefTableDefVal saveOrUpdate(DesignFormRefTableDefVal saveEntity) {
        this.checkDefaultVal(saveEntity);
        return defaultValDao.save(saveEntity);
    }

    @Override
    public List<DesignFormRefTableDefVal> saveOrUpdateBatch(List<DesignFormRefTableDefVal> entityList) {
        // Each entity is changed in place before the batch save.
        entityList.forEach(e->this.checkDefaultVal(e));
        return defaultValDao.saveAll(entityList);
    }
}
