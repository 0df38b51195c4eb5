package org.jeecg.modules.appTemplate.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.appTemplate.entity.LowAppTemplateComment;

/**
 * @Description: low_app_template_comment
 */
public interface ILowAppTemplateCommentService extends IService<LowAppTemplateComment> {

    /**
     * 保存或更新评论
     * @param lowAppTemplateComment
     */
    void saveOrUpdateComment(LowAppTemplateComment lowAppTemplateComment);
}
