/*
 * REST endpoints under /desform/chart for the list-view chart configurations of a form. Every
 * handler delegates to the chart config service. The writing handlers return an empty success, and
 * list returns the configurations for a form code. remove takes the id as a query parameter, while
 * copy reads only the id from a posted body.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListChartConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("designFormListChartConfigController")
@RequestMapping("/desform/chart")
public class DesignFormListChartController {

	private static final Logger logger = LoggerFactory.getLogger(DesignFormListChartController.class);

	@Autowired
	private IDesignFormListChartConfigService designFormListChartConfigService;

	@PostMapping("/save")
	public Result<?> save(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
		// The whole posted configuration is passed to the service, and nothing from the save is
		// returned.
		designFormListChartConfigService.save(designFormListChartConfig);
		return Result.ok();
	}

	@PostMapping("/saveMulti")
	public Result<?> saveMulti(@RequestBody DesignFormListChartConfig multiChartConfig) {
		// saveMulti receives one DesignFormListChartConfig object as well; how its contents are
		// split up is left to the service.
		designFormListChartConfigService.saveMulti(multiChartConfig);
		return Result.ok();
	}

	@PostMapping("/resetOrder")
	public Result<?> resetOrder(@RequestBody JSONObject params) {
		// The raw JSON body is forwarded, so its expected keys are defined by the service.
		designFormListChartConfigService.resetOrder(params);
		return Result.ok();
	}

	@PostMapping("/updateType")
	public Result<?> updateType(@RequestBody DesignFormListChartConfig config) {
		// The entire config object is passed along, not only its type.
		designFormListChartConfigService.updateType(config);
		return Result.ok();
	}

	@GetMapping("/list")
	public Result<?> list(@RequestParam(name = "code") String code) {
		List<DesignFormListChartConfig> list = designFormListChartConfigService.queryList(code);
		return Result.ok(list);
	}

	@DeleteMapping("/remove")
	public Result<?> remove(@RequestParam String id) {
		designFormListChartConfigService.remove(id);
		return Result.ok();
	}

	@PostMapping("/copy")
	public Result<?> copy(@RequestBody DesignFormListChartConfig config) {
		// Only the id of the posted config is used; the copy's id is not returned.
		designFormListChartConfigService.copy(config.getId());
		return Result.ok();
	}

}
