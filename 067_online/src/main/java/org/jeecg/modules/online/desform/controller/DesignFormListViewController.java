/*
 * Manages the list views of a design form under /desform/view, mostly by passing calls to the
 * list-view service by form code or view id. The list endpoint joins three lookups for one code
 * into one JSON object: the views, the form definition from the form service and the list buttons
 * from the button service. Other endpoints add, copy, remove, reorder, sort and update views, look
 * up linked-record data as dictionary items and fetch one view. Views come back as JSONObject
 * documents whose key is _id, and queryByCodeLite renames it to id.
 */
package org.jeecg.modules.online.desform.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewButtonService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 记录表单视图管理
 */
@Slf4j
@RestController("designFormListViewController")
@RequestMapping("/desform/view")
public class DesignFormListViewController  {

    /**
     * This service provides the view documents and every change to them.
     */
    @Autowired
    private IDesignFormListViewService designFormListViewService;
    /**
     * This service is used only to fetch the form definition by code.
     */
    @Autowired
    private IDesignFormService designFormService;
    /**
     * This service supplies the list buttons for the combined list response.
     */
    @Autowired
    private IDesignFormListViewButtonService designFormListViewButtonService;

    @GetMapping("/list")
    public Result<?> queryPageList(@RequestParam(name = "code", required = true) String code) {
        // 1.查询视图列表
        List<JSONObject> viewList = designFormListViewService.getAllView(code);
        
        // 2.查询表单模型信息
        DesignForm designForm = designFormService.getByCode(code);
        
        // 3.组装返回参数
        JSONObject res = new JSONObject();
        // The response object carries exactly three keys: designForm, viewList and buttonList.
        res.put("designForm", designForm);
        res.put("viewList", viewList);
        // 4.查询列表按钮
        List<ButtonInfo> buttonList = designFormListViewButtonService.queryList(code, null);
        // The buttons are queried by code with null as the second argument, and the list is added
        // as the third key.
        res.put("buttonList", buttonList);
        
        // All three lookups run before the response is sent, so any one of them failing fails the
        // whole request.
        return Result.ok(res);
    }

    /**
     * 根据code查询所有的视图
     */
    @GetMapping("/queryByCode")
    public Result<?> queryByCode(@RequestParam(name = "code") String code) {
        // It returns the same view list as /list but without the form definition or buttons.
        List<JSONObject> viewList = designFormListViewService.getAllView(code);
        return Result.ok(viewList);
    }
    
    /**
     * 根据code查询表单设计配置
     */
    @GetMapping("/queryDesignByCode")
    public Result<DesignForm> queryDesignByCode(@RequestParam(name = "code", required = true) String code) {
        DesignForm designForm = designFormService.getByCode(code);
        return Result.ok(designForm);
    }

    /**
     * 更新视图的配置
     */
    @PutMapping("/updateViewConfig")
    public Result<?> updateViewConfig(@RequestBody JSONObject json) {
        String viewId = json.getString("id");
        // oConvertUtils.isEmpty rejects a missing or empty id before any write and returns an
        // error Result with a message.
        if (oConvertUtils.isEmpty(viewId)) {
            return Result.error("参数ID不存在!");
        }
        // The whole JSON, id included, goes to the service, which decides which property it
        // writes.
        designFormListViewService.updateOneProp(json);
        return Result.ok("操作成功");
    }

    /**
     * 新增视图配置
     */
    @PostMapping("/addView")
    public Result<?> addView(@RequestBody ViewBasicModel viewBasicModel) {
        // The id the service assigns to the new view is returned as the Result data.
        String id = designFormListViewService.addView(viewBasicModel);
        return Result.ok(id);
    }
    
    /**
     * 复制视图
     */
    @GetMapping("/copyView")
    public Result<?> addView(@RequestParam(name = "id", required = true) String id) {
        // This overloads addView by parameter type, but Spring routes it by its own path /copyView
        // as a GET. It returns the id of the copy.
        String newId = designFormListViewService.copyView(id);
        return Result.ok(newId);
    }

    /**
     * 删除视图
     */
    @GetMapping("/removeView")
    public Result<?> removeView(@RequestParam(name = "id", required = true) String id) {
        // id is required; the view is removed by the service and an empty success is returned.
        designFormListViewService.removeView(id);
        return Result.ok();
    }

    @GetMapping("/queryLinkRecordData")
    public Result<?> queryLinkRecordData(FieldOption fieldOption) {
        // 查mongo表数据
        List<DictModel> list = designFormListViewService.queryTableAsDict(fieldOption, null, null);
        return Result.ok(list);
    }
    
    @PostMapping("/resetOrder")
    public Result<?> resetOrder(@RequestBody JSONObject json) {
        // The ordering JSON is passed on as is, and the service defines its keys.
        designFormListViewService.resetOrder(json);
        return Result.ok();
    }

    @GetMapping("/queryByCodeLite")
    public Result<?> queryLiteViews(@RequestParam(name = "code") String code) {
        // Each full view is cut down to four keys. For example, {_id:"a1", name:"All",
        // type:"table", seq:2, ...} becomes {id:"a1", name:"All", type:"table", seq:2}. seq is
        // copied with get, not getString, so it keeps its stored type.
        List<JSONObject> liteList = designFormListViewService.getAllView(code).stream().map(item -> {
            JSONObject liteItem = new JSONObject();
            liteItem.put("id", item.getString("_id"));
            liteItem.put("name", item.getString("name"));
            liteItem.put("type", item.getString("type"));
            liteItem.put("seq", item.get("seq"));
            return liteItem;
        }).collect(Collectors.toList());
        return Result.ok(liteList);
    }

    @GetMapping("/queryById")
    public Result<?> getViewById(@RequestParam(name = "id") String id) {
        JSONObject json = designFormListViewService.getViewById(id);
        // A null view gives an error Result that quotes the id, not a success with empty data.
        return json == null ? Result.error("视图不存在，id=" + id) : Result.ok(json);
    }

    @PostMapping("/sortView")
    public Result<?> sortView(@RequestParam(name = "id") String id, @RequestParam(name = "after") String after) {
        // Both id and after are required query parameters and reach the service unchanged.
        designFormListViewService.sortView(id, after);
        return Result.ok();
    }

}
