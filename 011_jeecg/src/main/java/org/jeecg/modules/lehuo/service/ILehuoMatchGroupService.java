package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoGame;
import org.jeecg.modules.lehuo.entity.LehuoMatchGroup;
import org.jeecg.modules.lehuo.vo.LehuoMatchGroupGameVo;

/**
 * @Description: lehuo_match_group
 *
 */
public interface ILehuoMatchGroupService extends IService<LehuoMatchGroup> {
    /**
     * 获取赛事下的所有分组
     *
     * @param matchId 赛事主键ID
     * @return 分组集合
     */
    List<LehuoMatchGroup> listByMatchId(String matchId);

    /**
     * 获取分组内容，如果没有创建对应比赛，则自行创建
     */
    LehuoMatchGroupGameVo getGameInfoOfGroup(String groupId);

    /**
     * 根据赛事主键删除分组
     */
    void deleteByMatchId(String id);

    /**
     * 获取该用户参与今天的分组比赛
     */
    List<LehuoGame> listTodayGroupGameOfUser(String userId);

    /**
     * 修改分组状态
     * @param groupId
     * @param status
     */
    void setStatus(String groupId, Integer status);

}
