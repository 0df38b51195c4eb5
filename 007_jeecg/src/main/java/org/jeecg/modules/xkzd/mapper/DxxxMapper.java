/*
 * MyBatis-Plus mapper for Dxxx rows that adds hand-written lookups by FJID, by dxbh and by
 * business id.
 */
package org.jeecg.modules.xkzd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.xkzd.entity.Dxxx;

public interface DxxxMapper extends BaseMapper<Dxxx> {

    @Select("select * from tab_xkzd_dxxx where FJID=#{fjbh} ")
    List<Dxxx> selectByfjbh(@Param("fjbh")String fjbh);

    /**
     * The scalar subquery takes the ajid of the one row with this dxbh. A null or unknown dxbh
     * matches nothing, so the list is empty.
     */
    @Select("select barybh from tab_zhlz_tyyw_ajry where ajid = (select ajid from tab_xkzd_dxxx where dxbh = #{dxbh})")
    List<String> getZazryList(@Param(value = "dxbh") String dxbh);

    /**
     * With a single String result, MyBatis returns null when no row matches and throws when
     * several rows do.
     */
    String getSelectByIdDxbh(@Param("bizId")String bizId);
}
