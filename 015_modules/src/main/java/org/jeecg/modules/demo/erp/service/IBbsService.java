package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.demo.erp.entity.Bbs;

/**
 * @Description: 论坛管理
 */
public interface IBbsService extends IService<Bbs> {

}
