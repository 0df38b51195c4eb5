/*
 * Service for LehuoGameHole, the holes of one game, on MyBatis-Plus IService. Besides generic CRUD
 * it reads holes by game, orders them, fetches one by game and hole id, and creates a game's holes
 * from a list of course fairways.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoGameHole;

/**
 * @Description: lehuo_game_hole
 *
 */
public interface ILehuoGameHoleService extends IService<LehuoGameHole> {

    public List<LehuoGameHole> selectByMainId(String mainId);
    List<LehuoGameHole> getHolesOrderByScoreSeq(String gameId);
    /**
     * Works on a list the caller already holds and hands back the sorted list.
     */
    public List<LehuoGameHole> sortListGameHoleForGame(List<LehuoGameHole> gameHoles);
    public LehuoGameHole getByGameIdAndHoleId(String gameId, String holeId);
    void addByFairways(String gameId, List<LehuoCourseFairway> fairways);
}
