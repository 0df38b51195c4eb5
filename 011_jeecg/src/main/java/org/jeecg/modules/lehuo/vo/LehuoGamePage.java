package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;

/**
 * A LehuoGame with its child rows, as the add and edit routes receive it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LehuoGamePage extends LehuoGame {
    private List<LehuoGameHole> holes;

    private List<LehuoGameScore> scores;
}
