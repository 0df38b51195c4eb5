/*
 * MyBatis-Plus mapper for template comments with one extra query.
 */
package org.jeecg.modules.appTemplate.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.appTemplate.entity.LowAppTemplateComment;

/**
 * @Description: low_app_template_comment
 */
public interface LowAppTemplateCommentMapper extends BaseMapper<LowAppTemplateComment> {

    /**
     * Bound as parameter id; the comment service rounds this value into the template's stored
     * rate.
     */
    Double selectAverageByTemplateId(@Param("id") String id);
}
