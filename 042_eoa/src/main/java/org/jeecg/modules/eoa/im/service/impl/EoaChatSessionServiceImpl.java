package org.jeecg.modules.eoa.im.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.eoa.im.entity.EoaChatSession;
import org.jeecg.modules.eoa.im.mapper.EoaChatSessionMapper;
import org.jeecg.modules.eoa.im.service.IEoaChatSessionService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * IM聊天会话表 服务实现类
 * </p>
 *
 * @Description: IM聊天会话表
 */
@Service("eoaChatSessionServiceImpl")
public class EoaChatSessionServiceImpl extends ServiceImpl<EoaChatSessionMapper, EoaChatSession> implements IEoaChatSessionService {

}
