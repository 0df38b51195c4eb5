/*
 * MyBatis-Plus mapper for CbaSubject, with the inherited BaseMapper CRUD methods plus one status
 * update keyed by id.
 */
package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.CbaSubject;

/**
 * @Description: 内容剖析
 */
public interface CbaSubjectMapper extends BaseMapper<CbaSubject> {
    public void  updateTreeNodeStatus(@Param("id") String id, @Param("status") String status);

}
