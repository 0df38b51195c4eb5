package org.jeecg.modules.drag.service;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.entity.OnlDragPageComp;

/**
 * 描述： IOnlDragPageCompService
 */
public interface IOnlDragPageCompService {

	 /**
     * 描述：增加组件关联页面
     * @param onlDragPageComp
     */
    void addOnlPageComp(OnlDragPageComp onlDragPageComp);

    /**
     * 描述：删除组件关联页面
     * @param onlDragPageComp
     */
    void deleteOnlPageComp(OnlDragPageComp onlDragPageComp);
    /**
     * Returns all component links of one page.
     */
    List<OnlDragPageComp> queryByPageId(String pageId);
    OnlDragPageComp getById(String id);
    void updateById(OnlDragPageComp compByPage);
    void deleteById(String id);

    /**
     * Returns the new copy, not the source. DragBaseApiImpl hands back its id as the new component
     * id.
     */
    OnlDragPageComp copyById(String id);
    /**
     * Builds default chart components for page id and returns a list of strings from that step.
     */
    List<String> createDefChart(String id, String name);
     /**
     * 跨应用引入组件之后，替换字段引用id的值
     *
     * @param pageComp
     * @param formCodeMap
     * @param formIdMap
     * @param dragIdMap
     * @param viewIdMap
     * @param bpmIdMap
     */
    void replaceConfigValue(OnlDragPageComp pageComp, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap, Map<String, String> viewIdMap, Map<String, String> bpmIdMap);
}
