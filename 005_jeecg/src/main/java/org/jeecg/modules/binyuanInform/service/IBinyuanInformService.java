package org.jeecg.modules.binyuanInform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.binyuanInform.entity.BinyuanInform;

/**
 * @Description: 通知公告与政策法规
 */
public interface IBinyuanInformService extends IService<BinyuanInform> {

}
