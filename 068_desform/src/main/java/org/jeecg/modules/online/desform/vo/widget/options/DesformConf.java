package org.jeecg.modules.online.desform.vo.widget.options;

import lombok.Data;

/**
 * 组件配置（options.conf）：树形、分类等组件取数的表配置
 */
@Data
public class DesformConf {
    /**
     * 取数的表
     */
    private DesformConfItem table;
}
