package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoCourseHole;

/**
 * @Description: 球洞
 */
public interface LehuoCourseHoleMapper extends BaseMapper<LehuoCourseHole> {

	/**
	 * 通过主表id删除子表数据
	 * @param mainId 主表id
	 * @return boolean
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

	/**
	 * 通过主表id查询子表数据
	 * @param mainId 主表id
	 * @return List<LehuoCourseHole>
	 */
	public List<LehuoCourseHole> selectByMainId(@Param("mainId") String mainId);
}
