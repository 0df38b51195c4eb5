/*
 * Service contract for LehuoScenicGuide records: a list by scenic id and two separate add paths,
 * add and addByAdmin, taking the same entity.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoScenicGuide;

/**
 * @Description: 景区攻略
 */
public interface ILehuoScenicGuideService extends IService<LehuoScenicGuide> {
    List<LehuoScenicGuide> listByScenicId(String scenicId);
    void add(LehuoScenicGuide scenicGuide);
    void addByAdmin(LehuoScenicGuide scenicGuide);
}
