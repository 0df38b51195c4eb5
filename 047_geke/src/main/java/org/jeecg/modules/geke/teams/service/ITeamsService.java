/*
 * Service contract for teams. It adds a lookup by user id and team name to the generic operations.
 */
package org.jeecg.modules.geke.teams.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.geke.teams.entity.Teams;

/**
 * <p>
 * 团队主表 服务类
 * </p>
 *
 */
public interface ITeamsService extends IService<Teams> {
    List<Teams> queryTeamsById(String userId,String name);
}
