/*
 * Serves REST endpoints under /desform/version for listing, creating, editing, deleting and
 * fetching form version records, and hands each one to the version service. The list endpoint
 * pages a query built from the bound entity plus every request parameter. Create passes a form
 * code and a remark to the service's createVersion. Update writes only the id and the remarks.
 * Update and both delete endpoints need Shiro permissions, while list, create and queryById carry
 * no permission annotation here.
 */
package org.jeecg.modules.online.desform.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignFormVersion;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/desform/version")
@RestController("designFormVersionController")
@Slf4j
public class DesignFormVersionController {

    @Autowired
    IDesignFormVersionService versionService;

    @GetMapping("/list")
    public Result<?> list(DesignFormVersion dv,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          HttpServletRequest request){
        // QueryGenerator merges the fields bound onto dv with the raw parameter map, so filters
        // can come from entity properties and from extra query parameters alike.
        QueryWrapper<DesignFormVersion> queryWrapper = QueryGenerator.initQueryWrapper(dv, request.getParameterMap());
        // pageNo is 1-based, so with the defaults this asks for the first 10 rows.
        Page<DesignFormVersion> page = new Page<DesignFormVersion>(pageNo, pageSize);
        IPage<DesignFormVersion> pageList = versionService.page(page,queryWrapper);
        return Result.ok(pageList);
    }

    @PostMapping("/create")
    public Result<?> create(@RequestParam(name = "desformCode")String desformCode,
                            @RequestBody DesignFormVersion dv){
        // If the body is null, the remark falls back to an empty string instead of dereferencing
        // null.
        String remarks = dv == null ? "" : dv.getRemarks();
        // The service builds the version from the form code, and no version id is returned to the
        // caller.
        versionService.createVersion(desformCode,remarks);
        return Result.ok("创建版本成功");
    }


    @RequiresPermissions("desform:version:update")
    @PutMapping("/update")
    public Result<?> update(@RequestBody DesignFormVersion dv){
        String id = dv == null ? null : dv.getId();
        // A missing body or a blank id ends the call here before anything is written.
        if (oConvertUtils.isEmpty(id)){
            return Result.error("ID不能为空");
        }
        // 仅更新备注
        DesignFormVersion updateEntity = new DesignFormVersion();
        // The new entity carries only id and remarks, so under MyBatis-Plus's default skip-null
        // update strategy no other version column is touched.
        updateEntity.setId(id);
        // A blank remark is stored as "" rather than null, so clearing a remark writes an empty
        // value instead of being skipped as a null field.
        updateEntity.setRemarks(oConvertUtils.isEmpty(dv.getRemarks()) ? "" : dv.getRemarks());
        // The boolean from updateById is not checked, so an id that matches no row still gets the
        // success message.
        versionService.updateById(updateEntity);
        return Result.ok("更新成功");
    }

    @RequiresPermissions("desform:version:deleteById")
    @DeleteMapping("/deleteById")
    public Result<?> deleteById(@RequestParam(name = "id") String id){
        versionService.removeById(id);
        return Result.ok("删除成功");
    }

    @RequiresPermissions("desform:version:deleteBatchById")
    @DeleteMapping("/deleteBatchById")
    public Result<?> deleteBatchById(@RequestParam(name = "ids")String ids){
        // The ids are split on commas with no trimming, so "a,b" removes two rows and "a, b"
        // passes " b" as the second id.
        versionService.removeByIds(Arrays.asList(ids.split(",")));
        return Result.ok("批量删除成功");
    }

    @GetMapping("/queryById")
    public Result<?> queryById(@RequestParam(name = "id") String id){
        // If no row matches, Result.ok wraps a null payload.
        return Result.ok(versionService.getById(id));
    }
}
