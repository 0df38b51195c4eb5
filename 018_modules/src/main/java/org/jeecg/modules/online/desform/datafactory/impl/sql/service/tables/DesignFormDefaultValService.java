/*
 * Keeps each form's per-widget default-value settings, with storage handed to the injected table
 * service. getDefaultValDbSync takes the "defaultValDbSync" block out of the form's design JSON
 * and writes the stripped JSON back onto the form. updateByDesignForm then applies that block in
 * two steps: it deletes the widget keys listed in "removeKeys", then upserts the entries in
 * "changes". An upsert reuses the id already stored for the same form code and widget key, or
 * generates a new one. saveOrUpdate then chooses between insert and update by looking that id up.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.tables;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.api.DesignFormRefTableDefValService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 默认值表单关联配置表 服务实现类
 * </p>
 */
@Slf4j
@Conditional(SqlDataFactory.class)
@Service("designFormRefTableDefValServiceImpl")
@RequiredArgsConstructor
public class DesignFormDefaultValService implements IDesignFormRefTableDefValService {

    /**
     * Storage back end for all reads and writes; this class only adds id assignment and config
     * cleanup on top of it.
     */
    private final DesignFormRefTableDefValService tableService;

    @Override
    public JSONObject getDefaultValDbSync(DesignForm designForm) {
        try {
            String designJson = designForm.getDesformDesignJson();
            // A null or malformed design JSON makes this or the next line throw, and the catch
            // below turns that into a null result.
            JSONObject json = JSONObject.parseObject(designJson);
            JSONObject defaultValDbSync = json.getJSONObject("defaultValDbSync");
            if (defaultValDbSync == null) {
                return null;
            }
            // Runs only when the block exists, so a form without it keeps its JSON unchanged; the
            // form object is changed in place and the caller must persist it.
            json.remove("defaultValDbSync");
            designForm.setDesformDesignJson(json.toJSONString());
            return defaultValDbSync;
        }catch (Exception e) {
            log.error("解析表单默认值配置失败", e);
            return null;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateByDesignForm(String desformCode, JSONObject defaultValDbSync) {
        // A null result from getDefaultValDbSync lands here, so nothing is removed or saved.
        if(defaultValDbSync == null) {
            return;
        }
        // 移除默认值设置项
        removeDefaultVals(desformCode, defaultValDbSync.getJSONArray("removeKeys"));
        // 保存默认值设置项
        saveDefaultVals(desformCode, defaultValDbSync.getJSONObject("changes"));
    }

    /**
     * 移除默认值设置项
     */
    private void removeDefaultVals(String desformCode, JSONArray removeKeys) {
        // Each key is looked up by form code plus widget key; keys with no stored row are skipped
        // silently.
        if(removeKeys != null && !removeKeys.isEmpty()) {
            for(int i = 0; i < removeKeys.size(); i++) {
                DesignFormRefTableDefVal defaultVal = this.getOne(desformCode, removeKeys.getString(i));
                if(defaultVal != null) {
                    this.tableService.removeEntityById(defaultVal.getId());
                }
            }
        }
    }


    /**
     * 保存默认值设置项
     */
    private void saveDefaultVals(String desformCode, JSONObject changes) {
        // A null or empty "changes" leaves the stored values as they are, even after removals ran.
        if(changes == null || changes.isEmpty()) {
            return;
        }
        List<DesignFormRefTableDefVal> saveList = new ArrayList<>();
        for(String key : changes.keySet()) {
            // The map key itself is never used; the lookup below relies on the widgetKey inside
            // each value.
            DesignFormRefTableDefVal defaultVal = changes.getObject(key,  DesignFormRefTableDefVal.class);
            defaultVal.setDesformCode(desformCode);
            DesignFormRefTableDefVal oldVal = this.getOne(desformCode, defaultVal.getWidgetKey());
            // For example, if widget "input_1" already has a row with id "123", the change gets
            // "123" and becomes an update; otherwise it gets a fresh IdWorker string and becomes
            // an insert.
            defaultVal.setId(oldVal == null ? IdWorker.getIdStr() : oldVal.getId());
            saveList.add(defaultVal);
        }
        this.saveOrUpdateBatch(saveList);
    }


    @Override
    public DesignFormRefTableDefVal getOne(String desformCode, String widgetKey) {
        return this.tableService.getByCodeAndFilterKey(desformCode, widgetKey);
    }

    @Override
    public List<DesignFormRefTableDefVal> listByDesformCode(String desformCode) {
        return this.tableService.listByCode(desformCode);
    }

    @Override
    public DesignFormRefTableDefVal saveOrUpdate(DesignFormRefTableDefVal saveEntity) {
        // Strips the config that does not match the type before anything is stored.
        this.clearUnusedConfig(saveEntity);
        if(oConvertUtils.isEmpty(saveEntity.getId())) {
            saveEntity.setId(IdWorker.getIdStr());
        }
        // Ids generated just above also go through this lookup; a missing row means insert.
        DesignFormRefTableDefVal oldEntity = this.tableService.getEntityById(saveEntity.getId());
        if(oldEntity == null) {
            this.tableService.saveEntity(saveEntity);
        }else {
            this.tableService.updateEntity(saveEntity);
        }
        return saveEntity;
    }

    @Override
    public List<DesignFormRefTableDefVal> saveOrUpdateBatch(List<DesignFormRefTableDefVal> entityList) {
        // Each element is changed in place (id, cleared config), and the same list is returned.
        entityList.forEach(this::saveOrUpdate);
        return entityList;
    }

    private void clearUnusedConfig(DesignFormRefTableDefVal defaultVal) {
        // Type "query" keeps queryConfig and drops fixedData; any other type, null included, keeps
        // fixedData and drops queryConfig.
        if("query".equals(defaultVal.getType())) {
            defaultVal.setFixedData(null);
        }else {
            defaultVal.setQueryConfig(null);
        }
    }
}
