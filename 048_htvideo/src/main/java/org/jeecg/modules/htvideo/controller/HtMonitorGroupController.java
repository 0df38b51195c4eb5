/*
 * Exposes POST endpoints under /ht/monitor/group for monitor groups, each returning a jeecg
 * Result. Paging, listing, editing, deleting and lookup read and write the local table through
 * IHtMonitorGroupService only. Adding a group goes to the external monitor first, through
 * MonitorUtils.groupCreate, and the local row is saved only after that call succeeds.
 */
package org.jeecg.modules.htvideo.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.htvideo.controller.monitor.MonitorUtils;
import org.jeecg.modules.htvideo.entity.HtMonitorGroup;
import org.jeecg.modules.htvideo.service.IHtMonitorGroupService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "监控分组管理")
@RestController
@RequestMapping("/ht/monitor/group")
public class HtMonitorGroupController {
    /**
     * Client for the external monitor; in this class only add uses it, and the code of the Result
     * it returns decides whether the local save runs.
     */
    @Autowired
    private MonitorUtils monitorUtils;

    @Autowired
    private IHtMonitorGroupService htMonitorGroupService;

    /**
     * 分页列表查询
     *
     * @param params
     * @return
     */
    @ApiOperation("分页列表查询")
    @PostMapping("/list")
    public Result<IPage<HtMonitorGroup>> list(@RequestBody Map<String, Object> params) {
        // pageNo and pageSize may arrive as JSON numbers or strings, since each is turned to text
        // and parsed: 2 and "2" both give page 2. Missing keys fall back to page 1 and size 10,
        // and non-numeric text makes parseInt throw NumberFormatException.
        Page<HtMonitorGroup> page = new Page<>(Integer.parseInt(params.getOrDefault("pageNo", 1).toString()), Integer.parseInt(params.getOrDefault("pageSize", 10).toString()));
        QueryWrapper<HtMonitorGroup> queryWrapper = new QueryWrapper<>();
        // The filter is exact equality on groupName and is skipped when "group" is absent or null.
        if (params.get("group") != null) {
            queryWrapper.lambda().eq(HtMonitorGroup::getGroupName, params.get("group"));
        }
        IPage<HtMonitorGroup> pageList = htMonitorGroupService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 获取全部跳转域名
     *
     * @return
     */
    @ApiOperation("获取全部跳转域名")
    @PostMapping("/listAll")
    public Result<?> getAll() {
        List<HtMonitorGroup> list = htMonitorGroupService.list();
        // Wraps the list under the key "groups", so the client reads result.groups and not a bare
        // array.
        JSONObject json = new JSONObject();
        json.put("groups", list);
        return Result.OK(json);
    }

    /**
     * 添加
     *
     * @param record
     * @return
     */
    @ApiOperation("添加")
    @PostMapping("/add")
    public Result<String> add(@RequestBody HtMonitorGroup record) {
        JSONObject json = new JSONObject();
        json.put("groupName", record.getGroupName());

        // The remote group is created before the local row; any code other than 200 returns the
        // monitor's message and saves nothing locally.
        Result<?> result = monitorUtils.groupCreate(json);
        if (result.getCode() != 200) {
            return Result.error(result.getMessage());
        }

        htMonitorGroupService.save(record);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     *
     * @param record
     * @return
     */
    @ApiOperation("编辑")
    @PostMapping("/edit")
    public Result<String> edit(@RequestBody HtMonitorGroup record) {
        // Updates only the local row by its id; the external monitor is not called, so a renamed
        // group is not renamed there.
        htMonitorGroupService.updateById(record);
        return Result.OK("编辑成功！");
    }

    /**
     * 通过id删除
     *
     * @param params
     * @return
     */
    @ApiOperation("通过id删除")
    @PostMapping("/delete")
    public Result<String> delete(@RequestBody Map<String, Object> params) {
        // The id must arrive as a JSON integer to pass this cast; deletion is local only.
        Integer id = (Integer) params.get("id");
        htMonitorGroupService.removeById(id);
        return Result.OK("删除成功！");
    }

    /**
     * 批量删除
     *
     * @param params
     * @return
     */
    @ApiOperation("批量删除")
    @PostMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestBody Map<String, Object> params) {
        String ids = params.get("ids").toString();
        // ids is one comma-separated string, e.g. "3,7,9" becomes ["3","7","9"], and those strings
        // are handed to removeByIds as they are.
        htMonitorGroupService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     *
     * @param params
     * @return
     */
    @ApiOperation("通过id查询")
    @PostMapping("/queryById")
    public Result<HtMonitorGroup> queryById(@RequestBody Map<String, Object> params) {
        Integer id = (Integer) params.get("id");
        HtMonitorGroup record = htMonitorGroupService.getById(id);
        return Result.OK(record);
    }

}
