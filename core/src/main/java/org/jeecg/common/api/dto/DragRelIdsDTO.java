package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The old-to-new mappings a copied app's dashboards are pointed at: form codes and ids, dashboard
 * menus, views, processes and dictionary codes.
 */
@Data
@NoArgsConstructor
public class DragRelIdsDTO implements Serializable {
    /** The chart or page the mappings are for, null for all pages of the app. */
    private String id;
    private Map<String, String> formCodeMap;
    private Map<String, String> formIdMap;
    private Map<String, String> dragIdMap;
    private Map<String, String> viewIdMap;
    private Map<String, String> bpmIdMap;
    private Map<String, String> dictCodeMap;
    private Integer tenantId;

    public DragRelIdsDTO(String id, Map<String, String> formCodeMap, Map<String, String> formIdMap, Map<String, String> dragIdMap,
                         Map<String, String> viewIdMap, Map<String, String> bpmIdMap, Map<String, String> dictCodeMap) {
        this.id = id;
        this.formCodeMap = formCodeMap;
        this.formIdMap = formIdMap;
        this.dragIdMap = dragIdMap;
        this.viewIdMap = viewIdMap;
        this.bpmIdMap = bpmIdMap;
        this.dictCodeMap = dictCodeMap;
    }
}
