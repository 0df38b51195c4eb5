package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGamePkKick;

/**
 * @Description: lehuo_game_pk_kick
 *
 */
public interface ILehuoGamePkKickService extends IService<LehuoGamePkKick> {

    /**
     * Removes every kick row of one PK.
     */
    void deleteByPkId(String pkId);

    /**
     * 根据对局id查询所有踢洞记录
     * @param pkId  对局id
     * @return  List<LehuoGamePkKick>
     */
	List<LehuoGamePkKick> getKicksOrderBySeq(String pkId);

    /**
     * 获取 组合中的 踢洞列表
     *
     * @param gameId 发起联队对局 1对2、1对1对1
     */
	List<LehuoGamePkKick> getKicksForPksOrderBySeq(String gameId);
}
