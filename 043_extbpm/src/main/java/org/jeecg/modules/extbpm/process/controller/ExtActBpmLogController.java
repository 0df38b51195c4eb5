/*
 * REST endpoints to page, add, edit, delete, batch-delete and fetch process log records, each
 * delegating to the log service. Every method wraps its outcome in a Result, and missing records
 * are reported as a 500-style error instead of an exception. The list endpoint builds filters from
 * the bound entity and can sort by a request-supplied column.
 */
package org.jeecg.modules.extbpm.process.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程日志 controller
 */
@RestController("extActBpmLogController")
@RequestMapping("/act/process/extActBpmLog")
public class ExtActBpmLogController {
    private static final Logger logger = LoggerFactory.getLogger(ExtActBpmLogController.class);
    @Autowired
    private IExtActBpmLogService extActBpmLogService;


    @GetMapping(value = "/list")
    public Result<IPage<ExtActBpmLog>> list(ExtActBpmLog extActBpmLog,
                                            @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                            @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                            HttpServletRequest req) {
        Result<IPage<ExtActBpmLog>> result = new Result<IPage<ExtActBpmLog>>();
        // Building the wrapper from the entity turns its non-null fields, bound from request
        // parameters, into equality filters.
        QueryWrapper<ExtActBpmLog> queryWrapper = new QueryWrapper<ExtActBpmLog>(extActBpmLog);
        // Without paging parameters, the defaults give page 1 with 10 rows.
        Page<ExtActBpmLog> page = new Page<ExtActBpmLog>(pageNo, pageSize);
        // 排序逻辑 处理
        String column = req.getParameter("column");
        String order = req.getParameter("order");
        // The raw column name goes through the SQL injection filter before it can reach the
        // order-by clause.
        SqlInjectionUtil.filterContent(column);
        // Sorting applies only when both column and order are non-empty, and column is converted
        // by camelToUnderline before use.
        if(oConvertUtils.isNotEmpty(column) && oConvertUtils.isNotEmpty(order)) {
            // Only the exact value "asc" sorts ascending. Any other non-empty value, such as "ASC"
            // or "desc", sorts descending.
            if("asc".equals(order)) {
                queryWrapper.orderByAsc(oConvertUtils.camelToUnderline(column));
            }else {
                queryWrapper.orderByDesc(oConvertUtils.camelToUnderline(column));
            }
        }
        IPage<ExtActBpmLog> pageList = extActBpmLogService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    @PostMapping(value = "/add")
    public Result<ExtActBpmLog> add(@RequestBody ExtActBpmLog extActBpmLog) {
        Result<ExtActBpmLog> result = new Result<ExtActBpmLog>();
        try {
            // Any exception during saving is logged and turned into an "操作失败" error result rather
            // than being thrown to the caller.
            extActBpmLogService.save(extActBpmLog);
            result.success("添加成功！");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    @PutMapping(value = "/edit")
    public Result<ExtActBpmLog> edit(@RequestBody ExtActBpmLog extActBpmLog) {
        Result<ExtActBpmLog> result = new Result<ExtActBpmLog>();
        // The record must already exist under the body's id. If it does not, no update is
        // attempted.
        ExtActBpmLog extActBpmLogEntity = extActBpmLogService.getById(extActBpmLog.getId());
        if(extActBpmLogEntity==null) {
            result.error500("未找到对应实体");
        }else {
            boolean ok = extActBpmLogService.updateById(extActBpmLog);
            // When updateById returns false, the result is returned with no success message or
            // flag set.
            if(ok) {
                result.success("修改成功!");
            }
        }
        return result;
    }


    @DeleteMapping(value = "/delete")
    public Result<ExtActBpmLog> delete(@RequestParam(name="id",required=true) String id) {
        Result<ExtActBpmLog> result = new Result<ExtActBpmLog>();
        // Existence is checked first so that a missing id gives "未找到对应实体" instead of a silent
        // no-op.
        ExtActBpmLog extActBpmLog = extActBpmLogService.getById(id);
        if(extActBpmLog==null) {
            result.error500("未找到对应实体");
        }else {
            boolean ok = extActBpmLogService.removeById(id);
            if(ok) {
                result.success("删除成功!");
            }
        }

        return result;
    }

    @DeleteMapping(value = "/deleteBatch")
    public Result<ExtActBpmLog> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
        Result<ExtActBpmLog> result = new Result<ExtActBpmLog>();
        // Blank or whitespace-only ids are rejected before any delete is attempted.
        if(ids==null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        }else {
            // Ids are split on commas, so "a,b" deletes a and b, while "a,,b" also passes an empty
            // id. Success is reported whatever the removal returns.
            this.extActBpmLogService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }


    @GetMapping(value = "/queryById")
    public Result<ExtActBpmLog> queryById(@RequestParam(name="id",required=true) String id) {
        Result<ExtActBpmLog> result = new Result<ExtActBpmLog>();
        ExtActBpmLog extActBpmLog = extActBpmLogService.getById(id);
        // A missing id gives an error result, while a found record is returned with success set to
        // true.
        if(extActBpmLog==null) {
            result.error500("未找到对应实体");
        }else {
            result.setResult(extActBpmLog);
            result.setSuccess(true);
        }
        return result;
    }

}
