/*
 * Service contract for salary rows. It adds a query by header id and date to the inherited generic
 * operations.
 */
package org.jeecg.modules.geke.salary.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.geke.salary.entity.Salary;

/**
 * <p>
 * 薪酬 服务类
 * </p>
 *
 */
public interface ISalaryService extends IService<Salary> {
    List<Salary> querySalary(String headerId,String date);
}
