/*
 * Service contract for capital report rows, adding Excel export of matching rows and of an empty
 * template, both labelled by the type argument.
 */
package org.jeecg.modules.capital.service;

import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.capital.entity.BusCapital;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 经费报表
 */
public interface IBusCapitalService extends IService<BusCapital> {

    public ModelAndView exeportXls(HttpServletRequest request, BusCapital BusCapital, String type);

    public ModelAndView exportDemoXls(HttpServletRequest request, BusCapital BusCapital, String type);
}
