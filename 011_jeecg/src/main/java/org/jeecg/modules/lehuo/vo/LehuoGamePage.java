package org.jeecg.modules.lehuo.vo;

import java.util.List;
import lombok.Data;
import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;

@Data
public class LehuoGamePage {
    private String courseId;

    private List<LehuoCourseFairway> fairways;

    private List<LehuoGameHole> holes;

    private String matchId;

    private List<LehuoGameScore> scores;

    private List<LehuoGameUser> users;
}
