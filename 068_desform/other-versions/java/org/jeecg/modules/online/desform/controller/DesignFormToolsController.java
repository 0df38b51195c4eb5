/*
 * Gives the form designer's helper endpoints under /desform/tools: a light widget listing for one
 * form, and two index operations, changing a model key and formatting a field's data. The two
 * index operations check the JSON body and hand off to IDesignFormToolsService. The listing finds
 * the form by code, walks its widgets through DesformWidgetUtils.forEachWidget, and keeps four
 * properties of each.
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
import org.jeecg.modules.online.desform.util.DesformWidgetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单设计工具Controller
 */
@Slf4j
@RestController("designFormToolsController")
@RequestMapping("/desform/tools")
public class DesignFormToolsController{

    @Autowired
    IDesignFormToolsService toolsService;

    @Autowired
    IDesignFormService designFormService;

    /**
     * 获取表单模型信息
     * @param desformCode 表单编码
     * @param filterTypeParam 控件过滤，逗号分隔,如：input,textarea
     */
    @GetMapping("/getWidgetInfoLite")
    public Result getWidgetInfoLite(
            @RequestParam("desformCode") String desformCode,
            @RequestParam(name = "filterType",required = false) String filterTypeParam
    ){
        // An unknown form code returns an error before any widget is read.
        DesignForm designForm = this.designFormService.getByCode(desformCode);
        if (designForm == null){
            return Result.error("不存在的表单");
        }
        List<WidgetTypes> filterTypes = new ArrayList<>();
        // Type names that WidgetTypes.getByValue does not recognise are dropped silently. If none
        // is recognised, the list stays empty and no filter applies. For example, "foo" returns
        // every widget, while "input,foo" keeps only input widgets.
        if (StringUtils.isNotBlank(filterTypeParam)){
            String[] types = filterTypeParam.split(",");
            for (String type : types){
                WidgetTypes filterType = WidgetTypes.getByValue(type);
                if (filterType != null){
                    filterTypes.add(filterType);
                }
            }
        }
        JSONArray array = new JSONArray();
        DesformWidgetUtils.forEachWidget(designForm, (widgetType, item, parent) -> {
            // Widgets of other types are skipped. Each kept widget adds only its key, type, name
            // and model, in walk order.
            if (filterTypes.size() > 0){
                if (!filterTypes.contains(widgetType)){
                    return;
                }
            }
            JSONObject resItem = new JSONObject();
            resItem.put("key",item.get("key"));
            resItem.put("type",item.get("type"));
            resItem.put("name",item.get("name"));
            resItem.put("model",item.get("model"));
            array.add(resItem);
        });
        return Result.ok(array);
    }

    /**
     * 将索引中的模型从 oldKey 改为 newKey
     */
    @PutMapping("/index/changeModel")
    public Result changeModel(@RequestBody JSONObject data){
       if (data == null){
           return Result.error("data不能为空");
       }
       String oldKey = data.getString("oldKey");
       String newKey = data.getString("newKey");
       String desformCode = data.getString("desformCode");
       // Only oldKey and newKey are checked for blank; desformCode is passed on as read.
       if (StringUtils.isBlank(oldKey) || StringUtils.isBlank(newKey)){
           return Result.error("以下参数不能为空：oldKey|newKey|desformCode");
       }

        return toolsService.indexChangeModel(desformCode, oldKey, newKey);
    }

    /**
     * 格式化栏位数据
     */
    @PutMapping("/index/formatData")
    public Result formatData(@RequestBody JSONObject data){
        if (data == null){
            return Result.error("data不能为空");
        }
        String widgetType = data.getString("widgetType");
        String action = data.getString("action");
        String model = data.getString("model");
        String desformCode = data.getString("desformCode");
        // Only widgetType, action and model are checked for blank; desformCode is passed on as
        // read.
        if (StringUtils.isBlank(widgetType) || StringUtils.isBlank(action) || StringUtils.isBlank(model)){
            return Result.error("以下参数不能为空：widgetType|action|model|desformCode");
        }

        return toolsService.indexFormatData(desformCode, widgetType, action, model);
    }
}
