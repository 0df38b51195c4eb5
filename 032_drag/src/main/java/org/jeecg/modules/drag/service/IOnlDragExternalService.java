package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.DragLogDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认实现[具体的实现其他项目可以单独定义]
 */
public interface IOnlDragExternalService {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Logger logger = LoggerFactory.getLogger(IOnlDragExternalService.class);

    /**
     * 字典相关接口
     * @param codeList
     * @param tableDictList
     * @return
     */
    default Map<String, List<DragDictModel>> getManyDictItems(List<String> codeList, List<JSONObject> tableDictList) {
        logger.info("默认对外扩展接口方法getManyDictItems");
        // Returns null, not an empty map, so callers must check for null when no implementation
        // overrides this.
        return null;
    }

    /**
     * Looks up one dictionary by code; by default it only logs and returns null.
     */
    default List<DragDictModel> getDictItems(String dictCode) {
        logger.info("默认对外扩展接口方法getDictItems");
        return null;
    }

    /**
     * 添加日志相关接口
     * @param dto
     */
    default void addLog(DragLogDTO dto){
        // By default nothing is recorded; the call only writes this info line.
        logger.info("默认对外扩展接口方法addLog");
    }
    /**
     * Overload taking a plain message with numeric log and operation types; the default ignores
     * all three arguments.
     */
    default void addLog(String logMessage, int logType, int operateType){
        logger.info("默认对外扩展接口方法addLog");
    }

    /**
     * 获取字典数据相关接口
     * @param dictTable
     * @param dictText
     * @param dictCode
     * @return
     */
    default List<DragDictModel> getTableDictItems(String dictTable, String dictText, String dictCode) {
        // Table dictionary lookup by table, text and code columns; returns null unless overridden.
        logger.info("默认对外扩展接口方法getTableDictItems");
        return null;
    }

    /**
     * The category tree, user and department lookups below all take a list of ids and default to
     * logging and returning null.
     */
    default List<DragDictModel> getCategoryTreeDictItems(List<String> ids) {
        logger.info("默认对外扩展接口方法getCategoryTreeDictItems");
        return null;
    }

    default List<DragDictModel> getUserDictItems(List<String> ids) {
        logger.info("默认对外扩展接口方法getUserDictItems");
        return null;
    }

    default List<DragDictModel> getDeptsDictItems(List<String> ids) {
        logger.info("默认对外扩展接口方法getDeptsDictItems");
        return null;
    }

}
