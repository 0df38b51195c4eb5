/*
 * Service contract for LehuoScenicContent records: a list by scenic id and two separate add paths,
 * add and addByAdmin, both taking the same entity type.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoScenicContent;

/**
 * @Description: 景区内容
 */
public interface ILehuoScenicContentService extends IService<LehuoScenicContent> {
    List<LehuoScenicContent> listByScenicId(String scenicId);
    void add(LehuoScenicContent scenicContent);
    void addByAdmin(LehuoScenicContent scenicContent);
}
