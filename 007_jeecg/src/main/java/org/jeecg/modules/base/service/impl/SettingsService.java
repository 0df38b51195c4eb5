package org.jeecg.modules.base.service.impl;

import org.jeecg.modules.base.entity.Settings;
import org.jeecg.modules.base.mapper.SettingsMapper;
import org.jeecg.modules.base.vo.SettingsVo;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

/**
 * Keeps the system's one row of back-office settings.
 */
@Service
public class SettingsService extends ServiceImpl<SettingsMapper, Settings> {

    /** The id of the one settings row. */
    static final String SETTINGS_ID = "1";

    /** Stores the settings as the one row, replacing what was there. */
    public void saveSettings(Settings settings) {
        settings.setId(SETTINGS_ID);
        saveOrUpdate(settings);
    }

    /** The stored settings; empty when none were saved yet. */
    public SettingsVo querySettings() {
        SettingsVo vo = new SettingsVo();
        Settings settings = getById(SETTINGS_ID);
        if (settings != null) {
            BeanUtils.copyProperties(settings, vo);
        }
        return vo;
    }
}
