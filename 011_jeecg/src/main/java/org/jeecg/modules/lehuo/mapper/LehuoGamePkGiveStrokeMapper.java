package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoGamePkGiveStroke;

/**
 * @Description: 赠杆对抗赛
 */
public interface LehuoGamePkGiveStrokeMapper extends BaseMapper<LehuoGamePkGiveStroke> {

	/**
	 * 通过主表id删除子表数据
	 * @param mainId 主表id
	 * @return boolean
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

	/**
	 * 通过主表id查询子表数据
	 * @param mainId 主表id
	 * @return List<LehuoGamePkGiveStroke>
	 */
	public List<LehuoGamePkGiveStroke> selectByMainId(@Param("mainId") String mainId);
}
