package org.jeecg.modules.lehuo.mapper;

import java.util.List;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.lehuo.entity.LehuoPkTempLas;

public interface LehuoPkTempLasMapper extends BaseMapper<LehuoPkTempLas> {

    boolean deleteByMainId(@Param("mainId") String mainId);

    List<LehuoPkTempLas> selectByMainId(@Param("mainId") String mainId);
}
