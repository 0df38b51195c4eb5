package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoGameScore;

/**
 * @Description: 分数
 */
public interface LehuoGameScoreMapper extends BaseMapper<LehuoGameScore> {

	/**
	 * 通过主表id删除子表数据
	 * @param mainId 主表id
	 * @return boolean
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

	/**
	 * 通过主表id查询子表数据
	 * @param mainId 主表id
	 * @return List<LehuoGameScore>
	 */
	public List<LehuoGameScore> selectByMainId(@Param("mainId") String mainId);
}
