/*
 * MyBatis-Plus CRUD access to FaceDatabase rows.
 */
package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.system.entity.FaceDatabase;

public interface FaceDatabaseMapper extends BaseMapper<FaceDatabase> {
}
