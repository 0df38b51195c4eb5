/*
 * Declares the JobCheckPay service contract, inheriting the generic MyBatis-Plus IService
 * operations unchanged.
 */
package org.jeecg.modules.jobCheckPay.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobCheckPay.entity.JobCheckPay;

public interface IJobCheckPayService extends IService<JobCheckPay> {

}
