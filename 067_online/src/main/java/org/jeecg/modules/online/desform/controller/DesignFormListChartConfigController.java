/*
 * Handles saving, ordering, type switching, listing, removal and copying of chart configurations
 * for a form list under /desform/chart. Each endpoint calls the chart-config service once. All of
 * them except list then return an empty success Result, and an exception from the service
 * propagates instead. Listing is keyed by form code, while removal and copying address one
 * configuration by id.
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
 * @desc 仪表统计图表配置
 */
@Slf4j
@RestController("designFormListChartConfigController")
@RequestMapping("/desform/chart")
public class DesignFormListChartConfigController {

    /**
     * This chart-config service is the only collaborator, and every endpoint goes through it.
     */
    @Autowired
    private IDesignFormListChartConfigService designFormListChartConfigService;

    /**
     * 保存
     */
    @PostMapping("/save")
    public Result<?> save(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
        designFormListChartConfigService.save(designFormListChartConfig);
        // The response carries no payload, so a caller gets no generated id back from a save.
        return Result.ok();
    }

    /**
     * 保存Muti
     */
    @PostMapping("/saveMulti")
    public Result<?> saveMulti(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
        // It takes the same body type as save, and the service alone decides how the multi variant
        // differs.
        designFormListChartConfigService.saveMulti(designFormListChartConfig);
        return Result.ok();
    }

    /**
     * 排序
     */
    @PostMapping("/resetOrder")
    public Result<?> resetOrder(@RequestBody JSONObject json) {
        // The JSON is passed on without parsing, so the keys it must hold are set by the service.
        designFormListChartConfigService.resetOrder(json);
        return Result.ok();
    }

    /**
     * 切换展示类型
     */
    @PostMapping("/updateType")
    public Result<?> updateType(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
        designFormListChartConfigService.updateType(designFormListChartConfig);
        return Result.ok();
    }

    /**
     * 根据code查询图表配置列表
     */
    @GetMapping("/list")
    public Result<?> list(@RequestParam(name = "code") String code) {
        // code is required, and Spring answers with an error before this line if it is absent.
        List<DesignFormListChartConfig> list = designFormListChartConfigService.queryList(code);
        return Result.ok(list);
    }

    @DeleteMapping("/remove")
    public Result<?> remove(@RequestParam(name = "id") String id) {
        // id is a required query parameter on a DELETE request.
        designFormListChartConfigService.remove(id);
        return Result.ok();
    }

    /**
     * 仪表数据源复制
     */
    @PostMapping("/copy")
    public Result<?> copy(@RequestBody DesignFormListChartConfig designFormListChartConfig) {
        // Only the id of the posted body is read, and every other field is ignored.
        designFormListChartConfigService.copy(designFormListChartConfig.getId());
        return Result.ok();
    }
}
