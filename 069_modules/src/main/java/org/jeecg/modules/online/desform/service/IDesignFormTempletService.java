package org.jeecg.modules.online.desform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.online.desform.entity.DesignFormTemplet;

/** The form templates. */
public interface IDesignFormTempletService extends IService<DesignFormTemplet> {
}
