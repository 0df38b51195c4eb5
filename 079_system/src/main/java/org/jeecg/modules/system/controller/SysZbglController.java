/*
 * Serves REST endpoints under `sys/zbgl` for equipment records (`SysZbgl`). Most endpoints pass
 * their parameters straight to `ISysZbglService` and wrap the result in `Result.ok`. The add
 * endpoint also enforces at most one host device per department, counting the three `SbxhType`
 * host codes together. The current place comes from `RequestUtils`. Class-level `@Validated` makes
 * Spring apply constraint annotations such as `@NotNull` on method parameters.
 */
package org.jeecg.modules.system.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.constraints.NotNull;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.enums.SbxhType;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.entity.SysZbgl;
import org.jeecg.modules.system.model.SysDepartTreeModel;
import org.jeecg.modules.system.service.ISysZbglService;
import org.jeecg.modules.system.util.RequestUtils;
import org.jeecg.modules.system.vo.SbglQueryDTO;
import org.jeecg.modules.system.vo.SysZbglVO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/***
 *  装备管理
 */
@RestController
@RequestMapping("sys/zbgl")
@Api(tags = "装备管理")
@Validated
public class SysZbglController {
    @Autowired
    private ISysZbglService sbglService;
    @Resource
    private RequestUtils requestUtils;

    @GetMapping("/page")
    @ApiOperation(value = "装备列表")
    public Result<IPage<SysZbgl>> page(SysZbglVO sbgl) {
        return Result.ok(sbglService.sbglPage(sbgl));
    }

    @GetMapping("/detail")
    @ApiOperation("装备列表详情")
    public Result<SysZbgl> detail(@RequestParam("sbmc") String sbmc) {
        // Looks up a single record by the `sbmc` request parameter, which must be present.
        return Result.ok(sbglService.sbglDetail(sbmc));
    }

    @AutoLog(value = "装备管理-设备-添加", operateType = 2)
    @PostMapping("/add")
    @ApiOperation("新增装备")
    public Result<Void> add(@RequestBody SysZbgl sbgl) {
        // The duplicate check applies only when the new record's `sbxh` is one of the three host
        // codes. For example, if a department already has an `HK_SXZJ` record, adding a `GS_SXZJ`
        // one gives a count of 1 and is rejected.
        if (sbgl.getSbxh().equals(SbxhType.GS_SXZJ.getCode())
                || sbgl.getSbxh().equals(SbxhType.HK_SXZJ.getCode())
                || sbgl.getSbxh().equals(SbxhType.TD_SXZJ.getCode())) {
            // 查询是否已经存在主机
            long count = sbglService.count(
                    new LambdaQueryWrapper<SysZbgl>().eq(SysZbgl::getDepartId, sbgl.getDepartId()).in(SysZbgl::getSbxh
                            , SbxhType.GS_SXZJ.getCode()
                            , SbxhType.HK_SXZJ.getCode()
                            , SbxhType.TD_SXZJ.getCode()));
            // 已有禁止添加
            if (count > 0) {
                // Thrown before `save`, so nothing is written when a host already exists in the
                // department.
                throw new JeecgBootException("禁止重复添加审讯主机");
            }
        }
        // Records of other device types are saved without any duplicate check.
        sbglService.save(sbgl);
        return Result.ok();
    }

    @AutoLog(value = "装备管理-装备-更新", operateType = 3)
    @PostMapping("/edit")
    @ApiOperation("编辑")
    public Result<Void> edit(@RequestBody SysZbgl sbgl) {
        // Updates by the primary key in the body; unlike `add`, no device-type check runs before
        // writing.
        sbglService.updateById(sbgl);
        return Result.ok();
    }

    @AutoLog(value = "装备管理-装备-删除", operateType = 4)
    @PostMapping("/delete/{sId}")
    @ApiOperation("删除")
    public Result<Void> delete(@PathVariable("sId") String sId) {
        // Deletes by the id taken from the path.
        sbglService.removeById(sId);

        return Result.ok();
    }

    @GetMapping("/query-by-sblb")
    @ApiOperation("根据装备类别与场所id查询装备列表")
    public Result<List<SysZbgl>> queryBySblb(SbglQueryDTO queryDTO) {
        // Filters by the place id and the equipment category from the bound DTO.
        List<SysZbgl> tabBaqSbgls = sbglService.queryByDepartId(queryDTO.getDepartId(), queryDTO.getSblb());
        return Result.ok(tabBaqSbgls);
    }

    @GetMapping("/query-by-ip/{ip}")
    @ApiOperation("根据IP查询装备")
    public Result<SysZbgl> queryByIp(@PathVariable("ip") String ip) {
        return Result.ok(sbglService.queryByIp(ip));
    }

    @GetMapping("/query-by-ids")
    @ApiOperation("根据关联装备ids查询关联装备列表")
    public Result<List<SysZbgl>> queryByIds(@RequestParam(name = "subDevicesIds", required = true) @ApiParam(value = "子设备id") @NotNull(message = "subDevicesIds不能为空") List<String> subDevicesIds) {
        // A missing `subDevicesIds` parameter is rejected by `required = true` before the service
        // is called, and `@NotNull` enforces the same rule during validation.
        return Result.ok(sbglService.queryBySubDevicesIds(subDevicesIds));
    }

    @GetMapping("currentCs")
    @ApiOperation("获取设备当前场所")
    public Result<SysDepart> getCurrentCs(){
        // Returns whatever `RequestUtils` resolves as the current place for this request.
        return Result.ok(requestUtils.getCurrentCs());
    }

    @GetMapping("queryZnmjzk")
    @ApiOperation("查询场所智能门禁终端")
    public Result<List<SysDepartTreeModel>> queryZnmjzk(@RequestParam(name = "departCode", required = true) @ApiParam(value = "场所code") String departCode){
        // `departCode` is required, and the service builds the tree models from it.
        return Result.ok(sbglService.queryZnmjzk(departCode));
    }

}
