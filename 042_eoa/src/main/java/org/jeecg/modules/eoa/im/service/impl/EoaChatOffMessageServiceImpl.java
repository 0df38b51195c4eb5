package org.jeecg.modules.eoa.im.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;
import org.jeecg.modules.eoa.im.mapper.EoaChatOffMessageMapper;
import org.jeecg.modules.eoa.im.service.IEoaChatOffMessageService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * IM用户离线消息表 服务实现类
 * </p>
 *
 * @Description: IM用户离线消息表
 */
@Service("eoaChatOffMessageServiceImpl")
public class EoaChatOffMessageServiceImpl extends ServiceImpl<EoaChatOffMessageMapper, EoaChatOffMessage> implements IEoaChatOffMessageService {

}
