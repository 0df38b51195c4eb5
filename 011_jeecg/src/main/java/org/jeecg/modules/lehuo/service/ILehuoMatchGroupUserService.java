/*
 * Service for LehuoMatchGroupUser rows, the players of a match group, on MyBatis-Plus IService;
 * rows are read by group id and removed either per group or for a whole match.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoMatchGroupUser;

/**
 * @Description: lehuo_match_group_user
 *
 */
public interface ILehuoMatchGroupUserService extends IService<LehuoMatchGroupUser> {

    List<LehuoMatchGroupUser> listByGroupId(String groupId);
    
    /**
     * 根据分组主键删除其下球员
     *
     * @param groupId 分组主键
     */
    void deleteByGroupId(String groupId);

    /**
     * Match-wide counterpart of deleteByGroupId; the group service declares a deleteByMatchId of
     * its own.
     */
    void deleteByMatchId(String matchId);
}
