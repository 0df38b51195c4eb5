/*
 * MyBatis-Plus mapper for DesignFormData rows that adds lookup and deletion by a parent id, bound
 * as the named parameter mainId, to the inherited CRUD.
 */
package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * @Description: DesignForm数据子表
 */
public interface DesignFormDataMapper extends BaseMapper<DesignFormData> {

    /**
     * With a boolean return, MyBatis reports true when the delete affects at least one row.
     */
    boolean deleteByMainId(@Param("mainId") String mainId);

    List<DesignFormData> selectByMainId(@Param("mainId") String mainId);

    @Deprecated
    String getSubTablesByTableName(String code);
}
