/*
 * Service contract for LehuoMatchType records, adding to IService one lookup that takes an Integer
 * code rather than the record id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchType;

/**
 * @Description: 比赛类型
 */
public interface ILehuoMatchTypeService extends IService<LehuoMatchType> {
    LehuoMatchType getByCode(Integer code);
}
