package org.jeecg.modules.spapl.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.spapl.entity.SyPreAssembledPackingList;

/**
 * A 预装箱单 with its lines, as the import reads it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SyPreAssembledPackingListPage extends SyPreAssembledPackingList {
}
