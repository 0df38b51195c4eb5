package org.jeecg.modules.lehuo.mapper;

import java.util.List;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoPkTempRule;

public interface LehuoPkTempRuleMapper extends BaseMapper<LehuoPkTempRule> {

    boolean deleteByMainId(@Param("mainId") String mainId);

    List<LehuoPkTempRule> selectByMainId(@Param("mainId") String mainId);
}
