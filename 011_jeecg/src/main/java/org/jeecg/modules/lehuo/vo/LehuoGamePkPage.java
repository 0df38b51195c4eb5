package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoGamePk8421;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveScore;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;
import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;

@Data
public class LehuoGamePkPage {
    private List<LehuoGamePkGiveScore> giveScores;

    private List<LehuoGamePkGiveStroke> giveStrokes;

    private List<LehuoGamePkKick> kicks;

    private String pkIds;

    private String ruleType;

    private List<LehuoGamePk8421> user8421s;
}
