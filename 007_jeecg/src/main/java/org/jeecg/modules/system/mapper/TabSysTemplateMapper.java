package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.system.entity.TabSysTemplate;

/**
 * Import templates (tab_sys_template).
 */
public interface TabSysTemplateMapper extends BaseMapper<TabSysTemplate> {
}
