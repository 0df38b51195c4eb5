package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.LehuoMatchSquad;

public interface LehuoMatchSquadMapper extends BaseMapper<LehuoMatchSquad> {

}
