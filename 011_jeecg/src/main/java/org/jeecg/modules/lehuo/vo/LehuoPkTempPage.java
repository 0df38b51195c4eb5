package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.lehuo.entity.LehuoPkTemp;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;

/**
 * A LehuoPkTemp with its child rows, as the add and edit routes receive it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LehuoPkTempPage extends LehuoPkTemp {
    private List<LehuoPkTempLas> lehuoPkTempLasList;

    private List<LehuoPkTempRule> lehuoPkTempRuleList;
}
