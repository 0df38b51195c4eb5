/*
 * Service for LehuoCourse on MyBatis-Plus IService, adding a create call that reports its outcome
 * as a Boolean and a sync call that returns a String.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.LehuoCourse;

/**
 * @Description: lehuo_course
 *
 */
public interface ILehuoCourseService extends IService<LehuoCourse> {

    public Boolean add(LehuoCourse course);
    public String syncToMall(LehuoCourse course);
}
