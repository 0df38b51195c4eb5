package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;

/**
 * @Description: 乐活赛事报名接口
 *
 */
public interface ILehuoGameUserService extends IService<LehuoGameUser> {

    /**
     * 获取该对局下所有玩家
     *
     * @param gameId 对局ID
     * @return List<LehuoGameUser>
     */
    List<LehuoGameUser> getUsersByGameId(String gameId);

    /**
     * 检测是否在场上
     *
     * @param game     对局
     * @param gameUser 对局玩家
     * @return Boolean
     */
    Boolean checkLoginUserInGame(LehuoGame game, List<LehuoGameUser> gameUser);
}
