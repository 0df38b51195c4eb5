/*
 * Answers the dashboard module's requests for dictionary items and log writes by handing them to
 * the system API and the common base service. Dictionary entries come back as DictModel and the
 * private drag helper turns them into DragDictModel value and text pairs. Log DTOs are copied
 * property by property into the system's LogDTO before being recorded. Both collaborators are
 * injected lazily, so they are resolved on first use rather than at startup.
 */
package org.jeecg.config.jimureport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.common.api.dto.LogDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.DragLogDTO;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The program's side of the dashboards' outside service (IOnlDragExternalService, whose default only
 * logs): the system's dictionaries and table dictionaries, and its operation log.
 */
@Component
public class DragExternalService implements IOnlDragExternalService {

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Lazy
    @Autowired
    private BaseCommonService baseCommonService;

    /** The items of each dictionary code, and of each table dictionary (dictTable, dictText, dictField) under its dictField. */
    @Override
    public Map<String, List<DragDictModel>> getManyDictItems(List<String> codeList, List<JSONObject> tableDictList) {
        Map<String, List<DragDictModel>> dicts = new HashMap<>();
        // A null list skips that source, so two null arguments give an empty map.
        if (codeList != null) {
            sysBaseApi.getManyDictItems(codeList).forEach((code, items) -> dicts.put(code, drag(items)));
        }
        if (tableDictList != null) {
            for (JSONObject dict : tableDictList) {
                // Table dictionaries are keyed by dictField, so a later entry with the same
                // dictField replaces an earlier one, and it also replaces a code key of the same
                // text.
                dicts.put(dict.getString("dictField"), drag(sysBaseApi.queryTableDictItemsByCode(dict.getString("dictTable"),
                        dict.getString("dictText"), dict.getString("dictField"))));
            }
        }
        return dicts;
    }

    @Override
    public List<DragDictModel> getDictItems(String dictCode) {
        return drag(sysBaseApi.getDictItems(dictCode));
    }

    @Override
    public void addLog(DragLogDTO dto) {
        LogDTO log = new LogDTO();
        // copyProperties copies only properties whose names and types match in both classes; the
        // rest keep LogDTO's defaults.
        BeanUtils.copyProperties(dto, log);
        baseCommonService.addLog(log);
    }

    @Override
    public void addLog(String logMessage, int logType, int operateType) {
        baseCommonService.addLog(logMessage, logType, operateType);
    }

    /**
     * The list passed in must not be null, since it is streamed directly.
     */
    private static List<DragDictModel> drag(List<DictModel> items) {
        return items.stream().map(item -> new DragDictModel(item.getValue(), item.getText())).collect(Collectors.toList());
    }
}
