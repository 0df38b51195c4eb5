/*
 * Service contract for Layercategories, with generic save, query, update and remove methods
 * supplied by IService.
 */
package org.jeecg.modules.resManager.categories.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.resManager.categories.entity.Layercategories;

public interface ILayercategoriesService extends IService<Layercategories> {

}
