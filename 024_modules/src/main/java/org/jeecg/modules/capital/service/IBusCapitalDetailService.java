/*
 * Service contract for capital detail rows. Two methods build Excel download views from an example
 * bean and a label, and one sums a project's amounts into two totals keyed zjcb and zzf.
 */
package org.jeecg.modules.capital.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.capital.entity.BusCapitalDetail;
import org.springframework.web.servlet.ModelAndView;

/**
 * 经费收支明细表
 */
public interface IBusCapitalDetailService extends IService<BusCapitalDetail> {
    /**
     * Builds a sheet that has headers only, for use as an import template.
     */
    public ModelAndView exportDemoXls(HttpServletRequest request, BusCapitalDetail resourceEntity, String type);


    public ModelAndView exeportXls(HttpServletRequest request, BusCapitalDetail resourceEntity, String type);

    /**
     * 根据  itemNo查询 内部转币和支出   zjcb是直接成本  zzf是制造费
     *
     * @param itemNo
     * @return
     */
    public Map<String, String> queryByProjectItemNo(String itemNo);
}
