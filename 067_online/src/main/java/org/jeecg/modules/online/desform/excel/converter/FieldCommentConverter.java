package org.jeecg.modules.online.desform.excel.converter;

import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;

/**
 * Converts one field between its stored value and its Excel text. converterToVal and checkVal
 * throw JeecgBootException on bad import input, which ConvertUtil records as row errors.
 */
public interface FieldCommentConverter {

    /**
     * 填写的值转换为数据库真实保存的值
     * @param value
     * @return
     */
    public Object converterToVal(String value) throws JeecgBootException;
    
    /**
     * 获取到的值转换为要导出的值
     * @param value
     * @return
     */
    public Object converterToTxt(String value);
    
    /**
     * 获取转换器里面的配置
     * @return
     */
    public Map<String,String> getConfig();

    /**
     * 关联记录导入id时，校验并转换该值
     * @param value
     * @return
     */
    public Object checkVal(String value) throws JeecgBootException;
}
