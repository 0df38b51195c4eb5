/*
 * Service contract for LehuoMatchSquadUser records on top of MyBatis-Plus IService, declaring list
 * and delete operations keyed either by a squad id or by a match id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchSquadUser;

/**
 * @Description: 小分用户
 */
public interface ILehuoMatchSquadUserService extends IService<LehuoMatchSquadUser> {
    List<LehuoMatchSquadUser> listBySquadId(String squadId);
    List<LehuoMatchSquadUser> listByMatchId(String matchId);
    void deleteBySquadId(String squadId);
    void deleteByMatchId(String matchId);
}
