package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.DragLogDTO;

/**
 * 外部数据查询接口
 *
 */
public interface IOnlDragExternalService {

    /**
     * 多字典查询
     *
     * @param codeList      字典编码列表
     * @param tableDictList 表字典参数
     * @return
     */
    public default Map<String, List<DragDictModel>> getManyDictItems(List<String> codeList,  List<JSONObject> tableDictList) {
        // The default returns null, not an empty map. Callers must check for null unless a bean
        // overrides this.
        return null;
    }

    /**
     * 获取字典数据
     *
     * @param dictCode 字典code
     * @return
     */
    public default List<DragDictModel> getDictItems(String dictCode) {
        // This also defaults to null. The addLog defaults below do nothing at all.
        return null;
    }

    /**
     * 记录日志（通用方法）
     *
     * @param dto
     */
    public default void addLog(DragLogDTO dto) {
    }

    /**
     * 记录日志（快速添加）
     *
     * @param logMsg
     * @param logType
     * @param operateType
     */
    public default void addLog(String logMsg, int logType, int operateType) {
    }

    /**
     * 查询表字典
     *
     * @param dictTable 表名
     * @param dictText  显示字段
     * @param dictCode  存储字段
     * @return
     */
    public default List<DragDictModel> getTableDictItems(String dictTable, String dictText, String dictCode) {
        // This returns null by default, like the other lookups.
        return null;
    }

}
