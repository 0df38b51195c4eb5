/*
 * Provides helper endpoints for the form designer. It lists the widgets of a stored form in a
 * reduced shape and forwards two index maintenance actions to IDesignFormToolsService.
 * queryWidgetInfo looks the form up by code through IDesignFormService, walks its design with
 * DesformUtils.walkDesign, and keeps four fields per widget, optionally filtered by widget type.
 * The two PUT endpoints only check the JSON body and return whatever Result the tools service
 * produces.
 */
package org.jeecg.modules.online.desform.auth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.export.DesformUtils;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormToolsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("designFormToolsController")
@RequestMapping("/desform/tools")
public class DesignFormToolsController {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormToolsController.class);

    @Autowired
    IDesignFormToolsService toolsService;
    @Autowired
    IDesignFormService designFormService;

    /**
     * 获取表单控件基础信息
     *
     * @param desformCode 表单编码
     * @param filterType 过滤的控件类型，多个用逗号分隔
     * @return
     */
    @GetMapping("/getWidgetInfoLite")
    public Result queryWidgetInfo(@RequestParam("desformCode") String desformCode,
                                   @RequestParam(name = "filterType", required = false) String filterType) {
        // An unknown code returns an error before any filter parsing or design walking happens.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("不存在的表单");
        }

        // For example, filterType "a,b,zzz" keeps only the names WidgetTypes.getByValue
        // recognises, and unmatched names are dropped. If none match, the list stays empty and no
        // filtering happens at all.
        List<WidgetTypes> filterTypes = new ArrayList<>();
        if (StringUtils.isNotBlank(filterType)) {
            String[] typesArr = filterType.split(",");
            WidgetTypes temp = null;
            for (String type : typesArr) {
                temp = WidgetTypes.getByValue(type);
                if (temp != null) {
                    filterTypes.add(temp);
                }
            }
        }

        JSONArray result = new JSONArray();
        // The callback runs once per widget found in the design, and the parent argument is not
        // used here. filterTypes and result are captured by the lambda, so they are only added to,
        // never reassigned.
        DesformUtils.walkDesign(designForm, (widgetType, widget, parent) -> {
            // An empty filter list means every widget is kept.
            if (filterTypes.size() > 0) {
                if (!filterTypes.contains(widgetType)) {
                    return;
                }
            }
            JSONObject temp = new JSONObject();
            // Values are copied as they are. A widget lacking one of these keys contributes a null
            // for it.
            temp.put("key", widget.get("key"));
            temp.put("type", widget.get("type"));
            temp.put("name", widget.get("name"));
            temp.put("model", widget.get("model"));
            result.add(temp);
        });
        return Result.ok(result);
    }

    /**
     * 修改 index 中的控件 model
     *
     * @param data oldKey：原控件key、newKey：新控件key、desformCode：表单编码
     * @return
     */
    @PutMapping("/index/changeModel")
    public Result changeIndexModel(@RequestBody JSONObject data) {
        if (data == null) {
            return Result.error("data不能为空");
        }

        String oldKey = data.getString("oldKey");
        String newKey = data.getString("newKey");
        String desformCode = data.getString("desformCode");
        // Only oldKey and newKey are checked, so desformCode may be blank and is passed on
        // unchanged despite the message listing it.
        if (StringUtils.isBlank(oldKey) || StringUtils.isBlank(newKey)) {
            return Result.error("以下参数不能为空：oldKey|newKey|desformCode");
        }

        // The tools service builds the response, so success or failure text comes entirely from
        // indexChangeModel.
        return toolsService.indexChangeModel(desformCode, oldKey, newKey);
    }

    /**
     * 格式化 index 数据
     *
     * @param data widgetType：控件类型/action：动作/model：控件VModel、desformCode：表单编码
     * @return
     */
    @PutMapping("/index/formatData")
    public Result formatIndexData(@RequestBody JSONObject data) {
        if (data == null) {
            return Result.error("data不能为空");
        }

        String widgetType = data.getString("widgetType");
        String action = data.getString("action");
        String model = data.getString("model");
        String desformCode = data.getString("desformCode");
        // desformCode is again not validated. Only widgetType, action and model must be non-blank.
        if (StringUtils.isBlank(widgetType)
               || StringUtils.isBlank(action)
               || StringUtils.isBlank(model)) {
            return Result.error("以下参数不能为空：widgetType|action|model|desformCode");
        }
        // The four values are passed on unchanged; what counts as a valid action or widget type is
        // decided inside indexFormatData.
        return toolsService.indexFormatData(desformCode, widgetType, action, model);
    }

}
