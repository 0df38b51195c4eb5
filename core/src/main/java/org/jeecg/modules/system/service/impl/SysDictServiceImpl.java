/*
 * Reads dictionary texts and items through the lazily injected system API, and turns an empty
 * translation into null.
 */
package org.jeecg.modules.system.service.impl;

import java.util.List;

import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.system.service.ISysDictService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The dictionaries, as the system API reads them.
 */
@Service
public class SysDictServiceImpl implements ISysDictService {

    private final ISysBaseAPI sysBaseAPI;

    public SysDictServiceImpl(@Lazy ISysBaseAPI sysBaseAPI) {
        this.sysBaseAPI = sysBaseAPI;
    }

    @Override
    public String queryDictTextByKey(String code, String key) {
        String text = sysBaseAPI.translateDict(code, key);
        // Both a missing and an empty translation come back as null, so callers need only a null
        // check; for example, "" gives null.
        return text == null || text.isEmpty() ? null : text;
    }

    @Override
    public List<DictModel> getDictItems(String code) {
        return sysBaseAPI.getDictItems(code);
    }
}
