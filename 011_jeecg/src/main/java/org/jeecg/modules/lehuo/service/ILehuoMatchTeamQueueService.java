/*
 * Service contract for LehuoMatchTeamQueue records; beyond the inherited IService methods it
 * declares one lookup by the pair of match id and team id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchTeamQueue;

/**
 * @Description: 比赛-团队开球队列
 */
public interface ILehuoMatchTeamQueueService extends IService<LehuoMatchTeamQueue> {
    LehuoMatchTeamQueue getByMatchIdAndTeamId(String matchId, String teamId);
}
