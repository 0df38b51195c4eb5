/*
 * MyBatis-Plus salary mapper whose extra query takes a header id and a date string. The card
 * service fills the header id with a card's id.
 */
package org.jeecg.modules.geke.salary.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.geke.salary.entity.Salary;

/**
 * <p>
 * 薪酬 Mapper 接口
 * </p>
 *
 */
public interface SalaryMapper extends BaseMapper<Salary> {
    List<Salary> querySalary(@Param("headerId") String headerId,@Param("date") String date);
}
