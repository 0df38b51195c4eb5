/*
 * Serves capital detail rows for Excel export and for cost totals. Both export methods read the
 * logged-in Shiro user and fill a ModelAndView for JeecgEntityExcelView with a file name, the
 * entity class, export parameters and a data list. They differ only in whether that list is
 * queried or left empty. queryByProjectItemNo calls the mapper once per account type, sums the
 * debit column of each result into its own total, and returns both totals as strings.
 */
package org.jeecg.modules.capital.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.capital.entity.BusCapitalDetail;
import org.jeecg.modules.capital.mapper.BusCapitalDetailMapper;
import org.jeecg.modules.capital.service.IBusCapitalDetailService;
import org.jeecg.modules.system.util.StringUtils;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.ModelAndView;

/**
 * 经费收支明细表
 */
@Service
public class BusCapitalDetailServiceImpl extends ServiceImpl<BusCapitalDetailMapper, BusCapitalDetail> implements IBusCapitalDetailService {

    /**
     * Upload root read from configuration; it is given to ExportParams as the image base path so
     * that image columns resolve against it.
     */
    @Value("${jeecg.path.upload}")
    private String upLoadPath;

    @Override
    public ModelAndView exportDemoXls(HttpServletRequest request, BusCapitalDetail BusCapitalDetail, String type) {

        //获取当前登录用户
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //创建导出数据
        List<BusCapitalDetail> exportList = new ArrayList<>();

        // The view reads the model keys fileName, entity, params and data, so these key names must
        // stay as written.
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", type);
        mv.addObject("entity", BusCapitalDetail.class);
        // The title is the type plus 报表, the second title names the exporting user, and the sheet
        // is named by type. A login principal is required, since sysUser is dereferenced here.
        ExportParams exportParams = new ExportParams(type + "报表", "导出人:" + sysUser.getRealname(), type);
        exportParams.setImageBasePath(upLoadPath);//此处需要图片显示
        mv.addObject("params", exportParams);
        //导出数据为空 数据集合传空即可 用于excel模板导入格式
        mv.addObject("data", exportList);
        return mv;
    }

    @Override
    public ModelAndView exeportXls(HttpServletRequest request, BusCapitalDetail busCapitalDetail, String type) {
        //获取当前登录用户
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        List<BusCapitalDetail> exportList = null;
        // Any department code sent by the caller is overwritten with the user's org code before
        // the bean is used as the query filter.
        busCapitalDetail.setDepartmentCode(sysUser.getOrgCode());
        String name = StringUtils.strTrim(busCapitalDetail.getName());
        String projectCode = StringUtils.strTrim(busCapitalDetail.getProjectCode());
        // Every asterisk is stripped after trimming, so "ab*c" becomes "abc".
        name = name.replaceAll("\\*", "");
        projectCode = projectCode.replaceAll("\\*", "");
        busCapitalDetail.setName(name);
        busCapitalDetail.setProjectCode(projectCode);
        exportList = this.baseMapper.queryByBean(busCapitalDetail);

        // A null or empty result becomes an empty list, so the sheet still renders with headers
        // only.
        if (exportList == null || exportList.size() == 0) {
            exportList = new ArrayList<>();
        }
        ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
        mv.addObject("fileName", type);
        mv.addObject("entity", BusCapitalDetail.class);
        ExportParams exportParams = new ExportParams(type + "报表", "导出人:" + sysUser.getRealname(), type);
        //此处需要图片显示
        exportParams.setImageBasePath(upLoadPath);
        mv.addObject("params", exportParams);
        mv.addObject("data", exportList);
        return mv;
    }

    /**
     * 根据  itemNo查询 内部转币和支出   zjcb是直接成本  zzf是制造费
     *
     * @param itemNo
     * @return
     */
    @Override
    public Map<String, String> queryByProjectItemNo(String itemNo) {
        Map<String, String> returnMap = new HashMap<>();
        BigDecimal zjcb = BigDecimal.ZERO;
        BigDecimal zzf = BigDecimal.ZERO;
        String debit = "";
        //内部转币
        List<BusCapitalDetail> zzfList = this.baseMapper.queryByProjectItemNo(itemNo, "0");
        // Rows of account type "0" feed zzf, and blank debits are skipped.
        if (zzfList != null && zzfList.size() > 0) {
            for (BusCapitalDetail k : zzfList) {
                debit = StringUtils.strTrim(k.getDebit());
                if (!"".equals(debit)) {
                    // Thousands separators are removed before parsing, so "1,234.50" adds 1234.50.
                    // Text that is still not a number throws NumberFormatException from
                    // BigDecimal.
                    debit = debit.replaceAll(",", "");
                    zzf = zzf.add(new BigDecimal(debit));
                }
            }
        }
        //支出
        List<BusCapitalDetail> zjcbList = this.baseMapper.queryByProjectItemNo(itemNo, "1");
        // Rows of account type "1" feed zjcb in the same way.
        if (zjcbList != null && zjcbList.size() > 0) {
            for (BusCapitalDetail k : zjcbList) {
                debit = StringUtils.strTrim(k.getDebit());
                if (!"".equals(debit)) {
                    debit = debit.replaceAll(",", "");
                    zjcb = zjcb.add(new BigDecimal(debit));
                }
            }
        }
        // Each total is sent as the string of its double value, so zero becomes "0.0" and 1234.50
        // becomes "1234.5".
        returnMap.put("zjcb", (zjcb.doubleValue() + ""));
        returnMap.put("zzf", (zzf.doubleValue() + ""));

        return returnMap;
    }
}
