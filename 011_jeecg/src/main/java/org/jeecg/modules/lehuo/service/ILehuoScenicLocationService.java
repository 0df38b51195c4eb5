/*
 * Service contract for LehuoScenicLocation records, with add and edit taking the entity and del
 * taking an id string, all returning void.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoScenicLocation;

/**
 * @Description: 景区位置
 */
public interface ILehuoScenicLocationService extends IService<LehuoScenicLocation> {
    void add(LehuoScenicLocation location);
    void edit(LehuoScenicLocation location);
    void del(String id);
}
