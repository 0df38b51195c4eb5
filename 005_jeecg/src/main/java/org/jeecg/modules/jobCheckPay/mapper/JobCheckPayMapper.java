/*
 * Declares the MyBatis-Plus mapper for JobCheckPay, inheriting generic CRUD from BaseMapper.
 */
package org.jeecg.modules.jobCheckPay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobCheckPay.entity.JobCheckPay;

public interface JobCheckPayMapper extends BaseMapper<JobCheckPay> {

}
