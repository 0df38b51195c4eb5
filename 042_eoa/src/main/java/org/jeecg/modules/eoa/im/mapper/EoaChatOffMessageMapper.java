package org.jeecg.modules.eoa.im.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;

/**
 * @Description: 未读聊天记录
 */
public interface EoaChatOffMessageMapper extends BaseMapper<EoaChatOffMessage> {

}
