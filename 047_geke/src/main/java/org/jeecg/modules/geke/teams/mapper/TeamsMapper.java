package org.jeecg.modules.geke.teams.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.geke.teams.entity.Teams;

/**
 * <p>
 * 团队主表 Mapper 接口
 * </p>
 *
 */
public interface TeamsMapper extends BaseMapper<Teams> {
//    按照userid和name查询
   List<Teams> queryTeamsById(@Param("userId") String userId,@Param("name") String name);
}
