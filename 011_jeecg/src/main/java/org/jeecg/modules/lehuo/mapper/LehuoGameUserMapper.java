package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoGameUser;

/**
 * @Description: 球手
 */
public interface LehuoGameUserMapper extends BaseMapper<LehuoGameUser> {

	/**
	 * 通过主表id删除子表数据
	 * @param mainId 主表id
	 * @return boolean
	 */
	public boolean deleteByMainId(@Param("mainId") String mainId);

	/**
	 * 通过主表id查询子表数据
	 * @param mainId 主表id
	 * @return List<LehuoGameUser>
	 */
	public List<LehuoGameUser> selectByMainId(@Param("mainId") String mainId);
}
