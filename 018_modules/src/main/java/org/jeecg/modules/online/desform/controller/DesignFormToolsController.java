/*
 * REST endpoints under /desform/tools for inspecting a form's widgets and maintaining its search
 * index. getWidgetInfoLite walks the form's design JSON and returns a small summary of each
 * widget, optionally limited to certain widget types. The two index endpoints check that their
 * required body fields are present and then return the tools service's Result unchanged.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormToolsService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/*
 * @Description : 在线表单代码工具
 */
@Slf4j
@RestController("designFormToolsController")
@RequestMapping("/desform/tools")
public class DesignFormToolsController {

    @Autowired
    IDesignFormToolsService toolsService;

    /**
     * The form service is resolved lazily and is used only to look up a form by its code.
     */
    @Lazy
    @Autowired
    IDesignFormService designFormService;

    /**
     * 根据表单编号获取所有字段控件
     *
     * @param desformCode
     * @param filterTypeParam
     * @return
     */
    @GetMapping("/getWidgetInfoLite")
    public Result getWidgetInfoLite(@RequestParam("desformCode") String desformCode,
                                    @RequestParam(name = "filterType", required = false) String filterTypeParam) {
        // An unknown form code stops the request before any design JSON is walked.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) return Result.error("不存在的表单");
        // filterType is a comma-separated list; values unknown to WidgetTypes are dropped
        // silently. If none is recognised the list stays empty and every widget is returned, the
        // same as sending no filter.
        List<WidgetTypes> filterTypes = new ArrayList<>();
        if (StringUtils.isNotBlank(filterTypeParam)) {
            String[] types = filterTypeParam.split(",");
            for (String type : types) {
                WidgetTypes filterType = WidgetTypes.getByValue(type);
                if (filterType != null) {
                    filterTypes.add(filterType);
                }
            }
        }
        JSONArray array = new JSONArray();
        // The callback runs once per widget found in the design JSON; parent is not used here.
        DesformWidgetUtil.applyToDesignJson(designForm, (widgetType, item, parent) -> {
            if (filterTypes.size() > 0 && !filterTypes.contains(widgetType))
                return;
            // Only key, type, name and model are copied, keeping the response small.
            JSONObject resItem = new JSONObject();
            resItem.put("key", item.get("key"));
            resItem.put("type", item.get("type"));
            resItem.put("name", item.get("name"));
            resItem.put("model", item.get("model"));
            array.add(resItem);
        });
        return Result.ok(array);
    }

    /**
     * 修改索引中key对应的model
     *
     * @param data
     * @return
     */
    @PutMapping("/index/changeModel")
    public Result changeIndexModel(@RequestBody JSONObject data) {
        if (data == null) return Result.error("data不能为空");
        String oldKey = data.getString("oldKey");
        String newKey = data.getString("newKey");
        String desformCode = data.getString("desformCode");
        // Only oldKey and newKey are required; desformCode is passed to the service even when
        // blank, despite being named in the error message.
        if (StringUtils.isBlank(oldKey) || StringUtils.isBlank(newKey))
            return Result.error("以下参数不能为空：oldKey|newKey|desformCode");
        // The service builds the Result itself, so its success or error status reaches the client
        // unchanged.
        return toolsService.indexChangeModel(desformCode, oldKey, newKey);
    }

    /**
     * 索引数据格式化
     *
     * @param data
     * @return
     */
    @PutMapping("/index/formatData")
    public Result formatIndexData(@RequestBody JSONObject data) {
        if (data == null) return Result.error("data不能为空");
        String widgetType = data.getString("widgetType");
        String action = data.getString("action");
        String model = data.getString("model");
        String desformCode = data.getString("desformCode");
        // widgetType, action and model must be non-blank; desformCode is forwarded without a
        // check.
        if (StringUtils.isBlank(widgetType) || StringUtils.isBlank(action) || StringUtils.isBlank(model))
            return Result.error("以下参数不能为空：widgetType|action|model|desformCode");
        return toolsService.indexFormatData(desformCode, widgetType, action, model);
    }

}
