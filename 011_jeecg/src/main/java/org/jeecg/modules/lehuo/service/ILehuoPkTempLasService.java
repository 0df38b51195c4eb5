/*
 * Service contract for LehuoPkTempLas records, adding selectByMainId, which takes a mainId string
 * and returns a list.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;

/**
 * @Description: lehuo_pk_temp_las
 */
public interface ILehuoPkTempLasService extends IService<LehuoPkTempLas> {
    List<LehuoPkTempLas> selectByMainId(String mainId);
}
