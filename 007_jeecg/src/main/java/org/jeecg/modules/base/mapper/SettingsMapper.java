package org.jeecg.modules.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.base.entity.Settings;

/**
 * The back-office settings (sys_settings).
 */
public interface SettingsMapper extends BaseMapper<Settings> {
}
