package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePk;

/**
 * A LehuoGamePk with its child rows, as the add and edit routes receive it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LehuoGamePkPage extends LehuoGamePk {
    private String pkIds;

    private String ruleType;

    private List<LehuoGamePk8421> user8421s;
}
