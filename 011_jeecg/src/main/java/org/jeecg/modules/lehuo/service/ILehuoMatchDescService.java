package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoMatchDesc;

/**
 * @Description: lehuo_match_desc
 *
 */
public interface ILehuoMatchDescService extends IService<LehuoMatchDesc> {

}
