/*
 * Service contract for LehuoScenicScore records, adding two list queries: one takes a channel
 * string, the other a scenic id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoScenicScore;

/**
 * @Description: 风景区评分
 */
public interface ILehuoScenicScoreService extends IService<LehuoScenicScore> {
    List<LehuoScenicScore> listTempByScenicChannel(String channel);
    List<LehuoScenicScore> listByScenicId(String scenicId);
}
