/*
 * Generic base controller for one entity type T and its MyBatis-Plus service S. exportXls turns
 * the request's filters into a query through QueryGenerator, lists the matching rows and wraps
 * them in a ModelAndView that JeecgEntityExcelView renders as a workbook; export does the same for
 * a list the caller already has. importExcel reads an uploaded workbook into T objects and saves
 * them in one batch through the same service.
 */
package org.jeecg.common.system.base.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.view.NormalExcelConstants;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The base of the parts' list controllers: the entity's service, and Excel export and import of
 * the entity's rows.
 */
@Slf4j
public class JeecgController<T, S extends IService<T>> {

    /**
     * Injected by the subclass's type argument S, so each concrete controller gets its own
     * entity's service.
     */
    @Autowired
    protected S service;

    /**
     * The rows that the request's filters select (or the rows named by {@code selections}) as an
     * Excel download titled {@code title}.
     */
    protected ModelAndView exportXls(HttpServletRequest request, T object, Class<T> clazz, String title) {
        QueryWrapper<T> queryWrapper = QueryGenerator.initQueryWrapper(object, request.getParameterMap());
        String selections = request.getParameter("selections");
        if (oConvertUtils.isNotEmpty(selections)) {
            // The id list is added on top of the request's filters, so both restrict the export;
            // the column name id is fixed.
            queryWrapper.in("id", Arrays.asList(selections.split(",")));
        }
        List<T> list = service.list(queryWrapper);
        // The exporting user's name is read from the request's token and printed in the sheet's
        // second title line.
        String user = oConvertUtils.getString(JwtUtil.getUserNameByToken(request));
        // Title line is the title plus a report suffix, second line names the exporting user, and
        // the title is also the sheet name.
        return excelView(title, clazz, new ExportParams(title + "报表", "导出人:" + user, title), list);
    }

    /** The given rows as an Excel download. */
    protected ModelAndView export(String title, Class<?> clazz, List<?> list) {
        // No second title line here, so the sheet starts one row higher than exportXls's.
        return excelView(title, clazz, new ExportParams(title, title), list);
    }

    /**
     * The excel view reads these four model entries: file name, row class, export parameters and
     * the rows themselves.
     */
    private static ModelAndView excelView(String title, Class<?> clazz, ExportParams params, List<?> list) {
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject(NormalExcelConstants.FILE_NAME, title);
        mv.addObject(NormalExcelConstants.CLASS, clazz);
        mv.addObject(NormalExcelConstants.PARAMS, params);
        mv.addObject(NormalExcelConstants.DATA_LIST, list);
        return mv;
    }

    /**
     * Saves the rows of each uploaded workbook (title two rows, header one row, as exportXls
     * writes it).
     */
    protected Result<?> importExcel(HttpServletRequest request, HttpServletResponse response, Class<T> clazz) {
        MultipartHttpServletRequest multipartRequest = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
        if (multipartRequest == null) {
            return Result.error("文件导入失败：没有上传文件");
        }
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        // Both branches return on the first pass, so only the first file in the map is read; any
        // further files are left untouched.
        for (MultipartFile file : fileMap.values()) {
            ImportParams params = new ImportParams();
            params.setTitleRows(2);
            params.setHeadRows(1);
            params.setNeedSave(true);
            try (InputStream in = file.getInputStream()) {
                List<T> list = ExcelImportUtil.importExcel(in, clazz, params);
                service.saveBatch(list);
                return Result.ok("文件导入成功！数据行数：" + list.size());
            } catch (IOException | RuntimeException e) {
                log.error(e.getMessage(), e);
                return Result.error("文件导入失败：" + e.getMessage());
            }
        }
        // Reached only when the multipart request contains no files.
        return Result.error("文件导入失败！");
    }
}
