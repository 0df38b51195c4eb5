/*
 * Service contract for LehuoScenic records: add, edit and get return the entity, a twins id yields
 * either scenics or DictModel channel entries, and putScores returns nothing.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.lehuo.entity.LehuoScenic;

/**
 * @Description: 风景区
 */
public interface ILehuoScenicService extends IService<LehuoScenic> {
    LehuoScenic add(LehuoScenic scenic);
    LehuoScenic edit(LehuoScenic scenic);
    LehuoScenic get(String id);
    List<LehuoScenic> listByTwins(String twinsId);
    List<DictModel> listChannelByTwins(String twinsId);
    void putScores(LehuoScenic scenic);
}
