package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.eoa.im.entity.EoaChatHistorical;

/**
 * <p>
 * IM历史消息记录 服务类
 * </p>
 *
 * @Description: IM历史消息记录
 */
public interface IEoaChatHistoricalService extends IService<EoaChatHistorical> {

}
