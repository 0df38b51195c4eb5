/*
 * Looks up an import template by its type and returns the template's stored URL. A single
 * MyBatis-Plus equality query on the template_type column goes straight to the mapper with no
 * service layer. A missing row becomes an error Result with a message asking for the template to
 * be configured.
 */
package org.jeecg.modules.system.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.system.entity.TabSysTemplate;
import org.jeecg.modules.system.mapper.TabSysTemplateMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *  模板控制层
 * </p>
 *
 */
@RestController
@RequestMapping("/sys/template")
@Api(tags = "系统导入模板")
public class SysTemplateController {
    private final static Logger log = LoggerFactory.getLogger(SysTemplateController.class);

    @Resource
    private TabSysTemplateMapper tabSysTemplateMapper;

    @ApiOperation("获取模板文件")
    @GetMapping("getUrl")
    public Result<String> getUrl(@RequestParam("type")String type){
        // The type request parameter is matched exactly against the template_type column.
        QueryWrapper<TabSysTemplate> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("template_type", type);

        // selectOne expects at most one matching row; if two templates share a type, MyBatis
        // raises an exception instead of returning either one.
        TabSysTemplate tabSysTemplate = tabSysTemplateMapper.selectOne(queryWrapper);
        if (tabSysTemplate == null){
            return Result.error("模板文件不存在, 请先配置模板文件");
        }
        // Only the URL string is returned, not the whole entity.
        return Result.ok(tabSysTemplate.getTemplateUrl());
    }
}
