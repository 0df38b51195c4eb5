/*
 * Declares typed access to the settings kept by code. For String, Boolean, Long, Integer, Double
 * and Float there is a setter, a plain getter and a getter with a default, and there is also
 * removal by code.
 */
package org.jeecg.modules.system.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.system.entity.SysConfig;

/**
 * System settings by code. Setting null removes a setting; a getter without a default answers
 * null, false or 0 when the setting is missing.
 */
public interface ISysConfigService extends IService<SysConfig> {

    void setString(String paramCode, String paramValue);

    void removeByParamCode(String paramCode);

    String getString(String paramCode);

    /**
     * The OrDefault getters answer the caller's fallback where the plain getter would answer null,
     * false or 0.
     */
    String getStringOrDefault(String paramCode, String defaultValue);

    void setBoolean(String paramCode, Boolean paramValue);

    Boolean getBoolean(String paramCode);

    Boolean getBooleanOrDefault(String paramCode, Boolean defaultValue);

    void setLong(String paramCode, Long paramValue);

    Long getLong(String paramCode);

    Long getLongOrDefault(String paramCode, Long defaultValue);

    void setInteger(String paramCode, Integer paramValue);

    Integer getInteger(String paramCode);

    Integer getIntegerOrDefault(String paramCode, Integer defaultValue);

    void setDouble(String paramCode, Double paramValue);

    Double getDouble(String paramCode);

    Double getDoubleOrDefault(String paramCode, Double defaultValue);

    void setFloat(String paramCode, Float paramValue);

    Float getFloat(String paramCode);

    Float getFloatOrDefault(String paramCode, Float defaultValue);
}
