/*
 * Exposes POST endpoints under /ht/monitor/record that keep local monitor records, each tied to a
 * domain URL and a group name (gid), in step with the external monitor reached through
 * MonitorUtils. Adding saves the domain remotely before inserting locally. Deleting removes it
 * remotely, clears monitorFlag on the matching site-channel domain, and then deletes the local
 * row. asyncMonitor pulls every domain from the monitor and writes its status fields onto local
 * rows matched by URL. Edit, batch delete and lookup act on the local table only.
 */
package org.jeecg.modules.htvideo.controller;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.entity.HtMonitorRecord;
import org.jeecg.modules.htvideo.entity.HtSiteChannelDomain;
import org.jeecg.modules.htvideo.service.IHtMonitorRecordService;
import org.jeecg.modules.htvideo.service.IHtSiteChannelDomainService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控记录管理")
@RestController
@RequestMapping("/ht/monitor/record")
public class HtMonitorRecordController {
    /**
     * Client for the external monitor; in add, delete and asyncMonitor its Result code gates every
     * later local write.
     */
    @Autowired
    private MonitorUtils monitorUtils;

    @Autowired
    private IHtMonitorRecordService htMonitorRecordService;

    /**
     * Site-channel domain service, used only by delete to reset monitorFlag on the domain whose
     * childDomain matches the record URL.
     */
    @Autowired
    private IHtSiteChannelDomainService domainService;

