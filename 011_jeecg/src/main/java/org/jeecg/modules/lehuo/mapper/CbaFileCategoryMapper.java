/*
 * MyBatis-Plus mapper for CbaFileCategory, with the inherited BaseMapper CRUD methods plus one
 * status update keyed by id.
 */
package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.CbaFileCategory;

/**
 * @Description: 分类
 */
public interface CbaFileCategoryMapper extends BaseMapper<CbaFileCategory> {

    public void  updateTreeNodeStatus(@Param("id") String id, @Param("status") String status);
}
