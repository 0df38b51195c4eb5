/*
 * Declares the service for LehuoCourseFairway records on top of MyBatis-Plus IService, which
 * already supplies generic save, query, update and remove by id. The extra methods handle a
 * fairway together with its list of LehuoCourseHole children, as the one-to-many add, edit and
 * delete comments state, plus a lookup by course id.
 */
package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.lehuo.entity.LehuoCourseFairway;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;

/**
 * @Description: lehuo_course_fairway
 *
 */
public interface ILehuoCourseFairwayService extends IService<LehuoCourseFairway> {

    /**
     * 添加一对多
     * 
     */
	public void saveMain(LehuoCourseFairway lehuoCourseFairway,List<LehuoCourseHole> lehuoCourseHoleList) ;
	
	/**
     * 修改一对多
     * 
     */
	public void updateMain(LehuoCourseFairway lehuoCourseFairway,List<LehuoCourseHole> lehuoCourseHoleList);
	
	/**
     * 删除一对多
     */
	public void delMain(String id);
	
	/**
     * 批量删除一对多
     */
	public void delBatchMain(Collection<? extends Serializable> idList);

    /**
     * Returns the fairways of one course id as a list; the signature sets no order or paging.
     */
    List<LehuoCourseFairway> listByCourseId(String courseId);
}
