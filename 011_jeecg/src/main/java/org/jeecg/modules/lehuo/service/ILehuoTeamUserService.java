/*
 * Service contract for LehuoTeamUser records: add and edit return the entity, deleteTeamUser
 * reports its outcome as a String, and team-id lists come back as LehuoTeamUser rows or as
 * LoginUser entries.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoTeamUser;

/**
 * @Description: 球队用户
 */
public interface ILehuoTeamUserService extends IService<LehuoTeamUser> {
    LehuoTeamUser add(LehuoTeamUser teamUser);
    LehuoTeamUser edit(LehuoTeamUser teamUser);
    LehuoTeamUser getLeader(String teamId);
    String deleteTeamUser(String teamId, String memberId);

    List<LehuoTeamUser> listTeamUserByTeamId(String teamId);
    List<LoginUser> listSysUserByTeamId(String teamId);

    List<LehuoTeamUser> listManagerOfTeamId(String teamId);
    LehuoTeamUser getByTeamIdAndUserId(String teamId, String userId);
}
