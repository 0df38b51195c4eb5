/*
 * Service contract for salary cards. Its one lookup returns a map holding a user's cards and their
 * salaries for a date.
 */
package org.jeecg.modules.geke.salary.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.Map;

import org.jeecg.modules.geke.salary.entity.SalaryCard;

/**
 * <p>
 * 薪酬(银行卡) 服务类
 * </p>
 *
 */
public interface ISalaryCardService extends IService<SalaryCard> {
    Map<String, Object> queryCard(String userId,String date);
}
