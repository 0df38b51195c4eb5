/*
 * Exposes POST endpoints under /ht/pushservers for push-server rows held in HtPushServers through
 * IHtPushServersService. Most endpoints are plain local create, read, update and delete.
 * editChecked is the exception: it finds its row by the caller's IP address matched against the
 * host column instead of by id, so each server can only set its own checked flag.
 */
package org.jeecg.modules.htvideo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.IpUtils;
import org.jeecg.modules.htvideo.entity.HtPushServers;
import org.jeecg.modules.htvideo.service.IHtPushServersService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "推送服务器管理")
@RestController
@RequestMapping("/ht/pushservers")
public class HtNodeServersController {
    private static final Logger log = LoggerFactory.getLogger(HtNodeServersController.class);

    @Autowired
    private IHtPushServersService htPushServersService;

    /**
     * 分页列表查询
     * @param record
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @ApiOperation("分页列表查询")
    @PostMapping("/list")
    public Result<IPage<HtPushServers>> list(HtPushServers record, @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo, @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize, HttpServletRequest req){
        // The record is bound from request parameters, not a JSON body, and passed to QueryWrapper
        // as an entity, so its non-null fields become equality conditions (query by example).
        QueryWrapper<HtPushServers> queryWrapper = new QueryWrapper<>(record);
        // pageNo and pageSize are request parameters here, defaulting to 1 and 10, unlike the JSON
        // body that the monitor controllers use.
        Page<HtPushServers> page = new Page<>(pageNo, pageSize);
        IPage<HtPushServers> pageList = htPushServersService.page(page, queryWrapper);
        return Result.OK(pageList);
    }

    /**
     * 获取全部推送服务器
     * @return
     */
    @ApiOperation("获取全部推送服务器")
    @PostMapping("/listAll")
    public Result<List<HtPushServers>> getAll(){
        // Returns every row without paging, as a bare list and not wrapped under a key.
        List<HtPushServers> list = htPushServersService.list();
        return Result.OK(list);
    }

    /**
     * 添加
     * @param record
     * @return
     */
    @ApiOperation("添加")
    @PostMapping("/add")
    public Result<String> add(@RequestBody HtPushServers record){
        htPushServersService.save(record);
        return Result.OK("添加成功！");
    }

    /**
     * 编辑
     * @param record
     * @return
     */
    @ApiOperation("编辑")
    @PostMapping("/edit")
    public Result<String> edit(@RequestBody HtPushServers record){
        htPushServersService.updateById(record);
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
        // The id must be a JSON integer to pass this cast.
        Integer id = (Integer) params.get("id");
        htPushServersService.removeById(id);
        return Result.OK("删除成功！");
    }

    @ApiOperation("通过id修改checked的状态")
    @PostMapping("/editChecked")
    public Result<String> editChecked(@RequestBody Map<String, Object> params, HttpServletRequest request){
        // checked must be a JSON integer; no id is read, because the target row comes from the
        // request's source address.
        Integer checked = (Integer) params.get("checked");
        // IpUtils.getIpAddr derives the caller address from the request, and it is logged before
        // the lookup.
        String ip = IpUtils.getIpAddr(request);
        log.info("请求IP: {}", ip);
        // The address must equal the host column exactly; a server stored under a hostname, or
        // reached through a different address, finds no row.
        HtPushServers record = htPushServersService.getOne(new QueryWrapper<HtPushServers>().eq("host",ip));
        if(record != null){
            record.setChecked(checked);
            htPushServersService.updateById(record);
        } else {
            // No row matches the caller's address, so nothing is changed.
            return Result.error("参数错误");
        }
        return Result.OK("修改成功！");
    }

    /**
     * 批量删除
     * @param params
     * @return
     */
    @ApiOperation("批量删除")
    @PostMapping("/deleteBatch")
    public Result<String> deleteBatch(@RequestBody Map<String, Object> params){
        // The ids string is split on commas, e.g. "1,2" becomes ["1","2"], before the batch
        // remove.
        String ids = params.get("ids").toString();
        htPushServersService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.OK("批量删除成功！");
    }

    /**
     * 通过id查询
     * @param params
     * @return
     */
    @ApiOperation("通过id查询")
    @PostMapping("/queryById")
    public Result<HtPushServers> queryById(@RequestBody Map<String, Object> params){
        // Returns OK with the record, which may be null when no row has this id.
        Integer id = (Integer) params.get("id");
        HtPushServers record = htPushServersService.getById(id);
        return Result.OK(record);
    }
}
