/*
 * Exports capital report rows to Excel through JeecgEntityExcelView. exeportXls stamps the
 * logged-in user's org code onto the example bean, queries the matching rows through the mapper,
 * and hands them to the view. exportDemoXls hands the same view an empty list, which produces a
 * header-only template. Both label the file, the title and the sheet with the type argument.
 */
package org.jeecg.modules.capital.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.capital.entity.BusCapital;
import org.jeecg.modules.capital.mapper.BusCapitalMapper;
import org.jeecg.modules.capital.service.IBusCapitalService;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 经费报表
 */
@Service
public class BusCapitalServiceImpl extends ServiceImpl<BusCapitalMapper, BusCapital> implements IBusCapitalService {
    private static final Logger log = LoggerFactory.getLogger(BusCapitalServiceImpl.class);
    /**
     * Configured upload root, used as the image base path of the export.
     */
    @Value("${jeecg.path.upload}")
    private String upLoadPath;

    @Override
    public ModelAndView exeportXls(HttpServletRequest request, BusCapital project, String type) {
        //获取当前登录用户
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<BusCapital> exportList = null;
        // The caller's department code is replaced with the user's org code before the query runs.
        project.setDepartmentCode(sysUser.getOrgCode());
        exportList = this.baseMapper.queryByBean(project);

        if (exportList != null && exportList.size() == 0) {
            exportList = new ArrayList<>();
        }
        // The view reads the model keys fileName, entity, params and data.
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", type);
        mv.addObject("entity", BusCapital.class);
        // A login principal is required here; the exporter's real name becomes the second title
        // line.
        ExportParams exportParams = new ExportParams(type + "报表", "导出人:" + sysUser.getRealname(), type);
        //此处需要图片显示
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        mv.addObject("data", exportList);
        return mv;
    }

    @Override
    public ModelAndView exportDemoXls(HttpServletRequest request, BusCapital BusCapitalDetail, String type) {
        //获取当前登录用户
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //创建导出数据
        List<BusCapital> exportList = new ArrayList<>();
        // With no rows, the view writes only the column headers taken from BusCapital.
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", type);
        mv.addObject("entity", BusCapital.class);
        ExportParams exportParams = new ExportParams(type + "报表", "导出人:" + sysUser.getRealname(), type);
        //此处需要图片显示
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        //导出数据为空 数据集合传空即可 用于excel模板导入格式
        mv.addObject("data", exportList);
        return mv;
    }
}
