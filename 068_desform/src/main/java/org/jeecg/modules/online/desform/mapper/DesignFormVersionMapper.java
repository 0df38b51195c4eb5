package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.desform.entity.DesignFormVersion;

/** The forms' design snapshots (design_form_version). */
public interface DesignFormVersionMapper extends BaseMapper<DesignFormVersion> {

    /** The newest version number of the form, if the form was not changed after it was taken; else null. */
    @Select("SELECT v.version FROM design_form_version v JOIN design_form f ON f.desform_code = v.desform_code"
            + " WHERE v.desform_code = #{desformCode} AND v.create_time >= COALESCE(f.update_time, f.create_time)"
            + " AND v.version = (SELECT MAX(m.version) FROM design_form_version m WHERE m.desform_code = #{desformCode})"
            + " LIMIT 1")
    Integer queryLatestVersionIfNoChange(@Param("desformCode") String desformCode);
}
