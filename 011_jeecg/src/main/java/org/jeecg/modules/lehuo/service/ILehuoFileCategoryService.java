package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoFileCategory;

/**
 * @Description: lehuo_file_category
 *
 */
public interface ILehuoFileCategoryService extends IService<LehuoFileCategory> {

}
