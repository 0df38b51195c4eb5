package org.jeecg.modules.splt.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.splt.entity.SyPackingListTailoring;

/**
 * A 装箱单成衣 with its lines, as the export writes and the import reads it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SyPackingListTailoringPage extends SyPackingListTailoring {
}
