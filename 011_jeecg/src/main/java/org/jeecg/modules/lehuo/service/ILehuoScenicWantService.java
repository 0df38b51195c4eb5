/*
 * Service contract for LehuoScenicWant records addressed by a scenic id and user id pair: get, add
 * returning the record, and del returning nothing.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoScenicWant;

/**
 * @Description: 景区-想去
 */
public interface ILehuoScenicWantService extends IService<LehuoScenicWant> {
    LehuoScenicWant get(String scenicId, String userId);
    LehuoScenicWant add(String scenicId, String userId);
    void del(String scenicId, String userId);
}
