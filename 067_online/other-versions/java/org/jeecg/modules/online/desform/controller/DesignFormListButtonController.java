/*
 * Manages the custom buttons shown on designed-form list views under /desform/button. Nearly every
 * endpoint delegates to IDesignFormListViewButtonService and wraps the outcome in an ok Result. A
 * button is tied to views through relations, which can be added or removed one at a time, or
 * extended to all views with setAllView. translateCondition is the one endpoint with its own
 * logic. It turns super-query conditions into throwaway form records and runs them through
 * IDesignFormDataService's list translation for the form found by code. It then copies the
 * translated display text back onto each condition.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.SuperQueryCondition;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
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

/**
 * 列表按钮
 */
@RestController("designFormListButtonController")
@RequestMapping(value = "/desform/button")
public class DesignFormListButtonController {
    private static final Logger log = LoggerFactory.getLogger(DesignFormListButtonController.class);

    @Autowired
    private IDesignFormListViewButtonService designFormListViewButtonService;

    @Autowired
    private IDesignFormDataService designFormDataService;

    @Autowired
    private IDesignFormService designFormService;

    @PostMapping("/save")
    public Result<?> save(@RequestBody ButtonInfo buttonInfo) {
        ButtonInfo info = designFormListViewButtonService.save(buttonInfo);
        return Result.ok(info);
    }

    @PostMapping("/update")
    public Result<?> update(@RequestBody ButtonInfo buttonInfo) {
        designFormListViewButtonService.update(buttonInfo);
        return Result.ok();
    }

    @PostMapping("/rename")
    public Result<?> rename(@RequestBody ButtonInfo buttonInfo) {
        // Only id and label are read from the body; the other ButtonInfo fields play no part in a
        // rename.
        designFormListViewButtonService.rename(buttonInfo.getId(), buttonInfo.getLabel());
        return Result.ok();
    }

    @DeleteMapping(value = "/remove")
    public Result<?> remove(@RequestParam(name = "buttonId") String buttonId,
                            @RequestParam(name = "designFormCode") String designFormCode) {
        // Here the button id is paired with the form code, whereas removeRelation below pairs it
        // with a view id.
        designFormListViewButtonService.remove(buttonId, designFormCode);
        return Result.ok();
    }

    @DeleteMapping(value = "/removeRelation")
    public Result<?> removeRelation(@RequestParam(name = "buttonId") String buttonId,
                            @RequestParam(name = "viewId") String viewId) {
        designFormListViewButtonService.removeRelation(buttonId, viewId);
        return Result.ok();
    }

    @PostMapping("/addRelation")
    public Result<?> addRelation(@RequestBody ButtonInfo buttonInfo) {
        designFormListViewButtonService.addRelation(buttonInfo);
        return Result.ok();
    }

    @PostMapping("/setAllView")
    public Result<?> setAllView(@RequestBody ButtonInfo buttonInfo) {
        // Only the id and the allView flag are taken from the body.
        designFormListViewButtonService.setAllView(buttonInfo.getId(), buttonInfo.getAllView());
        return Result.ok();
    }

    @GetMapping("/list")
    public Result<?> list(@RequestParam(name = "designFormCode") String designFormCode,
                              @RequestParam(name = "viewId", required = false) String viewId) {
        // viewId is optional and is passed as null when omitted.
        List<ButtonInfo> list = designFormListViewButtonService.queryList(designFormCode, viewId);
        return Result.ok(list);
    }

    @GetMapping(value = "/checkOnly")
    public Result<Boolean> checkOnly(ButtonInfo buttonInfo) {
        boolean flag = designFormListViewButtonService.checkOnly(buttonInfo);
        return Result.ok(flag);
    }

    @GetMapping(value = "/queryById")
    public Result<ButtonInfo> queryById(@RequestParam(name = "id") String id) {
        ButtonInfo buttonInfo = designFormListViewButtonService.queryById(id);
        return Result.ok(buttonInfo);
    }

