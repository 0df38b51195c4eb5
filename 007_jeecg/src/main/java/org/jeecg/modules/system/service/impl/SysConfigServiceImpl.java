/*
 * Keeps key-value system settings in the sys config table, behind a Spring cache named "sysConfig"
 * keyed by paramCode. Every typed value is stored as a string through setString and read back
 * through getString, then parsed. Each setter evicts the key's cache entry, so the next read goes
 * to the database. A null value removes the setting. A blank or missing one makes each getter
 * return its default.
 */
package org.jeecg.modules.system.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.system.entity.SysConfig;
import org.jeecg.modules.system.mapper.SysConfigMapper;
import org.jeecg.modules.system.service.ISysConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class SysConfigServiceImpl extends ServiceImpl<SysConfigMapper, SysConfig> implements ISysConfigService {

    private static final Logger log = LoggerFactory.getLogger(SysConfigServiceImpl.class);

    @Override

    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setString(String paramCode, String paramValue) {
        // The lookup by paramCode decides between insert, update and delete below; paramCode is
        // treated as unique.
        SysConfig sysConfig = ((SysConfigMapper)getBaseMapper()).getByParamCode(paramCode);
        // paramValue为null，表示无效或删除；添加操作时忽略，更新时删除
        if (sysConfig == null) {
            // With no existing row, a null value has nothing to delete and nothing to insert, so
            // it is only logged.
            if (paramValue == null) {
                log.info("paramValue is null, paramCode: {}, 忽略。", paramCode);
            } else {
                sysConfig = new SysConfig();
                sysConfig.setParamCode(paramCode);
                sysConfig.setParamValue(paramValue);
                save(sysConfig); // insert
                log.info("新增配置, {}:{}", paramCode, paramValue);
            }
        } else {
            if (paramValue == null) {
                log.info("paramValue is null, paramCode: {}, 删除配置。", paramCode);
                // An existing row with a null value is deleted, so a later read returns the
                // caller's default.
                this.removeById(sysConfig.getId());
            } else {
                sysConfig.setParamValue(paramValue);
                updateById(sysConfig);
                log.info("更新配置, {}:{}", paramCode, paramValue);
            }
        }
    }

    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void removeByParamCode(String paramCode) {
        // Missing codes are a no-op, but the cache entry for the key is still evicted.
        SysConfig sysConfig = ((SysConfigMapper)getBaseMapper()).getByParamCode(paramCode);
        if (sysConfig != null) {
            this.removeById(sysConfig.getId());
        }
    }

    @Override
    public String getString(String paramCode) {
        // A missing setting yields null here, while the typed getters turn null or blank into
        // their own defaults.
        return getStringOrDefault(paramCode, null);
    }

    @Override
    @Cacheable(value = "sysConfig", key = "#paramCode", unless = "#result == #defaultValue")
    public String getStringOrDefault(String paramCode, String defaultValue) {
        SysConfig sysConfig = ((SysConfigMapper)getBaseMapper()).getByParamCode(paramCode);
        if (sysConfig == null) {
            return defaultValue;
        }
        return sysConfig.getParamValue();
    }


    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setBoolean(String paramCode, Boolean paramValue) {
        if (paramValue == null) {
            removeByParamCode(paramCode);
        } else {
            // Booleans are stored as "1" or "0".
            setString(paramCode, paramValue ? "1" : "0");
        }
    }

    @Override
    public Boolean getBoolean(String paramCode) {
        // A missing or blank setting reads as false.
        return getBooleanOrDefault(paramCode, false);
    }

    @Override
    public Boolean getBooleanOrDefault(String paramCode, Boolean defaultValue) {
        String paramValue = getString(paramCode);
        if (StringUtils.isBlank(paramValue)) {
            return defaultValue;
        }
        // Only "1", "true" or "on" (case-insensitive) count as true; any other non-blank text,
        // such as "yes", reads as false.
        return "1".equals(paramValue) || "true".equalsIgnoreCase(paramValue) || "on".equalsIgnoreCase(paramValue);
    }

    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setLong(String paramCode, Long paramValue) {
        if (paramValue == null) {
            removeByParamCode(paramCode);
        } else {
            setString(paramCode, paramValue.toString());
        }
    }

    @Override
    public Long getLong(String paramCode) {
        // A missing or blank setting reads as 0.
        return getLongOrDefault(paramCode, 0L);
    }

    @Override
    public Long getLongOrDefault(String paramCode, Long defaultValue) {
        String paramValue = getString(paramCode);
        if (StringUtils.isBlank(paramValue)) {
            return defaultValue;
        }
        // Non-blank text that isn't a whole number throws NumberFormatException; the default is
        // returned only for blank or missing values.
        return Long.parseLong(paramValue);
    }

    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setInteger(String paramCode, Integer paramValue) {
        if (paramValue == null) {
            removeByParamCode(paramCode);
        } else {
            setString(paramCode, paramValue.toString());
        }
    }

    @Override
    public Integer getInteger(String paramCode) {
        return getIntegerOrDefault(paramCode, 0);
    }


    @Override
    public Integer getIntegerOrDefault(String paramCode, Integer defaultValue) {
        String paramValue = getString(paramCode);
        if (StringUtils.isBlank(paramValue)) {
            return defaultValue;
        }
        // Values outside the int range or with decimals, such as "1.5", throw
        // NumberFormatException.
        return Integer.parseInt(paramValue);
    }

    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setDouble(String paramCode, Double paramValue) {
        if (paramValue == null) {
            removeByParamCode(paramCode);
        } else {
            // Stored in Double.toString form, e.g. 2.0 becomes "2.0", which parseDouble reads back
            // to the same value.
            setString(paramCode, paramValue.toString());
        }
    }

    @Override
    public Double getDouble(String paramCode) {
        return getDoubleOrDefault(paramCode, 0.0D);
    }

    @Override
    public Double getDoubleOrDefault(String paramCode, Double defaultValue) {
        String paramValue = getString(paramCode);
        if (StringUtils.isBlank(paramValue)) {
            return defaultValue;
        }
        // Blank values fall back to the default, but malformed text throws NumberFormatException.
        return Double.parseDouble(paramValue);
    }


    @Override
    @CacheEvict(value = "sysConfig", key = "#paramCode")
    public void setFloat(String paramCode, Float paramValue) {
        if (paramValue == null) {
            removeByParamCode(paramCode);
        } else {
            // Float.toString form is stored, so 0.1F is saved as "0.1".
            setString(paramCode, paramValue.toString());
        }
    }

    @Override
    public Float getFloat(String paramCode) {

        return getFloatOrDefault(paramCode, 0.0F);
    }

    @Override
    public Float getFloatOrDefault(String paramCode, Float defaultValue) {
        String paramValue = getString(paramCode);
        if (StringUtils.isBlank(paramValue)) {
            return defaultValue;
        }
        // Returns 0.0F by way of getFloat when the setting is missing.
        return Float.parseFloat(paramValue);
    }
}
