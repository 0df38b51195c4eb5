/*
 * Stores and serves each group's dashboard shortcut list as one JSON array string in the config
 * service, keyed by the group id plus a fixed suffix. The list endpoint reads and parses that
 * string, save overwrites it wholesale with the posted array, and init writes a built-in six-entry
 * default only when nothing usable is stored. All three endpoints build the same key, so they stay
 * in step only while the suffix matches in each. Every failure is caught, logged and turned into a
 * generic error result instead of being thrown to the caller.
 */
package org.jeecg.modules.lehuo.files.dashbord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 快捷入口管理API
 */
@Api(tags = "快捷入口管理")
@RestController
@RequestMapping("/lehuo/quickAction")
public class QuickActionController {
    
    private static final Logger log = LoggerFactory.getLogger(QuickActionController.class);
    
    @Autowired
    private ICbaConfigService cbaConfigService;
    
    /**
     * 获取快捷入口列表
     */
    @ApiOperation("获取快捷入口列表")
    @GetMapping("/list")
    public Result<?> list(@RequestParam String groupId) {
        try {
            // Key derivation: groupId "g1" gives "g1_quick_actions"; save and init build the same
            // string, so a change here must be repeated there or lists are read from a different
            // entry than they are written to.
            String field = groupId + "_quick_actions";
            // A group with no stored entry falls back to "[]", which parses to an empty array, so
            // a new group gets an empty list rather than an error.
            String value = cbaConfigService.getConfigValue(field, "[]");
            
            // A stored value that is not a JSON array makes parseArray throw, and the catch below
            // then reports a generic failure.
            JSONArray actions = JSON.parseArray(value);
            return Result.OK(actions);
            
        } catch (Exception e) {
            log.error("获取快捷入口失败", e);
            return Result.error("获取失败");
        }
    }
    
    /**
     * 保存快捷入口列表
     */
    @ApiOperation("保存快捷入口列表")
    @PostMapping("/save")
    public Result<?> save(@RequestParam String groupId, 
                          @RequestBody List<JSONObject> actions) {
        try {
            String field = groupId + "_quick_actions";
            // The posted array replaces the stored one outright; nothing is merged, reordered or
            // validated, so entries lacking id or sortOrder are kept as sent.
            String value = JSON.toJSONString(actions);
            cbaConfigService.saveConfig(field, value);
            return Result.OK("保存成功");
            
        } catch (Exception e) {
            log.error("保存快捷入口失败", e);
            return Result.error("保存失败");
        }
    }
    
    /**
     * 初始化默认快捷入口
     */
    @ApiOperation("初始化默认快捷入口")
    @PostMapping("/init")
    public Result<?> init(@RequestParam String groupId) {
        try {
            String field = groupId + "_quick_actions";
            // Here the fallback is null rather than "[]", and the check below treats null, empty
            // and "[]" alike as having no configuration.
            String existing = cbaConfigService.getConfigValue(field, null);
            
            // An empty list saved through save serializes to "[]", so init also refills a group
            // whose entries were all cleared.
            if (existing == null || existing.isEmpty() || "[]".equals(existing)) {
                JSONArray defaultActions = getDefaultActions();
                cbaConfigService.saveConfig(field, defaultActions.toJSONString());
                // Returns the new defaults so the caller can show them without a second list call.
                return Result.OK("初始化成功", defaultActions);
            }
            
            // Any non-empty stored list, even one whose entries are all disabled, blocks init;
            // defaults are never merged into existing data.
            return Result.error("已存在配置，无需初始化");
            
        } catch (Exception e) {
            log.error("初始化快捷入口失败", e);
            return Result.error("初始化失败");
        }
    }
    
    /**
     * 获取默认快捷入口配置
     */
    private JSONArray getDefaultActions() {
        // Builds a new array on every call, so each init gets fresh random UUIDs; ids differ
        // between groups and between repeated inits.
        JSONArray actions = new JSONArray();
        
        // 发通知公告
        JSONObject notice = new JSONObject();
        notice.put("id", java.util.UUID.randomUUID().toString());
        notice.put("name", "发通知公告");
        notice.put("url", "/files?tag=通知&action=new");
        notice.put("icon", "📢");
        notice.put("description", "发布新通知公告");
        // sortOrder runs 1 to 6 in the order entries are added below, and every default entry
        // starts enabled.
        notice.put("sortOrder", 1);
        notice.put("enabled", true);
        actions.add(notice);
        
        // 订会议室
        JSONObject meeting = new JSONObject();
        meeting.put("id", java.util.UUID.randomUUID().toString());
        meeting.put("name", "订会议室");
        meeting.put("url", "/meeting-rooms");
        meeting.put("icon", "📅");
        meeting.put("description", "预订会议室");
        meeting.put("sortOrder", 2);
        meeting.put("enabled", true);
        actions.add(meeting);
        
        // 申领办公品
        JSONObject supplies = new JSONObject();
        supplies.put("id", java.util.UUID.randomUUID().toString());
        supplies.put("name", "申领办公品");
        supplies.put("url", "/supplies/apply");
        supplies.put("icon", "✏️");
        supplies.put("description", "申领办公用品");
        supplies.put("sortOrder", 3);
        supplies.put("enabled", true);
        actions.add(supplies);
        
        // 报修申请
        JSONObject repair = new JSONObject();
        repair.put("id", java.util.UUID.randomUUID().toString());
        repair.put("name", "报修申请");
        repair.put("url", "/repair/apply");
        repair.put("icon", "🔧");
        repair.put("description", "提交报修申请");
        repair.put("sortOrder", 4);
        repair.put("enabled", true);
        actions.add(repair);
        
        // 用车申请
        JSONObject car = new JSONObject();
        car.put("id", java.util.UUID.randomUUID().toString());
        car.put("name", "用车申请");
        car.put("url", "/car/apply");
        car.put("icon", "🚗");
        car.put("description", "申请用车");
        car.put("sortOrder", 5);
        car.put("enabled", true);
        actions.add(car);
        
        // 接待登记
        JSONObject reception = new JSONObject();
        reception.put("id", java.util.UUID.randomUUID().toString());
        reception.put("name", "接待登记");
        reception.put("url", "/reception/register");
        reception.put("icon", "🤝");
        reception.put("description", "来访接待登记");
        reception.put("sortOrder", 6);
        reception.put("enabled", true);
        actions.add(reception);
        
        return actions;
    }
}
