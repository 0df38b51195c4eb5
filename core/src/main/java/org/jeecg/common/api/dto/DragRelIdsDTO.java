package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The old-to-new mappings a copied app's dashboards are pointed at.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DragRelIdsDTO implements Serializable {
    /** The chart or page the mappings are for, null for all pages of the app. */
    private String id;
    private Map<String, String> formCodeMapping;
    private Map<String, String> formIdMapping;
    private Map<String, String> viewMenuIdMapping;
    private Map<String, String> viewIdMapping;
    private Map<String, String> processIdMapping;
    private Map<String, String> dictCodeMapping;
}