    @PostMapping("/translateCondition")
    public Result<?> translateCondition(@RequestBody JSONObject jsonObject) {
        String code = jsonObject.getString("code");
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignForm::getDesformCode, code);
        // The form definition is looked up by its code for translateListData; when no form
        // matches, getOne yields null and that null is passed on.
        DesignForm designForm = designFormService.getOne(queryWrapper);

        String listStr = jsonObject.getString("list");
        // The list arrives as a JSON string field and is parsed into typed conditions. A null or
        // empty result returns early, since there is nothing to translate.
        List<SuperQueryCondition> conditionList = JSONArray.parseArray(listStr, SuperQueryCondition.class);
        // 条件数组为空，则直接返回
        if (conditionList == null || conditionList.size() <= 0) {
            return Result.ok(conditionList);
        }
        //定义数据集合，用于后续处理
        List<DesignFormData> designFormDataList = new ArrayList<>();
        //遍历筛选项数组，并构造参数
        for (SuperQueryCondition condition : conditionList) {
            //获取当前筛选条件的值
            Object val = condition.getVal();
            //如果是范围或多选，则将值转为用逗号隔开的字符串
            if (val instanceof ArrayList) {
                // Range and multi-select values are joined with commas, so ["1","2"] becomes "1,2"
                // and each condition maps to one field value.
                val = String.join(",", (ArrayList) val);
            }
            //构造json数据，用临时id关联对应的筛选项
            String temp = IdWorker.getIdStr();
            condition.setValText(temp);
            JSONObject json = new JSONObject();
            // Each throwaway record holds only the condition's field and the temporary id. For
            // example, a condition on field sex with value 1 yields {sex: 1, id: temp}.
            json.put(condition.getField(), val);
            json.put("id", temp);
            DesignFormData designFormData = new DesignFormData();
            designFormData.setDesformData(json);
            designFormData.setDesformDataJson(json.toJSONString());
            designFormDataList.add(designFormData);
        }
        //调用翻译方法，翻译结果在xx_dictText格式的字段中
        designFormDataService.translateListData(designForm, designFormDataList);
        //筛选项注入翻译后的名称到ValText字段
        for (DesignFormData designFormData : designFormDataList) {
            // Records are matched back to conditions by comparing the record id with the temporary
            // id still held in valText. The inner loop stops at the first match.
            JSONObject json = designFormData.getDesformData();
            for (SuperQueryCondition condition : conditionList) {
                if (json.getString("id").equals(condition.getValText())) {
                    // The translation is read from the field name plus "_dictText". When none was
                    // produced, valText becomes an empty string instead of keeping the temporary
                    // id.
                    String text = json.getString(condition.getField() + "_dictText");
                    if (text != null) {
                        condition.setValText(text);
                    } else {
                        condition.setValText("");
                    }
                    break;
                }
            }
        }
        return Result.ok(conditionList);
    }

    @PostMapping("/resetSequence")
    public Result<?> resetSequence(@RequestBody JSONObject json) {
        JSONArray array = json.getJSONArray("list");
        // The "list" array is passed to the service as is; its element format is defined there.
        designFormListViewButtonService.resetSequence(array);
        return Result.ok();
    }

    @PostMapping("/addLinkRecordRelationData")
    public Result<?> addLinkRecordRelationData(@RequestBody JSONObject json) {
        try {
            // Any exception from the service is logged, and its message is returned as an error
            // Result instead of propagating.
            designFormListViewButtonService.addLinkRecordRelationData(json);
        } catch (Exception e) {
            log.error(e.getMessage());
            return Result.error(e.getMessage());
        }
        return Result.ok();
    }

    @GetMapping(value = "/checkAddable")
    public Result<Boolean> checkAddable(@RequestParam(name = "buttonId") String buttonId, @RequestParam(name = "linkRecordId") String linkRecordId) {
        // The service's boolean answer for this button and linked record is returned as the Result
        // payload.
        boolean flag = designFormListViewButtonService.checkAddable(buttonId, linkRecordId);
        return Result.ok(flag);
    }

}
