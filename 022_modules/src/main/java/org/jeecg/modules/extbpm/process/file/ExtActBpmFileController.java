/*
 * REST endpoints under /act/process/extActBpmFile for approval attachment records: paged listing,
 * add, edit, single and batch delete, lookup by id, Excel export and Excel import. Every operation
 * delegates to IExtActBpmFileService, a MyBatis-Plus style service. List and export build their
 * conditions with QueryGenerator from entity fields plus request parameters. Outcomes are reported
 * inside the Result wrapper through success or error500, not through HTTP status codes.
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
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmFile;
import org.jeecg.modules.extbpm.process.service.IExtActBpmFileService;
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
 * @Description: 审批附件
 */
@RestController("extActBpmFileController")
@RequestMapping("/act/process/extActBpmFile")
@Slf4j
public class ExtActBpmFileController {

    @Autowired
    private IExtActBpmFileService extActBpmFileService;

/*--------------------------------页面请求方法---------------------------*/


    /**
     * 分页列表查询
     *
     * @param extActBpmFile
     * @param pageNo
     * @param pageSize
     * @param req
     * @return
     */
    @GetMapping(value = "/list")
    public Result<IPage<ExtActBpmFile>> list(ExtActBpmFile extActBpmFile,
                                             @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                             @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                             HttpServletRequest req) {
        Result<IPage<ExtActBpmFile>> result = new Result<IPage<ExtActBpmFile>>();
        // Conditions come both from the bound entity fields and from the raw request parameter
        // map, so query-string filters beyond the entity fields can also apply.
        QueryWrapper<ExtActBpmFile> queryWrapper = QueryGenerator.initQueryWrapper(extActBpmFile, req.getParameterMap());
        // Pages are 1-based and default to page 1 with 10 rows.
        Page<ExtActBpmFile> page = new Page<ExtActBpmFile>(pageNo, pageSize);
        IPage<ExtActBpmFile> pageList = extActBpmFileService.page(page, queryWrapper);
        result.setSuccess(true);
        result.setResult(pageList);
        return result;
    }

    /**
     * 添加
     *
     * @param extActBpmFile
     * @return
     */
    @PostMapping(value = "/add")
    public Result<ExtActBpmFile> add(@RequestBody ExtActBpmFile extActBpmFile) {
        Result<ExtActBpmFile> result = new Result<ExtActBpmFile>();
        try {
            // Any exception is logged with its detail, but the caller only sees a generic failure
            // message.
            extActBpmFileService.save(extActBpmFile);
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
     * @param extActBpmFile
     * @return
     */
    @PutMapping(value = "/edit")
    public Result<ExtActBpmFile> edit(@RequestBody ExtActBpmFile extActBpmFile) {
        Result<ExtActBpmFile> result = new Result<ExtActBpmFile>();
        // Checking existence first turns an unknown id into a "not found" error instead of a
        // silent no-op update.
        ExtActBpmFile extActBpmFileEntity = extActBpmFileService.getById(extActBpmFile.getId());
        if (extActBpmFileEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = extActBpmFileService.updateById(extActBpmFile);
            // When updateById reports false, no success message is set and the result is returned
            // as constructed.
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
    public Result<ExtActBpmFile> delete(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActBpmFile> result = new Result<ExtActBpmFile>();
        ExtActBpmFile extActBpmFile = extActBpmFileService.getById(id);
        if (extActBpmFile == null) {
            result.error500("未找到对应实体");
        } else {
            // As in edit, the entity is fetched first so an unknown id is reported. A false
            // removal result sets no message.
            boolean ok = extActBpmFileService.removeById(id);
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
    public Result<ExtActBpmFile> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
        Result<ExtActBpmFile> result = new Result<ExtActBpmFile>();
        // A null or blank ids value is rejected. Otherwise ids are comma-separated, so "a,b,c"
        // deletes three records.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            // Success is reported without checking how many rows removeByIds actually removed.
            this.extActBpmFileService.removeByIds(Arrays.asList(ids.split(",")));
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
    public Result<ExtActBpmFile> queryById(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActBpmFile> result = new Result<ExtActBpmFile>();
        // Unlike list, success is set explicitly here only after the record is found.
        ExtActBpmFile extActBpmFile = extActBpmFileService.getById(id);
        if (extActBpmFile == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(extActBpmFile);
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
        QueryWrapper<ExtActBpmFile> queryWrapper = null;
        try {
            // paramsStr carries URL-encoded JSON of an ExtActBpmFile that is decoded and used as
            // the filter. Without it, queryWrapper stays null.
            String paramsStr = request.getParameter("paramsStr");
            if (oConvertUtils.isNotEmpty(paramsStr)) {
                String deString = URLDecoder.decode(paramsStr, "UTF-8");
                ExtActBpmFile extActBpmFile = JSON.parseObject(deString, ExtActBpmFile.class);
                queryWrapper = QueryGenerator.initQueryWrapper(extActBpmFile, request.getParameterMap());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //Step.2 AutoPoi 导出Excel
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        // The whole matching list is exported in one go, with no paging.
        List<ExtActBpmFile> pageList = extActBpmFileService.list(queryWrapper);
        //导出文件名称
        mv.addObject("fileName", "审批附件列表");
        // JeecgEntityExcelView renders from these model attributes: file name, entity class for
        // column mapping, sheet titles and the data rows.
        mv.addObject("entity", ExtActBpmFile.class);
        mv.addObject("params", new ExportParams("审批附件列表数据", "导出人:Jeecg", "导出信息"));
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
        // The cast requires a multipart request; any other request type throws ClassCastException
        // here.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        // Only the first uploaded file is processed, because both the success and failure paths
        // return inside the loop.
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            // 获取上传文件对象
            MultipartFile file = entity.getValue();
            ImportParams params = new ImportParams();
            // The sheet is expected to have two title rows and one header row before the data
            // rows.
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try {
                List<ExtActBpmFile> listExtActBpmFiles = ExcelImportUtil.importExcel(file.getInputStream(), ExtActBpmFile.class, params);
                for (ExtActBpmFile extActBpmFileExcel : listExtActBpmFiles) {
                    // Rows are saved one at a time through the service.
                    extActBpmFileService.save(extActBpmFileExcel);
                }
                return Result.ok("文件导入成功！数据行数：" + listExtActBpmFiles.size());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败：" + e.getMessage());
            } finally {
                try {
                    // Runs after the return value is computed, closing the upload stream on both
                    // success and failure.
                    file.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the request contains no files.
        return Result.error("文件导入失败！");
    }

}
