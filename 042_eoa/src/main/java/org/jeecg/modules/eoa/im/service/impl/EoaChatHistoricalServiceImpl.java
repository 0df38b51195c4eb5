package org.jeecg.modules.eoa.im.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.eoa.im.entity.EoaChatHistorical;
import org.jeecg.modules.eoa.im.mapper.EoaChatHistoricalMapper;
import org.jeecg.modules.eoa.im.service.IEoaChatHistoricalService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * IM历史消息记录 服务实现类
 * </p>
 *
 * @Description: IM历史消息记录
 */
@Service("eoaChatHistoricalServiceImpl")
public class EoaChatHistoricalServiceImpl extends ServiceImpl<EoaChatHistoricalMapper, EoaChatHistorical> implements IEoaChatHistoricalService {

}
