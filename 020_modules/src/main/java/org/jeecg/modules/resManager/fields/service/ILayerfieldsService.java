/*
 * Layerfields service contract, with generic CRUD, paging and batch methods supplied by IService.
 */
package org.jeecg.modules.resManager.fields.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.resManager.fields.entity.Layerfields;

public interface ILayerfieldsService extends IService<Layerfields> {

}
