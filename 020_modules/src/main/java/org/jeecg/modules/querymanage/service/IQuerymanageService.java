package org.jeecg.modules.querymanage.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.querymanage.entity.Querymanage;

/**
 * @Description: querymanage
 */
public interface IQuerymanageService extends IService<Querymanage> {
}
