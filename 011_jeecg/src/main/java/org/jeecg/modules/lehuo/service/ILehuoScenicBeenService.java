/*
 * Service contract for LehuoScenicBeen records addressed by a scenic id and user id pair: get, add
 * returning the record, and del returning nothing.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoScenicBeen;

/**
 * @Description: 风景区-已到
 */
public interface ILehuoScenicBeenService extends IService<LehuoScenicBeen> {
    LehuoScenicBeen get(String scenicId, String userId);
    LehuoScenicBeen add(String scenicId, String userId);
    void del(String scenicId, String userId);
}
