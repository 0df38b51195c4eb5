/*
 * Service for LehuoCourseHole records, built on MyBatis-Plus IService for generic CRUD, with one
 * extra read of hole rows by a parent id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoCourseHole;

/**
 * @Description: lehuo_course_hole
 *
 */
public interface ILehuoCourseHoleService extends IService<LehuoCourseHole> {

	public List<LehuoCourseHole> selectByMainId(String mainId);
}
