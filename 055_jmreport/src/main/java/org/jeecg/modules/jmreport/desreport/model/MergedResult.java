package org.jeecg.modules.jmreport.desreport.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Whether a cell of an imported sheet lies in a merged region, and that region's bounds.
 */
@Data
@AllArgsConstructor
public class MergedResult {
    private boolean merged;
    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
}