    /**
     * 分页列表查询
     * @param params
     * @return
     */
    @ApiOperation("分页列表查询")
    @PostMapping("/list")
    public Result<IPage<HtMonitorRecord>> list(@RequestBody Map<String, Object> params){
        // Paging defaults and parsing work as in the group list: numbers or numeric strings are
        // accepted, with page 1 and size 10 when absent.
        Page<HtMonitorRecord> page = new Page<>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
        QueryWrapper<HtMonitorRecord> queryWrapper = new QueryWrapper<>();
        if(params.get("url") != null){
            // Filters use the raw column names "url", "gid" and "httpStatus", and each one applies
            // only when its key is present and non-null.
            queryWrapper.eq("url", params.get("url"));
        }
        if(params.get("gid") != null){
            queryWrapper.eq("gid", params.get("gid"));
        }
        if(params.get("httpStatus") != null){
            queryWrapper.eq("httpStatus", params.get("httpStatus"));
        }
        IPage<HtMonitorRecord> pageList = htMonitorRecordService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 添加
     * @param record
     * @return
     */
    @ApiOperation("添加")
    @PostMapping("/add")
    public Result<String> add(@RequestBody HtMonitorRecord record){
        JSONObject json = new JSONObject();
        // The record's gid is sent as the monitor's groupName and its url as domainName, the same
        // mapping that delete and asyncMonitor use.
        json.put("groupName", record.getGid());
        json.put("domainName", record.getUrl());
        json.put("remark", record.getRemark());
        json.put("telegramGroupId", "");

        Result<?> result = monitorUtils.domainSave(json);
        // Code 409 passes along with 200, so a domain the monitor already knows can still be added
        // to the local table.
        if(result.getCode() != 200 && result.getCode() != 409) {
            return Result.error(result.getMessage());
        }

        // The duplicate check runs only after the remote save, so a URL already stored locally has
        // already been sent to the monitor before this error returns.
        HtMonitorRecord exist = htMonitorRecordService.lambdaQuery()
                .eq(HtMonitorRecord::getUrl, record.getUrl())
                .one();
        if (exist != null) {
            return Result.error("该 URL 已存在，不能重复添加");
        }

        htMonitorRecordService.save(record);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     * @param record
     * @return
     */
    @ApiOperation("编辑")
    @PostMapping("/edit")
    public Result<String> edit(@RequestBody HtMonitorRecord record){
        // Updates the local row by id only; the monitor is not told about changed url, gid or
        // remark.
        htMonitorRecordService.updateById(record);
        return Result.OK("编辑成功！");
    }

    /**
     * 通过id删除
     * @param params
     * @return
     */
    @ApiOperation("通过id删除")
    @PostMapping("/delete")
    public Result<String> delete(@RequestBody Map<String, Object> params){
        // The body must carry id (a JSON integer), url and gid; a missing url or gid makes
        // toString throw before anything is removed.
        Integer id = (Integer) params.get("id");
        String url = params.get("url").toString();
        String gid = params.get("gid").toString();
        JSONObject json = new JSONObject();
        json.put("groupName", gid);
        json.put("domainName", url);
        // The remote delete comes first, and anything but code 200 returns early with no local
        // change.
        Result<?> result = monitorUtils.domainDel(json);
        if(result.getCode() != 200) {
            return Result.error(result.getMessage());
        }

        // 同步监控状态
        HtSiteChannelDomain exist = domainService.lambdaQuery()
                .eq(HtSiteChannelDomain::getChildDomain, url.replace("https://", ""))
                .one();
        if (exist != null) {
            exist.setMonitorFlag(0);
            domainService.updateById(exist);
        }
        // The local record is removed last, after both the remote delete and the flag reset have
        // run.
        htMonitorRecordService.removeById(id);
        return Result.OK("删除成功！");
    }

    /**
     * 批量删除
     * @param params
     * @return
     */
    @ApiOperation("批量删除")
    @PostMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestBody Map<String, Object> params){
        // A string such as "4,5" becomes ["4","5"]; only local rows go, and the monitor keeps
        // these domains.
        String ids = params.get("ids").toString();
        List<String> idsArray = Arrays.asList(ids.split(","));
        htMonitorRecordService.removeByIds(idsArray);
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     * @param params
     * @return
     */
    @ApiOperation("通过id查询")
    @PostMapping("/queryById")
    public Result<HtMonitorRecord> queryById(@RequestBody Map<String, Object> params){
        Integer id = (Integer) params.get("id");
        HtMonitorRecord record = htMonitorRecordService.getById(id);
        return Result.OK(record);
    }

    @ApiOperation("同步监控数据")
    @PostMapping("/async")
    public Result<String> asyncMonitor(){
        // Fetches every domain from the monitor; a code other than 200 stops the sync with the
        // monitor's message.
        Result<?> result = monitorUtils.getDomains();
        if(result.getCode() != 200) {
            return Result.error(result.getMessage());
        }

        Object data = result.getResult();
        if(data == null) {
            return Result.error("没有需要同步的数据");
        }

        // Each list item is cast to a map keyed by the monitor's field names; any other payload
        // shape ends in the format error below.
        if(data instanceof List<?>) {
            List<?> list = (List<?>) data;
            for (Object item : list) {
                @SuppressWarnings("unchecked")
                Map<String, Object> obj = (Map<String, Object>) item; 
                HtMonitorRecord record = new HtMonitorRecord();
                record.setUrl((String) obj.get("domainName"));
                record.setGid((String) obj.get("groupName"));
                record.setRemark((String) obj.get("remark"));
                record.setTelegramGroupId((String) obj.get("telegramGroupId"));
                record.setHttpStatus((String) obj.get("httpStatus"));
                // Numeric fields are read through Number, so whatever numeric type the JSON parser
                // produced fits; a fractional value is truncated, e.g. 120.7 becomes 120, and a
                // missing key stays null.
                record.setDelayMs(obj.get("delayMs") != null ? ((Number) obj.get("delayMs")).intValue() : null);
                record.setNodeCount(obj.get("nodeCount") != null ? ((Number) obj.get("nodeCount")).intValue() : null);
                record.setNodeAvailableCount(obj.get("nodeAvailableCount") != null ? ((Number) obj.get("nodeAvailableCount")).intValue() : null);
                // String.valueOf turns a missing value into the four-letter text "null", not a
                // Java null, for these three availability and warning fields.
                record.setNodeAvailability(String.valueOf(obj.get("nodeAvailability")));
                record.setWarningAvailability(String.valueOf(obj.get("warningAvailability")));
                record.setWarningFrequency(String.valueOf(obj.get("warningFrequency")));
                record.setHttpStatusDefault((String) obj.get("httpStatusDefault"));
                record.setStatus(obj.get("status") != null ? ((Number) obj.get("status")).intValue() : null);
                // Dates are rebuilt from their text form with Hutool's DateTime and are set only
                // when the monitor sent a value.
                if(obj.get("createDate") != null) {
                    record.setCreateDate(new DateTime(obj.get("createDate").toString()));
                }
                if(obj.get("updateDate") != null) {
                    record.setUpdateDate(new DateTime(obj.get("updateDate").toString()));
                }
                // 按url更新已有记录
                UpdateWrapper<HtMonitorRecord> wrapper = new UpdateWrapper<>();
                // Rows are matched by url and updated in place; a domain with no local row is not
                // inserted, so the sync only refreshes records added earlier.
                wrapper.eq("url", record.getUrl());
                htMonitorRecordService.update(record, wrapper);
            }
            return Result.OK("同步成功！");
        }
        // Reached when the result is present but is not a list.
        return Result.error("返回数据格式异常");
    }
}
