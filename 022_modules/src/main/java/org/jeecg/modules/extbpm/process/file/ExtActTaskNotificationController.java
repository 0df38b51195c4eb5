/*
 * Exposes CRUD, paging, Excel export/import and an urge action for task notification records, with
 * every operation delegated to IExtActTaskNotificationService. The two paging endpoints bind query
 * fields into an entity, require a procInstId request parameter, pin either the assignee or the
 * creator to the logged-in user from the JWT, and let QueryGenerator turn the entity plus the raw
 * parameter map into a MyBatis-Plus wrapper. Add, edit, delete and query-by-id first check that
 * the record exists where needed and report failures through Result.error500. Import reads rows
 * with fixed title/header row counts and saves them one by one.
 */
package org.jeecg.modules.extbpm.process.file;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;
import org.jeecg.modules.extbpm.process.service.IExtActTaskNotificationService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 流程催办列表
 */

@Slf4j
@RestController("extActTaskNotificationController")
@RequestMapping("/act/process/extActTaskNotification")
public class ExtActTaskNotificationController {
    /**
     * Service used for all persistence and the urge action; the controller holds no other state.
     */
    @Autowired
    private IExtActTaskNotificationService extActTaskNotificationService;

    /**
     * 分页列表查询
     *
     * @param extActTaskNotification
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping(value = "/list")
    public Result<?> list(ExtActTaskNotification extActTaskNotification,
                          @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                          @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                          HttpServletRequest req) {

        // procInstId is only checked for presence here; this method does not add it to the wrapper
        // itself, so any filtering by it comes from the bound entity or the parameter map.
        String procInstId = req.getParameter("procInstId");
        if (oConvertUtils.isEmpty(procInstId)) {
            return Result.error("流程实例ID不允许为空！");
        }

        // 只查询当前用户作为办理人的催办记录
        String username = JwtUtil.getUserNameByToken(req);
        // Set on the entity before the wrapper is built so the generated query limits rows to
        // notifications whose assignee is the caller, replacing any taskAssignee value bound from
        // the request.
        extActTaskNotification.setTaskAssignee(username);

        QueryWrapper<ExtActTaskNotification> queryWrapper = QueryGenerator.initQueryWrapper(extActTaskNotification, req.getParameterMap());
        // pageNo and pageSize default to 1 and 10, so a bare request returns the first ten
        // matching rows.
        Page<ExtActTaskNotification> page = new Page<ExtActTaskNotification>(pageNo, pageSize);
        IPage<ExtActTaskNotification> pageList = extActTaskNotificationService.page(page, queryWrapper);
        return Result.ok(pageList);
    }

    /**
     * 我发起的催办分页列表查询
     *
     * @param extActTaskNotification
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping(value = "/mylist")
    public Result<?> myList(ExtActTaskNotification extActTaskNotification,
                            @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                            @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                            HttpServletRequest req) {

        String procInstId = req.getParameter("procInstId");
        if (oConvertUtils.isEmpty(procInstId)) {
            return Result.error("流程实例ID不允许为空！");
        }

        // 只查询当前用户创建的催办记录
        String username = JwtUtil.getUserNameByToken(req);
        // Same pattern as the list endpoint, but the caller is pinned as createBy, so this lists
        // notifications the caller created rather than ones assigned to them.
        extActTaskNotification.setCreateBy(username);

        QueryWrapper<ExtActTaskNotification> queryWrapper = QueryGenerator.initQueryWrapper(extActTaskNotification, req.getParameterMap());
        Page<ExtActTaskNotification> page = new Page<ExtActTaskNotification>(pageNo, pageSize);
        IPage<ExtActTaskNotification> pageList = extActTaskNotificationService.page(page, queryWrapper);
        return Result.ok(pageList);
    }

    /**
     * 添加
     *
     * @param extActTaskNotification
     * @return
     */
    @PostMapping(value = "/add")
    public Result<ExtActTaskNotification> add(@RequestBody ExtActTaskNotification extActTaskNotification) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        try {
            // Any exception from save is logged and reported as a generic "操作失败" error500, without
            // the exception text.
            extActTaskNotificationService.save(extActTaskNotification);
            result.success("添加成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }

    /**
     * 编辑
     *
     * @param extActTaskNotification
     * @return
     */
    @PutMapping(value = "/edit")
    public Result<ExtActTaskNotification> edit(@RequestBody ExtActTaskNotification extActTaskNotification) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        // Existence is checked first so an unknown id gives "未找到对应实体" instead of a silent no-op
        // update.
        ExtActTaskNotification extActTaskNotificationEntity = extActTaskNotificationService.getById(extActTaskNotification.getId());
        if (extActTaskNotificationEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = extActTaskNotificationService.updateById(extActTaskNotification);
            // When updateById returns false, the Result is returned as constructed, with no
            // success or error message set.
            if (ok) {
                result.success("修改成功!");
            }
        }

        return result;
    }

    /**
     * 通过id删除
     *
     * @param id
     * @return
     */
    @DeleteMapping(value = "/delete")
    public Result<ExtActTaskNotification> delete(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        ExtActTaskNotification extActTaskNotification = extActTaskNotificationService.getById(id);
        if (extActTaskNotification == null) {
            result.error500("未找到对应实体");
        } else {
            // Same existence-first pattern as edit; a false return from removeById likewise leaves
            // the Result as constructed.
            boolean ok = extActTaskNotificationService.removeById(id);
            if (ok) {
                result.success("删除成功!");
            }
        }

        return result;
    }

    /**
     * 批量删除
     *
     * @param ids
     * @return
     */
    @DeleteMapping(value = "/deleteBatch")
    public Result<ExtActTaskNotification> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        // A null or blank ids string is rejected before splitting, so removeByIds never receives
        // an empty-string id from this check.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            // Ids are split on commas without trimming, e.g. "a,b" becomes [a, b] but "a, b"
            // yields "a" and " b".
            this.extActTaskNotificationService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }

