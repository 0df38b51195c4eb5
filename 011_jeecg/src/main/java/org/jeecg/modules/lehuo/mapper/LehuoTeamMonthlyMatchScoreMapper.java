package org.jeecg.modules.lehuo.mapper;

import java.util.List;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoTeamMonthlyMatchScore;

public interface LehuoTeamMonthlyMatchScoreMapper extends BaseMapper<LehuoTeamMonthlyMatchScore> {

    boolean deleteByMainId(@Param("mainId") String mainId);

    List<LehuoTeamMonthlyMatchScore> selectByMainId(@Param("mainId") String mainId);
}
