/*
 * Service contract for LehuoPkLas records, adding a void add method beside the save methods
 * inherited from IService.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoPkLas;

/**
 * @Description: lehuo_pk_las
 */
public interface ILehuoPkLasService extends IService<LehuoPkLas> {
    void add(LehuoPkLas pkLas);
}