    /**
     * 通过id查询
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/queryById")
    public Result<ExtActTaskNotification> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        ExtActTaskNotification extActTaskNotification = extActTaskNotificationService.getById(id);
        // A missing id is reported as error500; a found record is set as the payload and success
        // is set explicitly.
        if (extActTaskNotification == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(extActTaskNotification);
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * 导出excel
     *
     * @param request
     * @param response
     */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, HttpServletResponse response) {
        // Step.1 组装查询条件
        QueryWrapper<ExtActTaskNotification> queryWrapper = null;
        try {
            // Filters come from a URL-encoded JSON paramsStr decoded to an entity; when it is
            // absent or decoding fails, queryWrapper stays null and is passed as-is to the list
            // call.
            String paramsStr = request.getParameter("paramsStr");
            if (oConvertUtils.isNotEmpty(paramsStr)) {
                String deString = URLDecoder.decode(paramsStr, "UTF-8");
                ExtActTaskNotification extActTaskNotification = JSON.parseObject(deString, ExtActTaskNotification.class);
                queryWrapper = QueryGenerator.initQueryWrapper(extActTaskNotification, request.getParameterMap());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //Step.2 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // The whole filtered list is loaded in one call with no paging, and all of it goes into
        // the export.
        List<ExtActTaskNotification> pageList = extActTaskNotificationService.list(queryWrapper);
        //导出文件名称
        mv.addObject("fileName", "流程催办列表");
        mv.addObject("entity", ExtActTaskNotification.class);
        // Sheet title, second title and sheet name of the generated workbook.
        mv.addObject("params", new ExportParams("流程催办列表数据", "导出人:Exporter", "导出信息"));
        mv.addObject("data", pageList);
        return mv;
    }

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
        // The cast requires a multipart request; a plain request fails here with a
        // ClassCastException before any file is read.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        // Both the try and catch branches return, so only the first uploaded file is ever
        // processed; later files in the map are ignored.
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // The sheet layout expected is two title rows followed by one header row, e.g. data
            // starts on the fourth row.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<ExtActTaskNotification> listExtActTaskNotifications = ExcelImportUtil.importExcel(file.getInputStream(), ExtActTaskNotification.class, params);
                // Rows are saved one at a time, so a failure partway through is reported as an
                // error after earlier rows have already been passed to save.
                for (ExtActTaskNotification extActTaskNotificationExcel : listExtActTaskNotifications) {
                    extActTaskNotificationService.save(extActTaskNotificationExcel);
                }
                return Result.ok("文件导入成功！数据行数:" + listExtActTaskNotifications.size());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败:" + e.getMessage());
            } finally {
                try {
                    // An IOException on close is only printed and does not change the response
                    // already chosen.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when no file was uploaded; the result is marked ok even though its text
        // says the import failed.
        return Result.ok("文件导入失败！");
    }

    /**
     * 待办人催办
     *
     * @param extActTaskNotification
     * @return
     */
    @PostMapping(value = "/taskNotification")
    public Result<ExtActTaskNotification> urgeTask(@RequestBody ExtActTaskNotification extActTaskNotification) {
        Result<ExtActTaskNotification> result = new Result<ExtActTaskNotification>();
        try {
            // All urge logic lives in the service; any exception is logged and reported as "催办失败"
            // without its message.
            extActTaskNotificationService.taskNotification(extActTaskNotification);
            result.success("催办成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("催办失败");
        }
        return result;
    }
}
