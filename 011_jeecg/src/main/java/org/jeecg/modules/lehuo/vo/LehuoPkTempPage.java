package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;

@Data
public class LehuoPkTempPage {
    private List<LehuoPkTempLas> lehuoPkTempLasList;

    private List<LehuoPkTempRule> lehuoPkTempRuleList;
}
