/*
 * Every method has a default body: both lookups return null and both addLog overloads do nothing,
 * so an implementation overrides only the hooks it backs.
 */
package org.jeecg.modules.drag.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.DragLogDTO;

public interface IOnlDragExternalService {

    /**
     * 多字典查询
     */
    default Map<String,List<DragDictModel>> getManyDictItems(List<String> codeList){
        // Callers must allow for null here.
        return null;
    }

    /**
     * 根据字典code获取字典列表
     */
    default List<DragDictModel> getDictItems(String dictCode) {
        return null;
    }

    /**
     * 记录操作日志
     */
    default void addLog(DragLogDTO logDTO) {

    };

    /**
     * 记录操作日志
     */
    default void addLog(String logContent, int logType, int operateType) {
    }

}
