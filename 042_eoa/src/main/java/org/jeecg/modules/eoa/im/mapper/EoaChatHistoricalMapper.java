package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.eoa.im.entity.EoaChatHistorical;

/**
 * @Description: 历史聊天记录表
 */
public interface EoaChatHistoricalMapper extends BaseMapper<EoaChatHistorical> {
	
}
