package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.common.desform.vo.DesignFormWordTempDataVo;
import org.jeecg.modules.online.desform.entity.DesignFormWordTemplate;

/** The forms' Word print templates (design_form_word_template). */
public interface DesignFormWordTemplateMapper extends BaseMapper<DesignFormWordTemplate> {

    /** The template with the given id, as the API hands it on. */
    @Select("SELECT id, desform_id, desform_code, template_url FROM design_form_word_template WHERE id = #{fileId}")
    DesignFormWordTempDataVo getTempFileByFileId(@Param("fileId") String fileId);
}
