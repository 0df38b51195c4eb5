package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * @Description: 后台计算表达式的号
 */
@Data
public class JmExpBacker {
    /**
     * 匹配的唯一key
     */
    private String askey;
}
