package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.eoa.im.entity.EoaChatSession;

/**
 * <p>
 * IM聊天会话表 服务类
 * </p>
 *
 * @Description: IM聊天会话表
 */
public interface IEoaChatSessionService extends IService<EoaChatSession> {

}
