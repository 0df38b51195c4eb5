package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.eoa.im.entity.EoaChatSession;

/**
 * @Description: 会话
 */
public interface EoaChatSessionMapper extends BaseMapper<EoaChatSession> {
}
