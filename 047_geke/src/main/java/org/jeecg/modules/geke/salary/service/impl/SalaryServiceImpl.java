/*
 * Salary service that inherits the standard MyBatis-Plus CRUD and adds one query passed straight
 * to the mapper.
 */
package org.jeecg.modules.geke.salary.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import java.util.List;
import org.jeecg.modules.geke.salary.entity.Salary;
import org.jeecg.modules.geke.salary.mapper.SalaryMapper;
import org.jeecg.modules.geke.salary.service.ISalaryService;
import org.springframework.stereotype.Service;

/**
 * @Description: 工资表体
 */
@Service
public class SalaryServiceImpl extends ServiceImpl<SalaryMapper, Salary> implements ISalaryService {

    /**
     * The date string reaches the mapper unchanged, so its accepted format is whatever
     * SalaryMapper.querySalary compares it against.
     */
    @Override
    public List<Salary> querySalary(String headerId, String date) {
        return baseMapper.querySalary(headerId, date);
    }
}
