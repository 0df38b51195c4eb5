package org.jeecg.modules.online.desform.dict.convert2;

import java.util.Map;

/**
 * 表单相关处理
 */
public interface WidgetHandler {

    // 分隔符
    String SEPARATOR = ",";

    /**
     * 数据写入前格式化
     * @param configVal
     * @return
     */
    Object format(String configVal);

    /**
     * 数据读取后格式化
     * @param value
     * @return
     */
    Object parse(String value);

    /**
     * handler配置项
     * @return
     */
    Map<String, String> getConfig();

}
