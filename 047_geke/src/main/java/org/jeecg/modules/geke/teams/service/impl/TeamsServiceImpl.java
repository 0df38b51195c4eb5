/*
 * Implements the team service by forwarding the user-and-name lookup to the team mapper. All other
 * operations come from the MyBatis-Plus base class.
 */
package org.jeecg.modules.geke.teams.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.geke.teams.entity.Teams;
import org.jeecg.modules.geke.teams.mapper.TeamsMapper;
import org.jeecg.modules.geke.teams.service.ITeamsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 团队主表 服务实现类
 * </p>
 *
 */
@Service
public class TeamsServiceImpl extends ServiceImpl<TeamsMapper, Teams> implements ITeamsService {
    @Autowired
    private TeamsMapper teamsMapper;

    /**
     * Passes both arguments through untouched, nulls included.
     */
    @Override
    public List<Teams> queryTeamsById(String userId, String name) {
        return teamsMapper.queryTeamsById(userId,name);
    }
}
