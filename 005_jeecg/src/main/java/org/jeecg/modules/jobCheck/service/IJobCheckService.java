/*
 * Service contract that inherits the MyBatis-Plus IService CRUD and paging operations for
 * JobCheck.
 */
package org.jeecg.modules.jobCheck.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobCheck.entity.JobCheck;

public interface IJobCheckService extends IService<JobCheck> {

}
