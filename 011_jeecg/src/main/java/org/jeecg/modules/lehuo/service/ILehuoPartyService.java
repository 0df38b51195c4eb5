/*
 * Service contract for LehuoParty records, adding a void add method beside the save methods
 * inherited from IService.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoParty;

/**
 * @Description: 相亲宴
 */
public interface ILehuoPartyService extends IService<LehuoParty> {
    void add(LehuoParty party);
}
