/*
 * MyBatis-Plus mapper for responsible-person rows. Beyond BaseMapper, it deletes or lists all rows
 * sharing one mainId.
 */
package org.jeecg.modules.zfjd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.zfjd.entity.TabZfjdZgdbZrr;

/**
 * @Description: 整改督办责任人
 */
public interface TabZfjdZgdbZrrMapper extends BaseMapper<TabZfjdZgdbZrr> {

  boolean deleteByMainId(@Param("mainId") String mainId);

  List<TabZfjdZgdbZrr> selectByMainId(@Param("mainId") String mainId);

}
