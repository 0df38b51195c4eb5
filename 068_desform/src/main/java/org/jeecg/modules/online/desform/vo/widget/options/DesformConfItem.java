package org.jeecg.modules.online.desform.vo.widget.options;

import lombok.Data;

/**
 * 组件配置中的表：表名、存储的字段与显示的字段
 */
@Data
public class DesformConfItem {
    /**
     * 表名
     */
    private String name;
    /**
     * 存储的字段
     */
    private String code;
    /**
     * 显示的字段
     */
    private String text;
}
