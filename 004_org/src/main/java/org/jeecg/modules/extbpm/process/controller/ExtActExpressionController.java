/*
 * REST endpoints for ExtActExpression records under /act/process/extActExpression: a paged
 * filtered list, add, edit, single and batch delete, and lookup by id. Every endpoint builds its
 * own Result and goes through one injected service for all reads and writes. The add, edit, delete
 * and deleteBatch endpoints each require a Shiro permission, while list and queryById carry no
 * permission annotation. Edit and delete first load the record by id and answer with a not-found
 * error when it is absent, so they never call the service's write method for an id that has no
 * row.
 */
package org.jeecg.modules.extbpm.process.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.extbpm.process.entity.ExtActExpression;
import org.jeecg.modules.extbpm.process.service.IExtActExpressionService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("extActExpressionController")
@Slf4j
@RequestMapping("/act/process/extActExpression")
public class ExtActExpressionController {
    /**
     * The single service through which every endpoint in this controller reads and writes records.
     */
    @Autowired
    private IExtActExpressionService extActExpressionService;

    @GetMapping(value = "/list")
    public Result<IPage<ExtActExpression>> list(ExtActExpression extActExpression,
                                                @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                                @RequestParam(name="pageSize", defaultValue="10") Integer pageSize, HttpServletRequest req) {
        Result<IPage<ExtActExpression>> result = new Result<IPage<ExtActExpression>>();
        // Builds the filter from both the form-bound entity fields and the full raw request
        // parameter map, so request parameters reach the query as well as the bound fields.
        QueryWrapper<ExtActExpression> queryWrapper = QueryGenerator.initQueryWrapper(extActExpression, req.getParameterMap());
        // pageNo counts from 1, so the defaults ask for the first 10 rows; for example pageNo=3
        // with pageSize=10 asks for rows 21 to 30.
        Page<ExtActExpression> page = new Page<ExtActExpression>(pageNo,pageSize);
        IPage<ExtActExpression> pageList = extActExpressionService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    @RequiresPermissions("act:expression:add")
    @PostMapping(value = "/add")
    public Result<ExtActExpression> add(@RequestBody ExtActExpression extActExpression) {
        Result<ExtActExpression> result = new Result<ExtActExpression>();
        // A failed save is caught and logged, and the client gets a generic 500 failure message
        // instead of the exception.
        try {
            extActExpressionService.save(extActExpression);
            result.success("添加成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }


    @RequiresPermissions("act:expression:edit")
    @PutMapping(value = "/edit")
    public Result<ExtActExpression> edit(@RequestBody ExtActExpression extActExpression) {
        Result<ExtActExpression> result = new Result<ExtActExpression>();
        // The existence check turns an unknown id into an explicit not-found error before any
        // update is tried.
        ExtActExpression extActExpressionEntity = extActExpressionService.getById(extActExpression.getId());
        if(extActExpressionEntity==null) {
            result.error500("未找到对应实体");
        }else {
            // The request body's fields are written to the stored row that has the same id.
            boolean ok = extActExpressionService.updateById(extActExpression);
            if(ok) {
                result.success("修改成功!");
            }
        }

        return result;
    }


    @RequiresPermissions("act:expression:delete")
    @DeleteMapping(value = "/delete")
    public Result<ExtActExpression> delete(@RequestParam(name="id",required=true) String id) {
        Result<ExtActExpression> result = new Result<ExtActExpression>();
        // Loads the row first so that a missing id is reported rather than passed to removeById.
        ExtActExpression extActExpression = extActExpressionService.getById(id);
        if(extActExpression==null) {
            result.error500("未找到对应实体");
        }else {
            boolean ok = extActExpressionService.removeById(id);
            if(ok) {
                result.success("删除成功!");
            }
        }

        return result;
    }

    @RequiresPermissions("act:expression:deleteBatch")
    @DeleteMapping(value = "/deleteBatch")
    public Result<ExtActExpression> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
        Result<ExtActExpression> result = new Result<ExtActExpression>();
        // Blank or whitespace-only input is rejected; otherwise the string is split on commas, so
        // "a,b,c" becomes the three ids a, b and c.
        if(ids==null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        }else {
            this.extActExpressionService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    @GetMapping(value = "/queryById")
    public Result<ExtActExpression> queryById(@RequestParam(name="id",required=true) String id) {
        Result<ExtActExpression> result = new Result<ExtActExpression>();
        // A missing row yields a 500 not-found result; otherwise the entity is returned with
        // success set.
        ExtActExpression extActExpression = extActExpressionService.getById(id);
        if(extActExpression==null) {
            result.error500("未找到对应实体");
        }else {
            result.setResult(extActExpression);
            result.setSuccess(true);
        }
        return result;
    }

}
