/*
 * Declares the MyBatis-Plus mapper for salary card rows. On top of the inherited CRUD methods, it
 * adds a list lookup of cards by user id.
 */
package org.jeecg.modules.geke.salary.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.geke.salary.entity.SalaryCard;

/**
 * <p>
 * 薪酬(银行卡) Mapper 接口
 * </p>
 *
 */
public interface SalaryCardMapper extends BaseMapper<SalaryCard> {
    List<SalaryCard> queryCard(@Param("userId") String userId);
}
