package org.jeecg.modules.eoa.im.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.eoa.im.entity.EoaChatOffMessage;

/**
 * <p>
 * IM用户离线消息表 服务类
 * </p>
 *
 * @Description: IM用户离线消息表
 */
public interface IEoaChatOffMessageService extends IService<EoaChatOffMessage> {

}
