/*
 * Contract for writing sales salary totals onto given mall users, optionally for one month.
 */
package org.jeecg.modules.mall.service;

import java.util.List;

import org.jeecg.modules.mall.entity.SmartmallUser;

public interface ISmartmallSalaryService {
    //初始化销售工资信息
    void initSalary(List<SmartmallUser> users, Integer year, Integer month);
}
