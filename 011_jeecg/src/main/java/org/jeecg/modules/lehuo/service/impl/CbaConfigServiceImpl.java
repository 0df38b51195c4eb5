/*
 * Reads and writes key/value settings stored as CbaConfig rows. Each key is looked up first as the
 * row id and then as the field column. The read methods and the save methods share the private
 * find lookup, so a setting is found the same way whichever of the two columns holds the key.
 * Saving changes the row that was found, or inserts a new row whose id and field are both the key.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.mapper.CbaConfigMapper;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.springframework.stereotype.Service;

/**
 * Settings by key: a row's id and field are both the key (callers read rows by id), value the setting.
 */
@Service
public class CbaConfigServiceImpl extends ServiceImpl<CbaConfigMapper, CbaConfig> implements ICbaConfigService {

    @Override
    public String getConfigValue(String key) {
        CbaConfig config = find(key);
        return config == null ? null : config.getValue();
    }

    @Override
    public String getConfigValue(String key, String defaultValue) {
        String value = getConfigValue(key);
        // A stored empty value falls back to defaultValue, the same as a missing row.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @Override
    public void saveConfig(String key, String value) {
        saveConfig(key, value, null);
    }

    @Override
    public void saveConfig(String key, String value, String desc) {
        CbaConfig config = find(key);
        if (config == null) {
            config = new CbaConfig();
            config.setId(key);
            config.setField(key);
        }
        config.setValue(value);
        // A null description leaves any existing description as it is, so the two-argument save
        // never clears it.
        if (desc != null) {
            config.setDescription(desc);
        }
        saveOrUpdate(config);
    }

    private CbaConfig find(String key) {
        CbaConfig config = getById(key);
        // Passing false makes getOne return the first match instead of throwing when several rows
        // share the same field.
        return config != null ? config : getOne(new LambdaQueryWrapper<CbaConfig>().eq(CbaConfig::getField, key), false);
    }
}
