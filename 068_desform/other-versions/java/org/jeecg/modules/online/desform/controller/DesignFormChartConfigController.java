/*
 * Maps /desform/chart requests onto the chart-config service for a form's list views. It covers
 * saving one or several configs, reordering, changing chart type, listing by form code, removing
 * and copying. Each handler makes one service call and does not catch exceptions. Apart from list,
 * which returns the configs, every handler replies with an empty Result.ok.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 视图图表配置
 */
@Slf4j
@RestController("designFormListChartConfigController")
@RequestMapping("/desform/chart")
public class DesignFormChartConfigController{

	@Autowired
	private IDesignFormListChartConfigService designFormListChartConfigService ;

	/**
	 * 保存
	 *
	 * @param designFormListChartConfig
	 */
	@PostMapping("/save")
	public Result<?> saveChartConfig(@RequestBody DesignFormListChartConfig designFormListChartConfig){
		designFormListChartConfigService.save(designFormListChartConfig) ;
		return Result.ok() ;
	}


	/**
	 * 多图表保存
	 *
	 * @param designFormListChartConfig
	 */
	@PostMapping("/saveMulti")
	public Result<?> saveMultiChartConfig(@RequestBody DesignFormListChartConfig designFormListChartConfig){
		// saveMulti takes the same DesignFormListChartConfig type as save; the service decides how
		// the two differ.
		designFormListChartConfigService.saveMulti(designFormListChartConfig) ;
		return Result.ok() ;
	}


	/**
	 * 重置顺序
	 *
	 * @param json
	 * @return
	 */
	@PostMapping("/resetOrder")
	public Result<?> resetChartOrder(@RequestBody JSONObject json) {
		// The raw JSON body is passed through, so the service fixes the field names that carry the
		// new order.
		designFormListChartConfigService.resetOrder(json) ;
		return Result.ok() ;
	}

	/**
	 * 更新图表类型
	 *
	 * @param designFormListChartConfig
	 * @return
	 */
	@PostMapping(value = "/updateType")
	public Result<?> updateChartType(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
		designFormListChartConfigService.updateType(designFormListChartConfig);
		return Result.ok() ;
	}


	/**
	 * 查询图表列表
	 *
	 * @param code
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<?> listChartConfigs(@RequestParam(name = "code") String code) {
		// code is a required query parameter; the service's list is returned as is.
		List<DesignFormListChartConfig> list = designFormListChartConfigService.queryList(code) ;
		return Result.ok(list);
	}

	/**
	 * 移除
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/remove")
	public Result<?> removeChartConfig(@RequestParam(name = "id") String id) {
		designFormListChartConfigService.remove(id);
		return Result.ok() ;
	}

	/**
	 * 复制
	 *
	 * @param designFormListChartConfig
	 * @return
	 */
	@PostMapping(value = "/copy")
	public Result<?> copyChartConfig(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
		// Only the id is read from the posted config, and the copy's id is not returned to the
		// caller.
		designFormListChartConfigService.copy(designFormListChartConfig.getId());
		return Result.ok() ;
	}

}
